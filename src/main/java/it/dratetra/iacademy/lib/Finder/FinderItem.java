/*
 * Holds one search result, identified by module and slide ids, with its accumulated score and
 * highlight ranges. Callers set the searchable text with setText before calling AddHit. AddHit
 * records a match in that text, appends a snippet of the surrounding text to a running hit string
 * and notes where the match falls inside that snippet. AddHitToSubTitle records matches in the
 * subtitle. getHitString and getSubTitle turn those records into yellow-highlighted text for
 * display.
 */
package it.dratetra.iacademy.lib.Finder;

import android.graphics.Color;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import java.util.ArrayList;

public class FinderItem {
    public final String icon;
    public final String title;
    public final String subtitle;
    public final String moduleId;
    public final String slideId;
    private int score;
    private String text;

    /**
     * Snippet highlights are stored as (offset in hitText, length); the other two lists store
     * (start, end) in the source text or in the subtitle.
     */
    private ArrayList<Point> hitList = new ArrayList<>();
    private ArrayList<Point> hitListSubTitle = new ArrayList<>();
    private ArrayList<Point> absoluteHitList = new ArrayList<>();
    private StringBuilder hitText = new StringBuilder();

    public FinderItem(String moduleId, String slideId, String icon, String title, String subtitle) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.moduleId = moduleId;
        this.slideId = slideId;
    }

    public boolean AddHit(int start, int end, int score) {
        // A hit wholly inside an earlier recorded hit is rejected and adds no score; a hit that
        // only partly overlaps still counts.
        for (Point pt : absoluteHitList)
            if (start >= pt.x && end <= pt.y) {
                // hit incluso in un altro hit quindi non lo
                // consideriamo
                return false;
            }

        // Once the snippet text reaches 1000 characters, a hit still adds its score and returns
        // true, but it gets no snippet, no highlight and no entry for the containment check.
        if (hitText.length() < 1000) // vediamo di limitare la dimensione
        {
            if (hitText.length() > 0)
                hitText.append(", ");

            // Example: with a 200-character text, a hit from 50 to 55 and an empty hitText, the
            // snippet is text 20 to 85 between dots, and the highlight starts at 3 + 30 = 33 with
            // length 5. A hit at 10 has only 10 leading characters, so diffStart is 10. For later
            // hits the offset also counts the ", " separator.
            int beforeStart = Math.max(0, start - 30);
            int diffStart = Math.min(30, start);
            int afterStart = Math.min(end + 30, text.length());
            int shiftHighLighted = hitText.length() + 3;// +3 per i 3 punti sospensivi

            hitText.append("...");
            hitText.append(this.text.substring(beforeStart, afterStart));
            hitText.append("...");

            hitList.add(new Point(shiftHighLighted + diffStart, end - start));

            absoluteHitList.add(new Point(start, end));
        }
        this.score += score;
        return true;
    }

    public boolean AddHitToSubTitle(int start, int end, int score) {
        for (Point pt : hitListSubTitle)
            if (start >= pt.x && end <= pt.y) {
                return false;
            }

        hitListSubTitle.add(new Point(start, end));
        this.score += score;
        return true;
    }

    public SpannableString getHitString() {
        SpannableString spanText = new SpannableString(hitText.toString());

        for (Point pt : hitList)
            spanText.setSpan(new BackgroundColorSpan(Color.YELLOW), pt.x, pt.x + pt.y, 0);

        return spanText;
    }

    /**
     * Subtitle ranges are already (start, end) within the subtitle, so no offset shift is needed.
     */
    public SpannableString getSubTitle() {
        SpannableString spanText = new SpannableString(this.subtitle);

        for (Point pt : hitListSubTitle) {
            spanText.setSpan(new BackgroundColorSpan(Color.YELLOW), pt.x, pt.y, 0);
        }
        return spanText;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setText(String text) {
        this.text = text;
    }
}
