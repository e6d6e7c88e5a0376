/*
 * Describes one table column (name, SQL type, constraint set, value validator and an optional
 * foreign key) and provides a Builder that collects columns in order. The open helper later reads
 * these definitions to emit CREATE TABLE statements. The Builder returns each column it adds, so
 * the caller can call setReference on it afterwards.
 */
package it.dratetra.iacademy.lib.database;

import it.dratetra.iacademy.lib.database.validators.AbstractValidator;
import it.dratetra.iacademy.lib.database.validators.AnyValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class ColumnDefinition {
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Produces e.g. "Id (INTEGER) : [KEY, AUTOINCREMENT] fk: {null}" plus a newline; a missing
        // reference prints as "null" through string concatenation.
        sb.append(_name + " (" + _type.name() + ") : [");
        int sz = Constraints.size();
        Constraint[] enums = new Constraint[sz];
        Constraints.toArray(enums);
        // Names are joined with ", " only between elements, so an empty set prints as "[]".
        if (sz > 0)
            sb.append(enums[0].name());
        for (int i = 1; i < sz; i++)
            sb.append(", " + enums[i].name());
        sb.append("] fk: {" + ForeignKeyReference + "}" + "\n");
        return sb.toString();
    }

    public static enum ColumnType {
        TEXT, INTEGER, BLOB
    }

    public static enum Constraint {
        /**
         * Each constant carries the SQL text appended after the column type in the generated DDL.
         */
        KEY("primary key"),
        UNIQUE("unique"),
        REQUIRED("not null"),
        AUTOINCREMENT("autoincrement");

        public String sqlSpecification;

        Constraint(String sqlSpecification) {
            this.sqlSpecification = sqlSpecification;
        }
    }

    /**
     * Set after construction through setReference; a null value means the DDL gets no foreign key
     * clause for this column.
     */
    public TableReferenceDefinition ForeignKeyReference;

    private String _name;
    private ColumnType _type;

    public Set<Constraint> Constraints;
    public AbstractValidator Validator;

    public ColumnDefinition(String name, ColumnType type, Set<Constraint> constraints, AbstractValidator validator) {
        super();
        _name = name;
        _type = type;
        Constraints = constraints;
        Validator = validator;
    }

    public String getName() {
        return _name;
    }

    public ColumnType getType() {
        return _type;
    }

    /**
     * Makes this column a foreign key referring to the given table and column.
     */
    public void setReference(String referenceTable, String referenceColumn) {
        // The referencing side is always this column's own name, so only the target table and
        // column are passed in.
        ForeignKeyReference = new TableReferenceDefinition(_name, referenceTable, referenceColumn);
    }

    public static class Builder {
        /**
         * Keeps insertion order, which later becomes column order in the DDL.
         */
        private List<ColumnDefinition> _columns = new ArrayList<ColumnDefinition>();

        public ColumnDefinition addColumn(String name, ColumnType type, Constraint... constraints) {
            // Columns added without a validator get an AnyValidator, so validate can be called on
            // every builder-made column.
            return addColumn(name, type, new AnyValidator(), constraints);
        }

        public ColumnDefinition addColumn(String name, ColumnType type, AbstractValidator validator, Constraint... constraints) {
            // The empty check comes first because EnumSet.copyOf on an empty plain collection
            // throws. For non-empty input, duplicates collapse and iteration follows declaration
            // order, so (AUTOINCREMENT, KEY) yields "primary key autoincrement".
            Set<Constraint> constraintSet = constraints == null || constraints.length == 0
                    ? Collections.emptySet()
                    : EnumSet.copyOf(Arrays.asList(constraints));

            ColumnDefinition column = new ColumnDefinition(name, type, constraintSet, validator);
            _columns.add(column);
            return column;
        }

        public ColumnDefinition[] getColumns() {
            return _columns.toArray(new ColumnDefinition[_columns.size()]);
        }
    }

    public void validate(Object newValue) throws IllegalArgumentException {
        // A false result from the validator becomes an IllegalArgumentException whose message
        // names the column and quotes the rejected value.
        if (!Validator.validate(newValue)) {
            throw new IllegalArgumentException("Invalid value for column: " + _name + " = '" + newValue + "'");
        }
    }
}
