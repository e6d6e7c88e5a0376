/*
 * Imports the sample course, opens flash-card stack "cards1", picks the menu item that lists its
 * cards and builds the list screen from the very intent the flash-card screen started, so the list
 * reads the extras that screen passes. The first row is then built through the adapter and its
 * labels checked.
 */
package it.dratetra.iacademy.lib.Debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseViews.CourseFlashCardsViewController;
import it.dratetra.iacademy.lib.Globals;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 22: the card list of a flash-card stack, from the flash-card screen's menu. */
public class FlashCardListTest extends AppTestCase
{
    @Test
    public void cardsOfTheStackAreListed() throws Exception
    {
        Globals.setCurrentCourseInfo(importCourse("sample"));
        Intent open = new Intent().putExtra("item_id", "cards1");
        CourseFlashCardsViewController cards = Robolectric.buildActivity(CourseFlashCardsViewController.class, open).setup().get();
        shadowOf(cards).clickMenuItem(R.id.action_show_flashcards);
        // The started intent is taken from the shadow and checked to target FlashCardList before
        // it is reused.
        Intent started = shadowOf(cards).getNextStartedActivity();
        assertEquals(FlashCardList.class.getName(), started.getComponent().getClassName());

        FlashCardList list = Robolectric.buildActivity(FlashCardList.class, started).setup().get();
        ListView rows = list.findViewById(R.id.list_flashcards);
        // The stack holds two cards, one row each.
        assertEquals(2, rows.getCount());
        // getView with no view to recycle builds row 0 fresh from the adapter.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Question", ((TextView) row.findViewById(R.id.text_id)).getText().toString());
        // The first card of a freshly imported course shows its repetitions as r:0.
        assertEquals("r:0", ((TextView) row.findViewById(R.id.text_repetitions)).getText().toString());
    }
}
