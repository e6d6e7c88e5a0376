/*
 * Robolectric tests check that course progress and assessment results of a signed-in enterprise
 * user reach the stub server, and that entries waiting in the CourseProgressStack survive while
 * sending fails. Before each test, the setup connects Wi-Fi, signs in, imports the sample course
 * as the current one and sets the static Globals.MinimumProgressSendIntervall to 1. The @After
 * method puts the saved value back, so the change does not carry into other test classes. Each
 * test causes progress (stopping an assessment, touching a unit, starting progress) and then
 * polls, with waitFor, both the requests the server recorded and the stack reloaded from storage.
 */
package it.dratetra.iacademy.lib.CourseProgress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import com.google.gson.JsonObject;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssessment;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Glossary.GlossaryItemListActivity;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import java.net.URI;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 23: progress and assessment results of an enterprise user go to the server, or wait in files/userprogress.plist. */
public class CourseProgressStackTest extends AppTestCase
{
    /**
     * Identifier of the imported sample course; the result and the progress payloads are both
     * expected to carry it.
     */
    private static final String SAMPLE = "11111111-2222-3333-4444-555555555555";
    private final int interval = Globals.MinimumProgressSendIntervall;

    @Before
    public void enterpriseUserOnWifi() throws Exception
    {
        // the stack sends over Wi-Fi or Ethernet only
        shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        signIn("enterprise", "enterprise", Webrequest.UserType.Enterprise);
        // Makes the imported course current, so Globals.getCurrentCourseDocument, used by
        // userData() and by the module lookups, refers to it.
        Globals.setCurrentCourseInfo(importCourse("sample"));
        // a second upload waits this long after the last one
        Globals.MinimumProgressSendIntervall = 1;
    }

    @After
    public void restoreInterval()
    {
        Globals.MinimumProgressSendIntervall = interval;
    }

    /**
     * Module state changes made through this user data are what put new progress entries on the
     * stack.
     */
    private static UserData userData()
    {
        return Globals.getCurrentCourseDocument().getUserData();
    }

    @Test
    public void finishedAssessmentSendsResultAndProgress() throws Exception
    {
        // Module "03" of the sample course must be an assessment, or this cast throws.
        CourseAssessment test = (CourseAssessment) Globals.getCurrentCourseDocument().getCourseData().GetModuleById("03");
        // Backdating the start by 60000 ms gives the assessment a run that began one minute before
        // it is stopped.
        test.setTestStart(System.currentTimeMillis() - 60000);
        test.stopAssessment();
        // Stopping the assessment should produce exactly one result request and one progress
        // request; the wait is limited to 10.
        waitFor(() -> server.assessmentResults.size() == 1 && server.progress.size() == 1, 10);
        JsonObject result = server.assessmentResults.get(0).getAsJsonObject("assessment_result");
        assertEquals("enterprise", result.get("username").getAsString());
        assertEquals(SAMPLE, result.get("course_identifier").getAsString());
        // No question was answered, so the score sent is 0.
        assertEquals(0, result.get("user_score").getAsInt());
        assertEquals(SAMPLE, server.progress.get(0).get("course_identifier").getAsString());
        assertTrue(server.progress.get(0).get("progress").getAsInt() > 0);
        // Once both requests have gone out, the stack saved in storage is emptied.
        waitFor(() -> CourseProgressStack.LoadProgressStack().Progresses.isEmpty(), 5);
    }

    @Test
    public void progressWaitsWhileTheServerIsDownAndOldProgressExpires() throws Exception
    {
        // The port is kept so the server can later come back at the same address the app already
        // uses.
        int port = URI.create(server.getStoreUrl()).getPort();
        server.stop();
        CourseProgressStack stack = App.getCourseProgressStack();
        CourseProgress old = new CourseProgress("enterprise", "old-instance", SAMPLE, 50);
        // 31 days is 31 × 24 × 3600 × 1000 = 2,678,400,000 ms; the long literal keeps this product
        // from overflowing int, whose maximum is about 2,147,000,000.
        old.mDate = new Date(new Date().getTime() - 31L * 24 * 3600 * 1000);
        stack.Progresses.add(old);
        stack.UpdateProgressStack(true);
        // The stale entry must vanish from memory and from storage even though the stopped server
        // received nothing.
        waitFor(() -> stack.Progresses.isEmpty() && CourseProgressStack.LoadProgressStack().Progresses.isEmpty(), 10);

        // Touching a unit queues a new progress entry, which is stored at once, as the reload
        // below shows.
        userData().ApplyModuleStateForId(UserData.ModuleState.kTouched, "01", "unit1");
        // what a restart of the app loads
        CourseProgress kept = (CourseProgress) CourseProgressStack.LoadProgressStack().Progresses.get(0);
        assertTrue(kept.mProgress > 0);
        // The stack gets time to try again; with the server down, the entry must still be held
        // afterwards.
        Thread.sleep(1500);
        assertEquals(1, stack.Progresses.size());

        server.start(port);
        waitFor(() -> server.progress.size() == 1 && CourseProgressStack.LoadProgressStack().Progresses.isEmpty(), 10);
        // The progress that finally arrives is the value stored while the server was down.
        assertEquals(kept.mProgress, server.progress.get(0).get("progress").getAsInt());
    }

    @Test
    public void expiredTokenAsksForThePasswordAndSendsAfterwards() throws Exception
    {
        // A glossary screen is started first; the relogin dialog is awaited while this activity is
        // running.
        Robolectric.buildActivity(GlossaryItemListActivity.class).setup();
        Webrequest.RenewToken(App.getCurrentUser());
        // The token is renewed and then invalidated on the server, so the next send is refused.
        server.expireTokens();
        userData().startProgressForUser();   // as opening the course does
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10);
        AlertDialog relogin = (AlertDialog) ShadowDialog.getLatestDialog();
        // While the dialog is open, the entry stays queued and the server has received no
        // progress.
        assertEquals(1, App.getCourseProgressStack().Progresses.size());
        assertTrue(server.progress.isEmpty());

        ((EditText) relogin.findViewById(R.id.edittext_password)).setText("enterprise");
        // Confirming with the sign-in password lets the queued progress go out and empties the
        // stack.
        relogin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.progress.size() == 1 && App.getCourseProgressStack().Progresses.isEmpty(), 10);
    }
}
