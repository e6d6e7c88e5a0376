/*
 * Toggles full screen by adding or clearing the window's full-screen flag and hiding or showing
 * the support action bar, then passes the new visibility to the listener. setup only sets the
 * window's layout-in-screen flag, and only when that bit was passed in the flags.
 */
package it.dratetra.iacademy.util;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hides the status bar through the window's full-screen flag and the support action bar.
 */
public class SystemUiHiderBase extends SystemUiHider
{
    protected SystemUiHiderBase(AppCompatActivity activity, int flags)
    {
        super(activity, flags);
    }

    @Override
    public void setup()
    {
        // With flags of 0 the window layout stays as it is, so hiding the status bar may move the
        // content.
        if ((mFlags & FLAG_LAYOUT_IN_SCREEN) != 0)
        {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }
    }

    @Override
    public void hide()
    {
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mActivity.getSupportActionBar().hide();
        // The listener is told last, after both the window and the action bar have changed, so it
        // sees the final state.
        mOnVisibilityChangeListener.onVisibilityChange(false);
    }

    @Override
    public void show()
    {
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mActivity.getSupportActionBar().show();
        mOnVisibilityChangeListener.onVisibilityChange(true);
    }
}
