/*
 * Handles drag events for note views. The dragged NoteViewController travels as the drag event's
 * local state. While the drag is over the view, the note is hidden. When it is dropped on a
 * target, the note is centred on the drop point, clamped to the display, and given a new angle.
 */
package it.dratetra.iacademy.util;

import android.graphics.Point;
import android.view.DragEvent;
import android.view.View;

import it.dratetra.iacademy.lib.CourseViews.Notes.NoteViewController;
import it.dratetra.iacademy.lib.Utilities;

/**
 *  Drag Listener implementation for note
 */
public class NoteViewDragListener implements View.OnDragListener {

    /**
     * When false, a drop only makes the note visible again, without moving it.
     */
    private Boolean mIsTarget = true;

    public NoteViewDragListener(Boolean isTarget)
    {
        mIsTarget = isTarget;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {

        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:

                NoteViewController note = (NoteViewController) event.getLocalState();
                if (mIsTarget) {
                    // Subtracts half the measured size so the drop point becomes the note's centre
                    // rather than its top-left corner.
                    int actualX = (int) (event.getX() - (note.getMeasuredWidth() / 2));
                    int actualY = (int) (event.getY() - (note.getMeasuredHeight() / 2));
                    // keep the note inside the display, taking its scaling into account
                    int finalX = Math.min(Math.max((int) (note.getMeasuredWidth() / 2 * (NoteViewController.MINIMIZED_SCALE - 1.0F)), actualX),Utilities.getDisplayWidth(note.getContext()) - (int) (note.getMeasuredWidth() * ((NoteViewController.MINIMIZED_SCALE + 1.0F) / 2.0F)));
                    // If the note is scaled by MINIMIZED_SCALE around its centre, these bounds
                    // keep its scaled edges between 0 and the display size. Example: with a width
                    // of 200 and a scale of 0.5, x stays between -50 and displayWidth-150.
                    int finalY = Math.min(Math.max((int) (note.getMeasuredHeight() / 2 * (NoteViewController.MINIMIZED_SCALE - 1.0F)), actualY),Utilities.getDisplayHeight(note.getContext()) - (int) (note.getMeasuredHeight() * ((NoteViewController.MINIMIZED_SCALE + 1.0F) / 2.0F)));
                    note.SetPos(new Point(finalX, finalY));
                    // A duration of 0 makes the note jump at once to its new position and angle.
                    note.animate().x(finalX).y(finalY).rotation(note.SetNewAngle()).setDuration(0);
                }
                note.setVisibility(View.VISIBLE);
                break;

            // Hides the note while the drag is over this view, and the exited case below shows it
            // again.
            case DragEvent.ACTION_DRAG_ENTERED:

                ((NoteViewController) event.getLocalState()).setVisibility(View.GONE);
                break;
            case DragEvent.ACTION_DRAG_EXITED:

                ((NoteViewController) event.getLocalState()).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Returning true for every event, including ACTION_DRAG_STARTED, keeps this view receiving
        // the later events of the drag.
        return true;
    }
}
