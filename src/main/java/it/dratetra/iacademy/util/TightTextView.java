/*
 * Remeasures a multi-line TextView whose width has a maximum, so that its width shrinks to its
 * widest wrapped line. The two max-width setters set the flag that turns this on.
 */
package it.dratetra.iacademy.util;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Fixes TextViews having too much width if they are defined with wrap_content and a maxWidth,
 * by cutting off the empty space to the maxWidth of the actual text content.
 */
public class TightTextView extends TextView {

    private boolean hasMaxWidth;

    public TightTextView(Context context) {
        this(context, null);
    }

    public TightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A width fixed by the parent with EXACTLY is left unchanged.
        if(hasMaxWidth && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            Layout l = getLayout();
            int lines = l.getLineCount();
            // One line already has exactly the width of its text, so only wrapped text leaves
            // empty space to cut.
            if(lines > 1) {
                float width = 0f;
                for (int i = 0; i < lines; i++) {
                    width = Math.max(width, l.getLineWidth(i));
                }

                int w = Math.round(width);
                if (w < getMeasuredWidth()) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), heightMeasureSpec);
                }
            }
        }
    }

    @Override
    public void setMaxWidth(int maxpixels) {
        super.setMaxWidth(maxpixels);
        hasMaxWidth = true;
    }

    @Override
    public void setMaxEms(int maxems) {
        super.setMaxEms(maxems);
        hasMaxWidth = true;
    }
}
