/*
 * Reads Spark Thrift Server metadata with plain SQL over a Hive JDBC connection. Database and
 * table lists come from SHOW statements. describeTable parses DESCRIBE output row by row until the
 * column section ends. Identifiers placed into SQL go through quote, and findColumn locates the
 * table-name column by label, with a positional fallback.
 */
package com.elravik.support;

import com.elravik.vo.TableVO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Spark Thrift Server（Hive JDBC）元数据读取：SHOW DATABASES / SHOW TABLES IN / DESCRIBE
 */
public final class SparkMetadataSupport {

    static final String SHOW_DATABASES_SQL = "SHOW DATABASES";

    private SparkMetadataSupport() {
    }

    public static List<String> listDatabases(Connection connection) throws SQLException {
        List<String> databases = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(SHOW_DATABASES_SQL)) {
            while (resultSet.next()) {
                String database = resultSet.getString(1);
                // Null or blank database names are dropped and the rest are trimmed.
                if (database != null && !database.isBlank()) {
                    databases.add(database.trim());
                }
            }
        }
        return databases;
    }

    public static List<String> listTables(Connection connection, String database) throws SQLException {
        // A null or blank database lists the session's current database. Otherwise the name is
        // backtick-quoted, so sales becomes SHOW TABLES IN `sales`.
        String sql = database == null || database.isBlank()
                ? "SHOW TABLES"
                : "SHOW TABLES IN " + quote(database);
        List<String> tables = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            // The column is found by the label "tableName" before any row is read, because the
            // result layout can differ in column count.
            int tableColumn = findColumn(resultSet, "tableName", 2);
            while (resultSet.next()) {
                String table = resultSet.getString(tableColumn);
                if (table != null && !table.isBlank()) {
                    tables.add(table.trim());
                }
            }
        }
        return tables;
    }

    public static TableVO describeTable(Connection connection, String database, String tableName) throws SQLException {
        TableVO table = emptyTable(tableName);
        // Each part is quoted separately, giving `db`.`tbl`, so a dot inside either name stays
        // part of that name.
        String target = database == null || database.isBlank()
                ? quote(tableName)
                : quote(database) + "." + quote(tableName);
        List<TableVO.ColumnVO> columns = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("DESCRIBE " + target)) {
            while (resultSet.next()) {
                String name = resultSet.getString(1);
                // 空行或 "# Partition Information" 之后是分区说明，不再是列
                if (name == null || name.isBlank() || name.trim().startsWith("#")) {
                    break;
                }
                TableVO.ColumnVO column = new TableVO.ColumnVO();
                column.setColumnName(name.trim());
                // The type and comment are trimmed, and blank values are stored as null.
                column.setDataType(trimToNull(resultSet.getString(2)));
                column.setColumnComment(trimToNull(resultSet.getString(3)));
                columns.add(column);
            }
        }
        table.setColumns(columns);
        return table;
    }

    /**
     * Label matching ignores case. The fallback is clamped to the column count, so a fallback of 2
     * on a one-column result returns 1.
     */
    private static int findColumn(ResultSet resultSet, String label, int fallbackIndex) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (label.equalsIgnoreCase(meta.getColumnLabel(i))) {
                return i;
            }
        }
        return Math.min(fallbackIndex, meta.getColumnCount());
    }

    private static String quote(String identifier) {
        // Any embedded backtick is doubled, so a`b becomes `a``b` and cannot end the quoted
        // identifier early.
        return "`" + identifier.replace("`", "``") + "`";
    }

    private static String trimToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Gives the same empty shape as the QuestDB reader: non-null lists and options, with only
     * columns set later.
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
