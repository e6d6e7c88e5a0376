/*
 * Tests of the course map find each module's button by a tag that is the module object itself.
 * They check the initial enabled, visible and locked states. Tapping modules is then expected to
 * open their screens, and the game's password, web content visibility and menu items are checked.
 * A second test opens the map with its background file deleted and sends the broadcast that
 * updates the download symbol. A third opens the web content module and checks the page it loads.
 * Dialogs are answered through answer, which optionally types into the dialog's text field and
 * idles the looper.
 */
package it.dratetra.iacademy.lib.CourseViews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Glossary.GlossaryItemListActivity;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Jobs 14 and 20: the course map with its module states and rules, and the web content module it opens. */
public class CourseMapViewControllerTest extends CourseTestCase
{
    /**
     * Kept so tests can pause and resume the map, which refreshes the module buttons.
     */
    private ActivityController<CourseMapViewController> map;

    private View button(String module)
    {
        ViewGroup area = map.get().findViewById(R.id.course_map_content_area);
        for (int i = 0; i < area.getChildCount(); i++)
        {
            // Identity comparison: the tag must be the very module object returned by
            // GetModuleById.
            if (area.getChildAt(i).getTag() == data.GetModuleById(module)) return area.getChildAt(i);
        }
        // Fails the test when no child carries the module.
        throw new AssertionError("no button for " + module);
    }

    private void tap(String module)
    {
        // A disabled button fails here with the module's name rather than through a silent click.
        assertTrue(module + " enabled", button(module).isEnabled());
        button(module).performClick();
    }

    private void answer(int button, String text)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With null, nothing is typed and only the button is pressed.
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapShowsStatesAndRulesAndOpensEachModule()
    {
        map = Robolectric.buildActivity(CourseMapViewController.class).setup();
        assertFalse(button("test1").isEnabled());
        assertEquals(View.INVISIBLE, button("web1").getVisibility());
        // The game starts with the locked image.
        assertEquals(R.drawable.status_locked, (int) data.GetModuleById("game1").getStateImage().getTag());

        tap("unit1");
        // The unit's id "01" reaches the unit screen as the item_id extra.
        assertEquals("01", next(map.get(), CourseUnitViewController.class).getIntent().getStringExtra("item_id"));
        assertEquals(ModuleState.kTouched, state("unit1"));
        // Pausing and resuming the map redraws the touched image.
        map.pause().resume();
        assertEquals(R.drawable.status_touched, (int) data.GetModuleById("unit1").getStateImage().getTag());
        tap("test1");
        next(map.get(), CourseAssessmentViewController.class);
        // The map leaves the assessment untouched.
        assertEquals(ModuleState.kUntouched, state("test1")); // an assessment is touched when it starts

        // the game asks for its password while untouched
        tap("game1");
        answer(DialogInterface.BUTTON_POSITIVE, "4321");
        // With a wrong password, no screen is started.
        assertNull(shadowOf(map.get()).getNextStartedActivity());
        tap("game1");
        answer(DialogInterface.BUTTON_POSITIVE, "1234");
        next(map.get(), CourseAssignmentGameViewController.class);
        // The game is now touched, so this tap opens it without asking for the password.
        tap("game1");
        next(map.get(), CourseAssignmentGameViewController.class);

        tap("cards1");
        next(map.get(), CourseFlashCardsViewController.class);
        tap("quiz1");
        next(map.get(), CourseQuizViewController.class);
        map.pause().resume();
        // After the quiz has been opened, the web content button becomes visible.
        assertEquals(View.VISIBLE, button("web1").getVisibility());

        shadowOf(map.get()).clickMenuItem(R.id.action_glossary);
        next(map.get(), GlossaryItemListActivity.class);
        shadowOf(map.get()).clickMenuItem(R.id.action_finder);
        // The finder is started for a result with request code 1.
        assertEquals(1, shadowOf(map.get()).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void mapOpensWithoutItsBackgroundFileAndShowsTheDownloadSymbol()
    {
        // Deletes the map background, checking that it existed.
        assertTrue(new File(Globals.getCurrentCourseInfo().getFileURL() + data.getMapBackground()).delete());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
        map = Robolectric.buildActivity(CourseMapViewController.class).setup();
        assertTrue(button("unit1").isEnabled());
        // the web content of a course not yet downloaded gets its download symbol
        LocalBroadcastManager.getInstance(map.get()).sendBroadcast(new Intent("updateCloudSymbol").putExtra("message", "updateCloudSymbol"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((BitmapDrawable) data.GetModuleById("web1").getDownloadImage().getDrawable()).getBitmap());
    }

    @Test
    public void webContentModuleShowsItsPageFromTheCourseFiles()
    {
        // Touching the quiz first makes the web content button visible and enabled.
        apply(ModuleState.kTouched, "quiz1");
        map = Robolectric.buildActivity(CourseMapViewController.class).setup();
        tap("web1");
        answer(DialogInterface.BUTTON_POSITIVE, null); // on a mobile network the map asks first
        ShadowActivity.IntentForResult started = shadowOf(map.get()).getNextStartedActivityForResult();
        // The web content screen is started for a result with request code 4.
        assertEquals(4, started.requestCode);
        CourseWebContentViewController web = Robolectric.buildActivity(CourseWebContentViewController.class, started.intent).setup().get();
        String url = shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && new File(url.substring(7)).isFile());
        assertEquals("Web", web.getSupportActionBar().getTitle());
    }
}
