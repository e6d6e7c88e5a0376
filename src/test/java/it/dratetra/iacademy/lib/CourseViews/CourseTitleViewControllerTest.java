package it.dratetra.iacademy.lib.CourseViews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.database.access.SyncInfoDataAccess;
import it.dratetra.iacademy.lib.database.access.UserActionDataAccess;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: the title screen starts the course and syncs a registered user's progress with the server. */
public class CourseTitleViewControllerTest extends CourseTestCase
{
    /** Taps start and waits for the map or a question. */
    private CourseTitleViewController start() throws Exception
    {
        CourseTitleViewController title = Robolectric.buildActivity(CourseTitleViewController.class).setup().get();
        title.findViewById(R.id.start_button).performClick();
        waitFor(() -> shadowOf(title).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null, 20);
        return title;
    }

    private List<String> onServer()
    {
        return server.reversibleActions("customer", data.courseLicense.mBidString).stream()
                .map(a -> a.get("reference_id").getAsString()).sorted().collect(Collectors.toList());
    }

    /** This device forgets what it knew of the server, as a second device that never synced. */
    private void forgetServer()
    {
        new SyncInfoDataAccess(context.getContentResolver()).setSyncDates("2000-01-01T00:00:00Z", "2000-01-01T00:00:00Z",
                data.courseLicense.mBidString, data.courseLicense.mCidString, false, true, false);
    }

    /** A registered user touches Unit 1 and starts: the progress goes to the server. */
    private void syncUnit1() throws Exception
    {
        signIn("customer", "customer", Webrequest.UserType.Customer);
        reopen();
        apply(ModuleState.kTouched, "unit1");
        next(start(), CourseMapViewController.class);
    }

    @Test
    public void startSyncsProgressAcrossDevices() throws Exception
    {
        syncUnit1();
        assertEquals(List.of("unit1"), onServer());

        // another device: nothing local, the progress is pulled from the server
        new UserActionDataAccess(context.getContentResolver()).clearUserActions(data.courseLicense.mBidString, data.courseLicense.mCidString);
        forgetServer();
        reopen();
        assertEquals(ModuleState.kUntouched, state("unit1"));
        next(start(), CourseMapViewController.class);
        assertEquals(ModuleState.kTouched, state("unit1"));

        // progress made here while the server took other progress: the user is asked
        forgetServer();
        apply(ModuleState.kTouched, "quiz1");
        CourseTitleViewController title = start();
        AlertDialog conflict = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title.getString(R.string.lern_progress_changed), shadowOf(conflict).getMessage());
        assertEquals(List.of("unit1"), onServer());
        // keeping this device's progress clears the server's copy and sends this one
        conflict.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(title).peekNextStartedActivity() != null, 20);
        assertEquals(List.of("quiz1", "unit1"), onServer());
        assertFalse(new SyncInfoDataAccess(context.getContentResolver()).isConflicted(data.courseLicense.mBidString));
    }

    @Test
    public void startIsOfferedAgainWhenTheServerCopyCannotBeCleared() throws Exception
    {
        syncUnit1();
        forgetServer();
        apply(ModuleState.kTouched, "quiz1");
        CourseTitleViewController title = start();
        server.stop(); // the server is gone when the user keeps this device's progress
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> title.findViewById(R.id.start_button).isEnabled(), 20);
        assertEquals(View.GONE, title.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void unregisteredUserStartsWithoutSync()
    {
        CourseTitleViewController title = Robolectric.buildActivity(CourseTitleViewController.class).setup().get();
        title.findViewById(R.id.start_button).performClick();
        next(title, CourseMapViewController.class);
        shadowOf(title).clickMenuItem(R.id.action_sync_info);
        assertEquals(title.getString(R.string.unreguser_cannot_sync), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
