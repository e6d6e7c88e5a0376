/*
 * Describes the achievements table as shared constants: the table name, Android content MIME type
 * strings, the column names, an ordered column array, and a TableColumnSet built once from typed
 * column definitions. The `_ID` key comes from android.provider.BaseColumns, which the class
 * implements, so each row carries an integer "_id" key as well as the text "Identifier" column.
 * Callers read these constants to build queries and to create the table. The static initializer
 * runs once, when the class is first initialized, and fills TABLE_COLUMN_SET before any caller can
 * read it.
 */
package it.dratetra.iacademy.lib.database.tables;

import it.dratetra.iacademy.lib.database.ColumnDefinition;
import it.dratetra.iacademy.lib.database.TableColumnSet;

public class AchievementsTable implements android.provider.BaseColumns {
  public static final String TABLE_NAME = "t_achievements";

  /**
   * The dir prefix marks a set of rows and the item prefix marks a single row, following the
   * Android content provider MIME type convention.
   */
  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.achievements";
  public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.it.dratetra.iacademy.achievement";

  /**
   * Stored as "Identifier", a required text column. It is separate from the inherited `_ID`, which
   * holds "_id".
   */
  public static final String COLUMN_ID = "Identifier";
  public static final String COLUMN_TITLE = "Title";
  public static final String COLUMN_GROUPNAME = "Groupname";
  public static final String COLUMN_CONDITION = "Condition";
  public static final String COLUMN_DESCRIPTION = "Description";
  public static final String COLUMN_SCORE = "Score";
  public static final String COLUMN_SCORE_GROUPNAME = "ScoreGroupname";
  public static final String COLUMN_CREDITS = "Credits";
  public static final String COLUMN_IMAGEFILE_SMALL = "ImagefileSmall";
  public static final String COLUMN_IMAGEFILE_LARGE = "ImagefileLarge";
  public static final String COLUMN_IMAGEFILE_SMALL_DEACTIVATED = "ImagefileSmallDeactivated";
  public static final String COLUMN_IMAGEFILE_LARGE_DEACTIVATED = "ImagefileLargeDeactivated";
  public static final String COLUMN_SORT_ORDER = "SortOrder";

  /**
   * Lists the same fourteen names in the same order as the addColumn calls below, so keep both in
   * step when adding or removing a column.
   */
  public static final String[] COLUMNS = {
      _ID,
      COLUMN_ID,
      COLUMN_TITLE,
      COLUMN_GROUPNAME,
      COLUMN_CONDITION,
      COLUMN_DESCRIPTION,
      COLUMN_SCORE,
      COLUMN_SCORE_GROUPNAME,
      COLUMN_CREDITS,
      COLUMN_IMAGEFILE_SMALL,
      COLUMN_IMAGEFILE_LARGE,
      COLUMN_IMAGEFILE_SMALL_DEACTIVATED,
      COLUMN_IMAGEFILE_LARGE_DEACTIVATED,
      COLUMN_SORT_ORDER
  };

  /**
   * Refers to the same array object as COLUMNS, not a copy, so this projection selects every
   * column.
   */
  public static final String[] PROJECTION_VISUALIZATION = COLUMNS;

  /**
   * Final, and assigned exactly once, in the static block below.
   */
  public static final TableColumnSet TABLE_COLUMN_SET;

  static {
    // Each call passes a name, a ColumnType and any number of Constraint values. Only `_ID` gets
    // KEY and AUTOINCREMENT, only Identifier and Title are REQUIRED, and every other column gets a
    // type only.
    ColumnDefinition.Builder builder = new ColumnDefinition.Builder();
    builder.addColumn(_ID, ColumnDefinition.ColumnType.INTEGER, ColumnDefinition.Constraint.KEY, ColumnDefinition.Constraint.AUTOINCREMENT);
    builder.addColumn(COLUMN_ID, ColumnDefinition.ColumnType.TEXT, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_TITLE, ColumnDefinition.ColumnType.TEXT, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_GROUPNAME, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_CONDITION, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_DESCRIPTION, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_SCORE, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_SCORE_GROUPNAME, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_CREDITS, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_IMAGEFILE_SMALL, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_IMAGEFILE_LARGE, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_IMAGEFILE_SMALL_DEACTIVATED, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_IMAGEFILE_LARGE_DEACTIVATED, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_SORT_ORDER, ColumnDefinition.ColumnType.INTEGER);
    // The builder's collected columns go into TableColumnSet here, and the builder is not kept
    // afterwards.
    TABLE_COLUMN_SET = new TableColumnSet(builder.getColumns());
  }
}
