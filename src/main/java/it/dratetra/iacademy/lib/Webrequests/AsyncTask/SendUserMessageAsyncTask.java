/*
 * Posts one user message to the server and, when the send succeeds, starts a fresh
 * UpdateUserMessageTask on the thread pool. The result is empty on success and otherwise an error
 * text or exception message; onPostExecute uses that emptiness to decide whether to reload
 * messages. It is a plain AsyncTask, not part of the UpdateManager chain.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.controller.dao.DAOSendUserMessageRequest;
import it.dratetra.iacademy.lib.controller.dao.DAOWebResponse;

import org.apache.commons.lang3.StringUtils;

public class SendUserMessageAsyncTask extends AsyncTask<DAOSendUserMessageRequest, Void, String> {

    @Override
    protected String doInBackground(DAOSendUserMessageRequest... params) {
        // Only params[0] is sent and any further messages are ignored; with no message, the result
        // is non-empty, so no reload follows.
        if ((params == null) || (params.length == 0))
            return "No Message";

        String responseString = "";

        try {
            Gson gson = new Gson();
            String sendString = gson.toJson(params[0]);

            String responseWeb = Webrequest.GetResponseString(Webrequest.GetBaseUrl() + "api/v1/sendUserMessage.json?token=%s", true, false, sendString, null);
            DAOWebResponse response = gson.fromJson(responseWeb, DAOWebResponse.class);

            if (response.status.equals("success")) {
                responseString = "";
            } else {
                responseString = App.getAppResources().getString(R.string.exception_server_dont_accept_message);

            }
        } catch (Exception e) {
            Log.e("learning.example", "SendUserMessageAsyncTask", e);
            responseString = e.getMessage();
        }


        return responseString;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // A null or empty result means success, so messages are reloaded; an error text skips the
        // reload, while a null exception message also counts as empty.
        if (StringUtils.isEmpty(s)) {
            // The thread pool executor lets the reload run in parallel with other AsyncTasks
            // instead of queuing on the default serial executor.
            new UpdateUserMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
