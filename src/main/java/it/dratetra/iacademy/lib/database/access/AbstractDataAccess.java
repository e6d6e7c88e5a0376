/*
 * Base for table accessors that reach one content-provider table through a ContentResolver. The
 * constructor turns a table path into a content URI, and most calls go to that URI or to an item
 * URI built from it by id. One query overload and two update overloads take any URI instead.
 * Queries come back wrapped in CursorEntity, which the caller reads and must close. Subclasses fix
 * the table path and build their typed reads and insert-or-update steps on these helpers.
 */
package it.dratetra.iacademy.lib.database.access;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import it.dratetra.iacademy.lib.controller.provider.CursorEntity;
import it.dratetra.iacademy.lib.controller.provider.IAContentProvider;

public abstract class AbstractDataAccess {
    /**
     * Content URI of the table, fixed at construction from the path the subclass passes.
     */
    protected final Uri _uri;
    protected final ContentResolver _resolver;


    public AbstractDataAccess(ContentResolver resolver, String contentUriPath) {
        this._resolver = resolver;
        this._uri = IAContentProvider.getContentUri(contentUriPath);
    }

    /**
     * Runs a query with no sort order only to read its row count, then closes the cursor; the rows
     * themselves are never read.
     */
    protected int getCount(String[] projection, String Selection, String[] SelectionArgs){
        Cursor cursor = _resolver.query(_uri, projection, Selection, SelectionArgs, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Reads one column of the row addressed by id through the item URI and closes the entity
     * before returning the value.
     */
    protected String getScalarStringFromId(int id, String columnname){
        String result = null;
        CursorEntity entity = new CursorEntity(_resolver.query(itemUri(id), new String[] { columnname }, null, null,null));
        result =  entity.getString(columnname);

        entity.close();

        return result;
    }

    /**
     * Löscht alle Einträge der Tabelle
     */
    public void deleteAll(){
        // Goes through delete(String, String[]), so a subclass override of that method also
        // applies here; the null selection asks for every row.
        delete(null, null);
    }

    protected Uri itemUri(long id) {
        // Appends the id in decimal as the last path segment, so id 42 adds the segment 42.
        return Uri.withAppendedPath(_uri, ""+id);
    }


    /**
     * Neuen Eintrag hinzufügen
     * @param contentValues
     * @return true, wenn der Eintrag eingefügt wurde
     */
    public boolean insert(ContentValues contentValues) {
        // True when the resolver returns a URI for the new row; a null result counts as not
        // inserted.
        return _resolver.insert(_uri, contentValues) != null;
    }


    protected CursorEntity query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new CursorEntity(_resolver.query(_uri, projection, selection, selectionArgs, sortOrder));
    }

    protected CursorEntity query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new CursorEntity(_resolver.query(uri, projection, selection, selectionArgs, sortOrder));
    }

    protected CursorEntity query(String[] projection, long id) {
        return new CursorEntity(_resolver.query(itemUri(id), projection, null, null, null));
    }

    protected int update(Uri uri, ContentValues contentValues) {
        return _resolver.update(uri, contentValues, null, null);
    }

    /**
     * Update mit einer where-clause
     * @param whereclause
     * @param selectionArgs
     * @param contentValues
     * @return Anzahl der geänderten Zeilen
     */
    public int update(String whereclause, String[] selectionArgs, ContentValues contentValues){
        return _resolver.update(_uri,contentValues, whereclause,selectionArgs);
    }


    protected int update(Uri uri, String whereClause, String[] whereArg, ContentValues contentValues) {
        return _resolver.update(uri, contentValues, whereClause, whereArg);
    }

    /**
     * löscht alle Einträge der Tabelle
     */
    public void clearTable() {
        // Same effect as deleteAll, but calls the resolver directly, so overrides of delete are
        // bypassed.
        _resolver.delete(_uri, null, null);
    }


    /**
     * einen bestimmten Eintrag löschen
     * @param id
     * @return Anzahl der gelöschten Zeilen
     */
    public int delete(long id) {
        return _resolver.delete(itemUri(id), null, null);
    }


    /**
     * Einträge mit where-clause löschen
     * @param whereclause
     * @param selectionArgs
     * @return Anzahl der gelöschten Zeilen
     */
    public int delete(String whereclause, String[] selectionArgs){
        return _resolver.delete(_uri, whereclause,selectionArgs);
    }
}
