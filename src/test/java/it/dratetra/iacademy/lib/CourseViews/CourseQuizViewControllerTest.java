/*
 * Tests of the quiz "quiz1" with two questions: the first is judged as soon as an answer is
 * tapped, and the second, a multiple-choice question, is judged on forward. Each answer opens a
 * result dialog fragment tagged "fragment_name", showing a verdict and a hint; result reads both
 * and confirms with OK. Other tests check that back does not close this dialog, the answer width
 * on a tablet, and a question whose image or sound file is missing. Tapping the content view after
 * a round restarts the quiz, or closes the screen once all answers are correct.
 */
package it.dratetra.iacademy.lib.CourseViews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseQuiz;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseTestQuestion;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import java.io.File;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 16: a quiz answered wrong, then right. */
public class CourseQuizViewControllerTest extends CourseTestCase
{
    /**
     * Screen under test, set by start.
     */
    private CourseQuizViewController quiz;

    /**
     * Clicks the image buttons of the given answer indices; for example, answer(1, 0, 1) selects
     * answers 0 and 1 of the second question.
     */
    private void answer(int question, int... answers)
    {
        for (int answer : answers)
        {
            ((CourseQuiz) data.GetModuleById("quiz1")).Questions.get(question).Answers.get(answer).getImageButton().performClick();
        }
        // Only the second question needs forward to be judged.
        if (question == 1) quiz.findViewById(R.id.button_forward).performClick(); // multiple choice is judged on forward
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads and closes the result dialog of an answer. */
    private String result()
    {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) quiz.getSupportFragmentManager().findFragmentByTag("fragment_name")).getDialog();
        // Verdict and hint are joined with a space, for example "Unfortunately wrong." and "No,
        // plants take in carbon dioxide."
        String text = ((TextView) dialog.findViewById(R.id.text_wrong_ok)).getText() + " " + ((TextView) dialog.findViewById(R.id.hint_text)).getText();
        // OK closes the dialog and moves on to the next question or the summary.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    private String question()
    {
        return ((TextView) quiz.findViewById(R.id.questionText)).getText().toString();
    }

    private void tapResult()
    {
        ((ViewGroup) quiz.findViewById(R.id.section_content)).getChildAt(0).performClick();
    }

    @Test
    public void quizAnsweredWrongThenRight()
    {
        quiz = start(CourseQuizViewController.class, "quiz1");
        assertEquals("Which gas do plants take in?", question());
        // Answer 1 of the first question is wrong.
        answer(0, 1);
        assertEquals("Unfortunately wrong. No, plants take in carbon dioxide.", result());
        assertEquals("Which are noble gases?", question());
        // Answers 0 and 1 together are right for the second question.
        answer(1, 0, 1);
        assertTrue(result().startsWith("Correct!"));
        assertEquals("You answered 1 of 2 questions correctly.", question());
        // Finishing a round does not touch the module; the map does that.
        assertEquals(ModuleState.kUntouched, state("quiz1")); // the map marks it touched

        tapResult(); // try again
        answer(0, 0);
        assertTrue(result().startsWith("Correct!"));
        // Answers 0 and 2 are judged wrong, so this round is not yet all correct.
        answer(1, 0, 2);
        assertTrue(result().startsWith("Unfortunately wrong."));
        tapResult();
        answer(0, 0);
        result();
        answer(1, 0, 1);
        result();
        assertEquals(quiz.getString(R.string.all_answers_correct), question());
        // The module becomes done only after a round with every answer right.
        assertEquals(ModuleState.kDone, state("quiz1"));
        tapResult();
        // After full marks, tapping the result closes the screen.
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void resultDialogClosesOnlyThroughOk()
    {
        quiz = start(CourseQuizViewController.class, "quiz1");
        answer(0, 1);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) quiz.getSupportFragmentManager().findFragmentByTag("fragment_name")).getDialog();
        // Back is pressed while the result dialog is open; it must stay showing.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        result();
        assertEquals("Which are noble gases?", question());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void answersTakeTheWidthOfTheQuestionTextOnATablet()
    {
        quiz = start(CourseQuizViewController.class, "quiz1");
        // On this 1280 × 800 mdpi landscape screen, the scale differs from 1.
        assertNotEquals(1f, quiz.mScreenScale, 0.01f);
        // The content is 32 scaled units narrower than the question text; a 1000 px text at a
        // scale of 1.5 gives 1000 − 48 = 952 px.
        assertEquals(quiz.findViewById(R.id.questionText).getWidth() - (int) (32 * quiz.mScreenScale),
                quiz.findViewById(R.id.section_content).getLayoutParams().width);
    }

    @Test
    public void questionWithItsMediaFileMissing()
    {
        CourseTestQuestion question = ((CourseQuiz) data.GetModuleById("quiz1")).Questions.get(0);
        // Points the first question at an image that is not in the course files.
        question.setMedia("missing.png");
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
        quiz = start(CourseQuizViewController.class, "quiz1");
        // The image view is still shown without a decoded bitmap.
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.question_media_image).getVisibility());

        // an unreadable sound leaves no player behind
        quiz.finish();
        question.setMedia("missing.mp3");
        // Setting this path as a data source throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(Globals.getCurrentCourseInfo().getFileURL() + "missing.mp3").getAbsolutePath()), new IOException());
        // Players are made to act as a real device would on calls made in an invalid state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        quiz = start(CourseQuizViewController.class, "quiz1");
        ((ViewGroup) quiz.findViewById(R.id.question_media_soundbutton_container)).getChildAt(0).performClick();
        // After the failed load, no current player is left set.
        assertNull(CourseTestViewController.mCurrentMediaPlayer);
    }
}
