/*
 * Describes the sync bookkeeping table, keyed per build and course identifier. Each row holds
 * integer columns for the last server action and reset, local-change and conflict markers, and an
 * error count and date. CoursesTable selects four of these columns in its joined projection, so
 * renaming them changes that projection too.
 */
package it.dratetra.iacademy.lib.database.tables;

import it.dratetra.iacademy.lib.database.ColumnDefinition;
import it.dratetra.iacademy.lib.database.TableColumnSet;

public class SyncInfosTable implements android.provider.BaseColumns {
  public static final String TABLE_NAME = "t_syncinfos";

  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.syncinfos";
  /**
   * This is the same string as CONTENT_TYPE, so single and multiple rows report one dir-type
   * value.
   */
  public static final String CONTENT_ITEM_TYPE = CONTENT_TYPE;

  public static final String COLUMN_BUILD_IDENTIFIER = "BuildIdentifier";
  public static final String COLUMN_COURSE_IDENTIFIER = "CourseIdentifier";
  /**
   * CoursesTable references these two names and the two error columns below.
   */
  public static final String COLUMN_LAST_SERVER_ACTION_CREATED = "LastServerActionCreated";
  public static final String COLUMN_LAST_SERVER_RESET_CREATED = "LastServerResetCreated";
  public static final String COLUMN_HAS_LOCAL_CHANGES = "HasLocalChanges";
  public static final String COLUMN_CONFLICTED = "Conflicted";
  public static final String COLUMN_ERROR_COUNT = "ErrorCount";
  public static final String COLUMN_ERROR_DATE = "ErrorDate";

  /**
   * Nine names, in the same order as the addColumn calls below.
   */
  public static final String[] COLUMNS = {
      _ID,
      COLUMN_BUILD_IDENTIFIER,
      COLUMN_COURSE_IDENTIFIER,
      COLUMN_LAST_SERVER_ACTION_CREATED,
      COLUMN_LAST_SERVER_RESET_CREATED,
      COLUMN_HAS_LOCAL_CHANGES,
      COLUMN_CONFLICTED,
      COLUMN_ERROR_COUNT,
      COLUMN_ERROR_DATE
  };

  public static final String[] PROJECTION_VISUALIZATION = COLUMNS;

  public static final TableColumnSet TABLE_COLUMN_SET;

  static {
    ColumnDefinition.Builder builder = new ColumnDefinition.Builder();
    // Only BuildIdentifier and CourseIdentifier are REQUIRED. All six remaining columns are
    // INTEGER, including HasLocalChanges and Conflicted.
    builder.addColumn(_ID, ColumnDefinition.ColumnType.INTEGER, ColumnDefinition.Constraint.KEY, ColumnDefinition.Constraint.AUTOINCREMENT);
    builder.addColumn(COLUMN_BUILD_IDENTIFIER, ColumnDefinition.ColumnType.TEXT, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_COURSE_IDENTIFIER, ColumnDefinition.ColumnType.TEXT, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_LAST_SERVER_ACTION_CREATED, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_LAST_SERVER_RESET_CREATED, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_HAS_LOCAL_CHANGES, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_CONFLICTED, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_ERROR_COUNT, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_ERROR_DATE, ColumnDefinition.ColumnType.INTEGER);
    TABLE_COLUMN_SET = new TableColumnSet(builder.getColumns());
  }
}
