/*
 * Opens and maintains the app's SQLCipher database at schema version 7. onCreate turns each
 * table's TableColumnSet into DDL through createDataDefinitionLanguage and adds indexes with
 * createIndex. onUpgrade either rebuilds the old tables (below version 6) or migrates a version 6
 * schema in place. The version 6 path also starts a background data conversion, whose progress is
 * tracked by a flag in Globals. deleteDb empties several tables but keeps their structure.
 */
package it.dratetra.iacademy.lib.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Webrequests.Classes.UpdateManager;
import it.dratetra.iacademy.lib.database.access.CoursesDataAccess;
import it.dratetra.iacademy.lib.database.access.FlashCardDataAccess;
import it.dratetra.iacademy.lib.database.access.UserActionDataAccess;
import it.dratetra.iacademy.lib.database.tables.AchievementsTable;
import it.dratetra.iacademy.lib.database.tables.CoursesTable;
import it.dratetra.iacademy.lib.database.tables.FlashCardTable;
import it.dratetra.iacademy.lib.database.tables.PreferencesTable;
import it.dratetra.iacademy.lib.database.tables.SyncInfosTable;
import it.dratetra.iacademy.lib.database.tables.TasksTable;
import it.dratetra.iacademy.lib.database.tables.UserAchievementsTable;
import it.dratetra.iacademy.lib.database.tables.UserActionsTable;
import it.dratetra.iacademy.lib.database.tables.UserMessageTable;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class IASQLiteOpenHelper extends SQLiteOpenHelper {

    protected static String TAG = "IASQLiteOpenHelper";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored old version on
     * existing databases, and onUpgrade branches on that old value.
     */
    private static final int DB_VERSION = 7;

    private static final String DB_NAME = "iacademy_crypted.db";

    private final Context _ctx;

    public IASQLiteOpenHelper(Context ctx) {
        // A null cursor factory selects the library's default cursors.
        super(ctx, DB_NAME, null, DB_VERSION);
        _ctx = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createDataDefinitionLanguage("t_user_message", UserMessageTable.TABLE_COLUMN_SET));
        // Yields "CREATE INDEX IF NOT EXISTS index_t_user_message_UserMessageId ON
        // t_user_message(UserMessageId);".
        db.execSQL(createIndex("t_user_message", new String[] { "UserMessageId" },
                "UserMessageId"));

        db.execSQL(createDataDefinitionLanguage("t_preferences", PreferencesTable.TABLE_COLUMN_SET));
        db.execSQL(createIndex("t_preferences", new String[] { "Id" },
                "Id"));

        db.execSQL(createDataDefinitionLanguage("t_user_flash_cards", FlashCardTable.TABLE_COLUMN_SET));
        // The composite index puts StackIdentifier first, so it serves lookups by stack alone as
        // well as by stack plus identifier.
        db.execSQL(createIndex("t_user_flash_cards", new String[] { "StackIdentifier", "Identifier" },
                "Identifier"));

        db.execSQL(createDataDefinitionLanguage("t_achievements", AchievementsTable.TABLE_COLUMN_SET));

        db.execSQL(createDataDefinitionLanguage("t_tasks", TasksTable.TABLE_COLUMN_SET));

        db.execSQL(createDataDefinitionLanguage("t_user_achievements", UserAchievementsTable.TABLE_COLUMN_SET));

        db.execSQL(createDataDefinitionLanguage("t_user_actions", UserActionsTable.TABLE_COLUMN_SET));

        db.execSQL(createDataDefinitionLanguage("t_courses", CoursesTable.TABLE_COLUMN_SET));

        db.execSQL(createDataDefinitionLanguage("t_syncinfos", SyncInfosTable.TABLE_COLUMN_SET));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Data in the seven dropped tables is discarded. onCreate then builds all nine tables and
        // indexes from the current column sets.
        if (oldVersion < 6) {
            // reset old tables
            db.execSQL("DROP TABLE IF EXISTS t_user_message");
            db.execSQL("DROP TABLE IF EXISTS t_preferences");
            db.execSQL("DROP TABLE IF EXISTS t_user_flash_cards");
            db.execSQL("DROP TABLE IF EXISTS t_achievements");
            db.execSQL("DROP TABLE IF EXISTS t_tasks");
            db.execSQL("DROP TABLE IF EXISTS t_user_achievements");
            db.execSQL("DROP TABLE IF EXISTS t_user_actions");

            onCreate(db);
        } else if (oldVersion == 6) {
            // update tables
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT",
                    "t_user_actions", "BuildIdentifier"));
            // copy old CourseIdentifier values into new BuildIdentifier column
            db.execSQL(String.format("UPDATE %s SET %s = %s",
                    "t_user_actions", "BuildIdentifier", "CourseIdentifier"));
            // These two tables are new in the version 6 path, so they are created whole rather
            // than altered.
            db.execSQL(createDataDefinitionLanguage("t_courses", CoursesTable.TABLE_COLUMN_SET));
            db.execSQL(createDataDefinitionLanguage("t_syncinfos", SyncInfosTable.TABLE_COLUMN_SET));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT",
                    "t_user_flash_cards", "BuildIdentifier"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT",
                    "t_user_flash_cards", "CourseIdentifier"));

            // do the remaining conversions in the background
            Globals.setNeedUpdateDb7(true);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        CoursesDataAccess courseDataAccess = new CoursesDataAccess(App.getContext().getContentResolver());
                        // The courses are rebuilt before any user actions or flash cards are
                        // converted.
                        courseDataAccess.ReinitCourses();
                        // nur Information über NutzerAktionen aus Dateien übernehmen, wenn Inhalte einem Nutzer zugeordnet werden können
                        if (!App.getCurrentUser().isUnregistered()) {
                            UserActionDataAccess userActionDataAccess = new UserActionDataAccess(App.getContext().getContentResolver());
                            userActionDataAccess.transferUserActionsFromFiles(App.getCurrentUser().mUserName);
                            Globals.setUserHasUpdatedCourseFiles(App.getCurrentUser().mUserName);
                            // Karteikarten aktualisieren
                            FlashCardDataAccess flashCardDa = new FlashCardDataAccess(App.getContext().getContentResolver());
                            flashCardDa.updateFlashcards();
                            Globals.getUpdateManager().addTask(UpdateManager.UpdateTask.SendReversibleUserActions);
                            // Cleared only after every step above has succeeded; an exception
                            // skips it.
                            Globals.setNeedUpdateDb7(false);
                        }
                    } catch (Exception e) {
                        Log.e("sync.ia.example", "Datenkonvertierung fehlgeschlagen!", e);
                        // The failure is logged first, so the cause is recorded even though the
                        // exception is then rethrown out of the background task.
                        throw e;
                    }
                    return null;
                }
            }.execute();
        }
    }

    public static void deleteDb(Context ctx) {
        IASQLiteOpenHelper db = new IASQLiteOpenHelper(ctx);
        // Opening the database can run onCreate or onUpgrade first, as with any SQLiteOpenHelper;
        // the password comes from Globals.
        SQLiteDatabase database = db.getWritableDatabase(Globals.get_dbPassword());
        // DELETE removes rows only, and tables, indexes and schema version stay intact.
        database.execSQL("DELETE FROM t_user_message");
        database.execSQL("DELETE FROM t_preferences");
        database.execSQL("DELETE FROM t_user_flash_cards");
        database.execSQL("DELETE FROM t_achievements");
        database.execSQL("DELETE FROM t_tasks");
        database.execSQL("DELETE FROM t_user_achievements");
        database.execSQL("DELETE FROM t_user_actions");
        db.close();
    }

    private String createIndex(String tableName, String[] columnNames, String nameSuffix) {
        StringBuffer statement = new StringBuffer();
        // The index name is "index_" + table + "_" + suffix, so each suffix must be unique per
        // table for IF NOT EXISTS to skip only true repeats.
        statement.append("CREATE INDEX IF NOT EXISTS " + "index_" + tableName + "_" + nameSuffix);
        statement.append(" ON ");
        statement.append(tableName);
        statement.append("(");
        // The loop puts a separator before every column except the first, e.g.
        // {"StackIdentifier","Identifier"} gives "StackIdentifier, Identifier".
        for (int i = 0; i < columnNames.length; i++) {
            if (i > 0)
                statement.append(", ");
            statement.append(columnNames[i]);
        }
        statement.append(");");

        return statement.toString();
    }

    private String createDataDefinitionLanguage(String tableName, TableColumnSet columns) {
        StringBuffer statement = new StringBuffer();

        statement.append("create table " + tableName +" (\n");
        boolean first = true;

        // foreign keys are appended after all column definitions
        String foreignKeysPart = "";
        // Columns appear in array order, e.g. Id INTEGER KEY plus CourseId TEXT referring to
        // t_courses(Id) gives "create table t_x (\nId INTEGER primary key,\nCourseId TEXT,\n
        // foreign key (CourseId) references t_courses (Id) on delete cascade);".
        for (ColumnDefinition column : columns.Columns) {
            if (first) {
                first = false;
            } else {
                statement.append(",\n");
            }
            statement.append(column.getName() + " " + column.getType().name());

            // Constraints are written in the set's iteration order, which for an EnumSet follows
            // enum declaration order.
            for (ColumnDefinition.Constraint constraint : column.Constraints) {
                statement.append(" " + constraint.sqlSpecification);
            }
            TableReferenceDefinition tableRef = column.ForeignKeyReference;
            if (tableRef != null) {
                foreignKeysPart += ",\n " + createForeignKeyReference(tableRef);
            }
        }
        statement.append(foreignKeysPart + ");");

        return statement.toString();
    }

    private String createForeignKeyReference(TableReferenceDefinition tableRef) {
        return "foreign key (" + tableRef._column + ") references " + tableRef._referredTable + " ("
                + tableRef._referredColumn + ") on delete cascade";
    }
}
