/*
 * Uploads pending task-level user actions in one request and reconciles the local action table
 * with the server's answer for each action. Three backward passes over the response list mark
 * created actions as sent in one batch, replace actions the server already holds with its copy,
 * and delete invalid ones. Each pass removes what it handled, so later passes see only the rest.
 * Unlike the reversible upload, no sync info or error counts are touched. Returns an empty string
 * on success or when there is nothing to send, else an error message.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.util.Log;

import com.google.gson.Gson;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.controller.dao.DAOSendUserActionResponse;
import it.dratetra.iacademy.lib.controller.dao.DAOSendUserActionSingleResponse;
import it.dratetra.iacademy.lib.controller.dao.DAOSendUserActionsRequest;
import it.dratetra.iacademy.lib.controller.dao.DAOUserAction;
import it.dratetra.iacademy.lib.controller.dao.DAOUserActionBase;
import it.dratetra.iacademy.lib.database.access.UserActionDataAccess;

import java.util.ArrayList;
import java.util.List;

public class SendUserActionsAsyncTask extends IAWebAsyncTask<Object, String> {

    public static String TAG = "SendUserActionsAT";

    @Override
    protected String doInBackground(Object... params) {

        try {
            List<DAOUserActionBase> actions = null;
            UserActionDataAccess uada = new UserActionDataAccess(App.getContext().getContentResolver());

            {
                actions = uada.getNewTaskActions();
            }

            // A null or empty list sends nothing and returns an empty string.
            if (actions!=null && actions.size()>0) {
                Gson gson = new Gson();
                DAOSendUserActionsRequest dto = new DAOSendUserActionsRequest();
                dto.useractions = actions;

                String response = Webrequest.GetResponseString(Webrequest.GetBaseUrl() + "/api/v1/setUseractions.json?token=%s",true,false,gson.toJson(dto),null);
                DAOSendUserActionResponse answer = gson.fromJson(response, DAOSendUserActionResponse.class);

                if (answer.status.equals("success")) {
                    //check which actions returned sucessful

                    List<DAOUserAction> createdActions = new ArrayList<>();

                    // Iterates backwards so that removing the current element keeps the remaining
                    // indices valid.
                    for(int i = answer.useractions.size()-1;i>=0;i--){
                        DAOSendUserActionSingleResponse answerAction = answer.useractions.get(i);
                        if (answerAction.status.equals("created")){
                            // The server's copy of each created action is collected for a single
                            // batch call that marks them sent.
                            createdActions.add(answerAction.useraction);
                            answer.useractions.remove(answerAction);
                        }
                    }
                    if (createdActions.size()>0) {
                        uada.setUserActionsSend(createdActions);
                    }

                    // Entries the server already holds: its copy replaces the local one.
                    for(int i = answer.useractions.size()-1;i>=0;i--) {
                        DAOSendUserActionSingleResponse answerAction = answer.useractions.get(i);
                        if (!answerAction.status.equals("allready exists"))
                            continue;
                        uada.deleteUserActionsSend(answerAction.identifier);
                        // The replacement is stored with state CS_UNCHANGED after the local row is
                        // deleted.
                        uada.insertOrUpdateUserAction(answerAction.useraction, UserActionDataAccess.ChangeState.CS_UNCHANGED);
                        answer.useractions.remove(answerAction);
                    }

                    // Entries the server marked invalid are deleted locally.
                    for(int i = answer.useractions.size()-1;i>=0;i--) {
                        DAOSendUserActionSingleResponse answerAction = answer.useractions.get(i);
                        if (!answerAction.status.equals("invalid"))
                            continue;
                        // Statuses other than created, allready exists and invalid are left in the
                        // list and cause no local change.
                        uada.deleteUserActionsSend(answerAction.identifier);
                        answer.useractions.remove(answerAction);
                    }

                } else {
                    // A non-success status leaves all local actions pending and returns an error
                    // text.
                    return App.getAppResources().getString(R.string.exception_server_cannot_change_user_action_state);

                }
            }

            return "";

        }catch (Exception e){
            Log.e("sync.learning.example","SendUserMessageAsyncTask",e);
            // Exceptions are turned into their message as the result; nothing is rethrown.
            return e.getMessage();
        }
    }
}
