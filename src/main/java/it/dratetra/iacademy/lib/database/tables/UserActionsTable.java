package it.dratetra.iacademy.lib.database.tables;

import it.dratetra.iacademy.lib.database.ColumnDefinition;
import it.dratetra.iacademy.lib.database.TableColumnSet;

/**
 * Describes the user actions table. Each row has a required text Identifier, a required integer
 * ActionType, an integer ActionDate, and value, course, reference, persistence-state and build
 * columns. TasksTable pulls this table's Identifier into its joined projection under an alias.
 * TABLE_COLUMN_SET is built once, in a static initializer.
 */
public class UserActionsTable implements android.provider.BaseColumns {
  public static final String TABLE_NAME = "t_user_actions";

  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.user.actions";
  public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.user.action";

  /**
   * TasksTable reads this constant to build the aliased "t_user_actions_Identifier" column.
   */
  public static final String COLUMN_ID = "Identifier";
  public static final String COLUMN_ACTION_TYPE = "ActionType";
  public static final String COLUMN_ACTION_DATE = "ActionDate";
  public static final String COLUMN_VALUE = "Value";
  public static final String COLUMN_COURSE_IDENTIFIER = "CourseIdentifier";
  public static final String COLUMN_REFERENCE_ID = "ReferenceId";
  /**
   * Callers must use this exact constant name. It still maps to the stored name
   * "PersistanceState".
   */
  public static final String COLUMN_PERISTANCE_STATE = "PersistanceState";
  public static final String COLUMN_BUILD_IDENTIFIER = "BuildIdentifier";

  /**
   * Nine names, in the same order as the addColumn calls below.
   */
  public static final String[] COLUMNS = {
      _ID,
      COLUMN_ID,
      COLUMN_ACTION_TYPE,
      COLUMN_ACTION_DATE,
      COLUMN_VALUE,
      COLUMN_COURSE_IDENTIFIER,
      COLUMN_REFERENCE_ID,
      COLUMN_PERISTANCE_STATE,
      COLUMN_BUILD_IDENTIFIER
  };

  public static final String[] PROJECTION_VISUALIZATION = COLUMNS;

  public static final TableColumnSet TABLE_COLUMN_SET;

  static {
    ColumnDefinition.Builder builder = new ColumnDefinition.Builder();
    // Identifier and ActionType are REQUIRED. ActionDate and the persistence state are INTEGER,
    // and the remaining columns are TEXT.
    builder.addColumn(_ID, ColumnDefinition.ColumnType.INTEGER, ColumnDefinition.Constraint.KEY, ColumnDefinition.Constraint.AUTOINCREMENT);
    builder.addColumn(COLUMN_ID, ColumnDefinition.ColumnType.TEXT, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_ACTION_TYPE, ColumnDefinition.ColumnType.INTEGER, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_ACTION_DATE, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_VALUE, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_COURSE_IDENTIFIER, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_REFERENCE_ID, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_PERISTANCE_STATE, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_BUILD_IDENTIFIER, ColumnDefinition.ColumnType.TEXT);
    TABLE_COLUMN_SET = new TableColumnSet(builder.getColumns());
  }
}
