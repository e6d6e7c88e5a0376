package it.dratetra.iacademy.lib.UserMessages;

import android.content.Context;

import it.dratetra.iacademy.lib.database.access.UserMessageDataAccess;

/**
 * Helpers around the stored user messages.
 */
public class UserMessageUtils
{
    /**
     * Deletes every stored message, at log-out and for the unregistered user: the messages belong to
     * the account. The next sync of a logged-in user fetches that user's messages again.
     */
    public static void clearUserData(Context context)
    {
        new UserMessageDataAccess(context.getContentResolver()).deleteAllMessages();
    }
}
