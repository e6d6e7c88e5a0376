/*
 * Drives LibraryViewController through app start, opening a course, editing shelves, moving and
 * deleting a course, importing course files and showing news. start builds the activity from the
 * launcher intent, or from an ACTION_VIEW intent that carries a file. startWithWorkShelf saves a
 * second shelf called Work before starting. The popup, row and dialog helpers reach the views the
 * activity opens, and idle runs the main looper's pending tasks between taps. Results are checked
 * on the activity's fields and in coursesdata.xml, where the shelves are saved. freshProcess
 * resets statics first so no library state carries over between tests.
 */
package it.dratetra.iacademy.lib.Library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseProgress.CourseProgress;
import it.dratetra.iacademy.lib.CourseProgress.CourseProgressStack;
import it.dratetra.iacademy.lib.CourseViews.CourseTitleViewController;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.server.CoursePackage;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class LibraryViewControllerTest extends AppTestCase
{
    @Before
    public void freshProcess()
    {
        // statics outlive a test; a new process starts without them
        App.removeObject(App.COURSE_COLLECTIONS);
        App.mCurrentUser = null;
        // With no last news check stored, the library is not held back from asking for news;
        // reLogInAfterExpiredToken sets it to now for the opposite.
        LibraryViewController.mlastNewsCheck = null;
    }

    @Test
    public void startClearsImportsResendsProgressAndShowsMyCourses() throws Exception
    {
        signIn("enterprise", "enterprise", Webrequest.UserType.Enterprise);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)); // progress goes by Wi-Fi only
        CourseProgressStack stack = new CourseProgressStack();
        // The stack saved here holds a progress of 50 for the enterprise user, which the wait on
        // server.progress below expects the app start to send.
        stack.Progresses.add(new CourseProgress("enterprise", "instance", "11111111-2222-3333-4444-555555555555", 50));
        stack.SaveProgressStack();
        // The app's onCreate must remove this file left in the web import folder.
        File left = new File(App.GetWebImportFilePath(), "left.course");
        assertTrue(left.createNewFile());
        ((App) context).onCreate();
        assertFalse(left.exists());
        assertTrue(App.mPhoneMode);
        waitFor(() -> !server.progress.isEmpty(), 10);

        LibraryViewController lvc = start(null);
        assertEquals("My courses", lvc.getTitle());
        // The first shelf is saved under the same title the library shows.
        assertTrue(coursesXml().contains("title=\"My courses\""));
    }

    @Test
    public void tappingACourseOpensItsTitleScreen() throws Exception
    {
        CourseFileInfo info = importCourse("sample");
        LibraryViewController lvc = start(null);
        // Tapping the first course makes it Globals' current course and starts its title screen.
        tapCourse(lvc);
        assertEquals(info.getFileURL(), Globals.getCurrentCourseInfo().getFileURL());
        assertEquals(CourseTitleViewController.class.getName(), shadowOf(lvc).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shelvesAreAddedRenamedMovedDeletedAndPicked() throws Exception
    {
        LibraryViewController lvc = start(null);
        PopupWindow popup = openShelves(lvc);
        // Each pass adds a row at the end, types the title into that row's field and presses edit,
        // so the shelves become My courses, A, B in that order.
        for (String title : new String[] {"A", "B"})
        {
            click(popup, R.id.button_new);
            // The new shelf is the last one, so its row index is size - 1; the field gets focus
            // before the text is set.
            EditText field = (EditText) row(popup, lvc.mCourseCollections.size() - 1).findViewById(R.id.edit_list_item);
            field.requestFocus();
            field.setText(title);
            click(popup, R.id.button_edit);
        }
        click(popup, R.id.button_edit);
        // Row 1 is A, and moving it down puts B at index 1 and A at 2; idle runs the posted list
        // update before the next row is read.
        row(popup, 1).findViewById(R.id.button_movedown).performClick();  // A below B
        idle();
        // Row 1 is now B. image_remove is tapped on it before button_delete, the same order
        // shelfWithACourseIsNotDeleted uses, and B holds no course.
        row(popup, 1).findViewById(R.id.image_remove).performClick();
        idle();
        row(popup, 1).findViewById(R.id.button_delete).performClick();    // B, empty
        click(popup, R.id.button_edit);
        ListView list = popup.getContentView().findViewById(android.R.id.list);
        // After the delete, row 1 is A, and picking it must close the popup, show A as the title
        // and turn the pager to page 1.
        list.performItemClick(row(popup, 1), 1, 1);
        idle();

        assertFalse(popup.isShowing());
        assertEquals("A", lvc.getTitle());
        assertEquals(1, lvc.mViewPager.getCurrentItem());
        String xml = coursesXml();
        // The saved file must list My courses before A and must no longer contain B.
        assertTrue(xml, xml.indexOf("\"My courses\"") < xml.indexOf("\"A\"") && !xml.contains("\"B\""));
    }

    @Test
    public void courseIsMovedToAnotherShelfAndDeleted() throws Exception
    {
        CourseFileInfo info = importCourse("sample");
        LibraryViewController lvc = startWithWorkShelf();
        shadowOf(lvc).clickMenuItem(R.id.action_edit_courses);
        tapCourse(lvc);
        // The neutral button of the course's dialog opens the list of shelves, where item 1 is
        // Work.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(1, lvc.mCourseCollections.get(1).size());
        // (?s) lets .* run across lines, so the pattern finds a coursepath element right after the
        // Work shelf's opening tag.
        assertTrue(coursesXml().matches("(?s).*\"Work\">\\s*<coursepath.*"));

        // Page 1 shows Work, where the moved course now is; tapping it there and pressing the
        // positive button deletes it.
        lvc.mViewPager.setCurrentItem(1, false);
        idle();
        tapCourse(lvc);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, lvc.mCourseCollections.getCourseCount());
        // Deleting removes the course's files from storage, not only its entry on the shelf.
        assertFalse(new File(info.getFileURL()).exists());
        // The trailing space matches a coursepath element with attributes, so this checks that no
        // course entry is left in the file.
        assertFalse(coursesXml().contains("coursepath "));
    }

    @Test
    public void shelfWithACourseIsNotDeleted() throws Exception
    {
        importCourse("sample");
        LibraryViewController lvc = startWithWorkShelf();
        // The course moves from shelf 0 to shelf 1, Work, before the popup opens, so Work is a
        // shelf with a course when the delete is tried.
        lvc.mCourseCollections.MoveToCollection(lvc.mCourseCollections.get(0).get(0), 1);
        PopupWindow popup = openShelves(lvc);
        click(popup, R.id.button_edit);
        row(popup, 1).findViewById(R.id.image_remove).performClick();
        idle();
        row(popup, 1).findViewById(R.id.button_delete).performClick();
        assertEquals(context.getString(R.string.message_collection_is_not_empty), ShadowToast.getTextOfLatestToast());
        // Both shelves are still there after the refusal toast.
        assertEquals(2, lvc.mCourseCollections.size());
    }

    @Test
    public void courseFileOpenedWithTheAppIsImported() throws Exception
    {
        // the running library gets the file (launch mode singleTask)
        LibraryViewController lvc = Robolectric.buildActivity(LibraryViewController.class, new Intent(context, LibraryViewController.class))
                .setup().newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(coursePackage("sample")))).get();
        // The count is polled because the import is not required to be done when newIntent
        // returns.
        waitFor(() -> lvc.mCourseCollections.getCourseCount() == 1, 10);
        assertEquals("Sample course", ((TextView) lvc.findViewById(R.id.text_course_title)).getText().toString());
        assertTrue(coursesXml().contains("title=\"Sample course\""));
    }

    @Test
    public void paidOrExpiredCourseFileIsRefused() throws Exception
    {
        File expired = Files.createTempDirectory("expired").toFile();
        String plist = new String(Files.readAllBytes(new File("stubs/server/data/courses/sample/CourseData.plist").toPath()));
        // The sample plist's end date string is swapped for an earlier one, so the packed course
        // counts as expired.
        Files.write(new File(expired, "CourseData.plist").toPath(), plist.replace("20991231", "20200102").getBytes());
        File expiredFile = File.createTempFile("expired", ".course");
        Files.write(expiredFile.toPath(), CoursePackage.pack(expired));

        // messages[i] is the refusal expected for files[i]: the paid course is refused as
        // non-free, and the expired one with its title in the message.
        String[] messages = {context.getString(R.string.message_cannot_import_nonfree_course),
                context.getString(R.string.message_course_is_expired, "Sample course")};
        File[] files = {coursePackage("paid"), expiredFile};
        for (int i = 0; i < files.length; i++)
        {
            LibraryViewController lvc = start(files[i]);
            String message = messages[i];
            // The wait needs an AlertDialog with the exact message, since on the second pass the
            // first pass's dialog can still be the latest one.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && message.equals(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()), 10);
            assertEquals(0, lvc.mCourseCollections.getCourseCount());
        }
        // Neither refused file leaves a course folder behind.
        assertEquals(0, App.GetCoursePaths().length);
    }

    @Test
    public void newsFromTheServerAreShownAndTheirDateKept() throws Exception
    {
        LibraryViewController lvc = start(null);
        // The test waits until a view with this id exists in the activity before reading the news
        // title.
        waitFor(() -> lvc.findViewById(R.id.text_title) != null, 10);
        assertEquals("Welcome", ((TextView) lvc.findViewById(R.id.text_title)).getText().toString());
        // The news date is kept both on the activity and in the USERDATA preferences under
        // LASTUSERNEWSDATE.
        assertEquals("20240101080000", lvc.mLastNewsDate);
        assertEquals("20240101080000", context.getSharedPreferences("USERDATA", 0).getString("LASTUSERNEWSDATE", null));
    }

    /** The launcher, or the app opened with a course file as a file manager does it. */
    private LibraryViewController start(File courseFile)
    {
        Intent intent = new Intent(context, LibraryViewController.class);
        if (courseFile != null)
        {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(courseFile));
        }
        return Robolectric.buildActivity(LibraryViewController.class, intent).setup().get();
    }

    /** Adds an empty shelf "Work" behind the saved ones, then starts the launcher. */
    private LibraryViewController startWithWorkShelf()
    {
        CourseCollections shelves = new CourseCollections();
        shelves.ReadFromFile();
        CourseCollection work = new CourseCollection(shelves);
        work.setTitle("Work");
        shelves.add(work);
        shelves.SaveToFile();
        return start(null);
    }

    private void tapCourse(LibraryViewController lvc)
    {
        GridView grid = lvc.findViewById(R.id.grid_courses);
        // Taps the grid's first cell (position 0) and runs queued main-thread work so the tap's
        // result can be checked.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
    }

    private PopupWindow openShelves(LibraryViewController lvc)
    {
        shadowOf(lvc).clickMenuItem(R.id.action_collections);
        idle();
        // The popup is read from the application's shadow, where Robolectric records the latest
        // popup window shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static View row(PopupWindow popup, int position)
    {
        ListView list = popup.getContentView().findViewById(android.R.id.list);
        // getChildAt counts from the first visible row, so the list position is shifted by it; a
        // row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void click(PopupWindow popup, int id)
    {
        popup.getContentView().findViewById(id).performClick();
        // idleFor a second also runs tasks posted with a delay of up to one second, which a plain
        // idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static AlertDialog dialog()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String coursesXml() throws Exception
    {
        // Reads coursesdata.xml from the app's files folder, where the shelves are saved, for the
        // assertions to search.
        return new String(Files.readAllBytes(new File(context.getFilesDir(), "coursesdata.xml").toPath()));
    }
}
