/*
 * Wraps an Android Cursor so callers read the current row by column name and step through rows
 * with nextEntity. The constructor puts a fresh cursor on its first row and records in _isEmpty
 * whether a current row exists. Every typed getter checks that flag first. When there is no row,
 * each one returns null, a default or true from isNull, or throws IllegalArgumentException.
 * Closing the wrapped cursor is left to the caller through close.
 */
package it.dratetra.iacademy.lib.controller.provider;

import android.database.Cursor;

public class CursorEntity {
	protected static String TAG = CursorEntity.class.getSimpleName();
	
	public Cursor _cursor;
	/**
	 * True when there is no current row; set by the constructor and refreshed by each nextEntity
	 * call.
	 */
	private boolean _isEmpty;
		
	public CursorEntity(Cursor cursor) {
		this._cursor = cursor;
		// A null or exhausted cursor counts as empty. A cursor still before its first row is moved
		// onto it. One already on a row keeps the field's default of false, so reading starts at
		// its current position.
		if (this._cursor == null || this._cursor.isAfterLast())
			_isEmpty = true;
		else if (_cursor.isBeforeFirst())
			_isEmpty = !_cursor.moveToFirst();
	}
	
	public Cursor getCursor() {
		return _cursor;
	}
	
	public void close() {
		_cursor.close();
	}
	
	public boolean isAfterLast() {
		return _isEmpty || _cursor.isAfterLast();
	}
	
	public boolean isEmpty() {
		return _isEmpty;
	}
	
	public int getCount() {
		return _cursor.getCount();
	}
	
	public String getString(String columnName) {
		if (_isEmpty) return null;
		return _cursor.getString(_cursor.getColumnIndexOrThrow(columnName));
	}
	
	public boolean isNull(String columnName) {
		if (_isEmpty) return true;
		return _cursor.isNull(_cursor.getColumnIndexOrThrow(columnName));
	}
	
	public String getString(String columnName, String defaultString) {
		if (_isEmpty) return defaultString;
		String res = _cursor.getString(_cursor.getColumnIndexOrThrow(columnName));
		if (res == null) return defaultString;
		return res;
	}
	
	public double getDouble(String columnName) {
		if (_isEmpty) throw new IllegalArgumentException("row is empty");
		return _cursor.getDouble(_cursor.getColumnIndexOrThrow(columnName));
	}
	
	public long getLong(String columnName) {
		if (_isEmpty) throw new IllegalArgumentException("row is empty");
		return _cursor.getLong(_cursor.getColumnIndexOrThrow(columnName));
	}	
	
	public long getLong(String columnName, long def) {
		if (_isEmpty) return def;
		return _cursor.getLong(_cursor.getColumnIndexOrThrow(columnName));
	}
	
	public int getInt(String columnName) {
		if (_isEmpty) throw new IllegalArgumentException("row is empty");
		return _cursor.getInt(_cursor.getColumnIndexOrThrow(columnName));
	}
	
	public int getInt(String columnName, int def) {
		if (_isEmpty) return def;
		return _cursor.getInt(_cursor.getColumnIndexOrThrow(columnName));
	}
	
	public byte[] getBlob(String columnName) {
		if(_isEmpty) return null;
		return _cursor.getBlob(_cursor.getColumnIndexOrThrow(columnName));
	}
	
	public boolean nextEntity() {
		// Once moveToNext passes the last row the flag turns true, and the getters switch to their
		// empty behaviour.
		_isEmpty = !_cursor.moveToNext();
		return !_isEmpty;
	}

	public boolean moveToPosition(int position) {
		return _cursor.moveToPosition(position);
	}
	
}
