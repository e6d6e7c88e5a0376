package it.dratetra.iacademy.lib.CourseViews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.server.CoursePackage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: a kiosk course asks its password to leave the title screen and returns there after 3 minutes idle. */
@Config(instrumentedPackages = "it.dratetra.iacademy.lib") // the app's System.currentTimeMillis on the looper clock
public class CourseKioskTest extends CourseTestCase
{
    /** The sample course with kiosk mode on and a password. */
    @Override
    protected File coursePackage(String folder) throws Exception
    {
        Path from = new File("stubs/server/data/courses", folder).toPath(), to = Files.createTempDirectory("kiosk");
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator)
        {
            if (!p.equals(from)) Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
        Path plist = to.resolve("CourseData.plist");
        Files.writeString(plist, Files.readString(plist).replace("<key>kioskmode</key><false/>",
                "<key>kioskmode</key><true/><key>kioskpassword</key><string>1234</string>"));
        File file = File.createTempFile(folder, ".course");
        Files.write(file.toPath(), CoursePackage.pack(to.toFile()));
        return file;
    }

    /** Three quick presses of back ask the password; answers it. */
    private void leave(CourseTitleViewController title, String password)
    {
        for (int i = 0; i < 3; i++) title.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passwordLeavesAndIdleReturnsToTitle()
    {
        assertTrue(data.isKioskMode());
        ActivityController<CourseTitleViewController> controller = Robolectric.buildActivity(CourseTitleViewController.class).setup();
        CourseTitleViewController title = controller.get();
        leave(title, "wrong");
        assertFalse(title.isFinishing());
        leave(title, "1234");
        assertTrue(title.isFinishing());
        controller.pause().stop().destroy();

        // a course screen left untouched for 3 minutes goes back to the title screen
        controller = Robolectric.buildActivity(CourseTitleViewController.class).setup();
        controller.get().findViewById(R.id.start_button).performClick();
        CourseMapViewController map = next(controller.get(), CourseMapViewController.class);
        controller.pause().stop().destroy(); // Robolectric leaves a stopped screen's record unpaused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4)); // the first touch after a timeout starts the timer
        map.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(shadowOf(map).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent back = shadowOf(map).getNextStartedActivity();
        assertEquals(CourseTitleViewController.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
