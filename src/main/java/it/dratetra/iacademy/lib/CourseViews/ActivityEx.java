package it.dratetra.iacademy.lib.CourseViews;

import android.app.Activity;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import it.dratetra.iacademy.lib.App;

/**
 * Base of the app's screens. It keeps track of the screen in front and reports every user
 * interaction to the kiosk inactivity timer.
 */
public class ActivityEx extends AppCompatActivity
{
    private static Activity mCurrentActivity = null;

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
    }

    @Override
    protected void onPause()
    {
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
