/*
 * A unit module whose slides come from the "slides" sub-list under the keys 01 to 99. Each slide
 * is built as a CourseUnitSlide, with the file version passed through for layout mapping. The unit
 * also keeps a footer text, which defaults to an empty string.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import java.util.ArrayList;
import java.util.List;

public class CourseUnit extends CourseBackgroundImageHolder {
    public enum BackgroundLayoutType {
        Old,
        UpperLeft,
        Upper,
        UpperRight,
        Left,
        Centered,
        Right,
        BottomLeft,
        Bottom,
        BottomRight
    }

    public List<CourseUnitSlide> Slides;

    public CourseUnit(XMLPropertyListConfiguration unitsConfiguration, String id, CourseDocument document, int version) {
        super(unitsConfiguration, id, document);
        Slides = new ArrayList<>();
        String key="";
        XMLPropertyListConfiguration slidesNode=unitsConfiguration.getSubList("slides");
        setFooterText(unitsConfiguration.getConfigurationWithDefault("footertext",""));
        for (int i=1; i<100; i++) {
            key=String.format("%02d",i);
            XMLPropertyListConfiguration slideNode=slidesNode.getSubList(key);
            if (slideNode!=null) {
                Slides.add(new CourseUnitSlide(slideNode, key, version));
            }
        }
    }

    /**
     * Matches either the key-based slide id or the slide's identifier. An unmatched id returns 0,
     * the first slide's index, so callers cannot tell a miss from a hit on the first slide.
     */
    public int getIndexFromSlideId(String slideId) {
        for (int i = 0; i < Slides.size(); i++) {
            if (Slides.get(i).getSlideId().equals(slideId) ||
                    Slides.get(i).getIdentifier().equals(slideId)) {
                return i;
            }
        }
        return 0;
    }

    private String footerText;

    public String getFooterText() {
        return footerText;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }
}
