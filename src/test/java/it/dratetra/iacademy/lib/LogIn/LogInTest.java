/*
 * Covers login from the library and store menus, logout with and without a network, a new login
 * once the server's tokens have expired, registration with field errors, and web login through a
 * redirect token. Each test starts logged out. menuItem finds an action bar item, and enter fills
 * and confirms the latest login dialog. The signed-in name is read back from the login item's
 * title. Results that depend on a server call are polled with waitFor before asserting.
 */
package it.dratetra.iacademy.lib.LogIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.DownloadCenter.DownloadCenterListActivity;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Library.LibraryViewController;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.database.access.PreferencesDataAccess;
import it.dratetra.iacademy.lib.database.access.UserActionDataAccess;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8: log in, log out, re-login, web login and registration against the server stand-in. */
public class LogInTest extends AppTestCase
{
    @Before
    public void loggedOut()
    {
        // Logging out first keeps a user signed in by an earlier test from still being signed in.
        App.logOut();
    }

    private static MenuItem menuItem(Activity activity, int id)
    {
        // Items are looked up on the toolbar that serves as action bar, so the same helper works
        // for the library, the store and the registration screen.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    /** Fills the login dialog that is showing and presses OK. */
    private static void enter(String name, String password)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edittext_username)).setText(name);
        ((EditText) dialog.findViewById(R.id.edittext_password)).setText(password);
        // The latest alert dialog is the one filled, so the login dialog must be the last one
        // shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logInFromLibraryMenu() throws Exception
    {
        LibraryViewController library = Robolectric.buildActivity(LibraryViewController.class).setup().get();
        library.onOptionsItemSelected(menuItem(library, R.id.action_login));
        enter("customer", "wrong");
        // A wrong password shows the refusal as a toast and leaves the user unregistered.
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()), 10);
        assertTrue(App.getCurrentUser().isUnregistered());

        library.onOptionsItemSelected(menuItem(library, R.id.action_login));
        enter("customer", "customer");
        // A login that works shows up as the user's full name in the login item's title, so that
        // title is polled.
        waitFor(() -> "Carla Kunde".equals(menuItem(library, R.id.action_login).getTitle().toString()), 10);
        assertEquals(Webrequest.UserType.Customer, App.getCurrentUser().mUserType);
        // With a user signed in, the logout item becomes visible.
        assertTrue(menuItem(library, R.id.action_logout).isVisible());
    }

    @Test
    public void logInFromStoreMenu() throws Exception
    {
        // The store is started with collection index 0 under Globals.INFO_COURSECOLLECTION.
        DownloadCenterListActivity store = Robolectric.buildActivity(DownloadCenterListActivity.class, new Intent(context, DownloadCenterListActivity.class).putExtra(Globals.INFO_COURSECOLLECTION, 0)).setup().get();
        store.onOptionsItemSelected(menuItem(store, R.id.action_login));
        enter("enterprise", "enterprise");
        waitFor(() -> "Erik Firma".equals(menuItem(store, R.id.action_login).getTitle().toString()), 10);
        assertTrue(App.getCurrentUser().isEnterpriseUser());
    }

    @Test
    public void logOutSendsPendingWorkFirst() throws Exception
    {
        signIn("customer", "customer", Webrequest.UserType.Customer);
        UserActionDataAccess actions = new UserActionDataAccess(context.getContentResolver());
        // One new user action is saved for the customer, so there is pending work for logout to
        // send.
        actions.saveUserAction("11111111-2222-3333-4444-555555555555", "11111111-2222-3333-4444-666666666666", "unit1",
                UserActionDataAccess.CourseAction.CourseModuleDone.ordinal(), "2024-01-01T10:00:00.000Z", UserActionDataAccess.ChangeState.CS_NEW);
        LibraryViewController library = Robolectric.buildActivity(LibraryViewController.class).setup().get();
        assertNotEquals("Log in", menuItem(library, R.id.action_login).getTitle().toString());   // the name: signIn's or, after a server call, the server's
        library.onOptionsItemSelected(menuItem(library, R.id.action_logout));
        waitFor(() -> "Log in".equals(menuItem(library, R.id.action_login).getTitle().toString()), 10);
        // After logout no user action is waiting to be sent, so the pending one went out before
        // the user was cleared.
        assertFalse(actions.hasTasksToUpdate());
        assertTrue(App.getCurrentUser().isUnregistered());
    }

    @Test
    public void logOutOfflineAsksFirst()
    {
        signIn("customer", "customer", Webrequest.UserType.Customer);
        new UserActionDataAccess(context.getContentResolver()).saveUserAction("c", "b", "m",
                UserActionDataAccess.CourseAction.CourseModuleDone.ordinal(), "2024-01-01T10:00:00.000Z", UserActionDataAccess.ChangeState.CS_NEW);
        ShadowConnectivityManager network = shadowOf(context.getSystemService(ConnectivityManager.class));
        // With no network info for Wi-Fi, Ethernet or mobile, the app sees no connection, so the
        // pending action can't be sent and logout asks first.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_MOBILE}) network.setNetworkInfo(type, null);
        LibraryViewController library = Robolectric.buildActivity(LibraryViewController.class).setup().get();
        // A one-slot array lets the lambda store the callback's answer; null means the callback
        // has not run yet.
        Boolean[] result = {null};
        Globals.logOut(library, null, loggedOut -> result[0] = loggedOut);
        // The negative button keeps the user signed in: the callback gets false and the user name
        // stays customer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, result[0]);
        assertEquals("customer", App.getCurrentUser().mUserName);
        Globals.logOut(library, null, loggedOut -> result[0] = loggedOut);
        // The positive button logs out despite the unsent action, and the callback gets true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, result[0]);
        assertTrue(App.getCurrentUser().isUnregistered());
    }

    @Test
    public void reLogInAfterExpiredToken() throws Exception
    {
        signIn("enterprise", "enterprise", Webrequest.UserType.Enterprise);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LibraryViewController.mlastNewsCheck = new Date(); // no news call to race with
        Robolectric.buildActivity(LibraryViewController.class).setup();
        // the library's achievements sync is over: no other call races the progress upload
        waitFor(() -> new PreferencesDataAccess(context.getContentResolver()).getValueLong(PreferencesDataAccess.PreferenceKey.Key_Sync_Achievements, "enterprise", 0) > 0, 10);
        // RenewToken returns null when renewal works, so the token is good before the server
        // expires it.
        assertNull(Webrequest.RenewToken(App.getCurrentUser()));
        server.expireTokens();
        // The upload of this progress meets the expired token, and the test then waits for the
        // login dialog to appear.
        App.getCourseProgressStack().addProgress("enterprise", "instance-1", "11111111-2222-3333-4444-555555555555", 100, true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edittext_username) != null, 10);
        // The user name field is disabled, so the new login can only be for the same user.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edittext_username).isEnabled());
        enter("enterprise", "enterprise");
        waitFor(() -> server.progress.size() == 1, 10);
        // A progress of 100 reaches the server exactly once, after the new login.
        assertEquals(100, server.progress.get(0).get("progress").getAsInt());
    }

    @Test
    public void registrationShowsFieldErrorsThenSucceeds() throws Exception
    {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        int[] fields = {R.id.et_firstname, R.id.et_lastname, R.id.et_username, R.id.email, R.id.password, R.id.password_repetition};
        // customer is a user name already taken, and the two passwords differ, so two fields must
        // get errors.
        String[] refused = {"Neu", "Nutzer", "customer", "neu@example.org", "geheim1", "geheim2"};
        for (int i = 0; i < fields.length; i++) ((EditText) registration.findViewById(fields[i])).setText(refused[i]);
        // The legal checkbox is ticked before sending.
        registration.findViewById(R.id.cb_legal).performClick();
        registration.onOptionsItemSelected(menuItem(registration, R.id.action_regsitration));
        EditText username = registration.findViewById(R.id.et_username);
        waitFor(() -> username.getError() != null, 10);
        // The server's error texts are set on the matching fields, and the activity stays open.
        assertEquals("has already been taken", username.getError().toString());
        assertEquals("doesn't match Password", ((EditText) registration.findViewById(R.id.password_repetition)).getError().toString());
        assertFalse(registration.isFinishing());

        username.setText("neu");
        ((EditText) registration.findViewById(R.id.password_repetition)).setText("geheim1");
        registration.onOptionsItemSelected(menuItem(registration, R.id.action_regsitration));
        // With a free name and matching passwords the activity finishes with RESULT_OK, and the
        // new account can then get a token.
        waitFor(registration::isFinishing, 10);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        assertNull(Webrequest.RenewToken(new Webrequest.User("neu", "geheim1")));
    }

    @Test
    public void webLoginHandsTheRedirectTokenToLogIn() throws Exception
    {
        LibraryViewController library = Robolectric.buildActivity(LibraryViewController.class).setup().get();
        // The web login activity is started for a result, and the test polls for that start rather
        // than reading it at once.
        Globals.getSakaiLogIn(library, menuItem(library, R.id.action_login));
        waitFor(() -> shadowOf(library).peekNextStartedActivityForResult() != null, 10);
        Intent start = shadowOf(library).getNextStartedActivityForResult().intent;
        WebLoginViewController web = Robolectric.buildActivity(WebLoginViewController.class, start).setup().get();
        WebView view = web.findViewById(R.id.loginwebview);
        // The login page's address is the host URL plus the LMS login path, both taken from the
        // start intent's extras.
        String url = start.getStringExtra(Globals.ID_HOST_URL) + start.getStringExtra(Globals.ID_LMS_LOGIN_URL);
        // The server's redirect is handed to the web view client as if the page had navigated
        // there, which must make the activity finish.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect(url, "enterprise"));
        waitFor(web::isFinishing, 10);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        // The web login's result is fed back to the library, which must then sign in the
        // enterprise user and show the user's name.
        shadowOf(library).receiveResult(start, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        waitFor(() -> "enterprise".equals(App.getCurrentUser().mUserName), 10);
        assertEquals("Erik Firma", menuItem(library, R.id.action_login).getTitle().toString());

        // A second web login as the customer is refused: the activity finishes at once and the
        // no-access toast shows.
        WebLoginViewController refused = Robolectric.buildActivity(WebLoginViewController.class, start).setup().get();
        view = refused.findViewById(R.id.loginwebview);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect(url, "customer"));
        assertTrue(refused.isFinishing());
        assertEquals(context.getString(R.string.exception_external_login_no_access_permission), ShadowToast.getTextOfLatestToast());
    }

    /** Posts the LMS login form as the web view would and returns where the server sends it. */
    private static String redirect(String url, String user) throws Exception
    {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        // The given name is sent as both user name and password, as in the logins above.
        post.getOutputStream().write(("username=" + user + "&password=" + user).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }
}
