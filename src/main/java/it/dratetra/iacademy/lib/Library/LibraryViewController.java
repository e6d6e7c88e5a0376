/*
 * The library screen that opens the app shows each course collection (shelf) as one page of cover
 * tiles in a ViewPager. onCreate fetches the CourseCollections object kept in App's object store,
 * fills it from file (or from a first setup), restores the last shown shelf, loads news and
 * imports any course file the app was opened with. Every change to the shelves (delete, move,
 * import, collections popup) is made while locked on mCourseCollections, then saved to file, and
 * UpdateCurrentItem redraws the covers. While resumed, the screen registers itself in App under
 * LIBRARY_VIEW_CONTROLLER, and onDestroy removes that entry only if it still points to this
 * instance.
 */
package it.dratetra.iacademy.lib.Library;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Achievements.AchievementsViewController;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseData;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseDocument;
import it.dratetra.iacademy.lib.CourseViews.CourseTitleViewController;
import it.dratetra.iacademy.lib.DownloadCenter.DownloadCenterListActivity;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.HelpSystem.HelpItem;
import it.dratetra.iacademy.lib.HelpSystem.HelpViewController;
import it.dratetra.iacademy.lib.UserMessages.UserMessageListActivity;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The launcher: the shelves (course collections) as pages of covers, the collections popup,
 * news tiles, course import from a VIEW intent and the menu to store, login, achievements,
 * user messages and help.
 */
public class LibraryViewController extends AppCompatActivity
{
    /** Time of the last news request; null (set by LogInTask) asks again at once. */
    public static Date mlastNewsCheck = null;

    /**
     * Shared through App's object store with the download code, so every read or change of the
     * list is made while locked on this object.
     */
    public CourseCollections mCourseCollections;
    public ViewPager mViewPager;
    public SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Kept in step with the pager by UpdateCurrentTitle.
     */
    public int mCurrentPosition = 0;
    /** Set when a downloaded course was saved to coursesdata.xml; onResume reads the file again. */
    public boolean mRequestUpdateCourses = false;
    /** Date (yyyyMMddHHmmss) of the newest news seen. */
    public String mLastNewsDate;

    /** Set by the menu: tapping a course offers delete and move instead of opening it. */
    private boolean mEditCourses = false;
    /**
     * Null until onCreateOptionsMenu runs; the login helpers get this item so they can update it.
     */
    private MenuItem mLogInMenu;
    private MenuItem mUserMessageMenu;
    /**
     * Built on the first showHelp call and reused after that.
     */
    private HelpViewController mHelpViewController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        // The download task imports into the same list object (slot COURSE_COLLECTIONS).
        mCourseCollections = (CourseCollections) App.getObject(App.COURSE_COLLECTIONS);
        // Null when no earlier screen in this process stored a list; the new object is stored so
        // later screens and the download code share it.
        if (mCourseCollections == null)
        {
            mCourseCollections = new CourseCollections();
            App.putObject(App.COURSE_COLLECTIONS, mCourseCollections);
        }
        synchronized (mCourseCollections)
        {
            // A list reused from App already holds its shelves, so the file is read only when the
            // list is empty.
            if (mCourseCollections.size() == 0)
            {
                mCourseCollections.ReadFromFile();
            }
            // Still empty after reading means the file held no shelves; FirstInit builds the
            // default set from the public course folder, and saving it means the next start reads
            // it from the file.
            if (mCourseCollections.size() == 0)
            {
                mCourseCollections.FirstInit(App.GetPublicCourseBasePath().getAbsolutePath());
                mCourseCollections.SaveToFile();
            }
        }

