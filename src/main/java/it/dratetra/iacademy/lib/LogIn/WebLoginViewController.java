package it.dratetra.iacademy.lib.LogIn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.cryptonode.jncryptor.AES256JNCryptor;

public class WebLoginViewController extends AppCompatActivity {

    /**
     * Filled once in onCreate from the intent extras and read by the URL filter in the WebView
     * client.
     */
    private Webrequest.LmsParams lmsParams = new Webrequest.LmsParams();
    private String webText;

    /**
     * Set by the load error callbacks so later page-finished events start no further CheckURL
     * requests while the activity finishes.
     */
    private boolean closing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_login_view);


        final WebView loginView = findViewById(R.id.loginwebview);

        // Cookies are wiped when nobody or only an unregistered user is logged in, so the web
        // login starts without an earlier session; removeAllCookies needs LOLLIPOP, older releases
        // use the deprecated removeAllCookie.
        if (App.getCurrentUser() == null || App.getCurrentUser().isUnregistered()) {
            CookieManager cm = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                cm.removeAllCookies(null);
            else
                cm.removeAllCookie();
        }

        // The extras must be present: if getExtras() returned null, the reads below would throw.
        Bundle bs = getIntent().getExtras();

        lmsParams.HostUrl = bs.getString(Globals.ID_HOST_URL);
        lmsParams.RegsitrationUrl = bs.getString(Globals.ID_REG_URL);
        lmsParams.LmsLoginUrl = bs.getString(Globals.ID_LMS_LOGIN_URL);
        lmsParams.IacademyLtiLoginUrl = bs.getString(Globals.ID_LTI_LOGIN_URL);

        loginView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        loginView.getSettings().setAppCacheEnabled(true);
        loginView.getSettings().setAllowFileAccess(true);
        loginView.getSettings().setDomStorageEnabled(true);
        loginView.setWebChromeClient(new WebChromeClient());
        loginView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        loginView.getSettings().setJavaScriptEnabled(true);// JavaScript execution configure

        getSupportActionBar().setTitle("iAcademy LogIn");


        loginView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                // Returning true stops the WebView from loading a URL; the custom-scheme URLs are
                // handled here and never loaded.
                if (url.contains("iacademyeit://open")) {

                    // The token is everything after token=; for example a URL ending token=abc
                    // yields abc, which goes to CallGetCredentials on the thread pool.
                    String token = url.substring(url.indexOf("token=") + 6);
                    new CallGetCredentials().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
                    CookieManager.getInstance().removeSessionCookie();

                } else if (url.contains("iacademyeit://error")) {

                    String code = url.substring(url.indexOf("code=") + 5);
                    int exceptionCodeInt = -1;
                    try {


                        // A code that does not parse as an integer leaves -1 and falls to the
                        // default message, which still shows the raw text after code=; for example
                        // code=7 parses to 7 and picks the deactivated-user message.
                        exceptionCodeInt = Integer.parseInt(url.substring(url.indexOf("code=") + 5));

                    } catch (NumberFormatException nfe) {

                    }

                    String exception = "";
                    switch (exceptionCodeInt) {
                        case 1: {
                            exception = getResources().getString(R.string.exception_external_login_incomplete_user_profile);
                            break;
                        }
                        case 2: {
                            exception = getResources().getString(R.string.exception_external_login_missing_first_name);
                            break;
                        }
                        case 3: {
                            exception = getResources().getString(R.string.exception_external_login_missing_last_name);
                            break;
                        }
                        case 5: {
                            exception = getResources().getString(R.string.exception_external_login_missing_email);
                            break;
                        }
                        case 7: {
                            exception = getResources().getString(R.string.exception_external_login_user_deactivated);
                            break;
                        }
                        case 8: {
                            exception = getResources().getString(R.string.exception_external_login_no_access_permission);
                            break;
                        }
                        // Codes 8 and 9 show the same no-permission message; codes 4 and 6 have no
                        // case and use the default.
                        case 9: {
                            exception = getResources().getString(R.string.exception_external_login_no_access_permission);
                            break;
                        }
                        default: {
                            exception = getResources().getString(R.string.exception_external_login_unknown_exception) + " (Code: " + code + ")";
                            break;
                        }

                    }


                    // An error redirect ends the activity without calling setResult, so the caller
                    // sees RESULT_CANCELED.
                    Toast.makeText(App.getContext(), exception, Toast.LENGTH_LONG).show();
                    CookieManager.getInstance().removeSessionCookie();
                    finish();
                    return true;
                } else if (url.contains(lmsParams.LmsLoginUrl)
                        || url.contains(lmsParams.IacademyLtiLoginUrl)
                        || url.contains(lmsParams.RegsitrationUrl)) {
                    // Pages on the LMS login, LTI login or registration URL load normally because
                    // the base method returns false; any other address is blocked by the else
                    // branch.
                    return (super.shouldOverrideUrlLoading(view, url));

                } else
                    return true;

                // Only the token branch reaches this line, so the open URL itself is never loaded.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if (!closing) {
                    new CheckURL().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                }
                super.onPageFinished(view, url);


            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                closing = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
                Toast.makeText(App.getContext(), getResources().getString(R.string.exception_external_login_no_reachable) + " (" + description + ")", Toast.LENGTH_LONG).show();
                finish();

            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                closing = true;
                // The base handler cancels the SSL request; the primary error code is shown and
                // the activity closes.
                super.onReceivedSslError(view, handler, error);
                Toast.makeText(App.getContext(), getResources().getString(R.string.exception_external_login_no_reachable) + "(Error code: " + error.getPrimaryError() + ")", Toast.LENGTH_LONG).show();
                finish();

            }
        });

        loginView.loadUrl(lmsParams.HostUrl + lmsParams.RegsitrationUrl);


    }

    /**
     * Requests the finished page again with the WebView's cookies for that URL to read the HTTP
     * status; any failure or a non-HTTP connection yields 0, which onPostExecute ignores.
     */
    class CheckURL extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            try {
                String url = params[0];
                String cookies = CookieManager.getInstance().getCookie(url);

                URLConnection conn = new URL(url).openConnection();
                if (Utilities.isNotNullNotEmptyNotWhiteSpace(cookies))
                    conn.setRequestProperty("Cookie", cookies);
                // A one-second read timeout keeps the check short; a timeout throws and is
                // reported as 0.
                conn.setReadTimeout(1000);

                conn.connect();
                if (conn instanceof HttpURLConnection)
                    return ((HttpURLConnection) conn).getResponseCode();
                else
                    return 0;
            } catch (Exception e) {
                return 0;
            }


        }


        @Override
        protected void onPostExecute(Integer result) {

            // Only a 403 acts: it shows the no-permission message, drops session cookies and
            // closes the activity.
            if (result == HttpURLConnection.HTTP_FORBIDDEN) {
                Toast.makeText(App.getContext(), getResources().getString(R.string.exception_external_login_no_access_permission), Toast.LENGTH_LONG).show();
                CookieManager.getInstance().removeSessionCookie();
                finish();
            }


        }
    }

    /**
     * Turns the token from the open redirect into a user: URL-decode, AES-256 decrypt with
     * App.GetApiTokenKey() as password, then GetCredentials on the clear text.
     */
    class CallGetCredentials extends AsyncTask<String, Integer, Webrequest.User> {
        /**
         * Message of the exception caught in doInBackground; shown as the toast when no user is
         * returned.
         */
        private String lastException;
        ProgressDialog progressDialog = null;

        public CallGetCredentials() {
            progressDialog = new ProgressDialog(WebLoginViewController.this);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(App.getAppResources().getString(R.string.progressmessage_connect_to_server));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Webrequest.User doInBackground(String... params) {
            Webrequest.User user_res = null;

            String accesstoken = params[0];
            try {

                // Using ISO-8859-1 for both the URL decoding and getBytes maps each
                // percent-encoded byte to one char and back, so the cipher bytes pass through
                // unchanged.
                String decodedToken = URLDecoder.decode(accesstoken, "ISO-8859-1");

                AES256JNCryptor decrypton = new AES256JNCryptor();
                byte[] cypheredmessage = decodedToken.getBytes("ISO-8859-1");
                byte[] cleartext = decrypton.decryptData(cypheredmessage, App.GetApiTokenKey().toCharArray());
                user_res = Webrequest.GetCredentials(new String(cleartext, "ISO-8859-1"));
            } catch (Exception ex) {
                lastException = ex.getMessage();

            }

            return user_res;
        }

        @Override
        protected void onPostExecute(Webrequest.User result) {

            progressDialog.dismiss();

            if (result != null) {
                // The launching intent is reused as the result, so its original extras go back
                // along with the username and password.
                Intent data = getIntent();
                data.putExtra(Globals.RESULT_USERNAME, result.mUserName);
                data.putExtra(Globals.RESULT_PASSWORD, result.mPassword);
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                // On failure the result is RESULT_CANCELED and the caught message is toasted.
                setResult(Activity.RESULT_CANCELED);
                Toast.makeText(App.getContext(), lastException, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes with Globals.RESULT_NO_SAKAI_LOGIN; the method returns true for every
            // item, so no item reaches the base handler.
            setResult(Globals.RESULT_NO_SAKAI_LOGIN);
            finish();
        }
        return (true);
    }

}
