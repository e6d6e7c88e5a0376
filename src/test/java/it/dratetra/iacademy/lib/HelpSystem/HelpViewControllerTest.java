/*
 * Opens the help overlay from the course title screen's menu and checks the layer. It must be
 * visible, hold an image as its first child and the reset-help text as its second, and hide after
 * one tap. The sample course is imported and made current before the title screen is built.
 */
package it.dratetra.iacademy.lib.HelpSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseViews.CourseTitleViewController;
import it.dratetra.iacademy.lib.Globals;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 22: the help overlay of the course's title screen, shown and dismissed. */
public class HelpViewControllerTest extends AppTestCase
{
    @Test
    public void helpOverlayShowsArrowsAndTextsAndHidesOnTap() throws Exception
    {
        Globals.setCurrentCourseInfo(importCourse("sample"));
        CourseTitleViewController title = Robolectric.buildActivity(CourseTitleViewController.class).setup().get();
        shadowOf(title).clickMenuItem(R.id.action_show_help);
        ViewGroup layer = title.findViewById(R.id.view_help_layer);
        assertEquals(View.VISIBLE, layer.getVisibility());
        // The layer's children are checked by position, image at index 0 and text at index 1, so
        // putting another view in front of them breaks these assertions.
        assertTrue(layer.getChildAt(0) instanceof ImageView);
        assertEquals(title.getString(R.string.k_reset_help_text), ((TextView) layer.getChildAt(1)).getText().toString());

        // A tap on the layer itself, not on a button, must dismiss it.
        layer.performClick();
        assertEquals(View.GONE, layer.getVisibility());
    }
}
