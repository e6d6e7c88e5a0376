/*
 * Pushes locally changed message states, as lists of read and deleted message ids, to the server.
 * On success it deletes the deleted messages from the local database and clears the change state
 * of the read ones. When neither list has entries, no request is made. Returns an empty string on
 * success or when there is nothing to send, the server error text on a failed status, or the
 * exception message.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.controller.dao.DAOSetUserMessageStatusRequest;
import it.dratetra.iacademy.lib.controller.dao.DAOWebResponse;
import it.dratetra.iacademy.lib.database.access.UserMessageDataAccess;

public class SetUserMessageStatusAsyncTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {

        try {

            String responseString = "";
            UserMessageDataAccess userMessageDataAccess = new UserMessageDataAccess(App.getContext().getContentResolver());
            // Read once and used both as the request body and as the list of ids updated locally
            // afterwards.
            DAOSetUserMessageStatusRequest message = userMessageDataAccess.getChangedState();

            // Sends if either list holds at least one id; two read ids and no deleted ones still
            // send.
            if (((message.user_message_ids.read != null && message.user_message_ids.read.size() > 0)
                    || (message.user_message_ids.deleted != null && message.user_message_ids.deleted.size() > 0))) {

                    Gson gson = new Gson();
                    String sendString = gson.toJson(message);
                    String responseWeb = Webrequest.GetResponseString(Webrequest.GetBaseUrl() + "api/v1/setUserMessagesStatus.json?token=%s", true, false, sendString, null);
                    DAOWebResponse response = gson.fromJson(responseWeb, DAOWebResponse.class);

                    if (response.status.equals("success")) {

                        // Deletions apply only to the deleted ids and change-state resets only to
                        // the read ids, each done only when its list is non-empty.
                        if (message.user_message_ids.deleted.size()>0){
                            userMessageDataAccess.deleteMessagesOnDb(message.user_message_ids.deleted);
                        }

                        if (message.user_message_ids.read.size() > 0) {
                            userMessageDataAccess.resetChangeState(message.user_message_ids.read);
                        }
                    } else {
                        // On a failed status no local row changes and the error text is returned.
                        responseString = App.getAppResources().getString(R.string.exception_server_cannot_change_state);

                    }
            }

            return responseString;

        }catch (Exception e){
            Log.e("learning.example","SendUserMessageAsyncTask",e);
            return e.getMessage();
        }
    }
}
