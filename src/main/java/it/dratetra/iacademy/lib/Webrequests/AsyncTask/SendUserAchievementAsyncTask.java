/*
 * Uploads the user achievements read from the local store in one request and reconciles the local
 * table with the server's status for each achievement. The answers are handled in three passes
 * over the response list. Created entries are marked sent in one batch, entries the server already
 * holds are replaced by the server copy, and invalid entries are deleted, with each pass removing
 * what it handled. Returns an empty string when there is nothing to send or the server reports
 * success, otherwise an error message.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.util.Log;

import com.google.gson.Gson;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.controller.dao.DAOSendUserAchievementRequest;
import it.dratetra.iacademy.lib.controller.dao.DAOSendUserAchievementResponse;
import it.dratetra.iacademy.lib.controller.dao.DAOSendUserAchievementSingleResponse;
import it.dratetra.iacademy.lib.controller.dao.DAOUserAchievement;
import it.dratetra.iacademy.lib.database.access.UserAchievementDataAccess;

import java.util.ArrayList;
import java.util.List;

public class SendUserAchievementAsyncTask extends IAWebAsyncTask<Object, String> {

    public static String TAG = "SendUserAVAT";

    @Override
    protected String doInBackground(Object... params) {

        DAOSendUserAchievementRequest dto = null;
        List<DAOUserAchievement> achievements = null;

        try {
            UserAchievementDataAccess uada = new UserAchievementDataAccess(App.getContext().getContentResolver());

            {
                achievements = uada.getUserAchievements();
            }

            // A null or empty list sends nothing and returns an empty string.
            if (achievements!=null && achievements.size()>0) {
                Gson gson = new Gson();
                dto = new DAOSendUserAchievementRequest();
                dto.user_achievements = achievements;

                String response = Webrequest.GetResponseString(Webrequest.GetBaseUrl() + "/api/v1/setUserAchievements.json?token=%s",true,false,gson.toJson(dto),null);
                DAOSendUserAchievementResponse answer = gson.fromJson(response, DAOSendUserAchievementResponse.class);

                if (answer.status.equals("success")) {
                    //check which actions returned sucessful

                    List<DAOUserAchievement> createdAchs = new ArrayList<>();
                    // Iterates backwards so that removing the current element keeps the remaining
                    // indices valid.
                    for(int i = answer.user_achievements.size()-1;i>=0;i--){
                        DAOSendUserAchievementSingleResponse answerAch = answer.user_achievements.get(i);
                        if (answerAch.status.equals("created")){
                            // Collects the server's copy of each created achievement for the batch
                            // update, not the local copy.
                            createdAchs.add(answerAch.user_achievement);
                            answer.user_achievements.remove(answerAch);
                        }
                    }
                    if (createdAchs.size()>0) {
                        // Skipped when nothing was created, so no empty update is issued.
                        uada.setUserAchievementSend(createdAchs);
                    }

                    // Entries the server already holds: its copy replaces the local one.
                    for(int i = answer.user_achievements.size()-1;i>=0;i--) {
                        DAOSendUserAchievementSingleResponse answerAch = answer.user_achievements.get(i);
                        if (!answerAch.status.equals("allready exists"))
                            continue;
                        uada.deleteUserAchievementSend(answerAch.identifier);
                        // The local row is deleted first and the server copy is stored with state
                        // CS_UNCHANGED, unlike the reversible-action upload, which stores
                        // replacements as changed.
                        uada.insertOrUpdateUserAchievement(answerAch.user_achievement, UserAchievementDataAccess.ChangeState.CS_UNCHANGED);
                        answer.user_achievements.remove(answerAch);
                    }

                    // Entries the server marked invalid are deleted locally.
                    for(int i = answer.user_achievements.size()-1;i>=0;i--) {
                        DAOSendUserAchievementSingleResponse answerAch = answer.user_achievements.get(i);
                        if (!answerAch.status.equals("invalid"))
                            continue;
                        uada.deleteUserAchievementSend(answerAch.identifier);
                        // Entries with any status other than the three handled here stay in the
                        // list and cause no local change.
                        answer.user_achievements.remove(answerAch);
                    }

                } else {
                    // A non-success status returns an error text and leaves every local
                    // achievement as it was.
                    return App.getAppResources().getString(R.string.exception_server_cannot_change_user_action_state);

                }
            }

            return "";

        }catch (Exception e){
            Log.e("sync.learning.example","SendUserAchievementAsyncTask",e);
            // Any exception, such as one from parsing or reading the response, returns its message
            // instead of propagating.
            return e.getMessage();
        }

    }
}
