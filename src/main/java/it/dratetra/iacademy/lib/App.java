/*
 * Acts as the process-wide Application and as a static hub for the rest of the app. onCreate must
 * run first: it stores the Context that nearly every static helper here reads, empties the web
 * import folder, loads and resends any queued course progress, and sizes the UI. The static
 * methods keep user data, the chosen server and the list of downloaded courses in
 * SharedPreferences. They also build course storage paths and run a kiosk-mode inactivity timer.
 * That timer is driven by onUserInteraction and startHandler and sends the user back to the course
 * title screen after three minutes without input.
 */
package it.dratetra.iacademy.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.VideoView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseDocument;
import it.dratetra.iacademy.lib.CourseProgress.CourseProgressStack;
import it.dratetra.iacademy.lib.CourseViews.CourseTitleViewController;
import it.dratetra.iacademy.lib.CourseViews.FragmentActivityEx;
import it.dratetra.iacademy.lib.UserMessages.UserMessageUtils;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.lang3.StringUtils;

public final class App extends Application
{
    public static final String key = "KEY_PLACEHOLDER";
    private static final String TAG = "IAcademyApp";
    /**
     * Slot IDs for putObject, getObject and removeObject. Each constant names one entry in the
     * shared object store.
     */
    public static final int LIBRARY_VIEW_CONTROLLER = 1;
    public static final int COURSE_COLLECTIONS = 2;
    public static final int IAB_HELPER = 3;
    public static final int DOWNLOAD_TASKS = 4;
    public static final int IAcademyBillings = 5;
    /**
     * Set once in onCreate from the physical size of the shorter screen side.
     */
    public static Boolean mPhoneMode = false;
    /**
     * Values are held strongly until removed. The keys are boxed ints, and small IDs such as 1 to
     * 5 come from the Integer cache, so their entries stay reachable.
     */
    private static final WeakHashMap<Integer, Object> mObjectStore = new WeakHashMap();

    /**
     * Call on every user input. In kiosk mode, a gap longer than the timeout means no timer is
     * pending, so the timer restarts. Since lastInactivityTime starts at 0, the first interaction
     * always starts it.
     */
    public static void onUserInteraction(Object sender)
    {
        CourseDocument cd = Globals.getCurrentCourseDocument();
        if ((cd != null) && (cd.getCourseData() != null) && (cd.getCourseData().isKioskMode()))
        {
            long diff = System.currentTimeMillis() - lastInactivityTime;
            if (diff > KIOSK_TIME_OUT)
            {
                startHandler(KIOSK_TIME_OUT);
            }
        }
        // The timestamp is refreshed after the check. The running timer compares against it to
        // decide whether the user has been idle.
        lastInactivityTime = System.currentTimeMillis();
    }

