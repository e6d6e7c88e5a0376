/*
 * Defines the schema of the user message table: the table name, two MIME type strings, a name
 * constant for each column, an array listing every column, and a TableColumnSet built once in the
 * static initializer. The builder receives each column with its SQL type and constraints, and its
 * collected definitions become the column set. The column-name constants tie the name array and
 * the column set together, so renaming a column means changing only its constant.
 */
package it.dratetra.iacademy.lib.database.tables;

import static it.dratetra.iacademy.lib.database.ColumnDefinition.ColumnType.INTEGER;
import static it.dratetra.iacademy.lib.database.ColumnDefinition.ColumnType.TEXT;
import static it.dratetra.iacademy.lib.database.ColumnDefinition.Constraint.REQUIRED;

import android.provider.BaseColumns;

import it.dratetra.iacademy.lib.database.ColumnDefinition;
import it.dratetra.iacademy.lib.database.ColumnDefinition.Constraint;
import it.dratetra.iacademy.lib.database.TableColumnSet;

/**
 * Holds all data about a message which is sent to a specific user.
 */
public class UserMessageTable implements BaseColumns
{
    public static final String TABLE_NAME = "t_user_message";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.user.message";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.it.dratetra.iacademy.user.messages";

    public static final String COLUMN_USER_MESSAGE_ID = "UserMessageId";

    public static final String COLUMN_MESSAGE_ID = "MessageId";

    public static final String COLUMN_SUBJECT = "Subject";

    public static final String COLUMN_BODY = "Body";

    public static final String COLUMN_CREATED_AT = "CreatedAt";

    public static final String COLUMN_CUSTOMER_GROUP = "Customergroup";

    public static final String COLUMN_CUSTOMER_GROUP_ID = "CustomergroupId";

    public static final String COLUMN_STATE = "State";

    public static final String COLUMN_SENDER = "Sender";

    public static final String COLUMN_SENDER_ID = "SenderId";

    public static final String COLUMN_STICKY = "Sticky";

    public static final String COLUMN_CHANGE_STATE = "ChangeState";

    /**
     * Starts with BaseColumns._ID ("_id"), so a row's local primary key comes first, ahead of the
     * UserMessageId and MessageId columns.
     */
    public static final String[] COLUMNS = {
            _ID,
            COLUMN_USER_MESSAGE_ID,
            COLUMN_MESSAGE_ID,
            COLUMN_SUBJECT,
            COLUMN_BODY,
            COLUMN_CREATED_AT,
            COLUMN_CUSTOMER_GROUP,
            COLUMN_CUSTOMER_GROUP_ID,
            COLUMN_STATE,
            COLUMN_SENDER,
            COLUMN_SENDER_ID,
            COLUMN_STICKY,
            COLUMN_CHANGE_STATE
    };

    /**
     * Points at the same array object as COLUMNS, so writing into one array element changes both.
     */
    public static final String[] PROJECTION_VISUALIZATION = COLUMNS;

    /**
     * Assigned only in the static block below, which runs once when the class is first
     * initialised.
     */
    public static final TableColumnSet TABLE_COLUMN_SET;

    static {
        ColumnDefinition.Builder builder = new ColumnDefinition.Builder();

        // The local _ID is an autoincrementing integer key, separate from the required
        // UserMessageId and MessageId values.
        builder.addColumn(_ID, INTEGER, Constraint.KEY, Constraint.AUTOINCREMENT);
        builder.addColumn(COLUMN_USER_MESSAGE_ID, INTEGER, REQUIRED);
        // MessageId is stored as TEXT although UserMessageId is an INTEGER, and both are the only
        // REQUIRED columns.
        builder.addColumn(COLUMN_MESSAGE_ID, TEXT, REQUIRED);
        builder.addColumn(COLUMN_SUBJECT, TEXT);
        builder.addColumn(COLUMN_BODY, TEXT);
        builder.addColumn(COLUMN_CREATED_AT, INTEGER);
        builder.addColumn(COLUMN_CUSTOMER_GROUP, TEXT);
        builder.addColumn(COLUMN_CUSTOMER_GROUP_ID, INTEGER);
        // The builder receives Sender before State, an order that differs from the COLUMNS array.
        builder.addColumn(COLUMN_SENDER, TEXT);
        builder.addColumn(COLUMN_STATE, INTEGER);
        builder.addColumn(COLUMN_SENDER_ID, INTEGER);
        builder.addColumn(COLUMN_STICKY, INTEGER);
        builder.addColumn(COLUMN_CHANGE_STATE, INTEGER);

        // The set is built from the columns the builder has gathered at this point, so any column
        // must be added before this line.
        TABLE_COLUMN_SET = new TableColumnSet(builder.getColumns());
    }

}
