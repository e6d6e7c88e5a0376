/*
 * A user's note tied to a course location given by module type, module id and sub-id, with
 * position, size, color index, content, and creation and modification times. A note is either
 * created fresh with fixed defaults or read from a usernote element through an XmlPullParser.
 * ToXml writes the same attributes that constructor reads, storing the color by name and the dates
 * through Globals.xmlDateTimeformat, so the two form a round trip. The static arrays are parallel
 * and indexed by mColorIndex.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import android.util.Log;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Globals;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CourseUserNote {

    /**
     * Parallel by index with ColorName: 0 is yellow, 1 blue, 2 green and 3 violet.
     */
    public static int[] Colors =
            {R.color.noteYellow,R.color.noteBlue,R.color.noteGreen,R.color.noteViolet};
    public static String[] ColorName =
            {"yellow","blue","green","violet"};
    /**
     * Each entry shows the color IncColorIndex moves to next. Index 0 (yellow) pairs with the blue
     * bucket, and index 3 (violet) wraps to the yellow one.
     */
    public static int[] NextColorImageId =
            {R.drawable.paintbucketblue32,R.drawable.paintbucketgreen32,R.drawable.paintbucketviolet32,R.drawable.paintbucketyellow32};

    /**
     * A name not in ColorName maps to 0 (yellow); a null name throws NullPointerException from
     * equals.
     */
    private static int ColorStringToInt(String sColor) {
        int nColor=0;
        for (int i=0; i< Colors.length; i++) {
            if (sColor.equals(ColorName[i])) {
                nColor = i;
                break;
            }
        }
        return nColor;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to 3, for example one passed
     * directly to setColorIndex.
     */
    private static String ColorIndexToString(int nColor) {
        return ColorName[nColor];
    }

    private String mModuleType;
    private String mModuleId;
    private String mSubId;
    private String mContent;
    private Integer mPosX;
    private Integer mPosY;
    private Integer mWidth;
    private Integer mHeight;
    private int mColorIndex;
    private Date mModifiedAt;
    private Date mCreatedAt;


    public CourseUserNote(String moduleId, String moduleType, String subId) {
        setModuleType(moduleType);
        setModuleId(moduleId);
        setSubId(subId);

        // A new note starts at 200,200 with size 550 by 300, empty content and the first color.
        setPosX(200);
        setPosY(200);
        setWidth(550);
        setHeight(300);
        setContent("");
        setColorIndex(0);
        setCreatedAt(Calendar.getInstance().getTime());
        // setContent above already stamped modifiedAt from an earlier clock reading; this line
        // makes both times the same instant.
        setModifiedAt(getCreatedAt());
    }

    /**
     * Reads from the given event until the first END_TAG, which leaves the parser on the note's
     * own closing tag, or until a read error. posx, posy, width and height must be integer
     * attributes, or NumberFormatException propagates. Unparseable dates fall back to the current time.
     */
    public CourseUserNote(XmlPullParser xpp, int eventType) {
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    setModuleType(xpp.getAttributeValue("", "moduletype"));
                    setModuleId(xpp.getAttributeValue("", "moduleid"));
                    setSubId(xpp.getAttributeValue("", "subid"));

                    setPosX(Integer.parseInt(xpp.getAttributeValue("", "posx")));
                    setPosY(Integer.parseInt(xpp.getAttributeValue("", "posy")));
                    setWidth(Integer.parseInt(xpp.getAttributeValue("", "width")));
                    setHeight(Integer.parseInt(xpp.getAttributeValue("", "height")));

                    setColorIndex(ColorStringToInt(xpp.getAttributeValue("", "color")));
                    try {
                        setCreatedAt(Globals.xmlDateTimeformat.parse(xpp.getAttributeValue("", "createdat")));
                    } catch (Exception e) {
                        setCreatedAt(Calendar.getInstance().getTime());
                    }

                    try {
                        setModifiedAt(Globals.xmlDateTimeformat.parse(xpp.getAttributeValue("", "modifiedat")));
                    } catch (Exception e) {
                        setModifiedAt(Calendar.getInstance().getTime());
                    }
                    break;

                case XmlPullParser.TEXT:
                    // Assigned to the field rather than through setContent, which would overwrite
                    // the parsed modifiedAt with the current time. If the text arrives as several
                    // TEXT events, only the last one is kept.
                    mContent = xpp.getText();
                    break;
            }
            try {
                eventType = xpp.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A read error comes again on every call, so the note keeps what was read so far.
                break;
            }
        }
    }


    /**
     * Writes one usernote element with every field as an attribute and the content as its text.
     * Exceptions are logged, not thrown, so a failure can leave a partly written element.
     */
    public void ToXml(XmlSerializer serializer) {
        Boolean bIsOpen=false;
        try {
            // open usernote
            serializer.startTag(null, "usernote");
            // Recording that the start tag was written lets the end tag be attempted only for an
            // opened element. This keeps the serializer's nesting balanced even when an attribute
            // or the text fails.
            bIsOpen=true;

            serializer.attribute(null, "moduletype", getModuleType());
            serializer.attribute(null, "moduleid", getModuleId());
            serializer.attribute(null, "subid", getSubId());
            serializer.attribute(null, "posx", getPosX().toString());
            serializer.attribute(null, "posy", getPosY().toString());
            serializer.attribute(null, "width", getWidth().toString());
            serializer.attribute(null, "height", getHeight().toString());
            serializer.attribute(null, "color", ColorIndexToString(mColorIndex));
            serializer.attribute(null, "createdat", Globals.xmlDateTimeformat.format(getCreatedAt()));
            serializer.attribute(null, "modifiedat", Globals.xmlDateTimeformat.format(getModifiedAt()));
            // Null content produces an element with no text node.
            if (getContent()!=null) { serializer.text(getContent()); }
        } catch (Exception e) {
            Log.e("Exception", "error occurred while creating xml file");
        }
        try {
            if (bIsOpen) {
                // close "usernote"
                serializer.endTag(null, "usernote");
            }
        } catch (Exception e) {
            Log.e("Exception", "error occurred while creating xml file (end tag usernote)");
        }
    }


    public String getModuleType() {
        return mModuleType;
    }

    public void setModuleType(String moduleType) {
        mModuleType = moduleType;
    }

    public String getModuleId() {
        return mModuleId;
    }

    public void setModuleId(String moduleId) {
        mModuleId = moduleId;
    }

    public String getSubId() {
        return mSubId;
    }

    public void setSubId(String subId) {
        mSubId = subId;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
        // Every content change also stamps modifiedAt with the current time.
        this.setModifiedAt(Calendar.getInstance().getTime());
    }

    public Integer getPosX() {
        return mPosX;
    }

    public void setPosX(Integer posX) {
        mPosX = posX;
    }

    public Integer getPosY() {
        return mPosY;
    }

    public void setPosY(Integer posY) {
        mPosY = posY;
    }

    public Integer getWidth() {
        return mWidth;
    }

    public void setWidth(Integer width) {
        mWidth = width;
    }

    public Integer getHeight() {
        return mHeight;
    }

    public void setHeight(Integer height) {
        mHeight = height;
    }

    public Integer getColorIndex() {
        return mColorIndex;
    }

    public void setColorIndex(Integer colorIndex) {
        mColorIndex = colorIndex;
    }
    public void IncColorIndex() {
        // Cycles through 0, 1, 2, 3 and back to 0; for example, violet (3) becomes yellow (0).
        mColorIndex = (mColorIndex+1) % Colors.length;
    }

    public Date getModifiedAt() {
        return mModifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        mModifiedAt = modifiedAt;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

}
