/*
 * Image button that darkens while pressed. Each drawable state change applies a translucent grey
 * colour filter when pressed and a fully transparent filter otherwise. The filter is set before
 * the base class refreshes its drawables.
 */
package it.dratetra.iacademy.lib.DerivedViewClasses;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ResponsiveImageButton extends ImageButton{

    @Override
    protected void drawableStateChanged() {
        if (isPressed()) {
            this.setColorFilter(Color.argb(100, 100, 100, 100));
        } else {
            this.setColorFilter(Color.argb(0,0,0,0));
        }
        super.drawableStateChanged();
    }
    public ResponsiveImageButton(Context context) {
        super(context);
    }

    public ResponsiveImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResponsiveImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
