/*
 * Adds a point value to a test question, read from "score" with a default of 1, which assessments
 * add up into achieved and total scores.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

public class CourseAssessmentQuestion extends CourseTestQuestion {

	private int mScore;

	public CourseAssessmentQuestion(XMLPropertyListConfiguration config, String identifier) {
		super(config,  identifier);
		setScore(config.getConfigurationIntegerWithDefault("score", 1));
	}

	public int getScore() {
		return mScore;
	}

	public void setScore(int aScore) {
		mScore = aScore;
	}

}
