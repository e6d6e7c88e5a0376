package it.dratetra.iacademy.lib.DerivedViewClasses;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import it.dratetra.iacademy.lib.Utilities;

/**
 * A TextView that first shrinks its font and then cuts the text so it fits the size it is laid out
 * with.
 */
public  class FontFitTextView extends TextView{
    private boolean optimizeFontSize=true;
    public  FontFitTextView(Context context) {
        super(context);
        initialise();
    }
    public  FontFitTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialise();
    }

    private float mDefaultFontSize;
    private Paint mTestPaint;

    private void initialise(){
        // Save original text size as preferred.
        mDefaultFontSize=getTextSize();
        // Ensure text breaks cleanly in case we need
        // to truncate it.
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /// <summary>
    /// Reducing font size algorithm: prefers a smaller text to a text cut off.
    /// </summary>
    private void refitText(String text, int availableWidth, int availableHeight){

        // Don't bother trying if we have invalid sizes.
        if(availableWidth<=0){ return; }

        // Text is measured at the padded width it is laid out with. Only the bisection comparisons
        // use the padded height; the first check uses the full height.
        int targetWidth=availableWidth-getPaddingLeft()-getPaddingRight();
        int targetHeight=availableHeight-getPaddingTop()-getPaddingBottom();

        float hi=mDefaultFontSize;
        // The font never shrinks below 1.9 mm converted to pixels.
        float lo=Utilities.mmToPx(1.9f);

        // Sync size before doing heavy calculations
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX,mDefaultFontSize);

        // If the text fits at the default size, nothing else changes.
        int textHeight = Utilities.getTextHeight(text, targetWidth, getTextSize(), getTypeface(), getLineHeight());

        if(textHeight>availableHeight) {
            if (isOptimizeFontSize()) {
                // Bisect into the best size.
                while (hi - lo > 0.5f) {
                    // The loop stops once the range is under half a pixel, e.g. hi 48 and lo 12
                    // take 7 halvings.
                    float mid = (hi + lo) / 2;
                    // This calls super so the overridden setTextSize does not store the trial size
                    // as the new default.
                    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mid);
                    textHeight = Utilities.getTextHeight(text, targetWidth, getTextSize(), getTypeface(), getLineHeight());
                    if (textHeight >= targetHeight) {
                        hi = mid;
                    } else {
                        lo = mid;
                    }
                }
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
                // The cut below is decided by the height at the size kept, not at the last trial.
                textHeight = Utilities.getTextHeight(text, targetWidth, getTextSize(), getTypeface(), getLineHeight());
            }
            if (textHeight > availableHeight) {
                // Bisect into the longest text that still fits, then cut it off.
                int hiCut = text.length();
                // This is 1 for non-empty text and 0 for empty text.
                int loCut = Math.min(1, text.length());
                while (hiCut - loCut > 1) {
                    int midCut = (hiCut + loCut) / 2;
                    if (Utilities.getTextHeight(text.substring(0, midCut), targetWidth, getTextSize(), getTypeface(), getLineHeight()) >= targetHeight) {
                        hiCut = midCut;
                    } else {
                        loCut = midCut;
                    }
                }

                // Keeps loCut minus 4 characters plus "...", e.g. 20 gives 16 characters. The next
                // layout refits this already shortened text.
                setText(text.substring(0, Math.max(0, loCut - 4)) + "...");
            }
        }
    }

    /**
     * Left empty; fitting is driven only by onLayout.
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom){
        refitText(this.getText().toString(),right-left,bottom-top);
        super.onLayout(changed,left,top,right,bottom);
    }
    @Override
    public void setTextSize(int unit, float size){
        super.setTextSize(unit, size);
        // Save this as new preferred default
        this.mDefaultFontSize=getTextSize();
    }

    public boolean isOptimizeFontSize() {
        return optimizeFontSize;
    }

    public void setOptimizeFontSize(boolean optimizeFontSize) {
        this.optimizeFontSize = optimizeFontSize;
    }
}
