/*
 * Reads Manticore table metadata with plain statements: SHOW TABLES for names, DESC for columns
 * and SHOW TABLE ... INDEXES for indexes. describeTable must run DESC first, because it fills a
 * map keyed by lower-case field name that the index pass uses to link each index to the field of
 * the same name. Values are read by label with a fallback to column position. When the server
 * rejects the index query as unsupported, the index list is left empty and the method does not
 * fail.
 */
package com.elravik.support;

import com.elravik.vo.TableVO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ManticoreMetadataSupport {

    static final String SHOW_TABLES_SQL = "SHOW TABLES";

    private ManticoreMetadataSupport() {
    }

    public static List<String> listTables(Connection connection) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(SHOW_TABLES_SQL)) {
            while (resultSet.next()) {
                // Accepts a name under either the Table or the Index label, then falls back to
                // column 1.
                String table = firstNonBlank(resultSet, "Table", "Index");
                if (table == null) {
                    table = trimToNull(resultSet.getString(1));
                }
                if (table != null) {
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    public static TableVO describeTable(Connection connection, String tableName) throws SQLException {
        // Quoting runs first, so a blank name fails with SQLException before any query is sent.
        String quotedTable = quoteIdentifier(tableName);
        TableVO table = emptyTable(tableName);
        List<TableVO.ColumnVO> columns = new ArrayList<>();
        Map<String, String> fieldsByLowerName = new LinkedHashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("DESC " + quotedTable)) {
            while (resultSet.next()) {
                String field = firstNonBlank(resultSet, "Field", "field");
                if (field == null) {
                    field = trimToNull(resultSet.getString(1));
                }
                if (field == null) {
                    continue;
                }
                String type = firstNonBlank(resultSet, "Type", "type");
                if (type == null) {
                    type = trimToNull(resultSet.getString(2));
                }
                TableVO.ColumnVO column = new TableVO.ColumnVO();
                column.setColumnName(field);
                column.setDataType(type);
                // Every column is reported nullable and not auto-increment; only a field named id,
                // in any letter case, is marked as primary key.
                column.setNullable(true);
                column.setPrimaryKey("id".equalsIgnoreCase(field));
                column.setAutoIncrement(false);
                column.setColumnComment(null);
                columns.add(column);
                // putIfAbsent keeps the first spelling when two fields differ only in case.
                fieldsByLowerName.putIfAbsent(field.toLowerCase(Locale.ROOT), field);
            }
        }
        table.setColumns(columns);

        List<TableVO.IndexVO> indices = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SHOW TABLE " + quotedTable + " INDEXES")) {
            Set<String> seen = new LinkedHashSet<>();
            while (resultSet.next()) {
                String name = firstNonBlank(resultSet, "Name", "name");
                if (name == null) {
                    name = trimToNull(resultSet.getString(1));
                }
                // seen.add returns false for a name already met, ignoring case, so only the first
                // row per index name is kept.
                if (name == null || !seen.add(name.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                TableVO.IndexVO index = new TableVO.IndexVO();
                index.setIndexName(name);
                index.setUnique(false);
                index.setPrimaryKey(false);
                // An index gets a column only when a field has the same name ignoring case: index
                // "Title" over field "title" gives ["title"], and any other index gets an empty
                // list.
                String field = fieldsByLowerName.get(name.toLowerCase(Locale.ROOT));
                index.setColumnNames(field == null ? new ArrayList<>() : new ArrayList<>(List.of(field)));
                indices.add(index);
            }
        } catch (SQLException e) {
            // Other SQLExceptions propagate; only failures that isUnsupportedIndexSyntax accepts
            // are absorbed.
            if (!isUnsupportedIndexSyntax(e)) {
                throw e;
            }
            // The server rejected the index statement as unsupported; keep the index list empty.
        }
        table.setIndices(indices);
        return table;
    }

    /**
     * All three tests must hold: SQLSTATE 42000 or vendor code 1064; the message contains syntax,
     * unsupported or unknown; and it contains indexes, show table, index metadata or unsupported.
     * A 42000 error saying "unsupported" qualifies on its own, but code 1064 with "syntax error
     * near desc" does not.
     */
    static boolean isUnsupportedIndexSyntax(SQLException exception) {
        String message = exception.getMessage() == null ? "" : exception.getMessage().toLowerCase(Locale.ROOT);
        boolean syntaxCode = "42000".equals(exception.getSQLState()) || exception.getErrorCode() == 1064;
        boolean unsupportedMessage = message.contains("syntax")
                || message.contains("unsupported")
                || message.contains("unknown");
        boolean indexStatementMessage = message.contains("indexes")
                || message.contains("show table")
                || message.contains("index metadata")
                || message.contains("unsupported");
        return syntaxCode && unsupportedMessage && indexStatementMessage;
    }

    /**
     * Embedded backticks are doubled, so a`b becomes `a``b`; a null or blank name throws
     * SQLException.
     */
    static String quoteIdentifier(String identifier) throws SQLException {
        if (identifier == null || identifier.isBlank()) {
            throw new SQLException("Manticore table name must not be blank");
        }
        return "`" + identifier.replace("`", "``") + "`";
    }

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
     * Tries each label in turn and returns the first trimmed, non-blank value, or null when none
     * gives one.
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
