/*
 * Pops up a dialog with a granted achievement's title and image, and closes it by itself after
 * five seconds. The image is read from the achievement's image directory only when that directory
 * is not null and the file exists. Dismissing early also removes the pending timer.
 */
package it.dratetra.iacademy.lib.Achievements;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.util.BitmapFactoryUtils;

import java.io.File;

public class GrantAchievementDlg extends Dialog {

    private Context mContext;
    private String mAchievementImage;
    private String mAchievementTitle;
    private String mAchievementId;

    public GrantAchievementDlg(Context context, String achievementId, String achievementTitle, String achievementImage) {
        super(context);
        mContext = context;
        mAchievementId = achievementId;
        mAchievementImage = achievementImage;
        mAchievementTitle = achievementTitle;
    }

    private Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_achievement_granted);
        ((TextView)findViewById(R.id.tv_title)).setText(mAchievementTitle);

        ImageView iv = findViewById(R.id.iv_image);

        File achievementPath = App.GetAchievementImagePath(mAchievementId);
        // With no image directory, the dialog shows the title and leaves the image view empty.
        if (achievementPath != null) {
            File file = new File(achievementPath, mAchievementImage);
            if (file.exists()) {
                iv.setImageBitmap(BitmapFactoryUtils.decodeFile(file.getAbsolutePath()));
            }
        }

        // close the dialog automatically after five seconds
        mHandler = new Handler();
        // new Handler() binds to the current thread's looper, so the delayed dismiss runs on the
        // thread that created the dialog.
        mHandler.postDelayed(()-> {
            dismiss();
        }, 5000);

    }

    @Override
    public void dismiss() {
        if (mHandler != null) {
            // A null token removes every pending callback, so dismissing early leaves no timer to
            // fire later.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.dismiss();
    }
}
