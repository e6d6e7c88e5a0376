/*
 * Describes the tasks table. Each row has a text Identifier, a required integer TaskType, and
 * value, operation, course, reference and achievement columns. A second projection qualifies every
 * task column and adds the Identifier of UserActionsTable under an alias, for use with the joined
 * view name defined here. TABLE_COLUMN_SET is built once, in a static initializer.
 */
package it.dratetra.iacademy.lib.database.tables;

import it.dratetra.iacademy.lib.database.ColumnDefinition;
import it.dratetra.iacademy.lib.database.TableColumnSet;

public class TasksTable implements android.provider.BaseColumns {
  public static final String TABLE_NAME = "t_tasks";
  /**
   * Appends a suffix to TABLE_NAME and yields "t_tasks_user_action_joined".
   */
  public static final String TABLE_NAME_JOINED_USER_ACTIONS = TABLE_NAME + "_user_action_joined";

  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.tasks";
  /**
   * The item type also uses the dir prefix, and it differs from CONTENT_TYPE only in the final
   * segment.
   */
  public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.task";

  public static final String COLUMN_ID = "Identifier";
  public static final String COLUMN_TASK_TYPE = "TaskType";
  public static final String COLUMN_VALUE = "Value";
  public static final String COLUMN_OPERATION = "Operation";
  public static final String COLUMN_COURSE_IDENTIFIER = "CourseIdentifier";
  public static final String COLUMN_REFERENCE_ID = "ReferenceId";
  public static final String COLUMN_ACHIEVEMENT_IDENTIFIER = "AchievementIdentifier";

  /**
   * Eight names, in the same order as the addColumn calls below.
   */
  public static final String[] COLUMNS = {
      _ID,
      COLUMN_ID,
      COLUMN_TASK_TYPE,
      COLUMN_VALUE,
      COLUMN_OPERATION,
      COLUMN_COURSE_IDENTIFIER,
      COLUMN_REFERENCE_ID,
      COLUMN_ACHIEVEMENT_IDENTIFIER,
  };

  /**
   * Both tables store their identifier as "Identifier", so the user-action column is renamed to
   * "t_user_actions_Identifier" with "as". Without the alias, a cursor over the join would show
   * two columns named Identifier.
   */
  public static final String[] COLUMNS_JOINED_USER_ACTIONS = {
      TABLE_NAME + '.' + _ID,
      TABLE_NAME + '.' + COLUMN_ID,
      TABLE_NAME + '.' + COLUMN_TASK_TYPE,
      TABLE_NAME + '.' + COLUMN_VALUE,
      TABLE_NAME + '.' + COLUMN_OPERATION,
      TABLE_NAME + '.' + COLUMN_COURSE_IDENTIFIER,
      TABLE_NAME + '.' + COLUMN_REFERENCE_ID,
      TABLE_NAME + '.' + COLUMN_ACHIEVEMENT_IDENTIFIER,
      UserActionsTable.TABLE_NAME + '.' + UserActionsTable.COLUMN_ID + " as " + UserActionsTable.TABLE_NAME + '_' + UserActionsTable.COLUMN_ID,
  };

  /**
   * This is the same array object as COLUMNS, so it holds no user-action column.
   */
  public static final String[] PROJECTION_VISUALIZATION = COLUMNS;

  public static final TableColumnSet TABLE_COLUMN_SET;

  static {
    ColumnDefinition.Builder builder = new ColumnDefinition.Builder();
    // Identifier and TaskType are REQUIRED. AchievementIdentifier is declared INTEGER here.
    builder.addColumn(_ID, ColumnDefinition.ColumnType.INTEGER, ColumnDefinition.Constraint.KEY, ColumnDefinition.Constraint.AUTOINCREMENT);
    builder.addColumn(COLUMN_ID, ColumnDefinition.ColumnType.TEXT, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_TASK_TYPE, ColumnDefinition.ColumnType.INTEGER, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_VALUE, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_OPERATION, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_COURSE_IDENTIFIER, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_REFERENCE_ID, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_ACHIEVEMENT_IDENTIFIER, ColumnDefinition.ColumnType.INTEGER);
    TABLE_COLUMN_SET = new TableColumnSet(builder.getColumns());
  }
}
