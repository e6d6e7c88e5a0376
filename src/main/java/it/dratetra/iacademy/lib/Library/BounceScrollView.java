/*
 * ScrollView that, once scrolling comes to rest, springs back into a scroll range, 386 to 480 px
 * by default. Rest is detected by polling: after construction and after each finger lift,
 * scrollerTask compares scrollY every 25 ms until two readings match. onScrollStopped then
 * animates back to the nearer bound if the view sits outside the range.
 */
package it.dratetra.iacademy.lib.Library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView {

    private int initialPosition;

    private int mBounceStartPositon = 386;
    private int mBounceEndPositon = 480;

    private int checkInterval = 25;

    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOnTouchListener (new View.OnTouchListener () {
            @Override
            public boolean onTouch (View v, MotionEvent event) {

                // Returning false leaves normal ScrollView touch handling intact. The lift only
                // starts the polling that catches the end of any fling.
                if (event.getAction () == MotionEvent.ACTION_UP) {
                    startScrollerTask();
                }
                return false;
            }
        });
        startScrollerTask();
    }

    public void startScrollerTask()
    {
        initialPosition = getScrollY();
        postDelayed(scrollerTask, checkInterval);
    }

    public void onScrollStopped() {
        Log.i("Stop", "stopped");

        final int StartPosition = getScrollY();

        if( (getScrollY() < mBounceStartPositon) || (getScrollY() > mBounceEndPositon )) {

            // Outside the range, a value at or above the start can only mean past the end. Resting
            // at 600 animates to 480, and resting at 100 animates to 386.
            int DestPositon = (getScrollY() >= mBounceStartPositon) ? mBounceEndPositon : mBounceStartPositon;

            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Each frame interpolates linearly from the rest position to the bound. Timing
                    // is eased by the decelerate interpolator over 500 ms.
                    scrollTo(0, (int)(StartPosition + (DestPositon - StartPosition)*interpolatedTime));
                }
            };

            a.setDuration(500);
            a.setInterpolator(new DecelerateInterpolator( 2f));
            startAnimation(a);
        }
    }

    private Runnable scrollerTask = new Runnable() {

        public void run() {

            int newPosition = getScrollY();
            // Two equal readings 25 ms apart count as stopped; otherwise the task reschedules
            // itself with the new reading.
            if(initialPosition - newPosition == 0){//has stopped

                onScrollStopped();

            }else{

                initialPosition = getScrollY();
                BounceScrollView.this.postDelayed(scrollerTask, checkInterval);
            }
        }
    };

    public int getBounceStartPositon() {
        return mBounceStartPositon;
    }

    /**
     * New bounds take effect at the next stop; nothing checks that the start is below the end.
     */
    public void setBounceStartPositon(int mBounceStartPositon) {
        this.mBounceStartPositon = mBounceStartPositon;
    }

    public int getBounceEndPositon() {
        return mBounceEndPositon;
    }

    public void setBounceEndPositon(int mBounceEndPositon) {
        this.mBounceEndPositon = mBounceEndPositon;
    }
}
