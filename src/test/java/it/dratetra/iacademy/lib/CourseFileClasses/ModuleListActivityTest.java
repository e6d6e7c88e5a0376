/*
 * Adds a note on page "02" of the sample course's first module. The test then walks from the
 * course map's notes item to the module overview, from its only row to that module's note list,
 * and from the note to a send intent wrapped in a chooser. At each step it checks which screen
 * opens and with which extras.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseViews.Notes.NoteListActivity;
import it.dratetra.iacademy.lib.Globals;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 21: the notes overview, a module's notes and a note sent by e-mail. */
public class ModuleListActivityTest extends AppTestCase
{
    @Test
    public void notesOfAModuleAreListedAndSentByEmail() throws Exception
    {
        Globals.setCurrentCourseInfo(importCourse("sample"));
        CourseData data = Globals.getCurrentCourseDocument().getCourseData();
        // as the unit screen's "add note" does
        CourseUserNote note = Globals.getCurrentCourseDocument().getUserData().GetNewUserNote(data.modules.get(0), "02");
        note.setContent("Bytes are green");

        ModuleListActivity overview = openFromMap(R.id.action_notes, ModuleListActivity.class);
        ListView modules = overview.findViewById(android.R.id.list);
        assertEquals(1, modules.getCount());
        shadowOf(modules).performItemClick(0);
        // The click only records the started intent, so the note list is then built by hand from
        // that same intent.
        Intent started = shadowOf(overview).getNextStartedActivity();
        assertEquals(NoteListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(data.modules.get(0).getModuleId(), started.getStringExtra("item_id"));

        NoteListActivity notes = Robolectric.buildActivity(NoteListActivity.class, started).setup().get();
        ListView list = notes.findViewById(R.id.list_notes);
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        Intent chooser = shadowOf(notes).getNextStartedActivity();
        // The chooser carries the mail intent in EXTRA_INTENT, so the send action, the recipient
        // and the text are read from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The text must begin with the module title as the course gives it, including its trailing
        // blank, followed by the page id, and must hold the note's content.
        assertTrue(text, text.startsWith("Module \"Unit 1 \", Page 02") && text.contains("Bytes are green"));
    }
}
