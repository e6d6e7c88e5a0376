/*
 * Runs a login on a background thread behind a non-cancelable progress dialog, then applies the
 * result on the UI thread. doInBackground builds the user from its two string arguments, may swap
 * that user's password for an LMS login result, and renews the token. A null result means success;
 * any other string is an error shown as a toast. On success it stores the user app-wide, relabels
 * the passed menu item, notifies the parent if it implements LogInWatcher and sends queued course
 * progress.
 */
package it.dratetra.iacademy.lib.LogIn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Library.LibraryViewController;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;

public class LogInTask extends AsyncTask<String, Integer, String> {

	Activity mParentActivity = null;
	public MenuItem mLogInMenu = null;
	ProgressDialog progressDialog = null;
	private Webrequest.User user = null;

	public LogInTask(Activity ParentViewController, MenuItem LogInMenu) {
		progressDialog = new ProgressDialog(ParentViewController);
		mParentActivity = ParentViewController;
		mLogInMenu = LogInMenu;
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage(App.getAppResources().getString(R.string.progressmessage_connect_to_server));
		progressDialog.setCancelable(false);
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {

		user = new Webrequest.User(params[0], params[1]);
		try {

			// The LMS login runs only for registered users while App.isMintOnline() holds;
			// otherwise the stored password goes to RenewToken unchanged.
			if (!user.isUnregistered() && App.isMintOnline()){
				user.mPassword=Webrequest.LMSLogin(user);
			}

			return Webrequest.RenewToken(user);
		} catch (Exception ex) {
			// Any failure becomes the result string, so onPostExecute treats it as an error to
			// show; one without a message shows its name, as null would mean success.
			return ex.getMessage() != null ? ex.getMessage() : ex.toString();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		progressDialog.dismiss();

		if (result != null) {
			Toast.makeText(App.getContext(), result, Toast.LENGTH_LONG).show();

		} else {
			try {
				LibraryViewController.mlastNewsCheck=null;
				App.setUser(user);

				if(mLogInMenu!=null)
					mLogInMenu.setTitle(App.getAppResources().getString(R.string.button_text_logout));
				Toast.makeText(
						App.getContext(),
						App.getAppResources().getString(R.string.message_succesfull_login, user.mFirstName, user.mLastName),
						Toast.LENGTH_LONG).show();

				if(mLogInMenu!=null)
				{
					// The name replaces the logout text set above, so the menu item ends up titled
					// with the user's full name.
					mLogInMenu.setTitle(user.mFirstName + " " + user.mLastName);
					MenuItem logoutItem = mLogInMenu.getSubMenu().findItem(R.id.action_logout);
					if (logoutItem != null)
						logoutItem.setVisible(true);
				}

				if (mParentActivity instanceof LogInWatcher) {
					((LogInWatcher) mParentActivity).LogInChanged(user);
				}
				// Queued progress is sent only after the new user has been set, and only when the
				// stack holds at least one entry.
				if(App.getCourseProgressStack().Progresses.size()>0)
					App.getCourseProgressStack().SendProgress(false);
			} catch (Exception ex) {
				Log.e("iacademy.example", String.format("Error while saving preferences: %s", ex.getMessage()));
			}
		}
		super.onPostExecute(result);
	}
}
