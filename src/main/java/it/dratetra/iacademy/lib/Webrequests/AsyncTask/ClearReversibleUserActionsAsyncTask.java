/*
 * Asks the server to clear the reversible user actions of one build by posting the build id as
 * JSON, and reports whether the server answered with a success status. It runs in the
 * IAWebAsyncTask chain, so when it finishes the update manager's next step is triggered.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.util.Log;

import com.google.gson.Gson;

import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;

public class ClearReversibleUserActionsAsyncTask extends IAWebAsyncTask<Object, Boolean> {

    public static String TAG = "ClearRUserActionsAT";

    @Override
    protected Boolean doInBackground(Object... params) {

        try {
            Gson gson  =new Gson();
            ClearRequest cr = new ClearRequest();

            // The build id comes from the second parameter; with fewer than two parameters no
            // request is made and true is returned, so the chain carries on as after a success.
            if (params.length<2)
                return true;

            cr.build_id = (String)params[1];

            String jsonRequest = gson.toJson(cr);
            String jsonresponse = Webrequest.GetResponseString(Webrequest.GetBaseUrl() + "/api/v1/clearReversibleUseractions.json?token=%s",true,false,jsonRequest,null);
            ClearResponse answer = gson.fromJson(jsonresponse, ClearResponse.class);

            // Only a success status yields true. A failed clear, or an exception from the request,
            // the parsing or a missing status, yields false.
            if (answer.status.equals("success")){
                return true;
            }
            return false;

        }catch (Exception e){
            Log.e("sync.learning.example",TAG,e);
            return false;
        }
    }

    /**
     * Request body serialized by Gson; the field name becomes the JSON key build_id.
     */
    public static class ClearRequest{
        public String build_id;
    }

    /**
     * Only status is read from the response; Gson ignores any other fields.
     */
    public static class ClearResponse{
        public String status;
    }
}
