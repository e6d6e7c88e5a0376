/*
 * Exercises the app's encrypted database and how it is reached: the password kept encrypted in
 * shared preferences, the schema the content provider creates, rows written through the
 * data-access classes, and single rows updated or deleted through the URIs that inserts return.
 * Each test first installs the software key store and clears the password cached in Globals, so
 * that every test derives the password again from preferences.
 */
package it.dratetra.iacademy.lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import it.dratetra.iacademy.device.SoftwareKeyStore;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Security.KeyStoreHelper;
import it.dratetra.iacademy.lib.controller.provider.IAContentProvider;
import it.dratetra.iacademy.lib.database.access.CoursesDataAccess;
import it.dratetra.iacademy.lib.database.access.PreferencesDataAccess;
import it.dratetra.iacademy.lib.database.access.PreferencesDataAccess.PreferenceKey;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 26: the app's database behind its content provider, with its key store password. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
    private Context context;

    /**
     * Runs before each test, so a password cached by an earlier test cannot hide whether the key
     * store path runs.
     */
    @Before
    public void setUp() throws Exception
    {
        SoftwareKeyStore.install();
        context = RuntimeEnvironment.getApplication();
        Field cached = Globals.class.getDeclaredField("_databasePassword");
        cached.setAccessible(true);
        // The cache is a static field, so the first argument of set is null; setting it to null
        // makes get_dbPassword read or create the password again.
        cached.set(null, null);
    }

    @Test
    public void databasePasswordIsStoredEncryptedAndReadBack()
    {
        String password = Globals.get_dbPassword();
        String stored = context.getSharedPreferences(Globals.PREFS_LOADEDCOURSEDATA, Context.MODE_PRIVATE)
                .getString(Globals.PREF_DATA_BASE_PASSWORD, "");
        assertFalse(password.isEmpty());
        // The preference holds the encrypted form of the password, never the plain text.
        assertNotEquals(password, stored);
        // Decrypting the stored value under the key store alias must give back exactly the
        // password Globals hands out.
        assertEquals(password, KeyStoreHelper.decrypt("STANDARD_ALIAS", stored));
    }

    @Test
    public void providerCreatesSchemaSevenAndStoresRows()
    {
        PreferencesDataAccess preferences = new PreferencesDataAccess(context.getContentResolver());
        // A key with no row yet returns the default, 5; after the write, the stored 42 is returned
        // in its place.
        assertEquals(5L, preferences.getValueLong(PreferenceKey.Key_Sync_Achievements, "anna", 5L));
        preferences.setValueLong(PreferenceKey.Key_Sync_Achievements, "anna", 42L);
        assertEquals(42L, preferences.getValueLong(PreferenceKey.Key_Sync_Achievements, "anna", 5L));

        CoursesDataAccess courses = new CoursesDataAccess(context.getContentResolver());
        CoursesDataAccess.Course course = new CoursesDataAccess.Course();
        course.CourseIdentifier = "course-1";
        course.BuildIdentifier = "build-1";
        course.License = "full";
        course.Syncable = 1;
        course.FileFormatVersion = 2;
        courses.insertOrUpdate(course);
        // The second call with the same identifiers updates the row instead of adding one, so the
        // list holds a single course.
        courses.insertOrUpdate(course);
        assertEquals(1, courses.getCourseList().size());

        // The database file is opened directly, behind the provider, to check the version and
        // tables it created.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("iacademy_crypted.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor tables = db.rawQuery("select count(*) from sqlite_master where type='table' and name like 't\\_%' escape '\\'", null))
        {
            assertEquals(7, db.getVersion());
            assertTrue(tables.moveToFirst());
            assertEquals(9, tables.getInt(0));
        }
    }

    @Test
    public void clearingTheCurrentCourseKeepsTheDatabasePassword()
    {
        Globals.get_dbPassword();
        SharedPreferences prefs = context.getSharedPreferences(Globals.PREFS_LOADEDCOURSEDATA, Context.MODE_PRIVATE);
        String stored = prefs.getString(Globals.PREF_DATA_BASE_PASSWORD, "");
        // Clearing the current course must not touch the password entry, which lives in the same
        // preferences file.
        Globals.setCurrentCourseInfo(null);
        assertNull(Globals.getCurrentCourseInfo());
        assertEquals(stored, prefs.getString(Globals.PREF_DATA_BASE_PASSWORD, ""));
    }

    @Test
    public void rowsAddressedByIdAreUpdatedAndDeletedInTheirOwnTable()
    {
        ContentResolver resolver = context.getContentResolver();
        Uri action = resolver.insert(IAContentProvider.getContentUri("t_user_actions"), row("Identifier", "a1", "ActionType", "2"));
        resolver.insert(IAContentProvider.getContentUri("t_user_actions"), row("Identifier", "a2", "ActionType", "2"));
        Uri course = resolver.insert(IAContentProvider.getContentUri("t_courses"), row("BuildIdentifier", "b1", "CourseIdentifier", "c1"));
        resolver.insert(IAContentProvider.getContentUri("t_courses"), row("BuildIdentifier", "b2", "CourseIdentifier", "c2"));
        // This row carries the same identifiers as course b1, so deleting that course by its URI
        // must leave it in place.
        resolver.insert(IAContentProvider.getContentUri("t_syncinfos"), row("BuildIdentifier", "b1", "CourseIdentifier", "c1"));

        // Each URI returned by insert addresses one row by id, so an update through it changes
        // exactly one row and no others in the table.
        assertEquals(1, resolver.update(action, row("Value", "x"), null, null));
        assertEquals(1, resolver.update(course, row("License", "test"), null, null));
        assertEquals(1, count("t_user_actions", "Value='x'"));
        assertEquals(1, count("t_courses", "License='test'"));

        assertEquals(1, resolver.delete(action, null, null));
        assertEquals(1, resolver.delete(course, null, null));
        assertEquals(0, count("t_user_actions", "Identifier='a1'"));
        assertEquals(1, count("t_user_actions", null));
        assertEquals(0, count("t_courses", "BuildIdentifier='b1'"));
        assertEquals(1, count("t_courses", null));
        // The sibling rows and the t_syncinfos row survive, which shows that a delete stays within
        // the table and the id of its URI.
        assertEquals(1, count("t_syncinfos", null));
    }

    /**
     * Takes alternating column names and values, e.g. row("Value", "x") gives one column; an odd
     * number of arguments would throw on the missing value.
     */
    private static ContentValues row(String... pairs)
    {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
        {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    private int count(String table, String selection)
    {
        // A null selection counts every row of the table.
        try (Cursor cursor = context.getContentResolver().query(IAContentProvider.getContentUri(table), null, selection, null, null))
        {
            return cursor.getCount();
        }
    }
}
