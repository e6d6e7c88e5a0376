/*
 * Describes the per-user flash card table. Each row ties a card Identifier to a StackIdentifier
 * and records the review values Interval, Repetitions, Easiness, LastQuality and LastRepetition,
 * plus build and course identifiers. The constants supply query projections, and TABLE_COLUMN_SET,
 * built once in a static initializer, supplies the typed definitions.
 */
package it.dratetra.iacademy.lib.database.tables;

import it.dratetra.iacademy.lib.database.ColumnDefinition;
import it.dratetra.iacademy.lib.database.TableColumnSet;

public class FlashCardTable implements android.provider.BaseColumns {
  public static final String TABLE_NAME = "t_user_flash_cards";

  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.user.flashcards";
  /**
   * Both type strings use the vnd.android.cursor.dir prefix, and only the final segment differs:
   * flashcards versus flashcard.
   */
  public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.user.flashcard";

  public static final String COLUMN_ID = "Identifier";
  public static final String COLUMN_STACK_ID = "StackIdentifier";
  public static final String COLUMN_INTERVAL = "Interval";
  /**
   * The constant is named in the singular, but the stored column name is "Repetitions".
   */
  public static final String COLUMN_REPETITION = "Repetitions";
  public static final String COLUMN_EASINESS = "Easiness";
  public static final String COLUMN_LAST_QUALITY = "LastQuality";
  public static final String COLUMN_LAST_REPETITION = "LastRepetition";
  public static final String COLUMN_BUILD_IDENTIFIER = "BuildIdentifier";
  public static final String COLUMN_COURSE_IDENTIFIER = "CourseIdentifier";

  /**
   * Ten names, in the same order as the addColumn calls below. The trailing comma is legal Java
   * and adds no element.
   */
  public static final String[] COLUMNS = {
      _ID,
      COLUMN_ID,
      COLUMN_STACK_ID,
      COLUMN_INTERVAL,
      COLUMN_REPETITION,
      COLUMN_EASINESS,
      COLUMN_LAST_QUALITY,
      COLUMN_LAST_REPETITION,
      COLUMN_BUILD_IDENTIFIER,
      COLUMN_COURSE_IDENTIFIER,
  };

  public static final String[] PROJECTION_VISUALIZATION = COLUMNS;

  public static final TableColumnSet TABLE_COLUMN_SET;

  static {
    ColumnDefinition.Builder builder = new ColumnDefinition.Builder();
    // Identifier and StackIdentifier are REQUIRED text columns. Interval is declared TEXT, while
    // Repetitions, Easiness, LastQuality and LastRepetition are INTEGER, so values must be written
    // in the declared form.
    builder.addColumn(_ID, ColumnDefinition.ColumnType.INTEGER, ColumnDefinition.Constraint.KEY, ColumnDefinition.Constraint.AUTOINCREMENT);
    builder.addColumn(COLUMN_ID, ColumnDefinition.ColumnType.TEXT, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_STACK_ID, ColumnDefinition.ColumnType.TEXT, ColumnDefinition.Constraint.REQUIRED);
    builder.addColumn(COLUMN_INTERVAL, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_REPETITION, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_EASINESS, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_LAST_QUALITY, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_LAST_REPETITION, ColumnDefinition.ColumnType.INTEGER);
    builder.addColumn(COLUMN_BUILD_IDENTIFIER, ColumnDefinition.ColumnType.TEXT);
    builder.addColumn(COLUMN_COURSE_IDENTIFIER, ColumnDefinition.ColumnType.TEXT);
    TABLE_COLUMN_SET = new TableColumnSet(builder.getColumns());
  }
}
