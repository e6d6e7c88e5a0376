/*
 * One slide of a unit, read from a property-list node: title with line breaks removed, text,
 * media, a layout index into LayoutType, and a list of action buttons. Sound buttons from
 * "soundbuttons" are added first and IAP buttons from "iapbuttons" after them, each scanned by the
 * keys 01 to 99, so ActionButtons holds all sound buttons before any IAP button. zoomed is public
 * state that starts false.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Utilities;

import java.util.ArrayList;
import java.util.List;

public class CourseUnitSlide {
    public enum LayoutType {
        TitleAndText,
        FullScreenImage,
        TitleAndImage,
        Title0_5ImageLeft0_5TextRight,
        Title0_5TextLeft0_5ImageRight,
        Title0_75ImageLeft0_25TextRight,
        Title0_75TextLeft0_25ImageRight,
        FullScreenText,
        Flashcard
    }

    private String slideId;
    private String identifier;
    private String title;
    private String text;
    private String media;
    private int layout;

    public boolean zoomed;
    public List<ActionButton> ActionButtons;

    public CourseUnitSlide(XMLPropertyListConfiguration unitsSlidesConfiguration, String id, int version) {
        setSlideId(id);
        // Without an identifier entry, the identifier falls back to the two-digit key.
        // CourseUnit.getIndexFromSlideId matches on either value.
        setIdentifier(unitsSlidesConfiguration.getConfigurationWithDefault("identifier", id));
        setTitle(Utilities.RemoveLineBreak(unitsSlidesConfiguration.getConfiguration("title")));
        setText(unitsSlidesConfiguration.getConfiguration("text"));
        setMedia(unitsSlidesConfiguration.getConfiguration("media"));
        int storedLayout=unitsSlidesConfiguration.getConfigurationInteger("layout");
        // files older than version 2003000 store layouts from index 4 on shifted down by one
        if (version<2003000 && storedLayout>=4) {
            // For example, stored 4 becomes 5 (Title0_75ImageLeft0_25TextRight) and stored 7
            // becomes 8 (Flashcard); indexes 0 to 3 are unchanged.
            setLayout(storedLayout+1);
        } else {
            setLayout(storedLayout);
        }

        ActionButtons=new ArrayList<>();

        String key="";
        XMLPropertyListConfiguration cButtons=unitsSlidesConfiguration.getSubList("soundbuttons");
        // Each button sub-list is scanned only when it exists and holds at least one entry.
        if (cButtons!=null && cButtons.mPlistHashMap !=null && cButtons.mPlistHashMap.size()>0) {
            for (int i = 1; i < 100; i++) {
                key = String.format("%02d", i);
                XMLPropertyListConfiguration buttonNode = cButtons.getSubList(key);
                if (buttonNode != null) {
                    ActionButtons.add(new SoundButton(buttonNode, key));
                }
            }
        }

        cButtons=unitsSlidesConfiguration.getSubList("iapbuttons");
        if (cButtons!=null && cButtons.mPlistHashMap !=null && cButtons.mPlistHashMap.size()>0) {
            for (int i = 1; i < 100; i++) {
                key = String.format("%02d", i);
                XMLPropertyListConfiguration buttonNode = cButtons.getSubList(key);
                if (buttonNode != null) {
                    ActionButtons.add(new IapButton(buttonNode, key));
                }
            }
        }

    }

    public String getTitle() {
        return title;
    }

    /**
     * Falls back to the localized R.string.side label followed by the slide key when the title is
     * null, empty or blank.
     */
    public String getForcedTitle() {
        if(Utilities.isNotNullNotEmptyNotWhiteSpace(this.title)) {
            return this.title;
        } else {
            return String.format("%s %s",App.getContext().getString(R.string.side),this.getSlideId());
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when the stored index is outside 0 to 8.
     */
    public LayoutType getLayout() {
        return CourseUnitSlide.LayoutType.values() [layout];
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public String getSlideId() {
        return slideId;
    }

    public void setSlideId(String slideId) {
        this.slideId = slideId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
