/*
 * Checks that a sync picks up status changes made elsewhere: after one sync both messages are
 * unread, then the server is told message 1 is read and message 2 deleted, and the next sync must
 * leave no unread ids, only 1 as read, with 1 still listed as sticky.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import static org.junit.Assert.assertEquals;

import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.controller.dao.DAOUserMessageIds;
import it.dratetra.iacademy.lib.database.access.UserMessageDataAccess;
import java.util.List;
import org.junit.Test;

/** Job 25: what another device of the user did to the messages follows on the next sync. */
public class UpdateUserMessageTaskTest extends AppTestCase
{
    @Test
    public void messageReadOrDeletedElsewhereFollows() throws Exception
    {
        signIn("enterprise", "enterprise", Webrequest.UserType.Enterprise);
        UserMessageDataAccess messages = new UserMessageDataAccess(context.getContentResolver());
        new UpdateUserMessageTask().execute();
        waitFor(() -> messages.getUserMessageIdsFromDb().unread.size() == 2, 10);

        // The server is changed directly, as another device of the same user would do, and the app
        // is left to learn of it on the next sync.
        Webrequest.GetResponseString(Webrequest.GetBaseUrl() + "api/v1/setUserMessagesStatus.json?token=%s", true, false,
                "{\"user_message_ids\":{\"read\":[1],\"deleted\":[2]}}", null);
        new UpdateUserMessageTask().execute();
        waitFor(() -> messages.getUserMessageIdsFromDb().unread.isEmpty(), 10);
        DAOUserMessageIds local = messages.getUserMessageIdsFromDb();
        assertEquals(List.of(1), local.read);
        // Message 1 stays sticky after it is read, while message 2 is gone from every local list.
        assertEquals(List.of(1), local.sticky);
    }
}
