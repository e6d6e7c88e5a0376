package it.dratetra.iacademy.lib.CourseFileClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import it.dratetra.iacademy.lib.CourseViews.CourseTestCase;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import java.util.Date;
import org.junit.Test;

/** The sample course as the app reads it, and the rules the course screens rest on. */
public class CourseDataTest extends CourseTestCase
{
    private void apply(ModuleState state, String module)
    {
        CourseModule m = data.GetModuleById(module);
        Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(state, m.getModuleId(), m.getIdentifier());
    }

    @Test
    public void sampleCourseLoadsEveryModuleKind()
    {
        assertEquals(6, data.modules.size());
        Class<?>[] kinds = {CourseUnit.class, CourseQuiz.class, CourseAssessment.class, CourseAssignmentGame.class,
                CourseFlashCards.class, CourseWebContent.class};
        for (int i = 0; i < kinds.length; i++)
        {
            assertSame(kinds[i], data.modules.get(i).getClass());
        }
        CourseUnit unit = (CourseUnit) data.GetModuleById("unit1");
        assertEquals(2, unit.Slides.size());
        assertEquals(2, unit.Slides.get(0).ActionButtons.size());
        assertEquals(1, unit.getIndexFromSlideId("picture"));
        assertEquals(2, ((CourseAssignmentGame) data.GetModuleById("game1")).Tokens.size());
        assertEquals(2, ((CourseFlashCards) data.GetModuleById("cards1")).getCards().size());
        assertEquals("Atom", data.GetGlossaryItem("Atom").getTitle());
        assertEquals("doc1.pdf", data.GetLiteratureItem("1").getMedia());
        assertEquals(2, data.GetGlossaryItemCount());
        assertEquals(2, data.GetLiteratureItemCount());
        assertTrue(data.HasValidEmailData());
        assertTrue(data.isSyncable());
    }

    @Test
    public void statesRiseOnlyAndDriveVisibilityAndEnabling()
    {
        CourseModule test = data.GetModuleById("test1"), web = data.GetModuleById("web1");
        assertFalse(test.isEnabled());
        assertTrue(web.isHidden());
        apply(ModuleState.kTouched, "unit1");
        assertTrue(test.isEnabled());
        // web is visible when the quiz OR the cards were opened; a failed module counts as touched
        apply(ModuleState.kFailed, "cards1");
        assertFalse(web.isHidden());

        apply(ModuleState.kDone, "unit1");
        apply(ModuleState.kTouched, "unit1");
        assertEquals(ModuleState.kDone, state("unit1"));
        apply(ModuleState.kFailed, "unit1");
        assertEquals(ModuleState.kFailed, state("unit1"));
        // the states are kept in the user's file
        assertEquals(ModuleState.kFailed, new UserData(data).GetModuleStateForId("01"));
        // done and failed count whole, touched half: 2 of 6 modules
        assertEquals(33, Globals.getCurrentCourseDocument().GetCourseProgress());
    }

    @Test
    public void quizAndAssessmentScoring()
    {
        CourseQuiz quiz = (CourseQuiz) data.GetModuleById("quiz1");
        CourseTestQuestion single = quiz.Questions.get(0), multiple = quiz.Questions.get(1);
        single.Answers.get(1).setIsSelected(true);
        assertFalse(single.isCorrectlyAnswered());
        assertTrue(((CourseQuizQuestion) single).getComment().contains(" · No, plants take in carbon dioxide.\n"));
        single.reset();
        single.Answers.get(0).setIsSelected(true);
        assertTrue(single.isCorrectlyAnswered());
        multiple.Answers.get(0).setIsSelected(true);
        assertFalse(multiple.isCorrectlyAnswered());
        multiple.Answers.get(1).setIsSelected(true);
        assertTrue(multiple.isCorrectlyAnswered());
        multiple.Answers.get(2).setIsSelected(true);
        assertFalse(multiple.isCorrectlyAnswered());
        assertEquals("111", multiple.getAnswers());

        CourseAssessment test = (CourseAssessment) data.GetModuleById("test1");
        assertEquals(2, test.getTotalScore());
        test.Questions.get(0).freeTextAnswer = "oxygen";
        assertEquals(1, test.getAchievedScore());
        assertFalse(test.isPassed());
        test.Questions.get(1).Answers.get(0).setIsSelected(true);
        assertTrue(test.isPassed());
        test.startTest();
        test.stopAssessment();
        assertEquals(ModuleState.kDone, state("test1"));
    }

    @Test
    public void freeTextIgnoresCaseBlanksDashesCommasAndDots()
    {
        CourseTestQuestion q = ((CourseAssessment) data.GetModuleById("test1")).Questions.get(0);
        for (String right : new String[]{"Oxygen", " oxy-gen.", "OXYGEN,", "o 2", "O-2"})
        {
            q.freeTextAnswer = right;
            assertTrue(right, q.isCorrectlyAnswered());
        }
        for (String wrong : new String[]{"Ozone", "", null, "Oxygen2"})
        {
            q.freeTextAnswer = wrong;
            assertFalse(String.valueOf(wrong), q.isCorrectlyAnswered());
        }
    }

    @Test
    public void flashCardSchedule()
    {
        CourseFlashCards stack = (CourseFlashCards) data.GetModuleById("cards1");
        CourseFlashCard card = stack.getCardById("card1"), other = stack.getCardById("card2");
        card.doRepetition(3, context);
        assertEquals(1, card.getInterval());
        assertEquals(2.6, card.getEasiness(), 1e-9);
        card.doRepetition(3, context);
        assertEquals(4, card.getInterval());
        card.doRepetition(2, context);
        assertEquals(11, card.getInterval()); // ceil(4 x 2.7)
        card.doRepetition(0, context);
        assertEquals(1, card.getInterval()); // a card not known starts again
        assertEquals(1.9, card.getEasiness(), 1e-9);
        // a card not known comes again before its time, one known waits
        other.doRepetition(1, context);
        assertSame(card, stack.getNextCard());
        card.doRepetition(2, context);
        assertNull(stack.getNextCard());
        // the progress is kept in the database
        CourseFlashCard stored = ((CourseFlashCards) new CourseDocument(Globals.getCurrentCourseInfo()).getCourseData()
                .GetModuleById("cards1")).getCardById("card1");
        assertEquals(card.getRepetitions(), stored.getRepetitions());
        // a finished stack is opened again once a card is due
        apply(ModuleState.kDone, "cards1");
        other.setLastRepetition(new Date(0));
        assertEquals(ModuleState.kTouched, state("cards1"));
    }
}
