package it.dratetra.iacademy.lib.CourseViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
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
import it.dratetra.iacademy.lib.DownloadCenter.DownloadDetailActivity;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import it.dratetra.iacademy.lib.CourseViews.Notes.NoteViewController;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import java.io.File;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 15: a unit's slides with their links, action buttons and notes. */
public class CourseUnitViewControllerTest extends CourseTestCase
{
    private static View button(ViewGroup slide, ActionButton.ActionKind kind)
    {
        for (int i = 0; i < slide.getChildCount(); i++)
        {
            Object tag = slide.getChildAt(i).getTag();
            if (tag instanceof ActionButton && ((ActionButton) tag).actionKind == kind) return slide.getChildAt(i);
        }
        throw new AssertionError("no " + kind + " button");
    }

    @Test
    public void slidesWithLinksButtonsAndState()
    {
        signIn("customer", "customer", Webrequest.UserType.Customer);
        reopen();
        CourseUnitViewController unit = start(CourseUnitViewController.class, "unit1");
        assertEquals("Sample course Page 1 of 2", ((TextView) unit.findViewById(R.id.text_position)).getText().toString());
        View slide = unit.mSectionsPagerAdapter.getRegisteredItem(0).getView();
        WebView text = slide.findViewById(R.id.section_webview);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<a href=\"Atom\">"));
        WebViewClient links = shadowOf(text).getWebViewClient();

        // a glossary term opens its popup, a literature link its PDF
        String files = "file://" + new File(Globals.getCurrentCourseInfo().getFileURL(), "Files").getAbsolutePath() + "/";
        links.shouldOverrideUrlLoading(text, files + "Atom");
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("The smallest unit of a chemical element.", ((TextView) popup.findViewById(R.id.text_glossary)).getText().toString());
        links.shouldOverrideUrlLoading(text, "lit:1");
        assertEquals("application/pdf", shadowOf(unit).getNextStartedActivity().getType());

        // the sound button plays and pauses its sound, the purchase button opens the store's course
        String sound = new File(Globals.getCurrentCourseInfo().getFileURL() + "sound1.wav").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(250, 0));
        ViewGroup background = slide.findViewById(R.id.section_background);
        button(background, ActionButton.ActionKind.SOUND).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CourseUnitViewController.mCurrentMediaPlayer.isPlaying());
        button(background, ActionButton.ActionKind.SOUND).performClick();
        assertFalse(CourseUnitViewController.mCurrentMediaPlayer.isPlaying());
        button(background, ActionButton.ActionKind.PURCHASE).performClick();
        Intent store = shadowOf(unit).getNextStartedActivity();
        assertEquals(DownloadDetailActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("11111111-2222-3333-4444-777777777777", store.getStringExtra("courseId"));

        // an internal link opens the unit again at the slide it names
        links.shouldOverrideUrlLoading(text, "iacademy://reference?item_id=unit1&slide_id=picture");
        assertTrue(unit.isFinishing());
        CourseUnitViewController again = next(unit, CourseUnitViewController.class);
        assertEquals("Sample course Page 2 of 2", ((TextView) again.findViewById(R.id.text_position)).getText().toString());
        assertEquals(ModuleState.kTouched, state("unit1"));
        // first and last slide seen: done
        again.findViewById(R.id.button_backward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ModuleState.kDone, state("unit1"));
    }

    private static NoteViewController note(ViewGroup frame)
    {
        for (int i = 0; i < frame.getChildCount(); i++)
        {
            if (frame.getChildAt(i) instanceof NoteViewController) return (NoteViewController) frame.getChildAt(i);
        }
        throw new AssertionError("no note");
    }

    @Test
    public void notesAreAddedEditedMovedColouredAndDeleted()
    {
        ActivityController<CourseUnitViewController> controller = org.robolectric.Robolectric.buildActivity(CourseUnitViewController.class,
                new Intent(context, CourseUnitViewController.class).putExtra("item_id", "01")).setup();
        CourseUnitViewController unit = controller.get();
        shadowOf(unit).clickMenuItem(R.id.action_note);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ViewGroup frame = unit.mSectionsPagerAdapter.getRegisteredItem(0).getView().findViewById(R.id.fragment_main_frame);
        NoteViewController note = note(frame);
        assertEquals(View.VISIBLE, note.mEditText.getVisibility());
        note.mEditText.setText("Remember the atom");
        frame.getChildAt(frame.getChildCount() - 2).performClick(); // the grey layer under the open note
        note.findViewById(R.id.paintbucketimage).performClick();
        drop(unit, note, 300, 400);
        controller.pause().stop();

        CourseUserNote saved = new UserData(data).GetUserNotesFromModule("01").get(0);
        assertEquals("Remember the atom", saved.getContent());
        assertEquals("01", saved.getSubId());
        assertEquals(1, (int) saved.getColorIndex());
        assertNotEquals(200, (int) saved.getPosY()); // moved from where a new note starts

        // the note is shown on its slide the next time, and deleted there
        controller = org.robolectric.Robolectric.buildActivity(CourseUnitViewController.class,
                new Intent(context, CourseUnitViewController.class).putExtra("item_id", "01")).setup();
        note = note(controller.get().mSectionsPagerAdapter.getRegisteredItem(0).getView().findViewById(R.id.fragment_main_frame));
        note.showNote();
        note.findViewById(R.id.trashimage).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop();
        assertTrue(new UserData(data).GetUserNotesFromModule("01").isEmpty());
    }
}
