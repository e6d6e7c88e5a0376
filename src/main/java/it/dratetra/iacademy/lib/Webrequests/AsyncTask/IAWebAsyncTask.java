/*
 * Base for web tasks that can be chained: when a task finishes on the UI thread, it tells its
 * UpdateManager, if one is set, to go on with the next task.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.os.AsyncTask;

import it.dratetra.iacademy.lib.Webrequests.Classes.UpdateManager;

public abstract class IAWebAsyncTask<Input,Result> extends AsyncTask<Input,Void,Result> {

    public UpdateManager updateManager;

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (updateManager !=null){
            updateManager.syncronizeNextTask(this);
        }

    }

    /**
     * Runs the completion step with a null result, so a caller can advance the chain without
     * executing the task.
     */
    public void CallOnPostExecute(){
        onPostExecute(null);
    }
}
