/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteQueryBuilder: hands on to
 * android.database.sqlite.SQLiteQueryBuilder.
 */
package net.sqlcipher.database;

import android.database.Cursor;

/**
 * Forwards each call to Android's query builder, unwrapping the database for query.
 */
public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder mBuilder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setDistinct(boolean distinct) {
        mBuilder.setDistinct(distinct);
    }

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    public void appendWhere(CharSequence inWhere) {
        mBuilder.appendWhere(inWhere);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder) {
        return mBuilder.query(db.mDb, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