        mSectionsPagerAdapter = new SectionsPagerAdapter();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                UpdateCurrentTitle();
                // The chosen shelf is stored so the next onCreate opens on it.
                getSharedPreferences(Globals.PREFS_SETTINGS, MODE_PRIVATE).edit().putInt(Globals.PREFS_START_COLLECTION, position).commit();
            }
        });
        int start = getSharedPreferences(Globals.PREFS_SETTINGS, MODE_PRIVATE).getInt(Globals.PREFS_START_COLLECTION, 0);
        // Clamps a stored index that is past the last shelf, e.g. stored 4 with 3 shelves gives
        // page 2; false jumps there without scrolling.
        mViewPager.setCurrentItem(Math.min(start, mCourseCollections.size() - 1), false);
        // Called directly because the page listener does not fire when the page stays the same,
        // e.g. when the start index is 0.
        UpdateCurrentTitle();

        // Starts from the user's stored date, so only newer news is requested.
        mLastNewsDate = App.getCurrentUser().mLastAppNewsDate;
        getNews();
        ImportCourse(getIntent());
    }

    /** A course file opened with the app while the library runs (launch mode singleTask). */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the intent so that getIntent returns the course file that opened the app, not
        // the first launch intent.
        setIntent(intent);
        ImportCourse(intent);
    }

    private void ImportCourse(Intent intent)
    {
        Uri uri = intent.getData();
        // A plain launch intent has no VIEW action and imports nothing.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null)
        {
            ImportCourse(uri);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered again on each resume so other code can reach the screen in front.
        App.putObject(App.LIBRARY_VIEW_CONTROLLER, this);
        App.releaseKioskModeHandler();
        // The flag is cleared before the file is read again; notifyDataSetChanged rebuilds every
        // page because getItemPosition returns POSITION_NONE.
        if (mRequestUpdateCourses)
        {
            mRequestUpdateCourses = false;
            synchronized (mCourseCollections)
            {
                mCourseCollections.ReadFromFile();
            }
            mSectionsPagerAdapter.notifyDataSetChanged();
        }
        // Runs on every resume, so covers changed by other screens are shown.
        UpdateCurrentItem();
        if (!App.getCurrentUser().isUnregistered())
        {
            Globals.getUpdateManager().syncronizeAchievements();
        }
    }

    @Override
    protected void onDestroy()
    {
        // A newer library instance may already have registered itself; only this instance's own
        // entry is removed.
        if (App.getObject(App.LIBRARY_VIEW_CONTROLLER) == this)
        {
            App.removeObject(App.LIBRARY_VIEW_CONTROLLER);
        }
        super.onDestroy();
    }

    /** Refreshes the covers of the shown shelves and the title. */
    public void UpdateCurrentItem()
    {
        mSectionsPagerAdapter.UpdateFragments();
        UpdateCurrentTitle();
    }

    /** Shows the current shelf's name as the title. */
    public void UpdateCurrentTitle()
    {
        // Also records the position that the title belongs to.
        mCurrentPosition = mViewPager.getCurrentItem();
        setTitle(mCourseCollections.get(mCurrentPosition).getTitle());
    }

    public int getDesiredPopupWindowHeight()
    {
        // One 56 dp row per shelf plus two more, capped at three quarters of the display height;
        // with 56 dp at 112 px and a 1000 px display, 3 shelves give 112 × 5 = 560 px, while 10
        // shelves would give 1344 px, which is capped to 750.
        return Math.min(Utilities.dpToPx(56) * (mCourseCollections.size() + 2), (int) (Utilities.getDisplayHeight(this) * 0.75));
    }

    private void ShowCollections()
    {
        // The shelf count is taken before the popup opens, so a shelf added in the popup is
        // noticed when it closes.
        final int count = mCourseCollections.size();
        final CollectionsPopupWindow popup = new CollectionsPopupWindow(this, getDesiredPopupWindowHeight());
        popup.mParent = this;
        popup.setOnDismissListener(() ->
        {
            // a title still being edited is committed when its field loses the focus
            if (popup.mAdapter.mLastFocus != null)
            {
                popup.mAdapter.mLastFocus.clearFocus();
            }
            // adding a shelf sets no flag, hence the count
            if (popup.mAdapter.mDataAreChanged || mCourseCollections.isIsChanged() || count != mCourseCollections.size())
            {
                // Saving happens once when the popup closes; the flag is then cleared so the next
                // popup starts clean.
                mCourseCollections.SaveToFile();
                mCourseCollections.setIsChanged(false);
            }
            UpdateCurrentTitle();
        });
        popup.showAtLocation(mViewPager, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void OpenCourse(CourseFileInfo info)
    {
        // A CourseDocument is built only to read the licence; when no course data loads, the
        // course opens without that check.
        CourseData courseData = new CourseDocument(info).getCourseData();
        // A licence whose end date is before now blocks opening unless Globals.bLoadExpiredCourses
        // is set.
        if (!Globals.bLoadExpiredCourses && courseData != null && courseData.courseLicense.mValidTo.before(new Date()))
        {
            new AlertDialog.Builder(this).setMessage(getString(R.string.message_course_is_expired, courseData.getTitle()))
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        // Must be set before the title screen starts, because that screen reads the current course
        // from Globals.
        Globals.setCurrentCourseInfo(info);
        startActivity(new Intent(this, CourseTitleViewController.class));
    }

    private void ShowCourseActions(final CourseFileInfo info)
    {
        new AlertDialog.Builder(this).setTitle(info.getTitle())
                .setPositiveButton(R.string.library_delete_course, (dialog, which) -> DeleteCourse(info))
                .setNeutralButton(R.string.library_move_course, (dialog, which) -> ChooseCollection(info))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void DeleteCourse(CourseFileInfo info)
    {
        // Order: clear the course's stored data, reset its downloaded mark, remove it from the
        // shelves and save, and only then delete its folder, so the saved list never names a
        // folder that is gone.
        CourseData courseData = new CourseDocument(info).getCourseData();
        if (courseData != null)
        {
            courseData.deleteCourseData();
        }
        App.ResetCourseIsDownloaded(info.getCourseId());
        synchronized (mCourseCollections)
        {
            mCourseCollections.RemoveCourseInfo(info);
            mCourseCollections.SaveToFile();
        }
        Utilities.DeleteRecursive(new File(info.getFileURL()));
        UpdateCurrentItem();
    }

    private void ChooseCollection(final CourseFileInfo info)
    {
        // Titles are listed in shelf order, so the tapped index which is also the shelf index
        // passed to MoveToCollection.
        String[] titles = new String[mCourseCollections.size()];
        for (int i = 0; i < titles.length; i++)
        {
            titles[i] = mCourseCollections.get(i).getTitle();
        }
        new AlertDialog.Builder(this).setTitle(R.string.library_move_course).setItems(titles, (dialog, which) ->
        {
            synchronized (mCourseCollections)
            {
                mCourseCollections.MoveToCollection(info, which);
                mCourseCollections.SaveToFile();
            }
            UpdateCurrentItem();
        }).show();
    }

    /** Imports a course file opened with the app into the shown shelf; a refusal is shown. */
    private void ImportCourse(final Uri uri)
    {
        // The dialog cannot be cancelled and stays up until onPostExecute dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.library_importing_course));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // imported into a collection of its own, so the shown list changes on the UI thread only
        final CourseCollection imported = new CourseCollection(null);
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                // Runs off the UI thread; the result is a message to show when the import is
                // refused.
                return imported.ImportCourse(LibraryViewController.this, uri, false);
            }

            @Override
            protected void onPostExecute(String result)
            {
                progressDialog.dismiss();
                // A non-blank message means the import was refused; it is shown and nothing is
                // added to the shelves.
                if (Utilities.isNotNullNotEmptyNotWhiteSpace(result))
                {
                    new AlertDialog.Builder(LibraryViewController.this).setMessage(result)
                            .setPositiveButton(android.R.string.ok, null).show();
                    return;
                }
                synchronized (mCourseCollections)
                {
                    for (CourseFileInfo info : imported)
                    {
                        // The target shelf is the one shown when the import ends, which can differ
                        // from the one shown when it started.
                        mCourseCollections.get(mViewPager.getCurrentItem()).add(info);
                    }
                    mCourseCollections.SaveToFile();
                }
                UpdateCurrentItem();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Loads the news newer than mLastNewsDate as tiles; at most once per Globals.Min_Sync_Time. */
    public void getNews()
    {
        // mlastNewsCheck is static, so this limit holds across library instances: a call sooner
        // than Min_Sync_Time ms after the last request returns at once.
        if (mlastNewsCheck != null && System.currentTimeMillis() - mlastNewsCheck.getTime() < Globals.Min_Sync_Time)
        {
            return;
        }
        // Returns before the time is recorded, so the next call tries again.
        if (!Utilities.isNetworkReachable(this, true))
        {
            return;
        }
        // Recorded before the request, so a failed request also counts toward the limit.
        mlastNewsCheck = new Date();
        // Copied for the background thread, because onPostExecute may change the field.
        final String lastNewsDate = mLastNewsDate;
        new AsyncTask<Void, Void, List<Webrequest.News>>()
        {
            @Override
            protected List<Webrequest.News> doInBackground(Void... params)
            {
                try
                {
                    return Webrequest.GetNews(lastNewsDate);
                }
                catch (Exception e)
                {
                    // A failure gives null, and the tiles already shown stay.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Webrequest.News> news)
            {
                if (news == null)
                {
                    return;
                }
                LinearLayout layout = (LinearLayout) findViewById(R.id.layout_news);
                // The new list replaces all tiles.
                layout.removeAllViews();
                for (Webrequest.News item : news)
                {
                    layout.addView(new NewsController(LibraryViewController.this, item));
                    // Dates are fixed-width yyyyMMddHHmmss strings, so comparing the strings gives
                    // time order, e.g. "20240501083000" sorts after "20240430120000".
                    if (mLastNewsDate == null || item.mDate.compareTo(mLastNewsDate) > 0)
                    {
                        mLastNewsDate = item.mDate;
                    }
                }
                // Stored for the user, so the next start asks only for news after this date.
                App.setUserNewsDate(mLastNewsDate);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The user messages exist for registered users only. */
    public void updateUserMessageMenu()
    {
        if (mUserMessageMenu != null)
        {
            // Also hidden when there is no current user at all.
            mUserMessageMenu.setVisible(App.getCurrentUser() != null && !App.getCurrentUser().isUnregistered());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.library, menu);
        mLogInMenu = menu.findItem(R.id.action_login);
        mUserMessageMenu = menu.findItem(R.id.action_user_messages);
        // Restores the check mark from the flag when the menu is built again.
        menu.findItem(R.id.action_edit_courses).setChecked(mEditCourses);
        Globals.InitLogInMenu(this, mLogInMenu);
        updateUserMessageMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_collections)
        {
            ShowCollections();
        }
        else if (id == R.id.action_edit_courses)
        {
            mEditCourses = !mEditCourses;
            item.setChecked(mEditCourses);
        }
        else if (id == R.id.action_store)
        {
            Intent intent = new Intent(this, DownloadCenterListActivity.class);
            intent.putExtra(Globals.INFO_COURSECOLLECTION, mViewPager.getCurrentItem());
            startActivity(intent);
        }
        else if (id == R.id.action_login)
        {
            // LMS type 0 uses the app's own login; any other type opens getSakaiLogIn, and only
            // while no registered user is logged in.
            if (App.GetLmsType() == 0)
            {
                Globals.logIn(this, mLogInMenu, false, true);
            }
            else if (App.getCurrentUser() == null || App.getCurrentUser().isUnregistered())
            {
                Globals.getSakaiLogIn(this, mLogInMenu);
            }
        }
        else if (id == R.id.action_logout)
        {
            Globals.logOut(this, mLogInMenu, loggedOut -> updateUserMessageMenu());
        }
        else if (id == R.id.action_achievements)
        {
            startActivity(new Intent(this, AchievementsViewController.class));
        }
        else if (id == R.id.action_user_messages)
        {
            startActivity(new Intent(this, UserMessageListActivity.class));
        }
        else if (id == R.id.action_show_help)
        {
            showHelp();
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        // Every branch above handles its item; only unknown items reach the superclass.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == Globals.ACTIVITY_RESULT_LOGIN && resultCode == RESULT_OK)
        {
            Bundle extras = intent.getExtras();
            // The login screen returns the entered credentials, which start the login task.
            Globals.startLogInTask(this, mLogInMenu, extras.getString(Globals.RESULT_USERNAME), extras.getString(Globals.RESULT_PASSWORD));
        }
        else if (requestCode == Globals.ACTIVITY_RESULT_REGISTER && resultCode == RESULT_OK)
        {
            new AlertDialog.Builder(this).setMessage(R.string.message_one_step_before_login)
                    .setTitle(R.string.action_register)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
        // Called for every request, handled or not.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showHelp()
    {
        // built once from the positions the menu items have then, as in DownloadCenterListActivity
        if (mHelpViewController == null)
        {
            mHelpViewController = new HelpViewController();
            mHelpViewController.addHelpItem(new HelpItem(R.string.k_login_help_text, HelpItem.ArrowType.kArrowLong,
                    HelpItem.ArrowOrientation.kArrowLeftUp, findViewById(R.id.action_login)));
            mHelpViewController.addHelpItem(new HelpItem(R.string.library_help_store, HelpItem.ArrowType.kArrowMedium,
                    HelpItem.ArrowOrientation.kArrowLeftUp, findViewById(R.id.action_store)));
            mHelpViewController.addHelpItem(new HelpItem(R.string.library_help_collections, HelpItem.ArrowType.kArrowShort,
                    HelpItem.ArrowOrientation.kArrowLeftUp, findViewById(R.id.action_collections)));
            mHelpViewController.addHelpItem(new HelpItem(R.string.library_help_courses, HelpItem.ArrowType.kArrowNone,
                    HelpItem.ArrowOrientation.kNoArrow, (View) null));
        }
        // The help layer is drawn in the screen's view_help_layer.
        mHelpViewController.showHelp(this, (RelativeLayout) findViewById(R.id.view_help_layer));
    }

    /** One page per shelf: a grid of the shelf's course covers. */
    public class SectionsPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return mCourseCollections.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // shelves are added, deleted and swapped: every page is built again
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // A page is rebuilt on each instantiate, because getItemPosition discards all pages.
            View page = getLayoutInflater().inflate(R.layout.page_library, container, false);
            GridView grid = (GridView) page.findViewById(R.id.grid_courses);
            grid.setEmptyView(page.findViewById(R.id.text_no_courses));
            // The adapter holds the collection object itself, so notifyDataSetChanged shows its
            // current contents.
            grid.setAdapter(new CourseAdapter(mCourseCollections.get(position)));
            grid.setOnItemClickListener((parent, view, i, id) ->
            {
                CourseFileInfo info = (CourseFileInfo) parent.getItemAtPosition(i);
                // The edit flag set from the menu decides whether a tap opens the course or offers
                // delete and move.
                if (mEditCourses)
                {
                    ShowCourseActions(info);
                }
                else
                {
                    OpenCourse(info);
                }
            });
            // The grid is kept as the page's tag, so setPrimaryItem and UpdateFragments reach it
            // directly.
            page.setTag(grid);
            container.addView(page);
            return page;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            // only the shown page's grid carries the id, so it is the one found by id
            for (int i = 0; i < container.getChildCount(); i++)
            {
                View page = container.getChildAt(i);
                ((View) page.getTag()).setId(page == object ? R.id.grid_courses : View.NO_ID);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        /** Shows the shelves' current contents on the pages built. */
        public void UpdateFragments()
        {
            // Visits only the pages the pager has built, i.e. the shown page and the pages next to
            // it.
            for (int i = 0; i < mViewPager.getChildCount(); i++)
            {
                GridView grid = (GridView) mViewPager.getChildAt(i).getTag();
                ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /** The covers and titles of one shelf. */
    class CourseAdapter extends BaseAdapter
    {
        final CourseCollection mCollection;

        CourseAdapter(CourseCollection collection)
        {
            mCollection = collection;
        }

        @Override
        public int getCount()
        {
            return mCollection.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mCollection.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position serves as the id; the grid listener reads the item via
            // getItemAtPosition, not by id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // A recycled tile is reused, and every field is set again below.
            if (view == null)
            {
                view = getLayoutInflater().inflate(R.layout.grid_item_course, parent, false);
            }
            // Positions come from the grid and stay within the collection's size.
            CourseFileInfo info = mCollection.get(position);
            // the cover file lies in the course folder (fileURL ends with a separator)
            int size = Utilities.dpToPx(160);
            ((ImageView) view.findViewById(R.id.image_cover)).setImageBitmap(Utilities.decodeFile(new File(info.getFileURL() + info.getThumbURL()), size, size));
            ((TextView) view.findViewById(R.id.text_course_title)).setText(info.getTitle());
            return view;
        }
    }
}
