/*
 * Opens the literature list from the sample course's map and taps the second of its two items.
 * This must start an ACTION_VIEW intent of type application/pdf for doc2.pdf. The file handed to
 * the viewer must be a copy in Globals' cache folder with the same bytes as the course's doc2.pdf.
 */
package it.dratetra.iacademy.lib.Literature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Globals;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Job 22: the literature list and a PDF opened. */
public class LiteratureItemListActivityTest extends AppTestCase
{
    @Test
    public void aTappedItemOpensItsPdf() throws Exception
    {
        Globals.setCurrentCourseInfo(importCourse("sample"));
        Activity list = openFromMap(R.id.action_literature, LiteratureItemListActivity.class);
        ListView items = list.findViewById(android.R.id.list);
        assertEquals(2, items.getCount());
        // Position 1 is the second item, which must be doc2.pdf.
        shadowOf(items).performItemClick(1);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("doc2.pdf", view.getData().getLastPathSegment());
        // the viewer gets a copy of the course's file, which the file provider hands out
        File copy = new File(Globals.getCacheFileDirectory(list), "doc2.pdf");
        // Comparing the whole byte arrays checks that the copy is complete, not only that it
        // exists.
        assertArrayEquals(Files.readAllBytes(new File(Globals.getCurrentCourseInfo().getFileURL(), "doc2.pdf").toPath()),
                Files.readAllBytes(copy.toPath()));
    }
}
