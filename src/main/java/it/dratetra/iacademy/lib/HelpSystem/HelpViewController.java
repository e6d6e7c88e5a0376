/*
 * Builds a help overlay inside a given RelativeLayout. It clears the layout, darkens it, and for
 * each queued HelpItem adds an arrow image placed by margins computed from the item's anchor
 * point. It then adds a caption positioned relative to that arrow. Items are queued with
 * addHelpItem and drawn in insertion order by showHelp, so later items appear over earlier ones.
 * Margins are measured against the display size while anchor points are screen coordinates, so
 * placement lines up when the layout covers the screen from its origin.
 */
package it.dratetra.iacademy.lib.HelpSystem;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.util.TightTextView;

import java.util.ArrayList;
import java.util.List;

public class HelpViewController {

    /**
     * Queued callouts; showHelp reads them but never clears them, so calling it again redraws the
     * same items.
     */
    private List<HelpItem> helpItems;

    public HelpViewController() {
        helpItems = new ArrayList<HelpItem>();
    }

    public void addHelpItem(HelpItem helpItem) {
        helpItems.add(helpItem);
    }

    public void showHelp(final Activity activity, RelativeLayout parentLayout) {
        // Passes no listener, so the default tap handler hides the overlay.
        showHelp(activity, parentLayout, null);
    }

