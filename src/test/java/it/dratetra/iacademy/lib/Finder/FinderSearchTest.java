/*
 * Checks the scores and highlighted snippets that CourseData.GetSearchResult gives on the sample
 * course. sample imports the course, makes it current and returns its data. highlighted joins the
 * text under each BackgroundColorSpan. Together the asserted numbers set the scoring: 10 for a
 * whole word, 3 for part of a word, 1000 for a phrase, and 25 extra when every word hits. A slide
 * with all the words comes first.
 */
package it.dratetra.iacademy.lib.Finder;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseData;
import it.dratetra.iacademy.lib.Globals;
import java.util.List;
import org.junit.Test;

/** The finder's scoring and snippets on the sample course's slides. */
public class FinderSearchTest extends AppTestCase
{
    private CourseData sample() throws Exception
    {
        Globals.setCurrentCourseInfo(importCourse("sample"));
        return Globals.getCurrentCourseDocument().getCourseData();
    }

    /** The highlighted parts of a text, joined by "|". */
    private static String highlighted(SpannableString text)
    {
        StringBuilder b = new StringBuilder();
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class))
        {
            // The separator is added only when the builder already holds text, so one span gives
            // its text alone and no span gives an empty string.
            b.append(b.length() > 0 ? "|" : "").append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        return b.toString();
    }

    @Test
    public void wordsScoreTenPartsOfWordsThreeAndAPhraseAThousand() throws Exception
    {
        CourseData data = sample();
        FinderItem word = data.GetSearchResult("glossary").get(0);
        assertEquals(10, word.getScore());
        SpannableString snippet = word.getHitString();
        // The expected snippet starts and ends with "...", where the slide's text around the hit
        // has been cut off.
        assertEquals("...An Atom is explained in the glossary.\n\nThe first document is in th...", snippet.toString());
        assertEquals("glossary", highlighted(snippet));

        // doc only matches part of the word document, so it scores 3 rather than 10.
        assertEquals(3, data.GetSearchResult("doc").get(0).getScore());
        // the phrase's words lie inside the phrase's hit: they add no hit, only the bonus for all words (25)
        FinderItem phrase = data.GetSearchResult("first document").get(0);
        // 1025 is 1000 for the phrase plus the 25 bonus, with no 10s for the single words.
        assertEquals(1025, phrase.getScore());
        assertEquals("first document", highlighted(phrase.getHitString()));
        // A word found nowhere gives an empty list, not an item with score 0.
        assertEquals(0, data.GetSearchResult("xyzzy").size());
    }

    @Test
    public void slidesWithEveryWordRankFirstAndTitlesAreSearched() throws Exception
    {
        List<FinderItem> result = sample().GetSearchResult("atom picture");
        assertEquals(2, result.size());
        assertEquals("welcome", result.get(0).slideId);
        // The welcome slide gets 10 for each of the two words plus 25 because it holds every word
        // of the query, which ranks it ahead of the picture slide at 10.
        assertEquals(10 + 10 + 25, result.get(0).getScore());
        assertEquals("Atom|picture", highlighted(result.get(0).getHitString()));
        assertEquals("picture", result.get(1).slideId);
        assertEquals(10, result.get(1).getScore());
        // On the picture slide the highlighted hit is in the subtitle, so the search covers titles
        // as well as slide text.
        assertEquals("picture", highlighted(result.get(1).getSubTitle()));
    }

    @Test
    public void aLoneQuoteFindsNothing() throws Exception
    {
        // A query of only a quote mark must give an empty result, not a hit for every slide.
        assertEquals(0, sample().GetSearchResult("\"").size());
    }
}
