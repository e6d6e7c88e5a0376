/*
 * Describes the preferences table. Each row has a required integer Id, an optional User text
 * column, and two value columns, StringValue as TEXT and LongValue as INTEGER. The column array
 * and TABLE_COLUMN_SET list the same five columns in the same order.
 */
package it.dratetra.iacademy.lib.database.tables;

import it.dratetra.iacademy.lib.database.ColumnDefinition;
import it.dratetra.iacademy.lib.database.TableColumnSet;

public class PreferencesTable implements android.provider.BaseColumns {
  public static final String TABLE_NAME = "t_preferences";

  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.user.preferences";
  public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.user.preference";

  /**
   * Stored as "Id" and declared INTEGER, unlike the text "Identifier" columns of the other tables.
   * It is separate from `_ID`.
   */
  public static final String COLUMN_ID = "Id";
  public static final String COLUMN_USER = "User";
  /**
   * Each row has both a TEXT slot and an INTEGER slot for its value.
   */
  public static final String COLUMN_VALUE_STRING = "StringValue";
  public static final String COLUMN_VALUE_LONG = "LongValue";

  public static final String[] COLUMNS = {
      _ID,
      COLUMN_ID,
      COLUMN_USER,
      COLUMN_VALUE_STRING,
      COLUMN_VALUE_LONG
  };

  public static final String[] PROJECTION_VISUALIZATION = COLUMNS;

  public static final TableColumnSet TABLE_COLUMN_SET;

  static {
    ColumnDefinition.Builder builder = new ColumnDefinition.Builder();
    // Besides `_ID`, only Id is REQUIRED, so User and both value columns carry no constraint.
    builder.addColumn(_ID, ColumnDefinition.ColumnType.INTEGER, ColumnDefinition.Constraint.KEY, ColumnDefinition.Constraint.AUTOINCREMENT);
    builder.addColumn(COLUMN_ID, ColumnDefinition.ColumnType.INTEGER, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_USER, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_VALUE_STRING, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_VALUE_LONG, ColumnDefinition.ColumnType.INTEGER);
    TABLE_COLUMN_SET = new TableColumnSet(builder.getColumns());
  }
}
