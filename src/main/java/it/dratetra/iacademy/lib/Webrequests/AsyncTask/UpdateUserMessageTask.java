package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.controller.dao.DAOGetUserMessageIdsResponse;
import it.dratetra.iacademy.lib.controller.dao.DAOUserMessage;
import it.dratetra.iacademy.lib.controller.dao.DAOUserMessageIds;
import it.dratetra.iacademy.lib.controller.dao.DAOUserMessageRequest;
import it.dratetra.iacademy.lib.controller.dao.DAOUserMessages;
import it.dratetra.iacademy.lib.database.access.PreferencesDataAccess;
import it.dratetra.iacademy.lib.database.access.UserMessageDataAccess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/*
 * Class representing a web request task to sync the messages of the user
 * - Get all message ids
 * - When a new id is in the list get the day structure and store it in the db
 */
public class UpdateUserMessageTask extends AsyncTask<Long, Void, String>
{
    /**
     * params[0] is a minimum interval in milliseconds. With no params the sync always runs, and on
     * the first run lastSync is epoch 0.
     */
    @Override
    protected String doInBackground(Long... params)
    {
        String result = "";

        try
        {
            Date lastSync = new Date();
            PreferencesDataAccess da = new PreferencesDataAccess(App.getContext().getContentResolver());
            long sync = da.getValueLong(PreferencesDataAccess.PreferenceKey.Key_Sync_UserMessages, App.getCurrentUser().mUserName, 0);
            lastSync.setTime(sync);

            // Check if updating is nescessary
            // When no params Are given always refresh the messages
            if (params != null &&
                    params.length            > 0 &&
                    (System.currentTimeMillis() - lastSync.getTime() < params[0]))
            {
                return "";
            }


            //** Send to server to get all message ids since the last sync
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String url            = Webrequest.GetBaseUrl() + "api/v1/getUserMessageIds.json?token=%s&syncdate=" + simpleDateFormat.format(lastSync);
            String jsonString     = Webrequest.GetResponseString(url);
            Gson   gson           = new Gson();
            DAOGetUserMessageIdsResponse    messages                = gson.fromJson(jsonString, DAOGetUserMessageIdsResponse.class);
            // Collects the ids the server knows but the database lacks, so only those are fetched
            // in full.
            DAOUserMessageRequest           userMessageRequest      = new DAOUserMessageRequest();

            // Only process when we get any message ids
            if (messages != null &&
                    messages.status.equals("success") &&
                    messages.user_message_ids != null)
            {
                // Check if there are any messages in the list that have changed/or are new
                UserMessageDataAccess           userMessageDataAccess   = new UserMessageDataAccess(App.getContext().getContentResolver());
                DAOUserMessageIds               userMessageIdsFromDb    = userMessageDataAccess.getUserMessageIdsFromDb();

                // Parse the received user message ids
                for(int id : messages.user_message_ids.read)
                {
                    // For ids the server reports as read: unknown ids are queued for fetching,
                    // locally unread ones are marked read, and already read ones are left alone.
                    UserMessageDataAccess.State state = userMessageIdsFromDb.GetState(id);

                    switch (state)
                    {
                        case S_NONE_EXISTENT:
                            // Add this id to the array so we can query the server for it
                            userMessageRequest.user_message_ids.add(id);
                            break;
                        case S_UNREAD:
                            // Set this message to be read on the local database
                            userMessageDataAccess.changeState(id, UserMessageDataAccess.State.S_READ, false);
                            break;
                    }
                }

                // Parse the received user message ids
                for(int id : messages.user_message_ids.unread)
                {
                    // Mirror of the read loop: unknown ids are queued, and locally read ones are
                    // marked unread.
                    UserMessageDataAccess.State state = userMessageIdsFromDb.GetState(id);

                    switch (state)
                    {
                        case S_NONE_EXISTENT:
                            // Add this id to the array so we can query the server for it
                            userMessageRequest.user_message_ids.add(id);
                            break;
                        case S_READ:
                            // Set this message to be unread on the local database
                            userMessageDataAccess.changeState(id, UserMessageDataAccess.State.S_UNREAD, false);
                            break;
                    }
                }

                // Parse the messages in the db and check if they were deleted on the web
                for(int id : userMessageIdsFromDb.read)
                {
                    // Any stored id the server lists as neither read nor unread is deleted
                    // locally, one id per call.
                    if(messages.user_message_ids.GetState(id) == UserMessageDataAccess.State.S_NONE_EXISTENT)
                    {
                        List<Integer> deletedMessagesIds = new ArrayList<>();
                        deletedMessagesIds.add(id);
                        userMessageDataAccess.deleteMessagesOnDb(deletedMessagesIds);
                    }
                }


                // Parse the messages in the db and check if they were deleted on the web
                for(int id : userMessageIdsFromDb.unread)
                {
                    // Same deletion rule for messages stored as unread.
                    if(messages.user_message_ids.GetState(id) == UserMessageDataAccess.State.S_NONE_EXISTENT)
                    {
                        List<Integer> deletedMessagesIds = new ArrayList<>();
                        deletedMessagesIds.add(id);
                        userMessageDataAccess.deleteMessagesOnDb(deletedMessagesIds);
                    }
                }


                // Parse the received sticky array
                for(int id : messages.user_message_ids.sticky)
                {
                    // Only messages stored as non-sticky are flipped. A null result, for an id not
                    // in the database, leaves nothing to change.
                    Boolean sticky = userMessageIdsFromDb.IsSticky(id);

                    if(Boolean.FALSE.equals(sticky))
                    {
                        userMessageDataAccess.changeSticky(id, true, false);
                    }
                }

                // Parse the sticky messages in the db and check if they are no longer sticky on the web
                for(int id : userMessageIdsFromDb.sticky)
                {
                    // Only an explicit FALSE from the server clears the flag, so a null leaves the
                    // local sticky state as it is.
                    Boolean sticky = messages.user_message_ids.IsSticky(id);

                    if(Boolean.FALSE.equals(sticky))
                    {
                        userMessageDataAccess.changeSticky(id, false, false);
                    }
                }

                // Query the server only for the messages that need an update
                if (userMessageRequest.user_message_ids.size() > 0)
                {
                    // get the whole array
                    url       = Webrequest.GetBaseUrl() + "api/v1/getUserMessages.json?token=%s";
                    // Requested ids are posted as a JSON body.
                    jsonString = Webrequest.GetResponseString(url, true, false, gson.toJson(userMessageRequest), null);

                    DAOUserMessages r = gson.fromJson(jsonString, DAOUserMessages.class);

                    if ((r.status.equals("success")) && (r.messages.size() > 0))
                    {
                        // insert or update these messages
                        for (DAOUserMessage msg : r.messages)
                        {
                            // Each fetched message is stored with its day structure, which makes
                            // it known locally on the next run.
                            userMessageDataAccess.insertOrUpdateUserMessage(msg);
                        }
                    }
                }
            }


            // store the sync date of the server
            if ((messages != null) && (messages.status.equals("success")))
            {
                SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                // Saved whenever the id list succeeded, even if the message fetch returned nothing
                // or a non-success status. An exception before this keeps the old sync time.
                da.setValueLong(PreferencesDataAccess.PreferenceKey.Key_Sync_UserMessages, App.getCurrentUser().mUserName, serverDateFormat.parse(messages.syncdate).getTime());
            }


        }
        catch (Exception e)
        {
            // The exception message becomes the result and triggers the toast below. A null
            // message shows none.
            Log.e("app.example", "UpdateUserMessageTask: doinBackground", e);
            result = e.getMessage();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        if (StringUtils.isNotEmpty(result))
        {
            try {
                Toast.makeText(App.getContext(), App.getContext().getText(R.string.exception_requesting_usermessage), Toast.LENGTH_LONG).show();
            } catch (Exception ignore) {}
        }

    }
}
