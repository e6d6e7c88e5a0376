package it.dratetra.iacademy.lib.CourseViews;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Achievements.GrantAchievementDlg;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Webrequests.Classes.UpdateManager;

/**
 * Base of the app's screens. It keeps track of the screen in front and reports every user
 * interaction to the kiosk inactivity timer.
 */
public class ActivityEx extends AppCompatActivity
{
    private static Activity mCurrentActivity = null;

    /**
     * Shows the achievements that UpdateManager grants while this screen is in front.
     */
    private final BroadcastReceiver mGrantAchievementReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            GrantAchievementDlg dialog = new GrantAchievementDlg(ActivityEx.this,
                    intent.getStringExtra(UpdateManager.BROADCAST_ACHIEVEMENT_ID),
                    intent.getStringExtra(UpdateManager.BROADCAST_ACHIEVEMENT_NAME),
                    intent.getStringExtra(UpdateManager.BROADCAST_ACHIEVEMENT_IMAGE));
            dialog.getWindow().getAttributes().windowAnimations = R.style.GrantAchievementDialogTheme;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    };

    /**
     * The resumed screen, or null while none is in front.
     */
    public static Activity getCurrentActivity()
    {
        return mCurrentActivity;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mCurrentActivity = this;
        IntentFilter filter = new IntentFilter(UpdateManager.BROADCAST_GRANT_ACHIEVEMENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(mGrantAchievementReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mGrantAchievementReceiver, filter);
        }
    }

    @Override
    protected void onPause()
    {
        unregisterReceiver(mGrantAchievementReceiver);
        // A screen that already took over keeps its entry.
        if (mCurrentActivity == this)
        {
            mCurrentActivity = null;
        }
        super.onPause();
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        App.onUserInteraction(this);
    }

    /**
     * Called as the last step of onCreateOptionsMenu with the finished menu. The base leaves the
     * menu as it is.
     */
    public void onConfigureOptionsMenu(Menu menu)
    {
    }
}
