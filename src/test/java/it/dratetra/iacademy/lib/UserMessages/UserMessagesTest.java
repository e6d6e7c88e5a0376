/*
 * Drives the user-message screens of an enterprise user through one scripted session: the list
 * syncs two messages, one is opened and marked read on the server, deleted and undone, deleted
 * again for good, and then a message is composed to a group, first without a body and then with
 * one. The detail screen and the compose dialog are driven by hand on top of Robolectric. Their
 * results go back to the list through returnFrom. The fields list and rows are set at the start of
 * the test, and every helper reads them, so the helpers work only after that setup.
 */
package it.dratetra.iacademy.lib.UserMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 25: the messages of an enterprise user: synced, read, deleted with undo, one written to a group. */
public class UserMessagesTest extends AppTestCase
{
    /**
     * The list screen under test, built once and reused by the helpers; rows is its RecyclerView.
     */
    private UserMessageListActivity list;
    private RecyclerView rows;

    @Test
    public void messagesAreSyncedReadDeletedAndWritten() throws Exception
    {
        signIn("enterprise", "enterprise", Webrequest.UserType.Enterprise);
        list = Robolectric.buildActivity(UserMessageListActivity.class).setup().get();
        rows = list.findViewById(R.id.usermessage_list);
        // Advances the paused main looper so the sync work posted at start-up can run before
        // polling the row count.
        later(2);
        waitFor(() -> rows.getAdapter().getItemCount() == 2, 10);
        assertEquals("Welcome", subject(0));   // sticky first
        assertEquals("Trainer meeting", subject(1));

        // Row 1 is the non-sticky message, because the sticky one is kept at position 0.
        UserMessageDetailActivity detail = open(1);
        assertEquals("The trainers meet on Monday at 10.", ((TextView) detail.findViewById(R.id.tv_body)).getText().toString());
        later(2);
        // Reading the message alone must report it to the server; the ids come back as JSON array
        // text.
        waitFor(() -> serverIds("read").contains("2"), 10);

        shadowOf(detail).clickMenuItem(R.id.action_delete);
        // The detail activity was built apart from the list, so its delete result has to be handed
        // back before the list drops the row.
        returnFrom(detail);
        assertEquals(1, rows.getAdapter().getItemCount());
        list.findViewById(R.id.button_undo).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 2, 5);
        // The undo bar hides once the row is restored.
        assertEquals(View.GONE, list.findViewById(R.id.layout_undo).getVisibility());

        detail = open(1);
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        returnFrom(detail);
        later(7);   // the undo time is over: the deletion goes to the server
        waitFor(() -> serverIds("deleted").contains("2"), 10);
        // The deleted message stays gone from the list after the server has it.
        assertEquals(1, rows.getAdapter().getItemCount());

        AlertDialog compose = compose("Course dates", "");
        assertEquals(3, ((Spinner) compose.findViewById(R.id.spinner_group)).getCount());   // two groups and "all groups"
        // A subject with an empty body is refused, and the rejection shows only as a toast, so the
        // test polls the latest toast text.
        waitFor(() -> list.getString(R.string.exception_server_dont_accept_message).equals(ShadowToast.getTextOfLatestToast()), 10);
        compose("Course dates", "The next course starts in May.");
        // The accepted message appears as a second row beside the sticky one, and row 0 is still
        // the sticky message.
        waitFor(() -> rows.getAdapter().getItemCount() == 2, 10);
        assertEquals("Course dates", subject(1));
    }

    /**
     * Moves Robolectric's virtual clock by the given seconds and runs every delayed post that
     * falls due in that span; without it, timed work such as the undo window would never fire.
     */
    private void later(int seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Reads the shown text of a row, which needs the row's view holder to be laid out; a row off
     * screen would give null.
     */
    private String subject(int row)
    {
        return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tv_content)).getText().toString();
    }

    /**
     * Taps the row, takes the intent the list started for a result, and builds the detail activity
     * from that intent, then waits until its body is filled, since the body loads asynchronously.
     */
    private UserMessageDetailActivity open(int row) throws Exception
    {
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        UserMessageDetailActivity detail = Robolectric.buildActivity(UserMessageDetailActivity.class, started.intent).setup().get();
        waitFor(() -> ((TextView) detail.findViewById(R.id.tv_body)).length() > 0, 5);
        return detail;
    }

    private void returnFrom(UserMessageDetailActivity detail)
    {
        // Robolectric matches the intent against those the list started for a result to find the
        // request code, so the detail's own start intent is passed; the list then gets the code
        // and data as onActivityResult would.
        shadowOf(list).receiveResult(detail.getIntent(),
                shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }

    /**
     * Opens the compose dialog from the menu, fills subject and body and presses the positive
     * button; the dialog is returned so the caller can still inspect its views.
     */
    private AlertDialog compose(String subject, String body) throws Exception
    {
        shadowOf(list).clickMenuItem(R.id.action_compose);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_subject)).setText(subject);
        ((EditText) dialog.findViewById(R.id.et_body)).setText(body);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** A list of the server's message ids for the user ("read", "deleted"). */
    private static String serverIds(String list)
    {
        // Any failure, such as no answer or a missing list, yields an empty string, so a waitFor
        // that checks contains keeps polling instead of failing.
        try
        {
            JsonObject answer = JsonParser.parseString(Webrequest.GetResponseString(Webrequest.GetBaseUrl()
                    + "api/v1/getUserMessageIds.json?token=%s&syncdate=19700101000000")).getAsJsonObject();
            return answer.getAsJsonObject("user_message_ids").get(list).toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
