package it.dratetra.iacademy.util;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hides and shows the system UI (status bar and action bar) of a full-screen activity and tells a
 * listener about each change. Get an instance from {@link #getInstance}, call {@link #setup()}
 * once in onCreate, then {@link #hide()} and {@link #show()}.
 */
public abstract class SystemUiHider
{
    /** The content is laid out over the whole screen, so hiding the status bar does not move it. */
    public static final int FLAG_LAYOUT_IN_SCREEN = 0x1;

    protected final AppCompatActivity mActivity;
    protected final int mFlags;
    protected OnVisibilityChangeListener mOnVisibilityChangeListener = visible -> { };

    /** anchorView is the content view of the screen; the hider works on the activity's window. */
    public static SystemUiHider getInstance(AppCompatActivity activity, View anchorView, int flags)
    {
        return new SystemUiHiderBase(activity, flags);
    }

    protected SystemUiHider(AppCompatActivity activity, int flags)
    {
        mActivity = activity;
        mFlags = flags;
    }

    public abstract void setup();

    public abstract void hide();

    public abstract void show();

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener)
    {
        mOnVisibilityChangeListener = listener;
    }

    public interface OnVisibilityChangeListener
    {
        void onVisibilityChange(boolean visible);
    }
}
