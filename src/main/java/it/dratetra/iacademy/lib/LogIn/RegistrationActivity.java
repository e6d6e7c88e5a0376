/*
 * Shows a registration form and submits it to the server on a background task, returning RESULT_OK
 * to the caller when the account is created. attemptLogin, reached from the keyboard Done action
 * or the menu item, checks the legal checkbox, reads the six fields and starts UserLoginTask while
 * showProgress swaps the form for a spinner. Only one task runs at a time: mAuthTask is set on
 * start and cleared in onPostExecute. Field errors returned by the server are shown on the
 * matching inputs.
 */
package it.dratetra.iacademy.lib.LogIn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Webrequests.Classes.Registration;
import it.dratetra.iacademy.lib.Webrequests.Classes.WebRequestResponse;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;

public class RegistrationActivity extends AppCompatActivity {

    /**
     * Non-null while a registration request is running; attemptLogin uses it to ignore repeated
     * submits.
     */
    private UserLoginTask mAuthTask = null;
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mPasswordConfirmationView;
    private View mProgressView;
    private View mLoginFormView;
    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mUserNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set up the login form.
        mEmailView = findViewById(R.id.email);

        mPasswordView = findViewById(R.id.password);

        mPasswordConfirmationView = findViewById(R.id.password_repetition);
        // Pressing Done, or the login action, on the last field submits the form, so the keyboard
        // alone can finish registration.
        mPasswordConfirmationView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        mPasswordConfirmationView = findViewById(R.id.password_repetition);

        mFirstNameView = findViewById(R.id.et_firstname);
        mLastNameView = findViewById(R.id.et_lastname);
        mUserNameView = findViewById(R.id.et_username);

        // On screens of size class LARGE or above each field gets its prompt as a hint; the mask
        // keeps only the size bits of screenLayout before the comparison.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            mFirstNameView.setHint(R.string.prompt_firstname);
            mLastNameView.setHint(R.string.prompt_lastname);
            mUserNameView.setHint(R.string.prompt_username);
            mEmailView.setHint(R.string.prompt_email);
            mPasswordConfirmationView.setHint(R.string.prompt_password_reptition);
            mPasswordView.setHint(R.string.prompt_password);

        }


        TextView privacyText = findViewById(R.id.tvPrivacy);
        // LinkMovementMethod makes links in the privacy text clickable instead of plain text.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration, menu);

        return true;


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            // The registration menu item submits the same way as the keyboard action.
            case R.id.action_regsitration:
                attemptLogin();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }


    public void attemptLogin() {


        // Hiding the soft keyboard before validating keeps the toast and progress view visible.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = RegistrationActivity.this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }


        CheckBox cb = findViewById(R.id.cb_legal);

        // Nothing is sent unless the legal checkbox is ticked; this check comes before the
        // running-task check, so the toast appears even while a request is in flight.
        if (!cb.isChecked()) {
            Toast.makeText(this
                    , getString(R.string.message_accept_privacy_police)
                    , Toast.LENGTH_LONG).show();
            return;

        }


        if (mAuthTask != null) {
            return;
        }

        // Only the email and password errors are reset before each attempt.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String firstname = mFirstNameView.getText().toString();
        String lastname = mLastNameView.getText().toString();
        String username = mUserNameView.getText().toString();
        String passwordrepetition = mPasswordConfirmationView.getText().toString();

        // The progress view is shown before the task starts; onPostExecute and onCancelled both
        // hide it again.
        showProgress(true);
        mAuthTask = new UserLoginTask(firstname, lastname, email, username, password, passwordrepetition);
        // execute runs the task on AsyncTask's default executor; the Void argument is not read by
        // doInBackground.
        mAuthTask.execute((Void) null);

    }


    /**
     * Crossfades between the form and the progress view over the platform's short animation time;
     * with show true the form fades to 0 and hides while the progress view fades to 1.
     */
    public void showProgress(final boolean show) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            // Visibility is set immediately and again when the fade ends, so the view ends in the
            // state that show asks for.
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Before HONEYCOMB_MR2 the views are switched without animation.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Carries the six form values to the server off the UI thread; a null result means the request
     * threw and the error was already toasted.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, WebRequestResponse> {

        private final String mEmail;
        private final String mPassword;
        private final String mPasswordConfirmation;
        private final String mFirstName;
        private final String mLastName;
        private final String mUserName;

        UserLoginTask(String firstname, String lastname, String email, String username, String password, String passwordConfirmation) {
            mEmail = email;
            mPassword = password;
            mPasswordConfirmation = passwordConfirmation;
            mFirstName = firstname;
            mLastName = lastname;
            mUserName = username;
        }

        @Override
        protected WebRequestResponse doInBackground(Void... params) {

            WebRequestResponse response = null;

            try {
                // Registration takes username first, then first name, last name, email, password
                // and confirmation, an order that differs from this task's constructor, which
                // takes first name before username.
                Registration reg = new Registration(mUserName, mFirstName, mLastName, mEmail, mPassword, mPasswordConfirmation);

                response = Webrequest.Register(reg.mJsonBody);
            } catch (final Exception ex) {
                // A toast must be shown on the UI thread, so the exception message is posted
                // through runOnUiThread while response stays null.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegistrationActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }


            return response;


        }

        @Override
        protected void onPostExecute(final WebRequestResponse response) {
            // Clearing mAuthTask first lets the user submit again whatever the outcome.
            mAuthTask = null;
            showProgress(false);

            // A null response was already reported from doInBackground, so nothing more is shown.
            if (response == null)
                return;

            if (response.mStatus == WebRequestResponse.STATUS.SUCCES) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {


                // UNDEFINED gets a generic message instead of field errors.
                if (response.mStatus == WebRequestResponse.STATUS.UNDEFINED) {
                    Toast.makeText(RegistrationActivity.this, "Unknown Server Error ", Toast.LENGTH_LONG).show();
                    return;
                }


                // Each server error key of the form users.<field> goes onto its matching input;
                // users.lang has no input, so it becomes a toast. Example: an mErrorList holding
                // users.email puts that message on the email field.
                if (response.mErrorList.containsKey("users.email"))
                    mEmailView.setError(response.mErrorList.get("users.email"));

                if (response.mErrorList.containsKey("users.username"))
                    mUserNameView.setError(response.mErrorList.get("users.username"));

                if (response.mErrorList.containsKey("users.password"))
                    mPasswordView.setError(response.mErrorList.get("users.password"));

                if (response.mErrorList.containsKey("users.password_confirmation"))
                    mPasswordConfirmationView.setError(response.mErrorList.get("users.password_confirmation"));

                if (response.mErrorList.containsKey("users.firstname"))
                    mFirstNameView.setError(response.mErrorList.get("users.firstname"));

                if (response.mErrorList.containsKey("users.lastname"))
                    mLastNameView.setError(response.mErrorList.get("users.lastname"));

                if (response.mErrorList.containsKey("users.lang"))
                    Toast.makeText(RegistrationActivity.this, "Invalid Lang ", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the form is restored here.
            showProgress(false);
        }
    }
}
