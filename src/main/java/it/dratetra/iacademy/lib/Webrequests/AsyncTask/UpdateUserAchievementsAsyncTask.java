/*
 * Fetches the current user's earned achievements changed since the last sync and mirrors them into
 * the local user-achievement table. doInBackground reads the user's sync time from preferences and
 * skips the request when less time has passed than the interval in params[0]. Otherwise it
 * requests the changes since that UTC time, upserts the rows, and then stores the server's
 * syncdate. Failures are returned as the exception message, which onPostExecute turns into a
 * toast.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.controller.dao.DAOGetUserAchievementMessageResponse;
import it.dratetra.iacademy.lib.controller.dao.DAOUserAchievement;
import it.dratetra.iacademy.lib.database.access.PreferencesDataAccess;
import it.dratetra.iacademy.lib.database.access.UserAchievementDataAccess;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Class representing a web request task to get the achievements of the user
 */
public class UpdateUserAchievementsAsyncTask extends IAWebAsyncTask<Object, String> {


    @Override
    protected String doInBackground(Object... params) {
        String result = "";

        try {
            Date lastSync = new Date();
            PreferencesDataAccess da = new PreferencesDataAccess(App.getContext().getContentResolver());
            // A missing value defaults to 0, the epoch, so a first run requests all of the user's
            // achievements.
            long sync = da.getValueLong(PreferencesDataAccess.PreferenceKey.Key_Sync_UserAchievements, App.getCurrentUser().mUserName, 0);
            // params[0] is a millisecond interval as a String, read with parseLong. For example,
            // "60000" with a last sync 30000 ms ago returns an empty result and makes no request,
            // while a non-numeric value throws into the catch.
            lastSync.setTime(sync);

            // check if updating is nescessary
            if (params != null
                    && params.length > 0
                    && (System.currentTimeMillis() - lastSync.getTime() < Long.parseLong((String) params[0]))) return "";


            // get the whole array
            SimpleDateFormat srcDf = new SimpleDateFormat("yyyyMMddHHmmss");
            // Both the request time and the stored server time use UTC, so the device's time zone
            // never shifts the sync window.
            srcDf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String url = Webrequest.GetBaseUrl() + "/api/v1/getUserAchievements.json?token=%s&syncdate=" + srcDf.format(lastSync);
            String jsonString = Webrequest.GetResponseString(url);

            DAOGetUserAchievementMessageResponse r = new Gson().fromJson(jsonString,
                    DAOGetUserAchievementMessageResponse.class);

            // Only a non-null response with status success changes the table or the stored sync
            // time.
            if ((r != null) && (r.status.equals("success"))) {

                // update database
                UserAchievementDataAccess userAchievementDataAccess = new UserAchievementDataAccess(App.getContext().getContentResolver());

                // delete everything
                if (r.content.equals("all")) {

                    // With content all, the local rows are cleared first, so the returned list
                    // replaces them instead of merging.
                    userAchievementDataAccess.delete(null, null);
                }

                // insert or update these user achievements
                for (DAOUserAchievement msg : r.user_achievements) {

                    // Rows received from the server are stored as CS_UNCHANGED, unlike the
                    // reversible-action task, which saves CS_STATE_CHANGED.
                    userAchievementDataAccess.insertOrUpdateUserAchievement(msg, UserAchievementDataAccess.ChangeState.CS_UNCHANGED);
                }
            }


            // store the sync date of the server
            if ((r != null) && (r.status.equals("success"))) {

                SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                // If the server's syncdate fails to parse, the exception comes after the rows were
                // written, so the old sync time stays and the next run asks for the same window
                // again.
                da.setValueLong(PreferencesDataAccess.PreferenceKey.Key_Sync_UserAchievements, App.getCurrentUser().mUserName, serverDateFormat.parse(r.syncdate).getTime());
            }


        } catch (Exception e) {
            // Any exception ends here, and its message becomes the result that onPostExecute
            // checks.
            Log.e("app.example", "UpdateUserMessageTask: doinBackground", e);
            result = e.getMessage();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // A null exception message counts as empty, so that failure shows no toast; the toast text
        // is a fixed resource.
        if (StringUtils.isNotEmpty(result)) {
            try {
                // Exceptions from building or showing the toast are swallowed.
                Toast.makeText(App.getContext(), App.getContext().getText(R.string.exception_requesting_usermessage), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            }
        }

    }
}