    /**
     * Reads the hidden ActivityThread.mActivities map by reflection and returns the first record
     * whose paused flag is false. It returns null if the map is missing, no activity is resumed,
     * or any reflective step throws.
     */
    public static Activity getActivity()
    {
        try
        {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread", new Class[0]).invoke(null, new Object[0]);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map)activitiesField.get(activityThread);
            if (activities == null)
            {
                return null;
            }
            for (Object activityRecord : activities.values())
            {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord))
                {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "getActicity", e);
        }
        return null;
    }

    /**
     * Created lazily by startHandler. The Handler binds to the looper of the thread making that
     * first call.
     */
    private static Handler KioskModeHandler = null;
    private static Runnable KioskModeRunnable = null;
    /**
     * Wall-clock time of the last user input. 0 means no input has been recorded, or the title
     * screen has been reached.
     */
    private static long lastInactivityTime = 0L;
    /**
     * Kiosk idle timeout in milliseconds, which is three minutes.
     */
    private static long KIOSK_TIME_OUT = 180000L;

    /**
     * Posts the shared runnable after interval ms and creates the Handler and runnable only on the
     * first call. Each later call adds another posting of the same runnable.
     */
    public static void startHandler(final long interval)
    {
        if (KioskModeHandler == null)
        {
            KioskModeHandler = new Handler();
            KioskModeRunnable = (() -> {
                Activity anActivity = App.getActivity();
                // On the title screen the chain stops without reposting. Resetting the time to 0
                // makes the next onUserInteraction see a large gap and start the timer again.
                if ((anActivity instanceof CourseTitleViewController))
                {
                    lastInactivityTime = 0L;
                }
                else
                {
                    VideoView mCurrentVideoView = null;
                    if (anActivity instanceof FragmentActivityEx)
                    {
                        mCurrentVideoView = ((FragmentActivityEx) anActivity).mCurrentVideoView;
                    }
                    long diff = System.currentTimeMillis() - lastInactivityTime;
                    // A playing video counts as activity, so the check waits a full timeout again.
                    if ((mCurrentVideoView != null) && (mCurrentVideoView.isPlaying()))
                    {
                        startHandler(KIOSK_TIME_OUT);
                    }
                    else
                    {
                        // Idle long enough: the title screen is brought forward with CLEAR_TOP,
                        // which drops the activities above it, and the chain stops.
                        if (diff >= KIOSK_TIME_OUT)
                        {
                            if (anActivity != null)
                            {
                                Intent startIntent = new Intent(anActivity, CourseTitleViewController.class);
                                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                anActivity.startActivity(startIntent);
                            }
                        }
                        else
                        {
                            // Not idle long enough: waits only the remainder. For example, with
                            // the last input 60000 ms ago, the runnable is reposted after 180000 -
                            // 60000 = 120000 ms.
                            startHandler(KIOSK_TIME_OUT - diff);
                        }
                    }
                }
            }
                    );
        }
        KioskModeHandler.postDelayed(KioskModeRunnable, interval);
    }

    /**
     * Cancels any pending posting and drops both objects, so the next startHandler builds a new
     * Handler on the calling thread.
     */
    public static void releaseKioskModeHandler() {
        if (KioskModeHandler != null) {
            KioskModeHandler.removeCallbacks(KioskModeRunnable);
            KioskModeHandler = null;
            KioskModeRunnable = null;
        }
    }

    /**
     * The dialog cannot be cancelled, so one of the three server buttons must be chosen. Each
     * button sets the live base URL, saves it through setServer, and resends queued progress to
     * the new server. The progress stack must already be loaded, which onCreate does.
     */
    public static void ChooseWebside(Context context)
    {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Debug Version Settings");
        dialog.setMessage("Please choose the Web Front End!");
        dialog.setCancelable(false);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Store", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Webrequest.setBaseUrlAdress("http://www.academy-store.example/iacademystore/api/store.url");
                App.setServer("http://www.academy-store.example/iacademystore/api/store.url");
                if (App.mCourseProgressStack.Progresses.size() > 0)
                {
                    App.mCourseProgressStack.SendProgress(false);
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Stage", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Webrequest.setBaseUrlAdress("http://www.academy-store.example/iacademystore/api/stage.url");
                App.setServer("http://www.academy-store.example/iacademystore/api/stage.url");
                if (App.mCourseProgressStack.Progresses.size() > 0)
                {
                    App.mCourseProgressStack.SendProgress(false);
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Dev", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Webrequest.setBaseUrlAdress("http://www.academy-store.example/iacademystore/api/dev.url");
                App.setServer("http://www.academy-store.example/iacademystore/api/dev.url");
                if (App.mCourseProgressStack.Progresses.size() > 0)
                {
                    App.mCourseProgressStack.SendProgress(false);
                }
            }
        });
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }

    /**
     * Saves the server URL under PREFS_SERVER_DATA in the common preferences. commit writes
     * synchronously. Failures are only logged.
     */
    public static void setServer(String url)
    {
        try
        {
            SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFS_COMMON_DATA, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(Globals.PREFS_SERVER_DATA, url);

            editor.commit();
        }
        catch (Exception e)
        {
            Log.e("iacademy.example", String.format("SetServerData: %s", new Object[]{e.getMessage()}));
        }
    }

    /**
     * Returns the saved server URL. It falls back to the store URL when none has been saved or
     * when reading fails.
     */
    public static String getServer()
    {
        String result = "http://www.academy-store.example/iacademystore/api/store.url";
        try
        {
            SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFS_COMMON_DATA, Context.MODE_PRIVATE);

            result = settings.getString(Globals.PREFS_SERVER_DATA, "http://www.academy-store.example/iacademystore/api/store.url");
        }
        catch (Exception e)
        {
            Log.e("iacademy.example", String.format("Restoring Server Preferences: %s", new Object[]{e.getMessage()}));
        }
        return result;
    }

    public static Boolean mCheckForUnvalidFoldersDone = false;
    private static List<String> mDownloadedCourse = null;

    private static CourseProgressStack mCourseProgressStack = null;

    private static Context mContext = null;
    public static Webrequest.User mCurrentUser;

    /**
     * Replaces any object already held under the same ID.
     */
    public static void putObject(int classID, Object obj)
    {
        mObjectStore.put(classID, obj);
    }

    public static void removeObject(int classID)
    {
        mObjectStore.remove(classID);
    }

    /**
     * Returns null both for an absent ID and for an ID stored with a null value.
     */
    public static Object getObject(int classID)
    {
        return mObjectStore.containsKey(classID) ? mObjectStore.get(classID) : null;
    }

    public static CourseProgressStack getCourseProgressStack()
    {
        return mCourseProgressStack;
    }

    public static Context getContext()
    {
        return mContext;
    }

    public static Resources getAppResources()
    {
        return mContext.getResources();
    }

    /**
     * Loads the user from preferences once and then returns the cached object. The password is
     * decrypted unless it still holds the unregistered default. A missing last name means no
     * complete login was saved, so the preferences are cleared and an unregistered user is
     * created. Any exception is logged and null is returned.
     */
    public static Webrequest.User getCurrentUser()
    {
        try
        {
            if (mCurrentUser == null)
            {
                SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFS_USERDATA, Context.MODE_PRIVATE);
                String pass = settings.getString(Globals.PREFS_VAR_PASSWORD, "unreg_password");
                if (!pass.equals("unreg_password")) {
                    pass = Utilities.AESCryptor.decrypt("KEY_PLACEHOLDER", pass);
                }
                // Course access is read before the last-name check, so it is applied even to the
                // unregistered user created below.
                String c = settings.getString("COURSE_ACCESS", "");

                mCurrentUser = new Webrequest.User(settings.getString(Globals.PREFS_VAR_USERNAME, "unreg_user"), pass);

                mCurrentUser.mFirstName = settings.getString(Globals.PREFS_VAR_FIRSTNAME, "Error loading Name");
                mCurrentUser.mLastName = settings.getString(Globals.PREFS_VAR_LASTNAME, "Error loading Name");
                mCurrentUser.mLastAppNewsDate = settings.getString(Globals.PREFS_VAR_LAST_USER_NEWS_DATE, "20000101080000");
                mCurrentUser.mLmsType = settings.getInt(Globals.PREFS_LMS_TYPE, 0);
                mCurrentUser.mUserType = Webrequest.UserType.fromString(settings.getString(Globals.PREFS_VAR_USERTYPE, "NotSet"));
                if (mCurrentUser.mLastName.equals("Error loading Name"))
                {
                    logOut();

                    mCurrentUser = new Webrequest.User("unreg_user", "unreg_password");
                }
                if (!TextUtils.isEmpty(c)) {
                    mCurrentUser.mCourseAccess = Utilities.AESCryptor.decrypt("KEY_PLACEHOLDER", c);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("iacademy.example", String.format("Restoring Preferences: %s", new Object[]{e.getMessage()}));

            return null;
        }
        return mCurrentUser;
    }

    /**
     * Caches the user and writes every field to the user preferences. The password and the course
     * access are encrypted with the same literal key that getCurrentUser decrypts with. An empty
     * course-access value writes nothing, so an earlier stored entry stays in place.
     */
    public static void setUser(Webrequest.User user)
    {
        try
        {
            mCurrentUser = user;
            SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFS_USERDATA, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(Globals.PREFS_VAR_USERNAME, mCurrentUser.mUserName);
            editor.putString(Globals.PREFS_VAR_FIRSTNAME, mCurrentUser.mFirstName);
            editor.putString(Globals.PREFS_VAR_LASTNAME, mCurrentUser.mLastName);
            editor.putString(Globals.PREFS_VAR_LAST_USER_NEWS_DATE, mCurrentUser.mLastAppNewsDate);
            editor.putInt(Globals.PREFS_LMS_TYPE, mCurrentUser.mLmsType);
            editor.putString(Globals.PREFS_VAR_USERTYPE, mCurrentUser.mUserType.toString());
            if (!TextUtils.isEmpty(mCurrentUser.mCourseAccess)) {
                editor.putString("COURSE_ACCESS", Utilities.AESCryptor.encrypt("KEY_PLACEHOLDER", mCurrentUser.mCourseAccess));
            }
            editor.putString(Globals.PREFS_VAR_PASSWORD, Utilities.AESCryptor.encrypt("KEY_PLACEHOLDER", mCurrentUser.mPassword));

            editor.commit();
        }
        catch (Exception e)
        {
            Log.e("iacademy.example", String.format("SetUser: %s", new Object[]{e.getMessage()}));
        }
    }

    /**
     * Updates only the stored news date. The cached mCurrentUser keeps its old value until it is
     * reloaded.
     */
    public static void setUserNewsDate(String val)
    {
        try
        {
            SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFS_USERDATA, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(Globals.PREFS_VAR_LAST_USER_NEWS_DATE, val);

            editor.commit();
        }
        catch (Exception e)
        {
            Log.e("iacademy.example", String.format("SetUser: %s", new Object[]{e.getMessage()}));
        }
    }

    /**
     * Clears all user preferences and drops the cached user, the Webrequest store resources and
     * the user message data. The next getCurrentUser reloads from the now empty preferences.
     */
    public static void logOut()
    {
        try
        {
            SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFS_USERDATA, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            editor.clear();

            editor.commit();

            mCurrentUser = null;

            Webrequest.storeRessources = null;

            UserMessageUtils.clearUserData(getContext());
        }
        catch (Exception e)
        {
            Log.e("iacademy.example", String.format("LogOut: %s", new Object[]{e.getMessage()}));
        }
    }

    /**
     * Returns the course folders, meaning every entry whose name contains coursedata_. Private
     * mode scans the app data folder, where getDir creates app_-prefixed folders. Public mode
     * scans the shared iAcademy folder.
     */
    public static File[] GetCoursePaths()
    {
        File[] paths;
        if (Globals.COURSES_PRIVATE_MODE)
        {
            paths = mContext.getFilesDir().getParentFile().listFiles();
        }
        else
        {
            paths = new File(Environment.getExternalStorageDirectory().getPath() + "/iAcademy/").listFiles();
        }
        // listFiles returns null when the folder is missing or unreadable, so an empty array is
        // returned instead.
        if (paths == null)
        {
            return new File[0];
        }
        // The first pass counts the matches so the result array can be sized exactly. The second
        // pass fills it in the same order.
        int count = 0;
        for (File s : paths) {
            if (s.getName().contains("coursedata_")) {
                count++;
            }
        }
        File[] result = new File[count];

        int i = 0;
        for (File s : paths) {
            if (s.getName().contains("coursedata_")) {
                result[(i++)] = s;
            }
        }
        return result;
    }

    public static File GetPublicCourseBasePath() {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/iAcademy/");
    }

    /**
     * Returns a per-UUID subfolder of the private achievement_images folder and creates it if
     * absent. Returns null if anything throws.
     */
    public static File GetAchievementImagePath(String UUID)
    {
        File result = null;
        try
        {
            File path = mContext.getDir("achievement_images", Context.MODE_PRIVATE);

            result = new File(path, UUID);
            if (!result.exists()) {
                result.mkdir();
            }
        }
        catch (Exception e)
        {
            Log.e("iacademy.example", "App.GetAchievementImagePath", e);
            return null;
        }
        return result;
    }

    /**
     * Each call makes a fresh folder named with a random UUID. The public branch adds the app_
     * prefix by hand so that GetCoursePaths finds both kinds with the same name filter.
     */
    public static File GetNewCourseFilePath()
    {
        File result;
        String UUID = java.util.UUID.randomUUID().toString();
        if (Globals.COURSES_PRIVATE_MODE)
        {
            result = mContext.getDir("coursedata_" + UUID, Context.MODE_PRIVATE);
        }
        else
        {
            String path = GetPublicCourseBasePath() + File.separator + "app_" + "coursedata_" + UUID + "/";
            Utilities.CheckDirectory(path);

            result = new File(path);
        }
        return result;
    }

    /**
     * Path in the public Downloads folder, built with a trailing separator so file names can be
     * appended directly.
     */
    public static String GetImportFilePath()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "it.dratetra.iacademy" + File.separator + "import" + File.separator;
    }

    /**
     * Private import folder. onCreate empties it at every process start.
     */
    public static File GetWebImportFilePath()
    {
        return mContext.getDir("import", Context.MODE_PRIVATE);
    }

    /**
     * Scale against a 1024 x 704 reference layout, limited by the tighter axis. For example, 1920
     * x 1200 gives min(1.875, 1.7045) = 1.7045.
     */
    public static float GetScreenScale()
    {
        int displayHeight = Utilities.getDisplayHeight(mContext);
        return Math.min(Utilities.getDisplayWidth(mContext) / 1024.0F, displayHeight / 704.0F);
    }

    public static boolean isMintOnline()
    {
        return mContext.getResources().getInteger(R.integer.mint_online) > 0;
    }

    public static int GetLmsType()
    {
        return mContext.getResources().getInteger(R.integer.lms_type);
    }

    public static int GetLmsId()
    {
        return mContext.getResources().getInteger(R.integer.lms_id);
    }

    /**
     * Decrypts the key stored in string resources. Returns an empty string if decryption throws.
     */
    public static String GetXApiKey()
    {
        String result = "";
        try
        {
            result = Utilities.AESCryptor.decrypt("Utilities.AESCryptor", mContext.getResources().getString(R.string.xapikey));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static String GetApiTokenKey()
    {
        String result = "";
        try
        {
            result = Utilities.AESCryptor.decrypt("Utilities.AESCryptor", mContext.getResources().getString(R.string.tokenkey));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Always false: logging in is never required to open the store.
     */
    public static Boolean GetLogInIsRequiredForStore()
    {
        return false;
    }

    public static Boolean GetRegistrationIsAllowed()
    {
        return mContext.getResources().getInteger(R.integer.registration) == 1;
    }

    public static Boolean GetPurchaseIsAllowed()
    {
        return mContext.getResources().getInteger(R.integer.purchase) == 1;
    }

    /**
     * Checks the cached downloaded list, which getDownloadedCourses loads on first use.
     */
    public static boolean IsCourseDownloaded(String courseShortName)
    {
        return getDownloadedCourses().contains(courseShortName);
    }

    /**
     * Adds the name only once and writes the whole list back, joined with colons.
     */
    public static void SetCourseIsDownloaded(String courseShortName)
    {
        List<String> downloadedCourses = getDownloadedCourses();
        if (!downloadedCourses.contains(courseShortName))
        {
            downloadedCourses.add(courseShortName);
            SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFS_COMMON_DATA, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(Globals.PREFS_VAR_COURSE_DOWNLOADED, TextUtils.join(":", downloadedCourses));
            editor.commit();
        }
    }

    /**
     * Removes the name and saves the shortened list. A name that is not in the list causes no
     * write.
     */
    public static void ResetCourseIsDownloaded(String courseShortName)
    {
        List<String> downloadedCourses = getDownloadedCourses();
        if (downloadedCourses.contains(courseShortName))
        {
            downloadedCourses.remove(courseShortName);
            SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFS_COMMON_DATA, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(Globals.PREFS_VAR_COURSE_DOWNLOADED, TextUtils.join(":", downloadedCourses));
            editor.commit();
        }
    }

    /**
     * Loads the colon-separated list once into a mutable cache that later calls share. For
     * example, abc:def becomes [abc, def], and an empty preference gives an empty list. A name
     * containing a colon would split into two entries when it is reloaded.
     */
    private static List<String> getDownloadedCourses()
    {
        if (mDownloadedCourse == null)
        {
            String result = "";
            try
            {
                SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFS_COMMON_DATA, Context.MODE_PRIVATE);
                result = settings.getString(Globals.PREFS_VAR_COURSE_DOWNLOADED, "");
                if (StringUtils.isNotEmpty(result)) {
                    mDownloadedCourse = new ArrayList(Arrays.asList(result.split(":")));
                } else {
                    mDownloadedCourse = new ArrayList();
                }
            }
            catch (Exception e)
            {
                Log.e("iacademy.example", String.format("Restoring Server Preferences COURSE_DOWNLOADED: %s", new Object[]{e.getMessage()}));
            }
        }
        return mDownloadedCourse;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come first, because every static helper reads mContext.
        mContext = this;
        File[] delFiles = App.GetWebImportFilePath().listFiles();
        for (File file : delFiles) {
            file.delete();
        }
        // Progress saved before the last shutdown is sent to the server as soon as the process
        // starts.
        mCourseProgressStack = CourseProgressStack.LoadProgressStack();
        if (mCourseProgressStack.Progresses.size() > 0) {
            mCourseProgressStack.SendProgress(false);
        }
        // Converts pixels to inches by dividing by density times 160 dpi. For example, 1080 px at
        // density 2.625 gives 1080 / 420 = 2.57 in, which is 6.53 cm.
        double screenInchesH = (double) Utilities.getDisplayHeight(mContext) / (Resources.getSystem().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT);
        double screenInchesW = (double) Utilities.getDisplayWidth(mContext) / (Resources.getSystem().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT);
        double screenInches = Math.min(screenInchesH, screenInchesW);
        // phone mode when the shorter screen side is below 7 cm
        mPhoneMode = screenInches * 2.54D < 7.0D;
        // The touch area is one fifteenth of the display height, but never less than 5 mm. For
        // example, a 1080 px tall display gives 72 px unless 5 mm is larger.
        Globals.ShowActionBarTouchAera = Math.max(Utilities.getDisplayHeight(mContext) / 15, Utilities.mmToPx(5.0F));
    }
}
