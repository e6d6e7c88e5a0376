/*
 * Describes the per-user achievement table. Each row has a required text Identifier, an
 * AchievementIdentifier, score, score-group and credits columns, an Achieved column, and a
 * PersistanceState integer. The column array and TABLE_COLUMN_SET list the same eight columns in
 * the same order, and the set is built once in a static initializer.
 */
package it.dratetra.iacademy.lib.database.tables;

import it.dratetra.iacademy.lib.database.ColumnDefinition;
import it.dratetra.iacademy.lib.database.TableColumnSet;

public class UserAchievementsTable implements android.provider.BaseColumns {
  public static final String TABLE_NAME = "t_user_achievements";

  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.user.achievements";
  public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.user.achievement";

  public static final String COLUMN_ID = "Identifier";
  public static final String COLUMN_ACHIEVEMENT_IDENTIFIER = "AchievementIdentifier";
  public static final String COLUMN_SCORE = "Score";
  public static final String COLUMN_SCORE_GROUPNAME = "ScoreGroupname";
  public static final String COLUMN_CREDITS = "Credits";
  public static final String COLUMN_ACHIEVED = "Achieved";
  /**
   * The stored name "PersistanceState" is the same string used by UserActionsTable.
   */
  public static final String COLUMN_PERSISTANCE_STATE = "PersistanceState";

  /**
   * Eight names, in the same order as the addColumn calls below.
   */
  public static final String[] COLUMNS = {
      _ID,
      COLUMN_ID,
      COLUMN_ACHIEVEMENT_IDENTIFIER,
      COLUMN_SCORE,
      COLUMN_SCORE_GROUPNAME,
      COLUMN_CREDITS,
      COLUMN_ACHIEVED,
      COLUMN_PERSISTANCE_STATE
  };

  /**
   * This is the same array object as COLUMNS.
   */
  public static final String[] PROJECTION_VISUALIZATION = COLUMNS;

  public static final TableColumnSet TABLE_COLUMN_SET;

  static {
    ColumnDefinition.Builder builder = new ColumnDefinition.Builder();
    // Only `_ID` and Identifier carry constraints. AchievementIdentifier and ScoreGroupname are
    // text, and Score, Credits, Achieved and PersistanceState are integers.
    builder.addColumn(_ID, ColumnDefinition.ColumnType.INTEGER, ColumnDefinition.Constraint.KEY, ColumnDefinition.Constraint.AUTOINCREMENT);
    builder.addColumn(COLUMN_ID, ColumnDefinition.ColumnType.TEXT, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_ACHIEVEMENT_IDENTIFIER, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_SCORE, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_SCORE_GROUPNAME, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_CREDITS, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_ACHIEVED, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_PERSISTANCE_STATE, ColumnDefinition.ColumnType.INTEGER);
    TABLE_COLUMN_SET = new TableColumnSet(builder.getColumns());
  }
}
