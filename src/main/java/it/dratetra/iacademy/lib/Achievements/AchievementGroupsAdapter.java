/*
 * Shows achievement groups in a ListView as a grid. Each list position is one row of mItemsPerRow
 * cells, and each cell shows the title and small image of its group's representative achievement.
 * The constructor sets the column and row counts from the display size in dp. Each cell's tag
 * holds an AchievementViewHolder. Clicks are passed to the view controller's onClick, which reads
 * the group name from that tag.
 */
package it.dratetra.iacademy.lib.Achievements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.controller.beans.AchievementBean;
import it.dratetra.iacademy.util.BitmapFactoryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AchievementGroupsAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    AchievementsViewController mAchievementsViewController;

    Context mContext;

    private AchievementGroups mAchievementGroups;

    /**
     * These defaults are replaced in the constructor. Widths and heights are in dp.
     */
    private int mItemsPerRow = 4;
    private int widthPerItem = 120;
    private int heightPerItem = 146;

    private List<String> mGroupList;

    /**
     * Replaced in the constructor.
     */
    int mRowCount = 6;

    View.OnClickListener onClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            mAchievementsViewController.onClick(v);
        }
    };

    public AchievementGroupsAdapter(AchievementsViewController parentActivity, AchievementGroups achievements, int displayWidthDpi, int displayHeightDpi) {
        mInflater = LayoutInflater.from(parentActivity);

        mAchievementsViewController = parentActivity;

        mContext = parentActivity;

        mAchievementGroups = achievements;

        mGroupList = achievements.getGroupList();

        // Columns are the whole number of 120 dp cells that fit. For example, 411 dp gives
        // floor(3.425) = 3.
        mItemsPerRow = (int) Math.floor(displayWidthDpi / (double) widthPerItem);
        // Rows are the larger of the rows the groups need and the rows that fill the screen. For
        // example, 10 groups in 3 columns need 4 rows, and 731 dp of height gives ceil(5.007) = 6,
        // so there are 6 rows and the last ones are empty.
        mRowCount = Math.max((int)Math.ceil(mAchievementGroups.mAchivementMap.size() / (double)mItemsPerRow), (int)Math.ceil(displayHeightDpi / (double)heightPerItem));
    }

    @Override
    public int getCount() {
        // The count is in rows, not groups.
        return mRowCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;


        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.list_item_achievement_groups, parent, false);

            viewHolder = new ViewHolder();

            for(int i = 0; i < mItemsPerRow; i++) {
                // With attachToRoot true, inflate returns the parent, so row is convertView. When
                // the row starts with no children, getChildAt(i) is the cell appended on this
                // pass.
                LinearLayout row = (LinearLayout)mInflater.inflate(R.layout.list_sub_item_achievements, (LinearLayout)convertView, true);
                viewHolder.addAchievementViewHolder(row.getChildAt(i), "");
            }

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        // The index of the row's first group. For example, position 2 with 3 columns covers groups
        // 6 to 8.
        int dataBasePosition = position * mItemsPerRow;
        AchievementBean bean;
        int viewIndex;
        for(int i = 0; i < mItemsPerRow; i++) {
            viewIndex = dataBasePosition + i;

            AchievementViewHolder cellViewHolder = viewHolder.achievementViewHolders.get(i);

            if (viewIndex < mGroupList.size()) {
                cellViewHolder.textView.setVisibility(View.VISIBLE);
                cellViewHolder.imageView.setVisibility(View.VISIBLE);
                bean = mAchievementGroups.getMostGrantedAchievement(mGroupList.get(viewIndex));
                cellViewHolder.textView.setText(bean.title);
                // Clears the bitmap left by a recycled cell, so a missing file shows nothing
                // instead of another group's image.
                cellViewHolder.imageView.setImageBitmap(null);
                String filename;
                if (bean.userAchievement != null) {
                    filename = bean.imagepath_small_filename;
                } else {
                    filename = bean.imagepath_small_deactivated_filename;
                }
                if (!StringUtils.isEmpty(filename)) {
                    File file = new File(App.GetAchievementImagePath(bean.identifier), filename);
                    if (file.exists()) {
                        cellViewHolder.imageView.setImageBitmap(BitmapFactoryUtils.decodeFile(file.getAbsolutePath()));
                    }
                }

                // Records which group a click on this cell opens.
                cellViewHolder.achievementGroup = mGroupList.get(viewIndex);
            } else {
                // INVISIBLE keeps the cell's space, so the row stays aligned. The empty group name
                // makes the controller ignore clicks on it.
                cellViewHolder.textView.setVisibility(View.INVISIBLE);
                cellViewHolder.imageView.setVisibility(View.INVISIBLE);
                cellViewHolder.achievementGroup = "";
            }
        }

        return convertView;
    }

    /**
     * Per-cell views plus the group name that a click should open.
     */
    class AchievementViewHolder {
        public ImageView imageView;
        public TextView textView;

        public String achievementGroup;

    }

    /**
     * Holds one AchievementViewHolder per column, in the order the cells were inflated.
     */
    class ViewHolder {
        List<AchievementViewHolder> achievementViewHolders = new ArrayList<>();

        public void addAchievementViewHolder(View convertView, String achievementGroup) {

            AchievementViewHolder viewHolder = new AchievementViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_achievement);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.tv_title);
            achievementViewHolders.add(viewHolder);
            viewHolder.achievementGroup = achievementGroup;
            // The click handler reads this tag to find the tapped cell's group.
            convertView.setTag(viewHolder);

            convertView.setOnClickListener(onClickListener);

        }
    }

}
