/*
 * A Robolectric test of the flash card screen on "cards1". Cards are shown, revealed and rated
 * until none is due, and then the statistics page appears. The test then resets the learning
 * intervals repeatedly and opens the debug list of the cards. shown() reads whichever page is in
 * the card container: the HTML loaded into the section web view for a card side, or the statistics
 * text otherwise. tap idles the looper one second after each click so that the card turn finishes.
 */
package it.dratetra.iacademy.lib.CourseViews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCards;
import it.dratetra.iacademy.lib.Debug.FlashCardList;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 18: flash cards shown, revealed, rated until none is due, reset; and the list of cards. */
public class CourseFlashCardsViewControllerTest extends CourseTestCase
{
    /**
     * Screen under test, set by start.
     */
    private CourseFlashCardsViewController cards;

    private void tap(int id)
    {
        cards.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the card turns
    }

    /** The text of the card side shown. */
    private String shown()
    {
        // A CourseUnitSectionFragment holds a card side; any other fragment here is taken to be
        // the statistics page.
        Fragment page = cards.getSupportFragmentManager().findFragmentById(R.id.container_flashcard);
        if (page instanceof CourseUnitSectionFragment)
        {
            // The data last given to loadDataWithBaseURL is compared as the card's text.
            return shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.section_webview)).getLastLoadDataWithBaseURL().data;
        }
        return ((TextView) page.getView().findViewById(R.id.section_statistics)).getText().toString();
    }

    @Test
    public void cardsAreRatedUntilNoneIsDueAndReset()
    {
        CourseFlashCards stack = (CourseFlashCards) data.GetModuleById("cards1");
        cards = start(CourseFlashCardsViewController.class, "cards1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("What is H2O?", shown());
        tap(R.id.btn_show_answer);
        assertEquals("Water", shown());
        tap(R.id.btn_know_3);
        assertEquals("What is NaCl?", shown());
        tap(R.id.btn_show_answer);
        // Rating a card as not known puts it back, so the same question comes next.
        tap(R.id.btn_dont_know);
        assertEquals("What is NaCl?", shown()); // not known: asked again
        tap(R.id.btn_show_answer);
        tap(R.id.btn_know_2);
        // With no card due, the container shows the stack's statistics.
        assertEquals(stack.getStatistics(), shown());
        assertTrue(shown().contains(": 1 | "));
        assertEquals(ModuleState.kDone, state("cards1"));

        // a reset shuffles the cards; the card asked is the card shown
        for (int i = 0; i < 30; i++)
        {
            tap(R.id.btn_reset_learn_intervall);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(ModuleState.kTouched, state("cards1"));
            assertEquals(stack.getNextCard().getQuestion().getText(), shown());
            // Rating both cards with the top button ends the round before the next reset.
            tap(R.id.btn_show_answer);
            tap(R.id.btn_know_3);
            tap(R.id.btn_show_answer);
            tap(R.id.btn_know_3);
            if (stack.getCards().get(0) != stack.getCardById("card1")) break;
        }

        FlashCardList list = org.robolectric.Robolectric.buildActivity(FlashCardList.class,
                new android.content.Intent(context, FlashCardList.class).putExtra(FlashCardList.ARG_ID, "cards1")).setup().get();
        // The list opened for "cards1" shows both of its cards.
        assertEquals(2, ((ListView) list.findViewById(R.id.list_flashcards)).getAdapter().getCount());
    }
}
