package it.dratetra.iacademy.lib.CourseViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseModule;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 14 and 20: the course map with its module states and rules, and the web content module it opens. */
public class CourseMapViewControllerTest extends CourseTestCase
{
    private ActivityController<CourseMapViewController> map;

    private View button(String module)
    {
        ViewGroup area = map.get().findViewById(R.id.course_map_content_area);
        for (int i = 0; i < area.getChildCount(); i++)
        {
            if (area.getChildAt(i).getTag() == data.GetModuleById(module)) return area.getChildAt(i);
        }
        throw new AssertionError("no button for " + module);
    }

    private void tap(String module)
    {
        View b = button(module);
        assertTrue(module + " enabled", b.isEnabled());
        b.performClick();
    }

    private void back()
    {
        map.pause().resume();
    }

    @Test
    public void mapShowsStatesAndRulesAndOpensEachModule()
    {
        map = Robolectric.buildActivity(CourseMapViewController.class).setup();
        assertFalse(button("test1").isEnabled());
        assertEquals(View.INVISIBLE, button("web1").getVisibility());
        assertEquals(R.drawable.status_locked, (int) data.GetModuleById("game1").getStateImage().getTag());

        tap("unit1");
        assertEquals("01", next(map.get(), CourseUnitViewController.class).getIntent().getStringExtra("item_id"));
        assertEquals(ModuleState.kTouched, state("unit1"));
        back();
        assertEquals(R.drawable.status_touched, (int) data.GetModuleById("unit1").getStateImage().getTag());
        tap("test1");
        next(map.get(), CourseAssessmentViewController.class);
        assertEquals(ModuleState.kUntouched, state("test1")); // an assessment is touched when it starts

        // the game asks for its password while untouched
        tap("game1");
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("4321");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(map.get()).getNextStartedActivity());
        tap("game1");
        password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("1234");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        next(map.get(), CourseAssignmentGameViewController.class);
        tap("game1");
        next(map.get(), CourseAssignmentGameViewController.class);

        tap("cards1");
        next(map.get(), CourseFlashCardsViewController.class);
        tap("quiz1");
        next(map.get(), CourseQuizViewController.class);
        back();
        assertEquals(View.VISIBLE, button("web1").getVisibility());

        shadowOf(map.get()).clickMenuItem(R.id.action_glossary);
        assertEquals("GlossaryItemListActivity", shadowOf(map.get()).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        shadowOf(map.get()).clickMenuItem(R.id.action_finder);
        assertEquals(1, shadowOf(map.get()).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void webContentModuleShowsItsPageFromTheCourseFiles()
    {
        CourseModule quiz = data.GetModuleById("quiz1");
        it.dratetra.iacademy.lib.Globals.getCurrentCourseDocument().getUserData()
                .ApplyModuleStateForId(ModuleState.kTouched, quiz.getModuleId(), quiz.getIdentifier());
        map = Robolectric.buildActivity(CourseMapViewController.class).setup();
        tap("web1");
        // the module's content counts as a download: on a mobile network the map asks first
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(map.get()).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        CourseWebContentViewController web = Robolectric.buildActivity(CourseWebContentViewController.class, started.intent).setup().get();
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://"));
        assertTrue(url, new File(url.substring(7)).isFile());
        assertEquals("Web", web.getSupportActionBar().getTitle());
    }
}
