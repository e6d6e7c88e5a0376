package it.dratetra.iacademy.lib.CourseFileClasses;

import static org.junit.Assert.*;

import android.util.Xml;
import it.dratetra.iacademy.lib.CourseViews.CourseTestCase;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/** The sample course as the app reads it, and the rules the course screens rest on. */
public class CourseDataTest extends CourseTestCase
{
    @Test
    public void sampleCourseLoadsEveryModuleKind()
    {
        Class<?>[] kinds = {CourseUnit.class, CourseQuiz.class, CourseAssessment.class, CourseAssignmentGame.class,
                CourseFlashCards.class, CourseWebContent.class};
        assertEquals(kinds.length, data.modules.size());
        for (int i = 0; i < kinds.length; i++) assertSame(kinds[i], data.modules.get(i).getClass());
        assertEquals("doc1.pdf", data.GetLiteratureItem("1").getMedia());
        assertEquals(4, data.GetGlossaryItemCount() + data.GetLiteratureItemCount());
        assertTrue(data.HasValidEmailData() && data.isSyncable());
    }

    @Test
    public void statesOnlyRiseAndDriveVisibilityAndEnabling()
    {
        CourseModule test = data.GetModuleById("test1"), web = data.GetModuleById("web1");
        assertFalse(test.isEnabled());
        assertTrue(web.isHidden());
        apply(ModuleState.kTouched, "unit1");
        assertTrue(test.isEnabled());
        // web shows once the quiz OR the cards were opened; a failed module counts as touched
        apply(ModuleState.kFailed, "cards1");
        assertFalse(web.isHidden());

        apply(ModuleState.kDone, "unit1");
        apply(ModuleState.kTouched, "unit1");
        assertEquals(ModuleState.kDone, state("unit1"));
        apply(ModuleState.kFailed, "unit1");
        assertEquals(ModuleState.kDone, new UserData(data).GetModuleStateForId("01")); // a later failure keeps done, in the user's file too
        // done and failed count whole, touched half: 2 of 6 modules
        assertEquals(33, Globals.getCurrentCourseDocument().GetCourseProgress());
    }

    @Test
    public void assessmentScoreSumsTheScoresOfRightAnswers()
    {
        CourseAssessment test = (CourseAssessment) data.GetModuleById("test1");
        test.Questions.get(0).freeTextAnswer = "oxygen";
        assertEquals(1, test.getAchievedScore());
        assertFalse(test.isPassed()); // 2 of 2 points required
        test.Questions.get(1).Answers.get(1).setIsSelected(true);
        test.Questions.get(1).Answers.get(0).setIsSelected(true);
        assertFalse(test.isPassed()); // a wrong answer chosen as well
        test.Questions.get(1).Answers.get(1).setIsSelected(false);
        test.startTest();
        test.stopAssessment();
        assertEquals(ModuleState.kDone, state("test1"));
        assertEquals("10", test.Questions.get(1).getAnswers()); // as the user data keeps it
    }

    @Test
    public void freeTextIgnoresCaseBlanksDashesCommasAndDots()
    {
        CourseTestQuestion q = ((CourseAssessment) data.GetModuleById("test1")).Questions.get(0);
        for (String right : new String[]{"Oxygen", " oxy-gen.", "OXYGEN,", "o 2"})
        {
            q.freeTextAnswer = right;
            assertTrue(right, q.isCorrectlyAnswered());
        }
        for (String wrong : new String[]{"Ozone", "", null})
        {
            q.freeTextAnswer = wrong;
            assertFalse(q.isCorrectlyAnswered());
        }
    }

    @Test
    public void flashCardSchedule()
    {
        CourseFlashCards stack = (CourseFlashCards) data.GetModuleById("cards1");
        CourseFlashCard card = stack.getCardById("card1"), other = stack.getCardById("card2");
        card.doRepetition(3, context);
        assertEquals(1, card.getInterval());
        assertEquals(2.6, card.getEasiness(), 1e-9); // a new card starts as a reset one, at 2.5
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
        CourseFlashCard stored = ((CourseFlashCards) new CourseDocument(Globals.getCurrentCourseInfo()).getCourseData()
                .GetModuleById("cards1")).getCardById("card1");
        assertEquals(card.getRepetitions(), stored.getRepetitions()); // kept in the database
        // a finished stack is opened again once a card is due
        apply(ModuleState.kDone, "cards1");
        other.setLastRepetition(new Date(0));
        assertEquals(ModuleState.kTouched, state("cards1"));
    }

    /** A plist file whose root dict holds the given entries. */
    private static XMLPropertyListConfiguration plist(String entries)
    {
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + entries + "</dict></plist>";
        return new XMLPropertyListConfiguration(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void plistValuesStayWhereTheFileHasThem()
    {
        // an array of dicts, one holding an array itself, and more elements after it
        Map<String, Object> root = plist("<key>list</key><array><dict><key>name</key><string>a</string><key>tags</key>"
                + "<array><string>t</string></array></dict><string>b</string><integer>3</integer></array>").mPlistHashMap;
        List<?> list = (List<?>) root.get("list");
        assertEquals(Arrays.asList("b", 3), list.subList(1, list.size()));
        assertEquals("a", ((Map<?, ?>) list.get(0)).get("name"));
        assertEquals(Arrays.asList("t"), ((Map<?, ?>) list.get(0)).get("tags"));
        assertEquals(1, root.size());

        assertTrue(new FeedbackEmail(plist("<key>torecipients</key><string>a@example.org</string><key>ishtml</key><true/>"))
                .getIsHtml());
    }

    @Test
    public void aNoteWhoseFileFailsToReadIsReadUpToTheError() throws Exception
    {
        Reader failing = new StringReader("<usernote moduletype=\"unit\" moduleid=\"01\" subid=\"welcome\" posx=\"1\" posy=\"2\""
                + " width=\"300\" height=\"200\" color=\"blue\">")
        {
            boolean mRead;

            @Override
            public int read(char[] buffer, int offset, int length) throws IOException
            {
                if (mRead) throw new IOException("read error"); // as a failing storage answers every read
                mRead = true;
                return super.read(buffer, offset, length);
            }
        };
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(failing);
        assertEquals(1, new CourseUserNote(parser, parser.next()).getColorIndex().intValue());
    }
}
