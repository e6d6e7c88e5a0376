/*
 * Pulls achievement definitions from the server in a background task and mirrors them into the
 * local achievement table. doInBackground reads the user's last sync time from preferences and may
 * skip the request when that time is recent enough. Otherwise it fetches the changes since that
 * time, applies them, and stores the server's sync time for the next run. Achievements that the
 * local data reports as newly fulfilled are granted and collected in mMessageList, which
 * onPostExecute later hands to the global update manager. Any failure is returned as the exception
 * message and shows a toast.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.controller.dao.DAOAchievement;
import it.dratetra.iacademy.lib.controller.dao.DAOGetAchievementsMessageResponse;
import it.dratetra.iacademy.lib.database.access.AchievementDataAccess;
import it.dratetra.iacademy.lib.database.access.PreferencesDataAccess;
import it.dratetra.iacademy.lib.database.access.UserAchievementDataAccess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Class representing a web request task to get achievements belonging to an institution
 */
public class UpdateAchievementsAsyncTask extends IAWebAsyncTask<Object, String> {


    /**
     * Holds the achievements granted during doInBackground. It is filled only on the background
     * pass and read only in onPostExecute, which runs after doInBackground has returned.
     */
    List<DAOAchievement> mMessageList = new ArrayList<DAOAchievement>();

    @Override
    protected String doInBackground(Object... params) {
        String result = "";

        try {
            Date lastSync = new Date();
            PreferencesDataAccess da = new PreferencesDataAccess(App.getContext().getContentResolver());
            // A user with no stored value gets 0, so lastSync becomes the Unix epoch and the
            // request asks for everything since then.
            long sync = da.getValueLong(PreferencesDataAccess.PreferenceKey.Key_Sync_Achievements, App.getCurrentUser().mUserName, 0);
            // When given, params[0] is a minimum interval in milliseconds, passed as a String. For
            // example, "3600000" with a last sync 600000 ms ago makes 600000 < 3600000 true, so
            // the task returns an empty result without any request.
            lastSync.setTime(sync);

            // check if updating is nescessary
            if (params != null
                    && params.length > 0
                    && (System.currentTimeMillis() - lastSync.getTime() < Long.valueOf((String) params[0]))) return "";


            // get the whole array
            SimpleDateFormat srcDf = new SimpleDateFormat("yyyyMMddHHmmss");
            // The syncdate query value is formatted in UTC, the same zone used below to parse the
            // server's time, so the device's zone never shifts the stored instant.
            srcDf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String url = Webrequest.GetBaseUrl() + "/api/v1/getAchievements.json?token=%s&syncdate=" + srcDf.format(lastSync);
            String jsonString = Webrequest.GetResponseString(url);

            DAOGetAchievementsMessageResponse r = new Gson().fromJson(jsonString,
                    DAOGetAchievementsMessageResponse.class);

            // Only a non-null response with status success touches the database. Any other status
            // leaves local data and the stored sync time as they were.
            if ((r != null) && (r.status.equals("success"))) {

                // update database
                AchievementDataAccess achievementDataAccess = new AchievementDataAccess(App.getContext().getContentResolver());

                // delete everything
                if (r.content.equals("all")) {

                    // With content all, the table is cleared before the loop, so the returned list
                    // replaces the local data instead of merging into it.
                    achievementDataAccess.delete(null, null);
                }

                // insert or update these achievements
                for (DAOAchievement msg : r.achievements) {

                    // Each returned achievement is upserted. Its four image paths (large and
                    // small, each active and deactivated) are then passed to the superclass's
                    // updateManager under the achievement identifier.
                    achievementDataAccess.insertOrUpdateAchievement(msg);


                    // get the images
                    updateManager.addImage(msg.imagepath_large, msg.identifier);
                    updateManager.addImage(msg.imagepath_large_deactivated, msg.identifier);
                    updateManager.addImage(msg.imagepath_small, msg.identifier);
                    updateManager.addImage(msg.imagepath_small_deactivated, msg.identifier);


                    // check if an achievement is newly achieved and not yet granted to the user
                    if (achievementDataAccess.IsAchievementNewlyFullFilled(msg.identifier)) {

                        // which should be granted now ...
                        UserAchievementDataAccess uad = new UserAchievementDataAccess(App.getContext().getContentResolver());
                        // The queue receives the DAO returned by the grant call, not the server's
                        // copy.
                        DAOAchievement granted = uad.grantUserAchievement(msg.identifier);


                        // .. and sent to a queue
                        mMessageList.add(granted);

                    }
                }
            }


            // store the sync date of the server
            if ((r != null) && (r.status.equals("success"))) {

                SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                // The stored time comes from the server's syncdate, not from the device clock. If
                // parsing fails, the exception reaches the catch after the database has already
                // changed, so the next run asks for the same window again.
                da.setValueLong(PreferencesDataAccess.PreferenceKey.Key_Sync_Achievements, App.getCurrentUser().mUserName, serverDateFormat.parse(r.syncdate).getTime());
            }


        } catch (Exception e) {
            // Every exception ends here, and its message becomes the result that onPostExecute
            // checks.
            Log.e("app.example", "UpdateUserMessageTask: doinBackground", e);
            result = e.getMessage();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs after doInBackground. Granted achievements are handed on even when the result
        // reports an error, because anything granted before the failure is still in the list.
        super.onPostExecute(result);


        // After the asynctask the message queue is sent to the updateManager
        for (DAOAchievement msg : mMessageList) {

            Globals.getUpdateManager().addMessage(msg);
        }


        // A null exception message counts as empty, so that failure shows no toast. The toast text
        // is a fixed resource; the result only decides whether it appears.
        if (StringUtils.isNotEmpty(result)) {
            try {
                // Any exception from building or showing the toast is swallowed, so the callback
                // still completes.
                Toast.makeText(App.getContext(), App.getContext().getText(R.string.exception_requesting_usermessage), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            }
        }

    }
}
