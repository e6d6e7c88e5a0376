/*
 * Drives the finder end to end on the imported sample course. The course map's finder menu item
 * starts FindViewController for a result. A keyword with no hit shows the empty text, a keyword
 * with one hit lists it, and tapping that hit sets RESULT_OK. The finder's result is then handed
 * back to the map by hand. The map must start CourseUnitViewController with the hit's slide id,
 * and that unit must open its pager on the slide.
 */
package it.dratetra.iacademy.lib.Finder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.viewpager.widget.ViewPager;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseViews.CourseMapViewController;
import it.dratetra.iacademy.lib.CourseViews.CourseUnitViewController;
import it.dratetra.iacademy.lib.Globals;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Job 22: the finder, from a search with no hit to a word of a slide and the jump to that slide. */
public class FindViewControllerTest extends AppTestCase
{
    @Test
    public void aFoundSlideOpensInItsUnit() throws Exception
    {
        Globals.setCurrentCourseInfo(importCourse("sample"));
        CourseMapViewController map = Robolectric.buildActivity(CourseMapViewController.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.action_finder);
        // The finder is started for a result, so the map's request is kept here to be handed back
        // through receiveResult later.
        ShadowActivity.IntentForResult forResult = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(FindViewController.class.getName(), forResult.intent.getComponent().getClassName());

        // The finder is built from the very intent the map started, so it gets exactly the extras
        // the map put in.
        final Activity finder = Robolectric.buildActivity(FindViewController.class, forResult.intent).setup().get();
        EditText keyword = finder.findViewById(R.id.text_keyword);
        keyword.setText("xyzzy");
        // Polled rather than checked once, because the empty text is only expected to show after
        // the typed keyword has been searched; 10 is waitFor's limit.
        waitFor(() -> finder.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE, 10);

        keyword.setText("green");
        final ListView hits = finder.findViewById(android.R.id.list);
        // Both a hidden empty text and a count of exactly one are required, so a list still in the
        // empty state, or more than one hit for the word, fails the wait.
        waitFor(() -> finder.findViewById(R.id.emptyText).getVisibility() == View.GONE && hits.getCount() == 1, 10);
        shadowOf(hits).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());

        // Robolectric does not pass the finder's result to the map on its own; receiveResult
        // delivers it to the map with RESULT_OK, and the map reacts by starting the unit.
        shadowOf(map).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(finder).getResultIntent());
        Intent unit = shadowOf(map).getNextStartedActivity();
        assertEquals(CourseUnitViewController.class.getName(), unit.getComponent().getClassName());
        assertEquals("picture", unit.getStringExtra("slide_id"));
        Activity slides = Robolectric.buildActivity(CourseUnitViewController.class, unit).setup().get();
        // Index 1 is the pager's second page, so the slide with id picture must be the second
        // slide of its unit.
        assertEquals(1, ((ViewPager) slides.findViewById(R.id.pager)).getCurrentItem());
    }
}
