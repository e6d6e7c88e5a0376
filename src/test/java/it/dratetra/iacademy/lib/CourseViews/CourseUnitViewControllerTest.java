/*
 * Drives the unit screen under Robolectric on the sample course that the base class imports before
 * each test. Each test builds the screen through start or the local open helper and reaches slide
 * 0 through the pager adapter's registered fragment, then clicks its views or calls its link
 * client directly. Module state is read from the course data held by the base class, and notes are
 * read back through a fresh UserData only after the screen has been paused and stopped. The static
 * mCurrentMediaPlayer on the screen is checked directly to follow the sound.
 */
package it.dratetra.iacademy.lib.CourseViews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.ActionButton;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUserNote;
import it.dratetra.iacademy.lib.CourseViews.Notes.NoteViewController;
import it.dratetra.iacademy.lib.DownloadCenter.DownloadDetailActivity;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 15: a unit's slides with their links, action buttons and notes. */
public class CourseUnitViewControllerTest extends CourseTestCase
{
    /** The first child of a slide or frame whose tag or class fits. */
    private static View child(ViewGroup parent, java.util.function.Predicate<View> fits)
    {
        // Only direct children are tested, in index order, so the lowest index wins when several
        // fit and views nested deeper are never found.
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            if (fits.test(parent.getChildAt(i))) return parent.getChildAt(i);
        }
        // Failing here, at the lookup, gives a clear message instead of a null pointer in a later
        // click.
        throw new AssertionError("not on the slide");
    }

    private static View button(ViewGroup slide, ActionButton.ActionKind kind)
    {
        // A button is recognised by the ActionButton set as its tag and that button's actionKind,
        // not by its id, so views without such a tag are skipped.
        return child(slide, v -> v.getTag() instanceof ActionButton && ((ActionButton) v.getTag()).actionKind == kind);
    }

    private static String position(CourseUnitViewController unit)
    {
        // The label shows the course title and the page, for example "Sample course Page 1 of 2"
        // on the first of the unit's two slides.
        return ((TextView) unit.findViewById(R.id.text_position)).getText().toString();
    }

    @Test
    public void slidesWithLinksButtonsAndState()
    {
        signIn("customer", "customer", Webrequest.UserType.Customer);
        // reopen follows signIn so that data, which state() reads at the end, is the course as
        // opened for the signed-in user.
        reopen();
        CourseUnitViewController unit = start(CourseUnitViewController.class, "unit1");
        assertEquals("Sample course Page 1 of 2", position(unit));
        // The fragment's view exists because setup() has run the whole lifecycle;
        // section_background is the group that holds the action buttons found by button().
        ViewGroup slide = (ViewGroup) unit.mSectionsPagerAdapter.getRegisteredItem(0).getView().findViewById(R.id.section_background);
        WebView text = slide.findViewById(R.id.section_webview);
        // The client taken from the shadow is the one the screen installed, so calling
        // shouldOverrideUrlLoading on it runs the app's link handling without loading a page.
        WebViewClient links = shadowOf(text).getWebViewClient();

        // a glossary term opens its popup, a literature link its PDF
        String course = Globals.getCurrentCourseInfo().getFileURL();
        // the app handles each of them, so the text stays on the slide
        assertTrue(links.shouldOverrideUrlLoading(text, "file://" + new File(course, "Files").getAbsolutePath() + "/Atom"));
        // The latest popup the application shadow recorded is the one opened by the glossary link
        // just before.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("The smallest unit of a chemical element.", ((TextView) popup.findViewById(R.id.text_glossary)).getText().toString());
        assertTrue(links.shouldOverrideUrlLoading(text, "lit:1"));
        // getNextStartedActivity takes the recorded intent off the queue, so the purchase check
        // below sees the store's intent next.
        assertEquals("application/pdf", shadowOf(unit).getNextStartedActivity().getType());

        // the sound button plays and pauses its sound, the purchase button opens the store's course
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(course + "sound1.wav").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(250, 0));
        button(slide, ActionButton.ActionKind.SOUND).performClick();
        // Idling the main looper lets the player finish preparing; the MediaInfo registered above
        // gives 250 ms duration and no preparation delay.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CourseUnitViewController.mCurrentMediaPlayer.isPlaying());
        // A second click on the same button pauses it, checked at once without idling.
        button(slide, ActionButton.ActionKind.SOUND).performClick();
        assertFalse(CourseUnitViewController.mCurrentMediaPlayer.isPlaying());
        button(slide, ActionButton.ActionKind.PURCHASE).performClick();
        Intent store = shadowOf(unit).getNextStartedActivity();
        assertEquals(DownloadDetailActivity.class.getName(), store.getComponent().getClassName());
        // The store screen gets only the course id, the same extra the detail tests open it with.
        assertEquals("11111111-2222-3333-4444-777777777777", store.getStringExtra("courseId"));

        // an internal link opens the unit again at the slide it names
        assertTrue(links.shouldOverrideUrlLoading(text, "iacademy://reference?item_id=unit1&slide_id=picture"));
        // Returning true together with isFinishing shows that the link is handled by closing this
        // screen and starting a new one.
        assertTrue(unit.isFinishing());
        // next checks the started intent targets the unit screen and builds it from that intent,
        // so the slide named in the link reaches the new screen.
        CourseUnitViewController again = next(unit, CourseUnitViewController.class);
        assertEquals("Sample course Page 2 of 2", position(again));
        assertNull(CourseUnitViewController.mCurrentMediaPlayer); // a page shown stops the sound of the last one
        // Still only touched: the reopened screen has so far shown just its last page.
        assertEquals(ModuleState.kTouched, state("unit1"));
        // first and last slide seen: done
        again.findViewById(R.id.button_backward).performClick();
        // Idling lets the page change run before state() reads the module state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ModuleState.kDone, state("unit1"));
    }

    @Test
    public void anUnreadableSoundLeavesNoPlayerBehind()
    {
        // No sign-in here, so the unregistered user set up by the base class plays the sound.
        CourseUnitViewController unit = start(CourseUnitViewController.class, "unit1");
        ViewGroup slide = (ViewGroup) unit.mSectionsPagerAdapter.getRegisteredItem(0).getView().findViewById(R.id.section_background);
        // setDataSource on this path throws an IOException, so preparing the sound fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(Globals.getCurrentCourseInfo().getFileURL() + "sound1.wav").getAbsolutePath()), new IOException());
        // The create listener applies to the player made by the click below; with EMULATE, calls
        // in an invalid state act as on a device instead of being ignored.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        button(slide, ActionButton.ActionKind.SOUND).performClick();
        // After the failure the screen keeps no current player.
        assertNull(CourseUnitViewController.mCurrentMediaPlayer);
    }

    private static ActivityController<CourseUnitViewController> open()
    {
        // setup() runs the screen to resumed; the controller is returned so a test can pause and
        // stop it later, which is when its notes are read back.
        return Robolectric.buildActivity(CourseUnitViewController.class,
                new Intent(RuntimeEnvironment.getApplication(), CourseUnitViewController.class).putExtra("item_id", "01")).setup();
    }

    private static NoteViewController note(ActivityController<CourseUnitViewController> unit)
    {
        // fragment_main_frame holds the notes over the slide; with several notes only the first is
        // returned.
        ViewGroup frame = unit.get().mSectionsPagerAdapter.getRegisteredItem(0).getView().findViewById(R.id.fragment_main_frame);
        return (NoteViewController) child(frame, v -> v instanceof NoteViewController);
    }

    @Test
    public void notesAreAddedEditedMovedColouredAndDeleted()
    {
        ActivityController<CourseUnitViewController> unit = open();
        shadowOf(unit.get()).clickMenuItem(R.id.action_note);
        // The main looper clock is moved on by 100 ms so short delayed work for the new note runs
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        NoteViewController note = note(unit);
        // A new note opens expanded, with its text field shown.
        assertEquals(View.VISIBLE, note.mEditText.getVisibility());
        note.mEditText.setText("Remember the atom");
        ViewGroup frame = (ViewGroup) note.getParent();
        frame.getChildAt(frame.getChildCount() - 2).performClick(); // the grey layer under the open note
        // One tap on the paint bucket; the saved colour index is checked as 1 below.
        note.findViewById(R.id.paintbucketimage).performClick();
        // drop sends started, drop and ended at x 300, y 400 of the window, with the note as local
        // state.
        drop(unit.get(), note, 300, 400);
        // The saved note is read only after pause and stop.
        unit.pause().stop();

        // get(0) expects a saved note for module "01"; the list is read through new user data, not
        // the screen's objects.
        CourseUserNote saved = new UserData(data).GetUserNotesFromModule("01").get(0);
        assertEquals("Remember the atom", saved.getContent());
        assertEquals(1, (int) saved.getColorIndex());
        // 200 is the y a new note starts at, so a different value shows the drop moved it.
        assertNotEquals(200, (int) saved.getPosY()); // moved from where a new note starts

        // the note is shown on its slide the next time, and deleted there
        unit = open();
        // The second screen shows the note from the saved data, starting minimised.
        note = note(unit);
        for (int icon : new int[]{R.id.trashimage, R.id.paintbucketimage, R.id.emailimage})
        {
            assertFalse(note.findViewById(icon).isClickable()); // a tap on the minimised note opens it
        }
        // showNote opens the note so its icons take taps.
        note.showNote();
        note.findViewById(R.id.trashimage).performClick();
        // Deletion asks for confirmation; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirmation posts before the screen is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        unit.pause().stop();
        assertTrue(new UserData(data).GetUserNotesFromModule("01").isEmpty());
    }
}
