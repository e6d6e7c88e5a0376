/*
 * Provides a ScrollView that, after any scroll change, waits one second and then snaps back to
 * vertical offset 540. A public flag ensures only one snap-back is pending at a time. The
 * end-scroll listener is only stored and returned here.
 */
package it.dratetra.iacademy.lib.Library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewExt extends ScrollView {

    private OnEndScrollListener mOnEndScrollListener;

    public ScrollViewExt(Context context) {
        this(context, null);
    }

    public ScrollViewExt(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * True from the first scroll change until the delayed snap-back has run. While it is true,
     * further scroll changes schedule nothing.
     */
    public boolean delayInProcess;

    @Override
    public void fling(final int velocityY) {
        super.fling(velocityY);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!delayInProcess) {
            delayInProcess = true;
            final ScrollViewExt mScrollView = this;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // scrollTo fires onScrollChanged while the flag is still true, so the snap
                    // itself schedules no new delay. The flag is cleared only afterwards.
                    mScrollView.scrollTo(0, 540);
                    mScrollView.delayInProcess = false;
                }
            }, 1000);
        }
    }

    public OnEndScrollListener getOnEndScrollListener() {
        return mOnEndScrollListener;
    }

    public void setOnEndScrollListener(OnEndScrollListener onEndScrollListener) {
        mOnEndScrollListener = onEndScrollListener;
    }

    public interface OnEndScrollListener {
        void onEndScroll();
    }
}
