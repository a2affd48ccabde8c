/*
 * Reads QuestDB schema metadata over JDBC into the shared TableVO model. listDatabases derives its
 * single name from the connection catalog, and listTables queries tables(). describeTable fills
 * its column rows from table_columns(). It starts from emptyTable, so every list on the result is
 * non-null even though only columns get filled.
 */
package com.elravik.support;

import com.elravik.vo.TableVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * QuestDB（PostgreSQL 线协议）元数据读取：tables() / table_columns()
 */
public final class QuestDbMetadataSupport {

    static final String DEFAULT_DATABASE = "qdb";
    static final String TABLES_SQL = "SELECT table_name FROM tables() ORDER BY table_name";
    static final String COLUMNS_SQL = "SELECT \"column\", \"type\", designated FROM table_columns(?)";

    private QuestDbMetadataSupport() {
    }

    public static List<String> listDatabases(Connection connection) throws SQLException {
        String catalog = connection.getCatalog();
        // A null or blank catalog falls back to "qdb"; otherwise the trimmed catalog is used.
        // Either way the list has exactly one element.
        return List.of(catalog == null || catalog.isBlank() ? DEFAULT_DATABASE : catalog.trim());
    }

    public static List<String> listTables(Connection connection, String database, String schema) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(TABLES_SQL)) {
            while (resultSet.next()) {
                String table = resultSet.getString(1);
                // Null or blank names are skipped and the rest are trimmed, while order comes from
                // the ORDER BY in TABLES_SQL.
                if (table != null && !table.isBlank()) {
                    tables.add(table.trim());
                }
            }
        }
        return tables;
    }

    public static TableVO describeTable(Connection connection, String database, String schema, String tableName) throws SQLException {
        TableVO table = emptyTable(tableName);
        List<TableVO.ColumnVO> columns = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(COLUMNS_SQL)) {
            // The table name is bound as a parameter of table_columns(?) rather than concatenated
            // into the SQL text.
            statement.setString(1, tableName);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    TableVO.ColumnVO column = new TableVO.ColumnVO();
                    // Columns are read by position in the select order of COLUMNS_SQL: 1 is the
                    // name, 2 the type and 3 the designated flag.
                    column.setColumnName(resultSet.getString(1));
                    column.setDataType(resultSet.getString(2));
                    // 指定时间戳列（designated timestamp）视为主键列
                    column.setPrimaryKey(resultSet.getBoolean(3));
                    columns.add(column);
                }
            }
        }
        table.setColumns(columns);
        return table;
    }

    /**
     * Every list and the options object are created empty but non-null, and describeTable later
     * replaces only the column list.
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
}
