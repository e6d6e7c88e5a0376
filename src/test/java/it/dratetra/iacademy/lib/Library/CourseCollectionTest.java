/*
 * Tests the checks CourseCollection makes when importing course packages. A signed sample passes
 * checkSignature. A package with one byte added to CourseData.plist is refused, and so is one
 * whose valid_to date has passed. A paid course is refused on a manual import but taken when the
 * import is called with true, and exported shelves read back. ImportCourse returns null when it
 * imports and a message string when it refuses, so the tests compare against the app's own
 * strings.
 */
package it.dratetra.iacademy.lib.Library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseDocument;
import it.dratetra.iacademy.server.CoursePackage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

/** Job 5's rules for a course package: the server's signature, the licence type of a manual import, the expiry date. */
public class CourseCollectionTest extends AppTestCase
{
    @Test
    public void signedPackagePassesSignatureCheck() throws Exception
    {
        CourseFileInfo info = importCourse("sample");
        assertTrue(CourseCollection.checkSignature(info.getFileURL(), new CourseDocument(info), true));
    }

    @Test
    public void alteredOrExpiredPackageIsRefused() throws Exception
    {
        CourseCollection shelf = new CourseCollection(null);
        File altered = File.createTempFile("altered", ".course");
        // The package is rewritten entry by entry into a new zip, each under its own name with its
        // own bytes, so the change below is the only difference from the signed package.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(coursePackage("sample").toPath())));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(altered)))
        {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
            {
                byte[] data = in.readAllBytes();
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
                // Only CourseData.plist gets one extra newline at its end; every other entry is
                // written unchanged.
                if (entry.getName().equals("CourseData.plist")) out.write('\n');
            }
        }
        // The same call with true takes an unaltered paid package in
        // manualImportTakesOnlyTestLicence, so this refusal comes from the changed plist.
        assertEquals(context.getString(R.string.message_course_is_not_valid), shelf.ImportCourse(altered, true));

        File dir = Files.createTempDirectory("expired").toFile();
        String plist = new String(Files.readAllBytes(new File("stubs/server/data/courses/sample/CourseData.plist").toPath()), StandardCharsets.UTF_8);
        // Group 1 keeps the key and the opening string tag, and the digits after them are
        // replaced. Java reads the group reference as $1 and stops, because a second digit would
        // name a group the pattern doesn't have, so the replacement is group 1 followed by the
        // literal digits.
        Files.write(new File(dir, "CourseData.plist").toPath(), plist.replaceAll("(<key>valid_to</key>\\s*<string>)\\d+", "$120210101").getBytes(StandardCharsets.UTF_8));
        File expired = File.createTempFile("expired", ".course");
        // The package is made from a directory that holds only the edited plist.
        Files.write(expired.toPath(), CoursePackage.pack(dir));
        assertEquals(context.getString(R.string.message_course_is_expired, "Sample course"), shelf.ImportCourse(expired, true));
        // Neither refused package may be left on the shelf.
        assertEquals(0, shelf.size());
    }

    @Test
    public void exportedShelvesImportAgain() throws Exception
    {
        CourseFileInfo info = importCourse("sample");
        CourseCollections shelves = new CourseCollections();
        shelves.ReadFromFile();
        // assertTrue on mkdirs also checks that the public base folder did not exist yet, since
        // mkdirs returns false for a folder that is already there.
        assertTrue(App.GetPublicCourseBasePath().mkdirs());
        shelves.exportCollection();
        shelves.importCollection();
        assertEquals(1, shelves.size());
        // After export and import the single shelf holds the course at the same file path as when
        // it was first imported.
        assertEquals(info.getFileURL(), shelves.get(0).get(0).getFileURL());
    }

    @Test
    public void manualImportTakesOnlyTestLicence() throws Exception
    {
        CourseCollection shelf = new CourseCollection(null);
        // The Uri form with false is the manual import, and it refuses the paid package with the
        // non-free message.
        assertEquals(context.getString(R.string.message_cannot_import_nonfree_course),
                shelf.ImportCourse(context, Uri.fromFile(coursePackage("paid")), false));
        assertNull(shelf.ImportCourse(context, Uri.fromFile(coursePackage("sample")), false));
        assertNull(shelf.ImportCourse(coursePackage("paid"), true));
        // Two courses: sample from the manual import and paid from the call with true; the refused
        // call adds nothing.
        assertEquals(2, shelf.size());
    }

    @Test
    public void courseInPublicStorageLandsInsideTheBaseFolder() throws Exception
    {
        // COURSES_PRIVATE_MODE is static and outlives the test, so finally sets it back to true
        // even when an assertion fails.
        Globals.COURSES_PRIVATE_MODE = false;
        try
        {
            assertEquals(0, App.GetCoursePaths().length); // no base folder yet
            assertNull(new CourseCollection(null).ImportCourse(coursePackage("sample"), true));
            assertEquals(1, App.GetCoursePaths().length);
            // The imported course's folder must lie directly inside the public base folder.
            assertEquals(App.GetPublicCourseBasePath(), App.GetCoursePaths()[0].getParentFile());
        }
        finally
        {
            Globals.COURSES_PRIVATE_MODE = true;
        }
    }
}
