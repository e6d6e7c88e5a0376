package it.dratetra.iacademy.lib.CourseViews.Notes;

import android.app.Activity;

import it.dratetra.iacademy.lib.CourseFileClasses.CourseUserNote;

/**
 * A screen that shows sticky notes ({@link NoteViewController}) on its pages: the unit and the test
 * screens.
 */
public interface NoteViewContainer
{
    /**
     * A note was opened for editing; the screen hides its page navigation.
     */
    void OnStartEditText();

    /**
     * Editing ended; the page navigation shows again.
     */
    void OnEndEditText();

    /**
     * A note was changed (text, place, size or colour), so the user data must be saved.
     */
    void SetUserNoteChanged();

    /**
     * The note was deleted by the user.
     */
    void RemoveNoteView(CourseUserNote note);

    /**
     * The activity of the screen, e.g. to start the e-mail of a note.
     */
    Activity GetActivity();
}
