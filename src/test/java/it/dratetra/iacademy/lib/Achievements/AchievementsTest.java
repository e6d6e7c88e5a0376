/*
 * Signs in an enterprise user, imports the sample course and presses forward on unit "01". It then
 * waits, in turn, for the grant dialog, for the achievement image on disk and for the server to
 * list the achievement. Only then does it open the achievements screen and check its first row and
 * the group dialog. Each wait runs the main looper, since the grant, the download and the upload
 * finish in the background.
 */
package it.dratetra.iacademy.lib.Achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseViews.CourseUnitViewController;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 24: finishing a module grants an achievement, shown at once, kept by the server and on the achievements screen. */
public class AchievementsTest extends AppTestCase
{
    @Test
    public void finishingUnitGrantsAchievementShownInDialogAndScreen() throws Exception
    {
        signIn("enterprise", "enterprise", Webrequest.UserType.Enterprise);
        Globals.setCurrentCourseInfo(importCourse("sample"));
        CourseUnitViewController unit = Robolectric.buildActivity(CourseUnitViewController.class,
                new Intent().putExtra("item_id", "01")).setup().get();
        // Pressing forward on this unit is the step the test relies on to finish it and start the
        // grant.
        unit.findViewById(R.id.button_forward).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GrantAchievementDlg, 10);
        assertEquals("First steps", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
        File image = new File(App.GetAchievementImagePath("ach-explorer-1"), "ach-explorer-1.png");
        waitFor(image::exists, 10);
        // The earliest possible sync date takes in every achievement the user holds, whenever it
        // was granted.
        String url = Webrequest.GetBaseUrl() + "api/v1/getUserAchievements.json?token=%s&syncdate=19700101000000";
        // get gives an empty string when the request fails, so a failure only counts as not yet
        // and the loop tries again until 10 s pass.
        waitFor(() -> get(url).contains("ach-explorer-1"), 10);

        AchievementsViewController screen = Robolectric.buildActivity(AchievementsViewController.class).setup().get();
        ListView list = screen.findViewById(R.id.list_achievements);
        waitFor(() -> list.getChildCount() > 0, 5);
        // one cell per group: the granted entry of "Explorer", the first one of "Examiner"
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertEquals("Quiz solved", ((TextView) row.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
        // The row's first cell is the group holding the granted entry, and clicking it opens that
        // group's dialog.
        row.getChildAt(0).performClick();
        Dialog group = ShadowDialog.getLatestDialog();
        assertTrue(group instanceof AchievementGroupDlg);
        assertEquals("First steps", ((TextView) group.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(2, ((ViewGroup) group.findViewById(R.id.ll_images)).getChildCount());
    }

    /**
     * Any exception becomes an empty string, so a polling condition stays false instead of ending
     * the test.
     */
    private static String get(String url)
    {
        try
        {
            return Webrequest.GetResponseString(url);
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