    public void showHelp(final Activity activity, RelativeLayout parentLayout, View.OnClickListener clickListener) {

        // Display size in pixels is the reference for the right and bottom margins computed below.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Caption size in sp: 22 on phones, 25 otherwise. It also feeds the dp offsets below, so
        // how far captions overlap their arrows follows the font size.
        final int helpTextSize = App.mPhoneMode ? 22 : 25;

        Typeface tf = null;
        // If the font asset cannot be loaded, the exception is swallowed and captions keep the
        // default typeface.
        try {
            tf = Typeface.createFromAsset(activity.getAssets(), "fonts/patrickhand.ttf");
        } catch (Exception e) {
        }

        // Clearing first makes a repeated call replace the previous overlay instead of stacking a
        // second one.
        parentLayout.removeAllViews();
        parentLayout.setBackgroundColor(0xA5000000);
        parentLayout.setVisibility(View.VISIBLE);
        if (clickListener != null) parentLayout.setOnClickListener(clickListener);
        else parentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        for (HelpItem helpItem : helpItems) {

            ImageView arrow = null;

            // Items without an arrow get only a centred caption, handled further down.
            if (helpItem.arrowType != HelpItem.ArrowType.kArrowNone) {
                arrow = new ImageView(activity);
                // A generated id lets the caption's RelativeLayout rules refer to this arrow.
                arrow.setId(Utilities.generateViewId());
                BitmapDrawable drawable = (BitmapDrawable) activity.getResources().getDrawable(HelpItem.getArrowRessourceId(helpItem.arrowType));
                int arrowHeight = drawable.getBitmap().getHeight();
                int arrowWidth = drawable.getBitmap().getWidth();
                arrow.setImageDrawable(drawable);

                RelativeLayout.LayoutParams arrowLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // Each case mirrors or rotates the one arrow bitmap and sets margins so the arrow
                // lands at the anchor. Example, kArrowLeftUp on a 1080 px display with anchor x
                // 140 and a 60 px bitmap: rightMargin is 1080 - 140 - 30 = 910, so the
                // right-aligned arrow spans x 110 to 170, centred on 140. kArrowRightUp reaches
                // the same span through leftMargin 140 - 30 = 110.
                switch (helpItem.arrowOrientation) {
                    case kArrowLeftUp:
                        arrow.setScaleX(-1);
                        arrowLayoutParams.rightMargin = metrics.widthPixels - helpItem.anchorPoint.x - arrowWidth/2;
                        arrowLayoutParams.topMargin = helpItem.anchorPoint.y;
                        arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                    case kArrowRightUp:
                        arrowLayoutParams.leftMargin = helpItem.anchorPoint.x - arrowWidth/2;
                        arrowLayoutParams.topMargin = helpItem.anchorPoint.y;
                        break;
                    case kArrowUpRight:
                        // Rotation and scaling act around the view's centre and do not change
                        // layout, so the margins are still computed from the unrotated bitmap
                        // width.
                        arrow.setRotation(90);
                        arrow.setScaleX(-1);
                        arrowLayoutParams.rightMargin = metrics.widthPixels - helpItem.anchorPoint.x + arrowWidth/2;
                        arrowLayoutParams.bottomMargin = metrics.heightPixels - Utilities.dpToPx(25) - arrowWidth/2 - helpItem.anchorPoint.y;
                        arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        break;
                    case kArrowDownRight:
                        arrow.setRotation(90);
                        arrowLayoutParams.rightMargin = metrics.widthPixels - helpItem.anchorPoint.x + arrowWidth/2;
                        arrowLayoutParams.topMargin = helpItem.anchorPoint.y;
                        arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                    case kArrowRightDown:
                        break;
                    case kArrowLeftDown:
                        arrow.setScaleX(-1);
                        arrow.setScaleY(-1);
                        arrowLayoutParams.rightMargin = metrics.widthPixels - helpItem.anchorPoint.x - arrowWidth/2;
                        arrowLayoutParams.bottomMargin = metrics.heightPixels - Utilities.dpToPx(40) - helpItem.anchorPoint.y;
                        arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        break;
                }

                arrow.setLayoutParams(arrowLayoutParams);

                parentLayout.addView(arrow);
            }

            // Captions wrap within 45 mm on phones and 55 mm otherwise, so long help strings break
            // into lines.
            TextView helpTextView = new TightTextView(activity);
            if (tf != null) helpTextView.setTypeface(tf);
            if (App.mPhoneMode) {
                helpTextView.setMaxWidth(Utilities.mmToPx(45));
            } else {
                helpTextView.setMaxWidth(Utilities.mmToPx(55));
            }
            helpTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, helpTextSize);

            RelativeLayout.LayoutParams helpTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // With an arrow, the caption is laid out beside it, and negative margins pull it back
            // to overlap the arrow's end. For kArrowLeftUp at 22 sp, the caption moves up by
            // dpToPx(28).
            if (arrow != null) {

            switch (helpItem.arrowOrientation) {
                case kArrowLeftUp:
                    helpTextLayoutParams.addRule(RelativeLayout.LEFT_OF, arrow.getId());
                    helpTextLayoutParams.addRule(RelativeLayout.BELOW, arrow.getId());
                    helpTextLayoutParams.topMargin = - Utilities.dpToPx(helpTextSize + 6);
                    break;
                case kArrowRightUp:
                    helpTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, arrow.getId());
                    helpTextLayoutParams.addRule(RelativeLayout.BELOW, arrow.getId());
                    helpTextLayoutParams.topMargin = - Utilities.dpToPx(32);
                    break;
                case kArrowUpRight:
                    helpTextLayoutParams.addRule(RelativeLayout.LEFT_OF, arrow.getId());
                    helpTextLayoutParams.addRule(RelativeLayout.ABOVE, arrow.getId());
                    // The negative right margin shifts the caption right by half the 55 mm wrap
                    // width.
                    helpTextLayoutParams.rightMargin = - Utilities.mmToPx(55) / 2;
                    helpTextLayoutParams.bottomMargin = Utilities.dpToPx(helpTextSize) / 2;
                    break;
                case kArrowDownRight:
                    helpTextLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, arrow.getId());
                    helpTextLayoutParams.addRule(RelativeLayout.BELOW, arrow.getId());
                    break;
                case kArrowLeftDown:
                    helpTextLayoutParams.addRule(RelativeLayout.LEFT_OF, arrow.getId());
                    helpTextLayoutParams.addRule(RelativeLayout.ABOVE, arrow.getId());
                    helpTextLayoutParams.bottomMargin = - Utilities.dpToPx(helpTextSize + 6);
                    break;
            }

            } else {
                // Without an arrow, the caption is centred horizontally just below mid-screen and
                // enlarged 1.3 times: 22 sp becomes 28 (truncated from 28.6) and 25 becomes 32.
                helpTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                helpTextLayoutParams.topMargin = (int) (metrics.heightPixels / 2 + Utilities.dpToPx(20));
                helpTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (helpTextSize * 1.3));
            }

            helpTextView.setLayoutParams(helpTextLayoutParams);
            helpTextView.setSingleLine(false);
            // Each caption is at least two lines tall, vertically centred and white over the
            // darkened background.
            helpTextView.setMinLines(2);
            helpTextView.setGravity(Gravity.CENTER_VERTICAL);
            helpTextView.setTextColor(0xFFFFFFFF);
            helpTextView.setText(helpItem.helpTextId);
            parentLayout.addView(helpTextView);
        }
    }

}
