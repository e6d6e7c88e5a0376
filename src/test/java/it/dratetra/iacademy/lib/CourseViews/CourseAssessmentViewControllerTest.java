/*
 * Robolectric tests of the assessment screen on module "test1" cover three cases. An enterprise
 * user on Wi-Fi passes, and the result reaches the stub server; a customer runs out of time,
 * fails, and nothing is queued; and the state rules for a retake are checked. The helpers work on
 * the first child of section_content, which is tapped to start or close the assessment and holds
 * the text field while a text question is shown. After each click the main looper is idled so that
 * work posted by the click runs before the assertions.
 */
package it.dratetra.iacademy.lib.CourseViews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssessment;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 17: the timed assessment, passed and sent for an enterprise user, failed when the time runs out. */
public class CourseAssessmentViewControllerTest extends CourseTestCase
{
    /**
     * Screen under test; each test sets it through start.
     */
    private CourseAssessmentViewController test;

    private android.view.View content()
    {
        return ((ViewGroup) test.findViewById(R.id.section_content)).getChildAt(0);
    }

    private void tapContent()
    {
        content().performClick();
        // Runs the work the click posted, such as state changes and dialogs, before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id)
    {
        return ((TextView) test.findViewById(id)).getText().toString();
    }

    @Test
    public void passedAssessmentIsSentForAnEnterpriseUser() throws Exception
    {
        // Only enterprise users send results, so this test signs in as one.
        signIn("enterprise", "enterprise", Webrequest.UserType.Enterprise);
        // progress and results travel over wifi only
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        reopen();
        test = start(CourseAssessmentViewController.class, "test1");
        // Before the start, the intro shows the course text and the five-minute limit.
        assertEquals("Two questions, five minutes. Open Unit 1 first.", text(R.id.questionText));
        assertEquals("5 min", text(R.id.timertext));
        // The first tap starts the assessment and marks the module touched.
        tapContent();
        assertEquals(ModuleState.kTouched, state("test1"));
        ((EditText) content()).setText(" oxygen ");
        test.findViewById(R.id.button_forward).performClick();
        ((CourseAssessment) data.GetModuleById("test1")).Questions.get(1).Answers.get(0).getImageButton().performClick();
        test.findViewById(R.id.button_forward).performClick();
        // Tapping after the last question opens a confirmation; its positive button ends the
        // assessment.
        tapContent();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ModuleState.kDone, state("test1"));
        assertEquals(test.getString(R.string.assessment_passed, 2, 2), text(R.id.questionText));
        // The upload runs in the background, so the server's list is polled for up to 20.
        waitFor(() -> server.assessmentResults.size() == 1, 20);
        com.google.gson.JsonObject sent = server.assessmentResults.get(0).getAsJsonObject("assessment_result");
        // Username and score are joined so that a single assertion checks both.
        assertEquals("enterprise 2", sent.get("username").getAsString() + " " + sent.get("user_score").getAsInt());
    }

    @Test
    public void assessmentFailsWhenTheTimeRunsOut()
    {
        signIn("customer", "customer", Webrequest.UserType.Customer);
        reopen();
        test = start(CourseAssessmentViewController.class, "test1");
        tapContent();
        ((EditText) content()).setText("Ozone");
        CourseAssessment assessment = (CourseAssessment) data.GetModuleById("test1");
        // With the five-minute limit of 300_000 ms, 250_000 ms elapsed leaves 50 s, so the timer
        // switches to seconds.
        assessment.setTestStart(System.currentTimeMillis() - 250_000); // the last minute counts seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The pattern accepts 0 to 59 followed by " s", for example "50 s".
        assertTrue(text(R.id.timertext).matches("[1-5]?\\d s"));
        // Exactly 300_000 ms elapsed: no time is left, so the next tick ends the assessment.
        assessment.setTestStart(System.currentTimeMillis() - 300_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ModuleState.kFailed, state("test1"));
        // "Ozone" is not counted and the second question is unanswered, so the score is 0 of 2.
        assertEquals(test.getString(R.string.assessment_failed, 0, 2), text(R.id.questionText));
        // A customer's failed result adds nothing to the progress stack.
        assertTrue(App.getCourseProgressStack().Progresses.isEmpty()); // only enterprise users send results
    }

    @Test
    public void passedRetakeTurnsAFailedAssessmentDone()
    {
        apply(ModuleState.kTouched, "test1");
        apply(ModuleState.kFailed, "test1");
        apply(ModuleState.kTouched, "test1"); // the retake starts
        // Touching a failed assessment again for a retake keeps it failed.
        assertEquals(ModuleState.kFailed, state("test1"));
        apply(ModuleState.kDone, "test1");
        assertEquals(ModuleState.kDone, state("test1"));
        // Once done, a later failure does not lower the state.
        apply(ModuleState.kFailed, "test1"); // a later failure
        assertEquals(ModuleState.kDone, state("test1"));
    }
}
