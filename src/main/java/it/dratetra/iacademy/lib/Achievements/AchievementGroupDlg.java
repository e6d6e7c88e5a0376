/*
 * Shows one achievement group in a dialog. The top holds the large image, title, credits, score,
 * description and achieved date of the selected achievement. Below it is a row of small
 * thumbnails, one per achievement in the group. The constructor preselects an achievement, and
 * onCreate fills the details and builds the thumbnails. Tapping a thumbnail passes the key stored
 * in its tag to setAchievement. setAchievement and setImage share mChoosenIndex and mLastIndex, so
 * the glow from highlightImage moves from the old selection to the new one.
 */
package it.dratetra.iacademy.lib.Achievements;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.controller.beans.AchievementBean;
import it.dratetra.iacademy.util.BitmapFactoryUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;

public class AchievementGroupDlg extends Dialog {
    View.OnClickListener onClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {

            // The tag is the Long map key that onCreate set on the thumbnail.
            Long achievementIndex = (Long) v.getTag();
            setAchievement(achievementIndex);
        }
    };
    LinearLayout mImageLayout;
    SortedMap<Long, AchievementBean> mAchievementGroup;
    private Context mContext;
    private Long mChoosenIndex;
    private Long mLastIndex;

    public AchievementGroupDlg(Context context, SortedMap<Long, AchievementBean> achievementGroup) {
        super(context);
        mContext = context;


        // Picks the first achievement the user holds in the map's iteration order, or the map's
        // last key if none is held.
        mChoosenIndex = AchievementGroups.getMostGrantedAchievement(achievementGroup);
        // -1 means no earlier selection, so the first setAchievement call has no thumbnail to
        // un-highlight.
        mLastIndex = Long.valueOf(-1);
        mAchievementGroup = achievementGroup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_achievement_group_detail);
        setCanceledOnTouchOutside(true);
        mImageLayout = findViewById(R.id.ll_images);
        // Removes any children the layout brings, so the loop below can find each thumbnail by its
        // tag.
        mImageLayout.removeAllViews();


        // This runs before any thumbnail exists, so its setImage calls match nothing. The loop
        // below draws the glow on the chosen thumbnail.
        setAchievement(mChoosenIndex);


        int imageSizePx = Utilities.dpToPx(80);
        int marginPx = Utilities.dpToPx(4);

        // One LayoutParams object is shared by every thumbnail: an 80 dp square with a 4 dp margin
        // on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSizePx,imageSizePx);
        lp.leftMargin = marginPx;
        lp.rightMargin=marginPx;
        lp.topMargin=marginPx;
        lp.bottomMargin = marginPx;

        for(Long key : mAchievementGroup.keySet()) {

            ImageView imageView = new ImageView(mContext);
            imageView.setLayoutParams(lp);
            // Adding at index 0 puts each new thumbnail first, so the row shows the keys in the
            // reverse of the map's iteration order.
            mImageLayout.addView(imageView, 0);
            imageView.setTag(key);

            imageView.setOnClickListener(onClickListener);

            setImage(key, key.equals(mChoosenIndex));
        }

    }

    /**
     * Draws a blurred white silhouette of the source's alpha behind the source, giving a glow. The
     * blur radius is width/12, so a 96 px wide image gets 8 px. The output has the source's size,
     * so any glow falling outside the source bounds is clipped by the canvas.
     */
    public Bitmap highlightImage(Bitmap src) {
        // create new bitmap, which will be painted and becomes result image
        int blurRadius = src.getWidth()/12;
        Bitmap bmOut = Bitmap.createBitmap(src.getWidth() + 0, src.getHeight() + 0, Bitmap.Config.ARGB_8888);
        // setup canvas for painting
        Canvas canvas = new Canvas(bmOut);

        // clear the canvas
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // create a blur paint for capturing alpha
        Paint ptBlur = new Paint();
        ptBlur.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        int[] offsetXY = new int[2];
        // capture alpha into a bitmap
        Bitmap bmAlpha = src.extractAlpha(ptBlur, offsetXY);
        // create a color paint
        Paint ptAlphaColor = new Paint();
        ptAlphaColor.setColor(0xFFFFFFFF);
        // paint color for captured alpha region (bitmap)
        canvas.drawBitmap(bmAlpha, offsetXY[0], offsetXY[1], ptAlphaColor);
        // free memory
        bmAlpha.recycle();

        // paint the image source
        canvas.drawBitmap(src, 0, 0, null);

        // return out final image
        return bmOut;
    }

    /**
     * Makes key the current selection and fills every detail view from its bean. The activated or
     * deactivated large image is chosen by whether userAchievement is set. If that file is
     * missing, the image view keeps its previous bitmap. The score line reads as the score
     * followed by score_groupname, or by the special-points string when score_groupname is empty.
     */
    private void setAchievement(Long key) {
        AchievementBean achievementBean = mAchievementGroup.get(key);

        mChoosenIndex = key;

        ((TextView) findViewById(R.id.tv_title)).setText(achievementBean.title);
        ImageView iv = findViewById(R.id.iv_image);
        String filename = (achievementBean.userAchievement == null ? achievementBean.imagepath_large_deactivated_filename : achievementBean.imagepath_large_filename);
        File achievementPath = App.GetAchievementImagePath(achievementBean.identifier);
        File file = new File(achievementPath, filename);
        if (file.exists()) {
            iv.setImageBitmap(highlightImage(BitmapFactoryUtils.decodeFile(file.getAbsolutePath())));
        }
        ((TextView) findViewById(R.id.tv_credits)).setText(mContext.getString(R.string.iacademy_credits, achievementBean.credits));
        ((TextView) findViewById(R.id.tv_user_credits)).setText(String.format("%d %s", achievementBean.score, (StringUtils.isNotEmpty(achievementBean.score_groupname) ? achievementBean.score_groupname : mContext.getString(R.string.special_points))));
        ((TextView) findViewById(R.id.tv_description)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) findViewById(R.id.tv_description)).setText(achievementBean.description);
        // A null userAchievement means the user has not earned it. Otherwise the date uses the
        // default locale's short date format.
        if (achievementBean.userAchievement == null) {
            ((TextView) findViewById(R.id.tv_achieved_at)).setText(R.string.not_achieved_yet);
        } else {
            ((TextView) findViewById(R.id.tv_achieved_at)).setText(mContext.getString(R.string.achieved_at, DateFormat.getDateInstance(DateFormat.SHORT).format(achievementBean.userAchievement.achieved)));
        }


        // un-highlight the previously selected thumbnail
        if (mLastIndex != -1) {
            // Redraws the previous thumbnail without the glow. Selecting the same key again
            // removes the glow and then restores it on the next line.
            setImage(mLastIndex, false);
        }

        setImage(mChoosenIndex, true);

        // Remembered so the next selection can remove this glow.
        mLastIndex = mChoosenIndex;
    }

    /**
     * Scans the thumbnails for the one whose tag equals key, loads its small image (deactivated if
     * not yet earned), and glows it when asked. It stops at the first match. When no thumbnail
     * matches, or the file is missing, nothing changes.
     */
    public void setImage(Long key, boolean highlighted) {
        AchievementBean achievementBean = mAchievementGroup.get(key);
        for(int i = 0; i < mImageLayout.getChildCount(); i++) {
            View view = mImageLayout.getChildAt(i);
            if (!(view instanceof ImageView)) {
                continue;
            }

            // Long.equals compares values, so the boxed key matches the tag even when it is a
            // different Long object.
            if (!view.getTag().equals(key)) {
                continue;
            }

            String filename = (achievementBean.userAchievement == null ? achievementBean.imagepath_small_deactivated_filename : achievementBean.imagepath_small_filename);
            File achievementPath = App.GetAchievementImagePath(achievementBean.identifier);
            File file = new File(achievementPath, filename);
            if (file.exists()) {
                if (highlighted) {
                    ((ImageView) view).setImageBitmap(highlightImage(BitmapFactoryUtils.decodeFile(file.getAbsolutePath())));
                } else {
                    ((ImageView) view).setImageBitmap(BitmapFactoryUtils.decodeFile(file.getAbsolutePath()));
                }
            }

            break;
        }
    }
}
