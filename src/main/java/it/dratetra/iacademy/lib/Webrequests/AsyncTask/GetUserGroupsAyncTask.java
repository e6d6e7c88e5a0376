/*
 * Loads the current user's message groups from the server as a Loader. It returns the parsed name
 * and id pairs, or null on any failure, and keeps the failure message in mLastException.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;

import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.controller.dao.DAONameIdPair;
import it.dratetra.iacademy.lib.controller.dao.DAOUserMessageGroupResponse;

import java.util.List;

public class GetUserGroupsAyncTask extends AsyncTaskLoader<List<DAONameIdPair>> {

    public GetUserGroupsAyncTask(Context context) {
        super(context);
    }

    /**
     * Message of the last exception from loadInBackground, so a caller can show why the result was
     * null; a later success does not clear it.
     */
    public String mLastException;

    @Override
    public List<DAONameIdPair> loadInBackground() {
        try {
            String response = Webrequest.GetResponseString(Webrequest.GetBaseUrl() + "api/v1/getUserMessageGroupList.json?token=%s");
            DAOUserMessageGroupResponse myResponse = new Gson().fromJson(response, DAOUserMessageGroupResponse.class);

            // When more than one group comes back, an extra entry with id -1 and an empty name is
            // appended, so two groups become three; zero or one group gets no extra entry.
            if (myResponse !=null && myResponse.groups!=null && myResponse.groups.size()>1){
                myResponse.groups.add(new DAONameIdPair(-1, ""));
            }
            return myResponse.groups;

        }catch (Exception e){
            Log.e("learning.example","GetUserGroupsAyncTask",e);
            mLastException = e.getMessage();
            return null;

        }
    }
}
