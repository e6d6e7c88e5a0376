/*
 * Runs a timed, scored test on top of CourseTest, where every question carries a score. startTest
 * stamps the start time, and isRunning or getRemainingTime measure against it with the duration in
 * seconds. Once time runs out, isRunning calls stopAssessment itself. stopAssessment records the
 * end time, marks the module done or failed through the user data and stores the result. Config
 * defaults are a required score of 1 and a duration of 60 seconds.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData;

public class CourseAssessment extends CourseTest {

	private long mTestStart;
	private long mTestEnd;
	private int mRequiredScore;
	private int mTestDuration;
	private String mIntroduction;

	private boolean mResultIsSubmitted;

	public CourseAssessment(XMLPropertyListConfiguration config, String identifier,
			CourseDocument document) {
		super(config, identifier, document);
		mTestEnd = 0;
		mTestStart = 0;
		mResultIsSubmitted = false;

		mIntroduction = null;
		setRequiredScore(config.getConfigurationIntegerWithDefault("requiredscore", 1));
		setTestDuration(config.getConfigurationIntegerWithDefault("testduration", 60));
		setIntroduction(config.getConfigurationWithDefault("introduction", ""));
	}

	@Override
	public void reset() {
		super.reset();
		mTestStart = 0;
	}

	public void startTest() {
		mTestStart = System.currentTimeMillis();
	}

	public long getTestStart() {
		return mTestStart;
	}

	/**
	 * The end time is capped at start plus duration. For example, with a 60 s duration started at
	 * T and stopped at T+75000 ms, the recorded end is T+60000. A duration of 0 or less means no
	 * limit.
	 */
	public void stopAssessment() {
		if(mTestDuration > 0)
			mTestEnd = Math.min(System.currentTimeMillis(), mTestStart + mTestDuration * 1000);
		else
			mTestEnd = System.currentTimeMillis(); 
			
		// Uses the document from Globals, not the one given to the constructor.
		UserData userData = Globals.getCurrentCourseDocument().getUserData();
		userData.ApplyModuleStateForId(isPassed()?UserData.ModuleState.kDone:UserData.ModuleState.kFailed, getModuleId(), getIdentifier());
		userData.PutAssessmentResult(Globals.getCurrentCourseDocument().getCourseData(), this);
	}

	public long getTestEnd() {
		return mTestEnd;
	}

	public void setTestStart(long testStart) {
		mTestStart = testStart;
	}

	/**
	 * Integer division truncates toward zero. With 60 s and 45500 ms elapsed, (60000-45500)/1000
	 * gives 14, and once time has passed the result is clamped to 0.
	 */
	public int getRemainingTime() {
		return Math.max(0,(int) ((mTestDuration * 1000 - (System.currentTimeMillis() - mTestStart)) / 1000L));
	}

	@Override
	protected CourseTestQuestion GetQuestion(XMLPropertyListConfiguration config, String id) {
		return new CourseAssessmentQuestion(config, id);
	}

	public int getRequiredScore() {
		return mRequiredScore;
	}

	private void setRequiredScore(int aRequiredScore) {
		mRequiredScore = aRequiredScore;
	}

	public boolean isPassed(){
		return getAchievedScore() >= getRequiredScore();
	}

	public boolean isRunning() {
		// Only the kTouched state counts as running. The start time must already be set, because
		// with mTestStart at 0 the elapsed time is huge and the timeout branch stops the test at
		// once.
		boolean running = getModuleState()==UserData.ModuleState.kTouched;
		
		//test End Time Reached?
		if(running && mTestDuration>0 && getRemainingTime()==0){
			stopAssessment();
			running = false;
		}
		
		return running;
	}

	public int getAchievedScore() {
		int score = 0;
		for(CourseTestQuestion question : Questions){
			if(question.isCorrectlyAnswered())
				score += ((CourseAssessmentQuestion)question).getScore();
		}
		return score;
	}

	public int getTotalScore() {
		int score = 0;
		for(CourseTestQuestion question : Questions){
			score += ((CourseAssessmentQuestion)question).getScore();
		}
		return score;
	}

	public int getTestDuration() {
		return mTestDuration;
	}

	private void setTestDuration(int testDuration) {
		mTestDuration = testDuration;
	}

	public String getIntroduction() {
		return mIntroduction;
	}

	public void setIntroduction(String introduction) {
		mIntroduction = introduction;
	}

	public boolean isResultSubmitted() {
		return mResultIsSubmitted;
	}

	public void setResultIsSubmitted() {
		mResultIsSubmitted = true;
	}
}
