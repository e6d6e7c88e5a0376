/*
 * Activity that lists achievement groups. It first loads all achievements through a loader, groups
 * them and shows them. Then it starts the user-achievements loader, attaches those results, and
 * shows the list again with a new adapter. Tapping a filled cell opens an AchievementGroupDlg for
 * that cell's group.
 */
package it.dratetra.iacademy.lib.Achievements;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;
import it.dratetra.iacademy.lib.controller.provider.IAContentProvider;
import it.dratetra.iacademy.lib.database.tables.AchievementsTable;
import it.dratetra.iacademy.lib.database.tables.UserAchievementsTable;

import org.apache.commons.lang3.StringUtils;

public class AchievementsViewController extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {


    /**
     * Loader ids that onCreateLoader and onLoadFinished use to tell the two queries apart.
     */
    private static final int LOADER_ACHIEVEMENTS = 10001;
    private static final int LOADER_USER_ACHIEVEMENTS = 10002;

    private ListView mListView;

    private AchievementGroups mAchievementGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievements_view_controller);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.achievements);


        mListView = findViewById(R.id.list_achievements);
        // Only the achievements loader starts here. The user-achievements loader waits until this
        // one has finished.
        getLoaderManager().restartLoader(LOADER_ACHIEVEMENTS, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (android.R.id.home == item.getItemId()) {
            // The home button finishes the activity. The method returns false in every case.
            finish();
        }

        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ACHIEVEMENTS: {
                // Loads every row of the table, with no selection or sort order.
                return new CursorLoader(this, IAContentProvider.getContentUri("t_achievements"), AchievementsTable.PROJECTION_VISUALIZATION, null, null, null);
           }

            case LOADER_USER_ACHIEVEMENTS: {
                return new CursorLoader(this, IAContentProvider.getContentUri("t_user_achievements"), UserAchievementsTable.PROJECTION_VISUALIZATION, null, null, null);
            }

        }
        // An unknown id yields no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case LOADER_ACHIEVEMENTS: {
                // A fresh instance replaces any earlier one, which drops user achievements
                // attached before. The user loader is restarted below to attach them again.
                mAchievementGroups = new AchievementGroups();

                CursorEntity cursorEntity = new CursorEntity(data);

                while (!cursorEntity.isAfterLast()) {
                    mAchievementGroups.add(cursorEntity);
                    cursorEntity.nextEntity();
                }

                updateAdapter(mAchievementGroups);
                // user achievements are attached once all achievements are known
                getLoaderManager().restartLoader(LOADER_USER_ACHIEVEMENTS, null, this);
                break;
            }

            case LOADER_USER_ACHIEVEMENTS: {
                CursorEntity cursorEntity = new CursorEntity(data);

                while (!cursorEntity.isAfterLast()) {
                    // Relies on mAchievementGroups having been built by the achievements loader,
                    // which starts this loader.
                    mAchievementGroups.addUserAchievement(cursorEntity);
                    cursorEntity.nextEntity();
                }


                updateAdapter(mAchievementGroups);
                break;
            }
        }
    }

    private void updateAdapter(AchievementGroups achievementGroups) {

        // Builds a new adapter each time, so the grid reflects the newest data and the current
        // display size in dp.
        mListView.setAdapter(new AchievementGroupsAdapter(this, achievementGroups, Utilities.getDisplayWidthDpi(this), Utilities.getDisplayHeightDpi(this)));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View v) {
        // The tag is the AchievementViewHolder that the adapter set on the cell.
        AchievementGroupsAdapter.AchievementViewHolder achievementViewHolder = (AchievementGroupsAdapter.AchievementViewHolder) v.getTag();


        // Empty cells carry an empty group name and open nothing.
        if (StringUtils.isNotEmpty(achievementViewHolder.achievementGroup)) {
            AchievementGroupDlg achievementGroupDlg = new AchievementGroupDlg(this, mAchievementGroups.mAchivementMap.get(achievementViewHolder.achievementGroup));
            WindowManager.LayoutParams wmlp = achievementGroupDlg.getWindow().getAttributes();

            // The animation style is set before show, so it applies when the dialog appears.
            wmlp.windowAnimations = R.style.GrantAchievementDialogTheme;

            // A transparent window background lets the dialog layout's own shape show.
            achievementGroupDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            achievementGroupDlg.show();
        }
    }
}
