/*
 * Reads IoTDB metadata over JDBC, taking database names from SHOW DATABASES and table and column
 * details from DatabaseMetaData. listTables returns names qualified as "database.table".
 * describeTable strips that prefix again with relativeTableName before it asks for columns, so the
 * two name helpers work as a round trip. describeTable fills only the columns of a TableVO, and
 * its index, foreign key, check and trigger lists stay empty.
 */
package com.elravik.support;

import com.elravik.vo.TableVO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class IoTDBMetadataSupport {

    static final String SHOW_DATABASES_SQL = "SHOW DATABASES";

    private IoTDBMetadataSupport() {
    }

    /**
     * Keeps the server's order without sorting, and drops null or blank names.
     */
    public static List<String> listDatabases(Connection connection) throws SQLException {
        List<String> databases = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(SHOW_DATABASES_SQL)) {
            while (resultSet.next()) {
                String database = resultSet.getString(1);
                if (database != null && !database.isBlank()) {
                    databases.add(database.trim());
                }
            }
        }
        return databases;
    }

    public static List<String> listTables(Connection connection, String database) throws SQLException {
        List<String> tables = new ArrayList<>();
        // Asks only for TABLE-type entries, with a null catalog and the database as the schema
        // pattern; if the driver returns a null result, the list comes back empty.
        ResultSet resultSet = connection.getMetaData().getTables(null, database, "%", new String[]{"TABLE"});
        if (resultSet == null) {
            return tables;
        }
        try (ResultSet rs = resultSet) {
            while (rs.next()) {
                // Falls back to position 3, which is where TABLE_NAME sits in the standard
                // getTables layout.
                String tableName = getString(rs, "TABLE_NAME", 3);
                if (tableName != null && !tableName.isBlank()) {
                    tables.add(qualifyTableName(database, tableName.trim()));
                }
            }
        }
        return tables;
    }

    public static TableVO describeTable(Connection connection, String database, String fullTableName) throws SQLException {
        TableVO table = emptyTable(fullTableName);
        String relativeName = relativeTableName(database, fullTableName);
        List<TableVO.ColumnVO> columns = new ArrayList<>();
        // The relative name is the table pattern and "%" matches every column, so "root.sg.t1"
        // with database "root.sg" asks for columns of "t1".
        ResultSet resultSet = connection.getMetaData().getColumns(null, database, relativeName, "%");
        if (resultSet != null) {
            try (ResultSet rs = resultSet) {
                while (rs.next()) {
                    TableVO.ColumnVO column = new TableVO.ColumnVO();
                    column.setColumnName(getString(rs, "COLUMN_NAME", 4));
                    column.setDataType(getString(rs, "TYPE_NAME", 6));
                    // getNullableInt uses wasNull, so a SQL NULL size becomes null rather than 0.
                    column.setColumnSize(getNullableInt(rs, "COLUMN_SIZE"));
                    column.setDecimalDigits(getNullableInt(rs, "DECIMAL_DIGITS"));
                    // Nullability, primary key and auto-increment are left null, meaning unknown
                    // rather than false.
                    column.setNullable(null);
                    column.setDefaultValue(getString(rs, "COLUMN_DEF", 13));
                    column.setColumnComment(getString(rs, "REMARKS", 12));
                    column.setPrimaryKey(null);
                    column.setAutoIncrement(null);
                    columns.add(column);
                }
            }
        }
        table.setColumns(columns);
        return table;
    }

    /**
     * A blank table name is returned unchanged, and a blank database returns the trimmed table.
     * The prefix check ignores case: with database "root.sg", "ROOT.SG.t1" stays as it is, "t1"
     * becomes "root.sg.t1", and a table equal to the database name is not prefixed.
     */
    public static String qualifyTableName(String database, String tableName) {
        if (tableName == null || tableName.isBlank()) {
            return tableName;
        }
        String trimmedTable = tableName.trim();
        if (database == null || database.isBlank()) {
            return trimmedTable;
        }
        String trimmedDatabase = database.trim();
        if (trimmedTable.equalsIgnoreCase(trimmedDatabase)
                || trimmedTable.regionMatches(true, 0, trimmedDatabase + ".", 0, trimmedDatabase.length() + 1)) {
            return trimmedTable;
        }
        return trimmedDatabase + "." + trimmedTable;
    }

    /**
     * Removes a leading "database." prefix, ignoring case, so "root.sg.t1" with "root.sg" gives
     * "t1"; a name without the prefix comes back only trimmed.
     */
    public static String relativeTableName(String database, String fullTableName) {
        if (fullTableName == null || fullTableName.isBlank()) {
            return fullTableName;
        }
        String trimmedTable = fullTableName.trim();
        if (database == null || database.isBlank()) {
            return trimmedTable;
        }
        String prefix = database.trim() + ".";
        if (trimmedTable.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return trimmedTable.substring(prefix.length());
        }
        return trimmedTable;
    }

    /**
     * Every collection starts as an empty list and the options as a fresh object, never null.
     */
    private static TableVO emptyTable(String tableName) {
        TableVO table = new TableVO();
        table.setTableName(tableName);
        table.setColumns(new ArrayList<>());
        table.setIndices(new ArrayList<>());
        table.setForeignKeys(new ArrayList<>());
        table.setCheckConstraints(new ArrayList<>());
        table.setTriggers(new ArrayList<>());
        table.setTableOptions(new TableVO.TableOptionsVO());
        return table;
    }

    /**
     * The column index is used only when the label throws; a label that returns null is passed
     * through unchanged. An exception from the index lookup propagates.
     */
    private static String getString(ResultSet resultSet, String label, int fallbackIndex) throws SQLException {
        try {
            return resultSet.getString(label);
        } catch (SQLException ignored) {
            return resultSet.getString(fallbackIndex);
        }
    }

    private static Integer getNullableInt(ResultSet resultSet, String label) throws SQLException {
        int value = resultSet.getInt(label);
        return resultSet.wasNull() ? null : value;
    }
}
