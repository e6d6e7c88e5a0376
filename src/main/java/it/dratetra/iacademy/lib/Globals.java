/*
 * Holds app-wide constants, preference keys and lazily cached state, and offers static helpers for
 * login, logout, note emails and course screens. The stored database password, the current course
 * info and the course document built from it are all cached in static fields. Course info is
 * restored from PREFS_LOADEDCOURSEDATA on demand, and setting it clears the cached document so the
 * next read rebuilds it. Login runs through a dialog, then startLogInTask, then an AsyncTask.
 * Logout first syncs pending user actions when online and then calls itself again with syncing
 * turned off.
 */
package it.dratetra.iacademy.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseDocument;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUserNote;
import it.dratetra.iacademy.lib.DownloadCenter.CourseInfoListAdapter;
import it.dratetra.iacademy.lib.Finder.FindViewController;
import it.dratetra.iacademy.lib.Glossary.GlossaryItemListActivity;
import it.dratetra.iacademy.lib.Library.CourseFileInfo;
import it.dratetra.iacademy.lib.Library.LibraryViewController;
import it.dratetra.iacademy.lib.Literature.LiteratureItemListActivity;
import it.dratetra.iacademy.lib.LogIn.LogInTask;
import it.dratetra.iacademy.lib.LogIn.RegistrationActivity;
import it.dratetra.iacademy.lib.LogIn.WebLoginViewController;
import it.dratetra.iacademy.lib.Security.KeyStoreHelper;
import it.dratetra.iacademy.lib.Webrequests.Classes.UpdateManager;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.database.access.UserActionDataAccess;
import it.dratetra.iacademy.util.ConnectivityUtils;
import it.dratetra.iacademy.util.SystemUiHider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class Globals
{
    public static final String TAG = "GLOBALS";

    public static final String LogTag = "iacademy.dratetra.it";
    public static final String LogTagSync = "sync.ia.dratetra.it";

    public static final boolean debug = false;

    public static String Version = "Version 5.0";
    public static final int SupportedFileFormatVerion = 3000002;


    // Options
    public static Boolean COURSES_PRIVATE_MODE = true;
    public static int MinimumProgressSendIntervall = 30;
    public static int ProgressSlotCount = 10;
    /**
     * 5 * 1000 gives 5000; SocketTimeOut below uses the same value.
     */
    public static final int ConnectionTimeOut = 5 * 1000;
    public static final int SocketTimeOut = 5 * 1000;

    public static final boolean bLoadExpiredCourses = false;            // if true a expired course can be loaded again

    public static final boolean AllowChangeWebside = false;

    public static final float MinButtonSize = 6;

    // action bar auto hide
    public static final boolean AUTO_HIDE = true;
    public static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    public static final boolean TOGGLE_ON_CLICK = false;
    public static final int HIDER_FLAGS = SystemUiHider.FLAG_LAYOUT_IN_SCREEN;
    public static final int InitialActionBarHideDelay = 500;
    /**
     * Computed once, when the class is first loaded, through Utilities.dpToPx; it is not
     * recomputed if screen density changes later.
     */
    public static int ShowActionBarTouchAera = Utilities.dpToPx(100);

    public static final int MESSAGE_STATE_SYNC_DELAY = 30000;

    /**
     * Produces fourteen digits with no separators: year, month, day, hour (24-hour), minute and
     * second. No locale is passed, so the device default locale applies. The date-only format
     * below produces the first eight of those digits.
     */
    public static final SimpleDateFormat xmlDateTimeformat = new SimpleDateFormat("yyyyMMddHHmmss");
    public static final SimpleDateFormat xmlDateformat = new SimpleDateFormat("yyyyMMdd");
                
    /**
     * PREFS_LOADEDCOURSEDATA names a preferences file. The next three constants are keys inside
     * that file, used by getCurrentCourseInfo, setCurrentCourseInfo and get_dbPassword.
     */
    public static final String PREFS_LOADEDCOURSEDATA = "LOADEDCOURSEDATA";
    public static final String PREFS_LOADEDCOURSEDATA_PATH = "PREFS_LOADEDCOURSEDATA_PATH";
    public static final String PREFS_LOADEDCOURSEDATA_THUMBNAIL = "PREFS_LOADEDCOURSEDATA_THUMBNAIL";
    public static final String PREF_DATA_BASE_PASSWORD = "appdata.database.password";

    /**
     * These are preference file names; the constants after them are keys within such files.
     */
    public static final String PREFS_COMMON_DATA = "COMMONDATA";               // several settings
    public static final String PREFS_USERDATA = "USERDATA";
    public static final String PREFS_SERVER_DATA = "SERVER";
    public static final String PREFS_SETTINGS = "SETTINGS";
    public static final String PREFS_LASTNEWS = "LASTNEWS";                     // date of last app news
    /**
     * get/setNeedUpdateDb7 and the updated-user methods below store these two keys in the
     * PREFS_SETTINGS file.
     */
    public static final String PREFS_NEED_DB_UPDATE_SEVEN = "NEED_DB_UPDATE_SEVEN";
    public static final String PREFS_START_COLLECTION = "STARTCOLLECTION";
    public static final String PREFS_UPDATED_USER = "UPDATED_USER";             // user for which course files where already updated
    public static final String PREFS_LMS_TYPE = "LMS_TYPE";                     // the lms mint was coupled with.
    public static final String PREFS_VAR_USERTYPE = "USERTYPE";
    public static final String PREFS_VAR_COURSE_ACCESS = "COURSE_ACCESS";

    public static final String PREFS_VAR_COURSE_DOWNLOADED = "COURSE_DOWNLOADED";

    public static final String PREFS_VAR_FIRSTNAME = "FIRSTNAME";
    public static final String PREFS_VAR_LASTNAME = "LASTNAME";
    public static final String PREFS_VAR_USERNAME = "USERNAME";
    public static final String PREFS_VAR_PASSWORD = "PASSWORD";

    public static final String PREFS_VAR_LAST_USER_NEWS_DATE = "LASTUSERNEWSDATE";

    // info data for lti launch
    public static final String ID_REG_URL = "ID_REG_URL";
    /**
     * Intent extra keys; CallLmsLogin fills them with the LMS parameters before starting
     * WebLoginViewController.
     */
    public static final String ID_HOST_URL = "ID_HOST_URL";
    public static final String ID_LTI_LOGIN_URL = "ID_LTI_LOGIN_URL";
    public static final String ID_LMS_LOGIN_URL = "ID_LMS_LOGIN_URL";
    public static final int RESULT_NO_SAKAI_LOGIN = 5;

    /**
     * Request codes passed to startActivityForResult; each is distinct so a caller's
     * onActivityResult can tell which screen returned.
     */
    public static final int ACTIVITY_RESULT_FINDER = 1;
    public static final int ACTIVITY_RESULT_LOGIN = 2;
    public static final int ACTIVITY_RESULT_REGISTER = 3;
    public static final int ACTIVITY_RESULT_COURSE_MODULE_WEBCONTENT = 4;

    public static final String RESULT_USERNAME = "RESULT_USERNAME";
    public static final String RESULT_PASSWORD = "RESULT_PASSWORD";

    // course library
    public static final String INFO_COURSECOLLECTION = "COURSE_COLLECTION";

    public static final String SoftwareTitel = "iAcademy";

    public static final Boolean REPORT_PROGRESS = false;
    public static final Boolean CHECK_LICENSE = true;

    public static final Long Min_Sync_Time = 300000l;
    public static final Long Min_Sync_Time_Awards = 10000l;

    /**
     * 1000l makes the whole product long arithmetic: 1000 * 60 * 60 * 24 * 30 = 2,592,000,000,
     * which is past Integer.MAX_VALUE (2,147,483,647) and would wrap if computed as int.
     */
    public static final long PROGRESS_EXPIRE_TIME = 1000l * 60 * 60 * 24 * 30;

    /**
     * Plain-text password cached after the first successful get_dbPassword call; null means it has
     * not been loaded yet in this process.
     */
    private static String _databasePassword = null;

    /**
     * On the first call, reads the encrypted password from PREFS_LOADEDCOURSEDATA. If none is
     * stored, it generates, encrypts and commits a new one, then decrypts and caches it. Later
     * calls return the cached value without touching preferences or the key store.
     */
    public static String get_dbPassword()
    {
        if(_databasePassword == null)
        {
            SharedPreferences prefs = App.getContext().getSharedPreferences(Globals.PREFS_LOADEDCOURSEDATA,
            Context.MODE_PRIVATE);

            String pass = prefs.getString(Globals.PREF_DATA_BASE_PASSWORD, "");
            if(StringUtils.isEmpty(pass))
            {
                // createDbPassword is evaluated as the argument before encrypt runs, so the
                // key-store keys for "STANDARD_ALIAS" are created before they are used to encrypt.
                pass = KeyStoreHelper.encrypt("STANDARD_ALIAS", createDbPassword());
                // commit writes synchronously, so the encrypted value is on disk before decryption
                // and before any later process start reads it.
                App.getContext().getSharedPreferences(Globals.PREFS_LOADEDCOURSEDATA, Context.MODE_PRIVATE).edit().putString(PREF_DATA_BASE_PASSWORD,pass).commit();
            }
            // The value just generated is also decrypted again, so both the new and the existing
            // path cache the same plain text.
            _databasePassword = KeyStoreHelper.decrypt("STANDARD_ALIAS", pass);
        }
        return _databasePassword;
    }

    /**
     * Returns the "temporaryfiles" folder under the app cache directory, creating it and any
     * missing parents first. The mkdirs result is not checked.
     */
    public static File getCacheFileDirectory(Context context)
    {
        File d = new File(context.getCacheDir(),"temporaryfiles");
        if(!d.exists())
        {
            d.mkdirs();
        }
        return d;
    }

    /**
     * Creates the key-store keys under "STANDARD_ALIAS" as a side effect and returns a fresh
     * random UUID string, 36 characters with hyphens. A key-creation failure is only logged; a
     * UUID is still returned.
     */
    public static String createDbPassword() {
        try {
            KeyStoreHelper.createKeys(App.getContext(),"STANDARD_ALIAS");
        } catch (Exception e) {
            Log.e(TAG,"createDbPassword",e);
        }
        return UUID.randomUUID().toString();
    }

    /**
     * In-memory cache of the loaded course. CurrentCourseDocument is always built from
     * CurrentCourseInfo, and setCurrentCourseInfo resets it.
     */
    private static CourseFileInfo CurrentCourseInfo = null;
    private static CourseDocument CurrentCourseDocument = null;

    private static void setCurrentCourseDocument(CourseDocument currentCourseDocument) {
        Globals.CurrentCourseDocument = currentCourseDocument;
    }

    /**
     * Lazily created shared UpdateManager; releaseUpdateManager drops it so the next
     * getUpdateManager call builds a new instance.
     */
    private static UpdateManager mUpdateManager = null;

    public static UpdateManager getUpdateManager()
    {
        if(mUpdateManager == null)
        {
            mUpdateManager = new UpdateManager();
        }
        return mUpdateManager;
    }

    public static void releaseUpdateManager()
    {
        mUpdateManager = null;
    }

    /**
     * Clears only the in-memory cache. The stored path and thumbnail stay, so the next
     * getCurrentCourseInfo call rebuilds the same course from preferences;
     * setCurrentCourseInfo(null) is what removes them.
     */
    public static void clearCurrentCourse()
    {
        CurrentCourseDocument = null;
        CurrentCourseInfo = null;
    }

    /**
     * The updated users are kept as one comma-separated string and matched exactly. For "u1,u2",
     * "u2" is found but "u" is not.
     */
    public static boolean hasUserUpdatedCourseFiles(String username)
    {
        String[] Users = App.getContext().getSharedPreferences(Globals.PREFS_SETTINGS, Context.MODE_PRIVATE).getString(PREFS_UPDATED_USER,"").split(",");
        return ArrayUtils.contains(Users, username);
    }

    /**
     * Appends the name only if it is not already listed, so no name repeats. The comma goes in
     * only when the list is non-empty: "u1" plus "u2" becomes "u1,u2", and a first entry has no
     * leading comma.
     */
    public static void setUserHasUpdatedCourseFiles(String username)
    {
        if(!hasUserUpdatedCourseFiles(username))
        {
            SharedPreferences prefs = App.getContext().getSharedPreferences(Globals.PREFS_SETTINGS, Context.MODE_PRIVATE);
            String Users = prefs.getString(PREFS_UPDATED_USER,"");
            Users += StringUtils.isNotEmpty(Users) ? ",": "";
            Users += username;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_UPDATED_USER,Users);
            editor.commit();
        }
    }

    /**
     * false removes the key instead of storing false; getNeedUpdateDb7 then falls back to its
     * default of false, so both give the same read result.
     */
    public static void setNeedUpdateDb7(boolean need) {
        SharedPreferences prefs = App.getContext().getSharedPreferences(Globals.PREFS_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if(need) {
            editor.putBoolean(PREFS_NEED_DB_UPDATE_SEVEN, true);
        }
        else
        {
            editor.remove(PREFS_NEED_DB_UPDATE_SEVEN);
        }
        editor.commit();
    }

    public static boolean getNeedUpdateDb7() {
        SharedPreferences prefs = App.getContext().getSharedPreferences(Globals.PREFS_SETTINGS, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREFS_NEED_DB_UPDATE_SEVEN,false);
    }

    /**
     * Restores the course from preferences only when the cache is empty and both path and
     * thumbnail are stored. If either is missing, the result stays null and each later call reads
     * preferences again.
     */
    public static CourseFileInfo getCurrentCourseInfo()
    {
        if(CurrentCourseInfo == null)
        {
            SharedPreferences prefs = App.getContext().getSharedPreferences(Globals.PREFS_LOADEDCOURSEDATA, Context.MODE_PRIVATE);
            String path = prefs.getString(PREFS_LOADEDCOURSEDATA_PATH, null);
            String thumbnail = prefs.getString(PREFS_LOADEDCOURSEDATA_THUMBNAIL, null);

            if (path != null && thumbnail != null)
            {
                CurrentCourseInfo = new CourseFileInfo();
                CurrentCourseInfo.setFileURL(path);
                CurrentCourseInfo.setThumbURL(thumbnail);
            }
        }
        return Globals.CurrentCourseInfo;
    }

    /**
     * A null argument removes only the path and thumbnail. PREFS_LOADEDCOURSEDATA also holds the
     * encrypted database password written by get_dbPassword, which stays.
     */
    public static void setCurrentCourseInfo(CourseFileInfo currentCourseInfo) {

        SharedPreferences.Editor prefs = App.getContext().getSharedPreferences(Globals.PREFS_LOADEDCOURSEDATA, Context.MODE_PRIVATE).edit();

        if(currentCourseInfo == null)
        {
            prefs.remove(PREFS_LOADEDCOURSEDATA_PATH);
            prefs.remove(PREFS_LOADEDCOURSEDATA_THUMBNAIL);
            prefs.commit();
        }
        else
        {
            prefs.putString(PREFS_LOADEDCOURSEDATA_PATH, currentCourseInfo.getFileURL());
            prefs.putString(PREFS_LOADEDCOURSEDATA_THUMBNAIL, currentCourseInfo.getThumbURL());
            prefs.commit();
        }
        CurrentCourseInfo = currentCourseInfo;
        // The cached document belongs to the previous course, so it is dropped; the next
        // getCurrentCourseDocument call builds one from the new info, or returns null if the info
        // is null.
        setCurrentCourseDocument(null);
    }

    /**
     * Builds the document lazily from getCurrentCourseInfo and caches it. The result is null when
     * no course info is available, and the callers below dereference it without a check, so they
     * need a course to be loaded.
     */
    public static CourseDocument getCurrentCourseDocument()
    {
        if (CurrentCourseDocument == null)
        {
            CourseFileInfo info = getCurrentCourseInfo();
            if(info != null)
            {
                setCurrentCourseDocument(new CourseDocument(info));
            }
        }
        return CurrentCourseDocument;
    }

    /**
     * Opens an email chooser for the current course's notes. Recipients come from the course
     * feedback email, and the course title is inserted into the subject template. Nothing happens
     * when the notes text is null, empty or whitespace only.
     */
    public static void SendAllUserNotesEmail(Activity activity)
    {
        // Send Email
        String userNoteEmailText = getCurrentCourseDocument().getUserData().GetUserNotesEmailText(activity.getBaseContext());
        if (Utilities.isNotNullNotEmptyNotWhiteSpace(userNoteEmailText))
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getCurrentCourseDocument().getCourseData().getFeedbackEmail().getToRecipients()});
            String message = activity.getResources().getString(R.string.email_all_notes_title);
            message = String.format(message, getCurrentCourseDocument().getCourseData().getTitle());
            intent.putExtra(Intent.EXTRA_SUBJECT, message);
            intent.putExtra(Intent.EXTRA_TEXT, userNoteEmailText);
            intent.setType("text/plain");
            activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.dialog_choose_email_client)));
        }
    }

    /**
     * Same flow as SendAllUserNotesEmail but for one note. The text is built by
     * UserData.GetUserEmailText into a StringBuilder, and the subject uses the template without
     * formatting it with the course title.
     */
    public static void SendUserNotesEmail(Activity activity, CourseUserNote userNote)
    {
        // Send Email
        StringBuilder result = new StringBuilder();
        UserData.GetUserEmailText(activity.getBaseContext(), result, userNote);
        String text = result.toString();
        if (Utilities.isNotNullNotEmptyNotWhiteSpace(text))
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getCurrentCourseDocument().getCourseData().getFeedbackEmail().getToRecipients()});
            String message = activity.getResources().getString(R.string.email_note_title);
            intent.putExtra(Intent.EXTRA_SUBJECT, message);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.dialog_choose_email_client)));
        }
    }

    /**
     * Shows a short toast instead of opening the list when the current course has zero glossary
     * entries; ShowLiterature follows the same pattern.
     */
    public static void ShowGlossary(Activity activity)
    {
        if (getCurrentCourseDocument().getCourseData().GetGlossaryItemCount() == 0) {

            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.dialog_no_entries_available), Toast.LENGTH_SHORT).show();
        }
        else {
            Intent intent = new Intent(activity, GlossaryItemListActivity.class);
            activity.startActivity(intent);
        }
    }

    public static void ShowLiterature(Activity activity)
    {
        if (getCurrentCourseDocument().getCourseData().GetLiteratureItemCount() == 0) {

            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.dialog_no_entries_available), Toast.LENGTH_SHORT).show();
        }
        else {
            activity.startActivity(new Intent(activity, LiteratureItemListActivity.class));
        }
    }

    /**
     * The result comes back to the given activity's onActivityResult with request code
     * ACTIVITY_RESULT_FINDER.
     */
    public static void ShowFinder(Activity activity)
    {
       Intent intent = new Intent(activity, FindViewController.class);
       activity.startActivityForResult(intent, ACTIVITY_RESULT_FINDER);
    }

    /**
     * Only German is kept; every other default language maps to English. For example, "fr" returns
     * "en" and "de" returns "de".
     */
    public static String getLanguage()
    {
        String Language = Locale.getDefault().getLanguage();

        if(!Language.equals("de"))
        {
            Language = "en";
        }
        return Language;
    }


    /**
     * Asks the current user to re-enter the password. The username is filled in and locked, so
     * only the password can change; a null activity falls back to App.getActivity. Cancel does
     * nothing.
     */
    public static void getReLogIn(Activity activity)
    {
        if (activity == null) activity = App.getActivity(); // the screen in front may be no ActivityEx (the library)
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_login, null);

        final EditText editTextUsername = (EditText) view.findViewById(R.id.edittext_username);
        editTextUsername.setText(App.getCurrentUser().mUserName);
        editTextUsername.setEnabled(false);
        final EditText editTextPassword = (EditText) view.findViewById(R.id.edittext_password);

        // Focus goes to the password field because it is the only editable field in this dialog.
        editTextPassword.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(App.getAppResources().getString(R.string.dialog_renew_password, App.getCurrentUser().getFullName()));
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                String[] Params = new String[2];
                Params[0] = editTextUsername.getText().toString();
                Params[1] = editTextPassword.getText().toString();
                BackGroundReLogInTask task = new BackGroundReLogInTask();
                // Runs on the thread pool executor, so this network call does not queue behind
                // other AsyncTasks on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Params);
            }
        });
        builder.show();
    }
    /**
     * A null result means success. Any non-null string is an error message, shown as a long toast,
     * and the user is not stored in that case.
     */
    private static class BackGroundReLogInTask extends AsyncTask<String, Integer, String>
    {
        private Webrequest.User user;

        @Override
        protected String doInBackground(String... params)
        {
            user = new Webrequest.User(params[0], params[1]);
            try
            {
                // The LMS login runs only for registered users while App.isMintOnline is true. Its
                // return value replaces mPassword before the token is renewed with it.
                if(!user.isUnregistered()) {
                    if (App.isMintOnline()) {
                        user.mPassword = Webrequest.LMSLogin(user);
                    }
                }
                return Webrequest.RenewToken(user);
            } catch (Exception ex)
            {
                // Falls back to toString when the message is null, so a failure never produces a
                // null result that onPostExecute would treat as success.
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (result != null)
            {
                Toast.makeText(App.getContext(), result, Toast.LENGTH_LONG).show();
            }
            else
            {
                try
                {
                    // The renewed user is stored first, then any queued course progress is sent.
                    // This runs only when the stack holds at least one entry.
                    App.setUser(user);
                    if (App.getCourseProgressStack().Progresses.size() > 0)
                    {
                        App.getCourseProgressStack().SendProgress(true);
                    }
                }
                catch (Exception ex)
                {
                    Log.e(LogTag, String.format("Error while saving preferences: %s", ex.getMessage()));
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the login dialog. The register button appears only when App.GetRegistrationIsAllowed
     * is true, and OK passes the typed credentials to startLogInTask.
     */
    public static void getLogIn(final Activity activity, final MenuItem LogIn, boolean loadNewsFlag)
    {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_login, (ViewGroup) activity.findViewById(R.id.root));

        final EditText editTextUsername = (EditText) view.findViewById(R.id.edittext_username);

        final EditText editTextPassword = (EditText) view.findViewById(R.id.edittext_password);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(App.getAppResources().getString(R.string.title_login));
        builder.setView(view);

        if (App.GetRegistrationIsAllowed())
        {
            builder.setNeutralButton(R.string.button_text_register, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(activity, RegistrationActivity.class);
                    activity.startActivityForResult(intent, ACTIVITY_RESULT_REGISTER);
                }
            });
        }

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                startLogInTask(activity, LogIn, editTextUsername.getText().toString(), editTextPassword.getText().toString());
            }
        });
        builder.show();
    }

    /**
     * Starts a LogInTask on the thread pool. When the activity is the library screen, a subclass
     * also refreshes the news, the user message menu and the achievement sync after a successful
     * login, signalled by a null result.
     */
    public static void startLogInTask(final Activity activity, final MenuItem logIn, String username, String password)
    {
        String[] Params = new String[2];
        Params[0] = username;
        Params[1] = password;
        LogInTask task;
        if (activity instanceof LibraryViewController)
        {
            task = new LogInTask(activity, logIn)
            {
                @Override
                protected void onPostExecute(String result)
                {
                    // The base handling runs first, so the current user read on the next lines is
                    // the one set by the login.
                    super.onPostExecute(result);
                    if (result == null)
                    {
                        ((LibraryViewController) activity).mLastNewsDate = App.getCurrentUser().mLastAppNewsDate;
                        ((LibraryViewController) activity).getNews();
                        ((LibraryViewController) activity).updateUserMessageMenu();
                        getUpdateManager().syncronizeAchievements();
                    }
                }
            };
        }
        else
        {
            task = new LogInTask(activity, logIn);
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Params);
    }

    /**
     * Fetches the LMS parameters in the background behind a progress dialog, then opens the web
     * login screen; see CallLmsLogin.
     */
    public static void getSakaiLogIn(Activity activity, MenuItem logIn)
    {
        String[] Param = new String[0];
        CallLmsLogin task = new CallLmsLogin(activity);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Param);
    }

    public static void logIn(Activity activity, MenuItem logIn, Boolean always)
    {
        logIn(activity, logIn, always, false);
    }

    /**
     * Shows the login dialog when always is true, when nobody is logged in or when the current
     * user is unregistered. Without a reachable network, a toast is shown instead of the dialog.
     */
    public static void logIn(Activity activity, MenuItem logIn, Boolean always, Boolean loadNews)
    {
        if (always || App.getCurrentUser() == null || App.getCurrentUser().isUnregistered())
        {
            if (Utilities.isNetworkReachable(activity, true))
			{
				getLogIn(activity, logIn, loadNews);
			}
			else
			{
				Toast.makeText(activity, App.getAppResources().getString(R.string.message_no_network_connection_available), Toast.LENGTH_LONG).show();
			}
        }
    }

    /**
     * Logs out with syncing turned on, using the overload below.
     */
    public static void logOut(final Activity activity, final MenuItem logIn, final CallbackInterface callback)
    {
        logOut(activity, logIn, callback, true);
    }

    /**
     * @param withSync Synchronize pending user actions before logging out. Set to false to logout without sync.
     */
    public static void logOut(final Activity activity, final MenuItem logIn, final CallbackInterface callback, boolean withSync)
    {
        // With pending user actions, logout waits. When online, it syncs and then calls itself
        // with withSync false so the second pass goes straight to the else branch. When offline,
        // the user is asked whether to log out anyway, and "no" reports false to the callback.
        if(withSync && new UserActionDataAccess(App.getContext().getContentResolver()).hasTasksToUpdate()) {
            if (ConnectivityUtils.isOnline()) {
                getUpdateManager().syncronizeUserAchievements(new UpdateManager.CallbackInterface() {
                    @Override
                    public void onUpdateFinished(String message) {
                        logOut(activity, logIn, callback, false);
                    }
                });
            } else {
                new AlertDialog.Builder(activity).setTitle(R.string.warning)
                        .setMessage(R.string.no_connection_logout_anyway)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logOut(activity, logIn, callback, false);
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onLogOutFinished(false);
                    }
                }).show();
            }
        }
        else {
            // The actual logout: the app state is cleared, the login menu is reset to its
            // logged-out look when given, and the callback gets true.
            App.logOut();
            if (logIn != null) {
                logIn.setTitle(App.getAppResources().getString(R.string.button_text_login));

                // The login item is expected to have a submenu; only the logout entry inside it
                // may be absent.
                MenuItem menuItem = logIn.getSubMenu().findItem(R.id.action_logout);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }

            if (callback != null) {
                callback.onLogOutFinished(true);
            }
        }
    }

    /**
     * Shows "login" with the logout entry hidden for no user or an unregistered user; otherwise it
     * shows the user's first and last name with logout visible.
     */
    public static void InitLogInMenu(Activity activity, MenuItem mItem)
    {
        if (App.getCurrentUser() == null || App.getCurrentUser().isUnregistered())
        {
            mItem.setTitle(App.getAppResources().getString(R.string.button_text_login));
            mItem.getSubMenu().findItem(R.id.action_logout).setVisible(false);
        }
        else
        {
            Webrequest.User user = App.getCurrentUser();
            mItem.setTitle(user.mFirstName + " " + user.mLastName);
            mItem.getSubMenu().findItem(R.id.action_logout).setVisible(true);
        }
    }

    /**
     * The progress dialog is made in the constructor, on the calling thread, and shown in
     * onPreExecute; it cannot be cancelled while the request runs. On failure, LastException is
     * shown as a toast. Otherwise the four returned URLs are passed as extras to the web login
     * screen, started for ACTIVITY_RESULT_LOGIN.
     */
    static class CallLmsLogin extends AsyncTask<String, Integer, Webrequest.LmsParams>
    {
        ProgressDialog progressDialog = null;
        Activity mParentActivity;

        public CallLmsLogin(Activity activity)
        {
            progressDialog = new ProgressDialog(activity);
            mParentActivity = activity;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage(App.getAppResources().getString(R.string.progressmessage_connect_to_server));
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Webrequest.LmsParams doInBackground(String... params)
        {
            return Webrequest.GetLmsParams();
        }

        @Override
        protected void onPostExecute(final Webrequest.LmsParams result)
        {
            // The dialog is dismissed before the result is checked, so it closes on both the
            // failure and the success path.
            progressDialog.dismiss();
            if (result.LastException != null)
            {
                Toast.makeText(App.getContext(), result.LastException, Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent intent = new Intent(mParentActivity, WebLoginViewController.class);
                intent.putExtra(Globals.ID_HOST_URL, result.HostUrl);
                intent.putExtra(Globals.ID_REG_URL, result.RegsitrationUrl);
                intent.putExtra(Globals.ID_LMS_LOGIN_URL, result.LmsLoginUrl);
                intent.putExtra(Globals.ID_LTI_LOGIN_URL, result.IacademyLtiLoginUrl);
                mParentActivity.startActivityForResult(intent, ACTIVITY_RESULT_LOGIN);
            }
        }
    }

    /**
     * Only sets mCancel on tasks whose state is isDownloading; tasks in any other state are left
     * alone, and none are removed from the map. Returns true if at least one task was downloading.
     */
    public static boolean stopDownloadTasks(HashMap<UUID, CourseInfoListAdapter.DownloadTask> downloadTasks)
    {
        Boolean ActiveDownload = false;
        Iterator it = downloadTasks.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry pairs = (Map.Entry) it.next();
            CourseInfoListAdapter.DownloadTask task = (CourseInfoListAdapter.DownloadTask) pairs.getValue();
            if (task.mDownLoadState == CourseInfoListAdapter.DownloadState.isDownloading)
            {
                ActiveDownload = true;
                task.mCancel = true;
            }
        }
        return ActiveDownload;
    }

    /**
     * Returns the text after the last '/'. For example, "dir/sub/a.zip" gives "a.zip" and "dir/"
     * gives "". A slash at index 0 is kept because pos must be greater than 0, so "/a.zip" is
     * returned unchanged. Null or empty input comes back as is.
     */
    public static String getFileNameFromURl(String sFile)
    {
        if(StringUtils.isEmpty(sFile)) return sFile;
        int pos = sFile.lastIndexOf('/');
        if(pos > 0)
        {
            sFile = sFile.substring(pos + 1);
        }
        return sFile;

    }

    /**
     * logOut reports true when the logout was carried out and false when the user declined to log
     * out without syncing.
     */
    public interface CallbackInterface
    {
        public void onLogOutFinished(boolean doneSomething);
    }

    public static String getBase64EncodedPublicKey()
    {
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }
}
