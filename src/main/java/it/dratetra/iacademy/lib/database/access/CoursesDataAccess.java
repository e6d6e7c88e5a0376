/*
 * Keeps the course table in step with the course files imported into the library and lists
 * syncable courses for synchronisation. ReinitCourses empties the table, then loads each imported
 * course document and writes its license data through insertOrUpdate. insertOrUpdate updates by
 * build and course identifier and inserts only when no row matched. The two getCourseList
 * overloads read a joined view of courses and sync information and map each row to a
 * DAOSyncDateSend.
 */
package it.dratetra.iacademy.lib.database.access;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import it.dratetra.iacademy.lib.CourseFileClasses.CourseData;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseDocument;
import it.dratetra.iacademy.lib.Library.CourseCollection;
import it.dratetra.iacademy.lib.Library.CourseCollections;
import it.dratetra.iacademy.lib.Library.CourseFileInfo;
import it.dratetra.iacademy.lib.controller.dao.DAOServerInfo;
import it.dratetra.iacademy.lib.controller.dao.DAOSyncDateSend;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;
import it.dratetra.iacademy.lib.controller.provider.IAContentProvider;
import it.dratetra.iacademy.lib.database.tables.CoursesTable;

import java.util.ArrayList;
import java.util.List;

public class CoursesDataAccess extends AbstractDataAccess {
    public final String TAG = "CoursesDA";
    /**
     * Content URI of the joined courses and sync-info view; only the getCourseList overloads read
     * it, while writes go to the plain course table URI.
     */
    private Uri joinedUri;

    public CoursesDataAccess(ContentResolver resolver) {
        super(resolver, "t_courses");
        joinedUri = IAContentProvider.getContentUri("t_courses_sync_table_joined");
    }

    /**
     * Plain row holder passed to insertOrUpdate; serverInfo is not written by this class.
     */
    public static  class Course {

        public String CourseIdentifier;
        public String BuildIdentifier;
        public String License;
        public Integer Syncable;
        public Integer FileFormatVersion;
        public DAOServerInfo serverInfo;

    }

    /**
     * gibt eine Liste aller Kurse zurück, deren Synchronisation zugelassen ist
     */
    public List<DAOSyncDateSend> getCourseList() {
        List<DAOSyncDateSend> result = new ArrayList<DAOSyncDateSend>();

        // Syncable is compared with the string 1, matching the 1 or 0 that ReinitCourses stores.
        CursorEntity cursor = query(joinedUri, CoursesTable.COLUMNS_JOINED_SYNC_INFOS, "t_courses.Syncable=?", new String[]{"1"}, null);

        while (!cursor.isAfterLast()) {
            DAOSyncDateSend dao = new DAOSyncDateSend();
            dao.course_id = cursor.getString("CourseIdentifier");
            dao.build_id = cursor.getString("BuildIdentifier");
            // Both server timestamps are read with this fixed early date as fallback, so rows
            // without recorded sync times still give a date string.
            String defaultDate = "2000-01-01T00:00:00.000Z";
            dao.serverinfo.last_useraction_created = cursor.getString("LastServerActionCreated", defaultDate);
            dao.serverinfo.last_reset_created = cursor.getString("LastServerResetCreated", defaultDate);
            result.add(dao);
            // Advances to the next row; without it the loop would never reach the end.
            cursor.nextEntity();
        }


        cursor.close();

        return result;
    }


    /**
     * gibt eine Liste aller Kurse zurück, deren Synchronisation zugelassen ist und haben als Id eine bestimmte BuildId im Feld BuildIdentifier
     */
    public List<DAOSyncDateSend> getCourseList(String  BuildIdentifier) {
        List<DAOSyncDateSend> result = new ArrayList<DAOSyncDateSend>();

        // Same mapping as the overload above, narrowed to one build identifier in addition to the
        // Syncable filter.
        CursorEntity cursor = query(joinedUri, CoursesTable.COLUMNS_JOINED_SYNC_INFOS, "t_courses.Syncable=? and t_courses.BuildIdentifier =? ", new String[]{"1", BuildIdentifier}, null);

        while (!cursor.isAfterLast()) {
            DAOSyncDateSend dao = new DAOSyncDateSend();
            dao.course_id = cursor.getString("CourseIdentifier");
            dao.build_id = cursor.getString("BuildIdentifier");
            String defaultDate = "2000-01-01T00:00:00.000Z";
            dao.serverinfo.last_useraction_created = cursor.getString("LastServerActionCreated", defaultDate);
            dao.serverinfo.last_reset_created = cursor.getString("LastServerResetCreated", defaultDate);
            result.add(dao);
            cursor.nextEntity();
        }


        cursor.close();

        return result;
    }


    /**
     * Neue Zeile hinzufügen oder bestehende Zeile updaten
     * @param course
     */
    public void insertOrUpdate(Course course) {
        ContentValues values = new ContentValues();
        values.put("Syncable", course.Syncable);
        values.put("FileFormatVersion", course.FileFormatVersion);
        values.put("License", course.License);


        // Updates first by the composite key; the key columns are added to the values only for the
        // insert, so an update never rewrites them. A first call for a build and course pair
        // inserts, later calls overwrite Syncable, FileFormatVersion and License.
        if(update("BuildIdentifier =? and CourseIdentifier =?",
                new String[] { course.BuildIdentifier, course.CourseIdentifier }, values) == 0) {
            values.put("BuildIdentifier", course.BuildIdentifier);
            values.put("CourseIdentifier", course.CourseIdentifier);
            insert(values);
        }
    }

    /*
        Löscht alle Katalogeinträge und setzt dafür die Tabelle mit den Katalogdaten neu auf
     */
    public void ReinitCourses(){
        // Clearing first means courses that are no longer imported lose their rows; if reading a
        // course fails afterwards, the table holds only the courses written so far.
        deleteAll();

        // importierte Kurssammlungen einlesen
        CourseCollections  libraryManuallyImported = new CourseCollections();
        libraryManuallyImported.ReadFromFile();

        /*
         Collections durchsuchen
         */
        for( CourseCollection collection : libraryManuallyImported ) {


            /*
            Kurse durchsuchen
             */
            for (CourseFileInfo cfi : collection) {

                // Hilfsobjekt
                CourseData cd;
                Course course = new Course();

                // A fresh CourseFileInfo carrying only the file URL is what the course document is
                // opened from.
                CourseFileInfo cri = new CourseFileInfo();
                cri.fileURL = cfi.getFileURL();
                CourseDocument cdDoc = new CourseDocument(cri);
                cd =  cdDoc.getCourseData();

                course.CourseIdentifier = cd.courseLicense.mCidString;
                course.BuildIdentifier = cd.courseLicense.mBidString;
                course.FileFormatVersion = cd.getFileFormatVerison();
                course.License = cd.courseLicense.mLicenceType;
                // Stored as 1 or 0, the values getCourseList filters on.
                course.Syncable = cd.isSyncable() ? 1:0;

                /*
                Kurs in die Datenbank einfügen
                 */
                insertOrUpdate(course);

            }
        }
    }

}
