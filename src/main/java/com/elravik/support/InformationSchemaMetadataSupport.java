/*
 * Lists table names from information_schema.tables, optionally limited to one schema, and keeps
 * only rows whose type reads as a kind of table. Names and types are read by label, upper case
 * first and then lower case, and then by column position, because firstNonBlank moves on past
 * labels the driver rejects. The result is sorted again in Java even though both queries already
 * order by name.
 */
package com.elravik.support;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class InformationSchemaMetadataSupport {

    static final String TABLES_SQL = "SELECT table_name, table_type FROM information_schema.tables ORDER BY table_name";
    static final String TABLES_IN_SCHEMA_SQL = "SELECT table_name, table_type FROM information_schema.tables "
            + "WHERE table_schema = ? ORDER BY table_name";

    private InformationSchemaMetadataSupport() {
    }

    public static List<String> listTables(Connection connection, String databaseName) throws SQLException {
        String schema = databaseName == null ? "" : databaseName.trim();
        // A null or blank name picks the unfiltered query, so tables from every schema come back;
        // otherwise the trimmed name is bound to the single placeholder.
        String sql = schema.isEmpty() ? TABLES_SQL : TABLES_IN_SCHEMA_SQL;
        List<String> tables = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            if (!schema.isEmpty()) {
                statement.setString(1, schema);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String tableName = firstNonBlank(resultSet, "TABLE_NAME", "table_name");
                    if (tableName == null) {
                        tableName = trimToNull(resultSet.getString(1));
                    }
                    if (tableName != null && isTable(resultSet)) {
                        tables.add(tableName);
                    }
                }
            }
        }
        tables.sort(Comparator.naturalOrder());
        return tables;
    }

    /**
     * Keeps the row when no type can be read, either because both labels and column 2 fail or
     * because the value is blank. Otherwise the match ignores case: "base table" is kept and
     * "VIEW" is dropped.
     */
    private static boolean isTable(ResultSet resultSet) {
        String tableType = firstNonBlank(resultSet, "TABLE_TYPE", "table_type");
        if (tableType == null) {
            try {
                tableType = trimToNull(resultSet.getString(2));
            } catch (SQLException ignored) {
                return true;
            }
        }
        if (tableType == null) {
            return true;
        }
        String normalized = tableType.toUpperCase(Locale.ROOT);
        return "TABLE".equals(normalized)
                || "BASE TABLE".equals(normalized)
                || "SYSTEM TABLE".equals(normalized)
                || "LOCAL TEMPORARY".equals(normalized)
                || "GLOBAL TEMPORARY".equals(normalized);
    }

    /**
     * Returns the first trimmed, non-blank value among the labels in order. A label that throws
     * SQLException or holds a blank value passes to the next label, and the method returns null
     * when none gives a value.
     */
    private static String firstNonBlank(ResultSet resultSet, String... labels) {
        for (String label : labels) {
            try {
                String value = trimToNull(resultSet.getString(label));
                if (value != null) {
                    return value;
                }
            } catch (SQLException ignored) {
                // Driver did not expose this metadata label; fall through to the next candidate.
            }
        }
        return null;
    }

    private static String trimToNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }
}
