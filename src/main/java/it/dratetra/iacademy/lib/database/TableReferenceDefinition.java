/*
 * Holds one foreign key link as three immutable strings, which the open helper turns into a
 * FOREIGN KEY clause.
 */
package it.dratetra.iacademy.lib.database;

public class TableReferenceDefinition {
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Prints e.g. "CourseId-->Id : t_courses", with the referred column shown before its
        // table.
        sb.append(_column + "-->" + _referredColumn + " : " + _referredTable);
        return sb.toString();
    }

    // column (where the reference is)
    public final String _column;
    // table and column referred to
    public final String _referredTable;
    public final String _referredColumn;

    public TableReferenceDefinition(String column, String referredTable, String referredColumn) {
        super();
        _column = column;
        _referredTable = referredTable;
        _referredColumn = referredColumn;
    }
}
