/*
 * Opens the glossary from the sample course's map and checks that tapping the second of its two
 * terms starts GlossaryItemDetailActivity. Built from that intent, the detail activity must show
 * the term's headline and text and hide the image view.
 */
package it.dratetra.iacademy.lib.Glossary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Globals;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 22: the glossary list and a term's detail. */
public class GlossaryItemListActivityTest extends AppTestCase
{
    @Test
    public void aTappedTermShowsItsDetail() throws Exception
    {
        Globals.setCurrentCourseInfo(importCourse("sample"));
        Activity list = openFromMap(R.id.action_glossary, GlossaryItemListActivity.class);
        ListView terms = list.findViewById(android.R.id.list);
        assertEquals(2, terms.getCount());
        // performItemClick(1) taps the second row, so the detail must show that term, Byte, and
        // not the first one.
        shadowOf(terms).performItemClick(1);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(GlossaryItemDetailActivity.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the started intent, so the detail activity is built from it
        // here to check what it shows.
        Activity detail = Robolectric.buildActivity(GlossaryItemDetailActivity.class, started).setup().get();
        assertEquals("Byte", ((TextView) detail.findViewById(R.id.glossaryitem_detail_headline)).getText().toString());
        assertEquals("Eight bits.", ((TextView) detail.findViewById(R.id.glossaryitem_detail)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.glossaryitem_detail_image).getVisibility());
    }
}
