/*
 * Describes the courses table, one row per build and course identifier pair with a license string
 * and integer Syncable and FileFormatVersion columns. Besides the plain column list, it offers a
 * projection that joins course columns with four columns of SyncInfosTable. It also offers a
 * derived name for that joined view. TABLE_COLUMN_SET is built once, in a static initializer, from
 * typed column definitions.
 */
package it.dratetra.iacademy.lib.database.tables;

import it.dratetra.iacademy.lib.database.ColumnDefinition;
import it.dratetra.iacademy.lib.database.TableColumnSet;

public class CoursesTable implements android.provider.BaseColumns {
  public static final String TABLE_NAME = "t_courses";

  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.courses";
  /**
   * This is the same string as CONTENT_TYPE, so a single course and a set of courses report the
   * identical dir-type value.
   */
  public static final String CONTENT_ITEM_TYPE = CONTENT_TYPE;

  /**
   * Appends a suffix to TABLE_NAME and yields "t_courses_sync_table_joined".
   */
  public static final String TABLE_NAME_JOINED_USER_ACTIONS = TABLE_NAME + "_sync_table_joined";

  public static final String COLUMN_BUILD_IDENTIFIER = "BuildIdentifier";
  public static final String COLUMN_COURSE_IDENTIFIER = "CourseIdentifier";
  public static final String COLUMN_LICENSE = "License";
  public static final String COLUMN_SYNCABLE = "Syncable";
  public static final String COLUMN_FILE_FORMAT_VERSION = "FileFormatVersion";

  public static final String[] COLUMNS = {
      _ID,
      COLUMN_BUILD_IDENTIFIER,
      COLUMN_COURSE_IDENTIFIER,
      COLUMN_LICENSE,
      COLUMN_SYNCABLE,
      COLUMN_FILE_FORMAT_VERSION
  };

  /**
   * Each entry is qualified as table.column, for example "t_courses._id" or
   * "t_syncinfos.ErrorCount". Both tables define `_id`, BuildIdentifier and CourseIdentifier, so
   * bare names would be ambiguous in a join. Only the course copies of those shared names are
   * selected. The four sync columns need no alias because their names do not collide.
   */
  public static final String[] COLUMNS_JOINED_SYNC_INFOS = {
      TABLE_NAME + '.' + _ID,
      TABLE_NAME + '.' + COLUMN_BUILD_IDENTIFIER,
      TABLE_NAME + '.' + COLUMN_COURSE_IDENTIFIER,
      TABLE_NAME + '.' + COLUMN_LICENSE,
      TABLE_NAME + '.' + COLUMN_SYNCABLE,
      TABLE_NAME + '.' + COLUMN_FILE_FORMAT_VERSION,
      SyncInfosTable.TABLE_NAME + '.' + SyncInfosTable.COLUMN_LAST_SERVER_ACTION_CREATED,
      SyncInfosTable.TABLE_NAME + '.' + SyncInfosTable.COLUMN_LAST_SERVER_RESET_CREATED,
      SyncInfosTable.TABLE_NAME + '.' + SyncInfosTable.COLUMN_ERROR_COUNT,
      SyncInfosTable.TABLE_NAME + '.' + SyncInfosTable.COLUMN_ERROR_DATE
  };

  /**
   * This is the same array object as COLUMNS, and it holds no joined columns.
   */
  public static final String[] PROJECTION_VISUALIZATION = COLUMNS;

  public static final TableColumnSet TABLE_COLUMN_SET;

  static {
    ColumnDefinition.Builder builder = new ColumnDefinition.Builder();
    // BuildIdentifier and CourseIdentifier are the two REQUIRED columns. License is text, and
    // Syncable and FileFormatVersion are integers.
    builder.addColumn(_ID, ColumnDefinition.ColumnType.INTEGER, ColumnDefinition.Constraint.KEY, ColumnDefinition.Constraint.AUTOINCREMENT);
    builder.addColumn(COLUMN_BUILD_IDENTIFIER, ColumnDefinition.ColumnType.TEXT, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_COURSE_IDENTIFIER, ColumnDefinition.ColumnType.TEXT, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_LICENSE, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_SYNCABLE, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_FILE_FORMAT_VERSION, ColumnDefinition.ColumnType.INTEGER);
    TABLE_COLUMN_SET = new TableColumnSet(builder.getColumns());
  }
}
