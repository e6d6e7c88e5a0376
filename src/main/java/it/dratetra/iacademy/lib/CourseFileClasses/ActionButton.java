package it.dratetra.iacademy.lib.CourseFileClasses;

import android.graphics.Point;

import it.dratetra.iacademy.lib.Utilities;

/**
 * A button placed on a slide. It holds its image, its centre position and an optional size, in
 * design units. The subclasses keep what the button does in action.
 */
public class ActionButton
{
    public enum ActionKind
    {
        SOUND,
        PURCHASE
    }

    public ActionKind actionKind;
    protected String action;
    private String mImage;
    private Point mPosition;
    private Point mSize;

    /**
     * buttonKey is the key of the button in its list ("01".."99").
     */
    public ActionButton(XMLPropertyListConfiguration rawButton, String buttonKey, ActionKind kind)
    {
        actionKind = kind;
        mImage = rawButton.getConfiguration("buttonimage");
        mPosition = Utilities.parsePointString(rawButton.getConfiguration("buttonposition"), 0);
        // Size stays 0,0 when "buttonsize" is absent; the image's own size is used then.
        mSize = new Point(0, 0);
        if (rawButton.getConfiguration("buttonsize") != null)
            mSize = Utilities.parsePointString(rawButton.getConfiguration("buttonsize"), 0);
    }

    public String getImage()
    {
        return mImage;
    }

    public Point getPosition()
    {
        return mPosition;
    }

    public boolean hasSize()
    {
        return mSize.x > 0 && mSize.y > 0;
    }

    public int getWidth()
    {
        return mSize.x;
    }

    public int getHeight()
    {
        return mSize.y;
    }
}
