/*
 * Wraps a table's ordered column array and adds lookup by column name. The open helper reads the
 * array to build DDL.
 */
package it.dratetra.iacademy.lib.database;

import java.util.HashMap;
import java.util.Map;

public class TableColumnSet {
    public ColumnDefinition[] Columns;
    /**
     * If two columns share a name, the later one wins here, while both stay in Columns.
     */
    private Map<String, ColumnDefinition> _columnsByName = new HashMap<String, ColumnDefinition>();

    public TableColumnSet(ColumnDefinition[] columns) {
        Columns = columns;

        for (ColumnDefinition column : columns) {
            _columnsByName.put(column.getName(), column);
        }
    }

    public ColumnDefinition getColumnDefinition(String columnName) {
        // Returns null for a name that is not in the set.
        return _columnsByName.get(columnName);
    }
}
