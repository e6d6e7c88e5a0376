/*
 * Builds a test as CourseTest does, but overrides GetQuestion so that each question is created as
 * a CourseQuizQuestion from its plist entry and id.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

public class CourseQuiz extends CourseTest {

	public CourseQuiz(XMLPropertyListConfiguration plistConfig, String in_moduleIdString, CourseDocument courseDocument)
	{
		super(plistConfig, in_moduleIdString, courseDocument);
    }



    @Override
	protected CourseTestQuestion GetQuestion(XMLPropertyListConfiguration plistConfig,
			String questionId) {
		return new CourseQuizQuestion(plistConfig, questionId);
	}
}
