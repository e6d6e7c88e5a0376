/*
 * Describes one help callout: a string resource, an arrow size and direction, and a screen point
 * for the arrow. The view-based constructors turn an anchor view into that point: the top edge of
 * the view, centred horizontally, shifted by an optional offset. The point-based constructor
 * stores the point as given. HelpViewController reads these public fields to place an arrow image
 * and a caption.
 */
package it.dratetra.iacademy.lib.HelpSystem;

import android.graphics.Point;
import android.view.View;

import it.dratetra.iacademy.R;

public class HelpItem {

    public ArrowOrientation arrowOrientation;

    public enum AnchorPosition {
        kAnchorLeft, kAnchorTop, kAnchorRight, kAnchorBottom
    }

    public int helpTextId;
    public ArrowType arrowType;
    public Point anchorPoint;
    public double fontSize;
    public double textWidth;

    public static enum ArrowOrientation {
        kNoArrow, kArrowLeftUp, kArrowUpRight, kArrowRightUp, kArrowRightDown, kArrowDownRight, kArrowLeftDown
    };

    public static enum ArrowType {
        kArrowNone, kArrowShort, kArrowMedium, kArrowLong,
        kArrowXLong,
    };

    /**
     * Uses screen coordinates, so a view at screen (100, 300) that is 80 px wide gives (140, 300).
     * A null view yields (0, 0).
     */
    public HelpItem(int helpTextId, ArrowType arrowType, ArrowOrientation arrowOrientation, View anchorView) {
        this.helpTextId = helpTextId;
        this.arrowType = arrowType;
        this.arrowOrientation = arrowOrientation;
        if (anchorView == null) {
            this.anchorPoint = new Point(0, 0);
        } else {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            this.anchorPoint = new Point(location[0] + anchorView.getWidth()/2, location[1]);
        }
    }

    /**
     * Works like the constructor above, then adds the offset. A view at (100, 300), 80 px wide,
     * with offset (10, -20) gives (150, 280). The offset is only read when anchorView is non-null.
     */
    public HelpItem(int helpTextId, ArrowType arrowType, ArrowOrientation arrowOrientation, View anchorView, Point offset) {
        this.helpTextId = helpTextId;
        this.arrowType = arrowType;
        this.arrowOrientation = arrowOrientation;
        if (anchorView == null) {
            this.anchorPoint = new Point(0, 0);
        } else {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            this.anchorPoint = new Point(location[0] + anchorView.getWidth()/2 + offset.x, location[1] + offset.y);
        }
    }

    public HelpItem(int helpTextId, ArrowType arrowType, ArrowOrientation arrowOrientation, Point anchorPoint) {
        this.helpTextId = helpTextId;
        this.arrowType = arrowType;
        this.arrowOrientation = arrowOrientation;
        // The point is stored by reference, so changing the passed Point later moves the item.
        this.anchorPoint = anchorPoint;
    }

    /**
     * Maps an arrow size to its drawable. kArrowNone gives 0, which is not a valid resource id, so
     * callers check for kArrowNone before calling.
     */
    public static int getArrowRessourceId(ArrowType arrowType) {
        switch (arrowType) {
            case kArrowShort:
                return R.drawable.helparrowshort;
            case kArrowMedium:
                return R.drawable.helparrowmedium;
            case kArrowLong:
                return R.drawable.helparrowlong;
            case kArrowXLong:
                return R.drawable.helparrowxlong;
        }
        return 0;
    }
};
