/*
 * Turns the successful result of four known tools into bounded, masked records ready for
 * serialization. assemble picks a builder by tool name and passes one LimitState through it; every
 * helper that drops list items or shortens text sets its flag, and each record's truncated field
 * reports the final value. Text goes through AiToolSanitizer and is capped per kind (identifiers
 * 200, text 500, cells 300, raw plan 4000 characters), lists are cut to fixed item limits, and
 * values of the wrong type become null, false or an empty list, or are skipped, instead of
 * failing.
 */
package com.elravik.service.agent.impl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.elravik.service.tool.AiToolResult;
import com.elravik.service.tool.AiToolSanitizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class AiAgentArtifactAssembler {
    /**
     * Item caps per list; exceeding any of them sets truncated, e.g. 250 tables keep the first
     * 200.
     */
    static final int MAX_TABLES = 200;
    static final int MAX_DETAIL_COLUMNS = 120;
    static final int MAX_INDEXES = 40;
    static final int MAX_FOREIGN_KEYS = 40;
    static final int MAX_QUERY_COLUMNS = 40;
    static final int MAX_QUERY_ROWS = 200;
    static final int MAX_PLAN_NODES = 60;
    private static final int MAX_IDENTIFIER_CHARS = 200;
    private static final int MAX_TEXT_CHARS = 500;
    private static final int MAX_CELL_CHARS = 300;
    private static final int MAX_RAW_PLAN_CHARS = 4_000;

    /**
     * Private constructor: only the static methods are used.
     */
    private AiAgentArtifactAssembler() {
    }

    public static Optional<Artifact> assemble(String toolName, AiToolResult result) {
        // A failed result, a null tool name or missing data yields empty rather than an artifact.
        if (toolName == null || result == null || !result.ok() || result.data() == null) {
            return Optional.empty();
        }
        // Truncation starts true when the tool already reported it, either on the result or as a
        // truncated entry in the data.
        LimitState limits = new LimitState(result.truncated() || booleanValue(result.data().get("truncated")));
        Artifact artifact = switch (toolName) {
            case "metadata.tables" -> tableList(result.data(), limits);
            case "metadata.table_detail" -> tableDetail(result.data(), limits);
            case "sql.execute_select" -> queryResult(result.data(), limits);
            case "sql.explain" -> explainPlan(result.data(), limits);
            // An unknown tool name maps to null, which becomes Optional.empty.
            default -> null;
        };
        return Optional.ofNullable(artifact);
    }

    private static TableListArtifact tableList(Map<String, Object> data, LimitState limits) {
        List<String> tables = strings(data.get("tables"), MAX_TABLES, MAX_IDENTIFIER_CHARS, limits);
        // count is the number of names kept after the cap and after dropping null entries, while
        // matchedTotal is copied from the data only when it is a number.
        return new TableListArtifact(
                "table_list",
                tables,
                tables.size(),
                integerValue(data.get("matchedTotal")),
                text(data.get("databaseName"), MAX_IDENTIFIER_CHARS, limits),
                text(data.get("schemaName"), MAX_IDENTIFIER_CHARS, limits),
                limits.truncated
        );
    }

    private static TableDetailArtifact tableDetail(Map<String, Object> data, LimitState limits) {
        List<TableColumnArtifact> columns = new ArrayList<>();
        // A missing or non-list columns entry reads as empty, so the artifact gets an empty list.
        List<?> rawColumns = listValue(data.get("columns"));
        // The flag is set from the raw size before the sublist cut, so 130 columns keep 120 and
        // report truncation.
        if (rawColumns.size() > MAX_DETAIL_COLUMNS) {
            limits.truncated = true;
        }
        for (Object rawItem : rawColumns.subList(0, Math.min(rawColumns.size(), MAX_DETAIL_COLUMNS))) {
            Map<?, ?> column = mapValue(rawItem);
            // Entries that are not maps are skipped without flagging truncation.
            if (column == null) {
                continue;
            }
            String name = text(column.get("name"), MAX_IDENTIFIER_CHARS, limits);
            Object defaultValue = column.get("default");
            // nullable defaults to true when the key is absent, and a non-null default of a column
            // whose name AiToolSanitizer deems sensitive is replaced by *** instead of being
            // shown.
            columns.add(new TableColumnArtifact(
                    name,
                    text(column.get("type"), MAX_IDENTIFIER_CHARS, limits),
                    booleanOrDefault(column.get("nullable"), true),
                    AiToolSanitizer.isSensitiveName(name) && defaultValue != null
                            ? "***" : text(defaultValue, MAX_TEXT_CHARS, limits),
                    booleanValue(column.get("primaryKey")),
                    booleanValue(column.get("autoIncrement")),
                    text(column.get("comment"), MAX_TEXT_CHARS, limits)
            ));
        }

        List<TableIndexArtifact> indexes = new ArrayList<>();
        List<?> rawIndexes = listValue(data.get("indexes"));
        if (rawIndexes.size() > MAX_INDEXES) {
            limits.truncated = true;
        }
        for (Object rawItem : rawIndexes.subList(0, Math.min(rawIndexes.size(), MAX_INDEXES))) {
            Map<?, ?> index = mapValue(rawItem);
            if (index == null) {
                continue;
            }
            // Index column lists reuse the 120-column cap, so a long index list also flips the
            // shared flag.
            indexes.add(new TableIndexArtifact(
                    text(index.get("indexName"), MAX_IDENTIFIER_CHARS, limits),
                    booleanValue(index.get("unique")),
                    strings(index.get("columns"), MAX_DETAIL_COLUMNS, MAX_IDENTIFIER_CHARS, limits)
            ));
        }

        List<ForeignKeyArtifact> foreignKeys = new ArrayList<>();
        List<?> rawForeignKeys = listValue(data.get("foreignKeys"));
        if (rawForeignKeys.size() > MAX_FOREIGN_KEYS) {
            limits.truncated = true;
        }
        for (Object rawItem : rawForeignKeys.subList(0, Math.min(rawForeignKeys.size(), MAX_FOREIGN_KEYS))) {
            Map<?, ?> foreignKey = mapValue(rawItem);
            if (foreignKey == null) {
                continue;
            }
            foreignKeys.add(new ForeignKeyArtifact(
                    text(foreignKey.get("column"), MAX_IDENTIFIER_CHARS, limits),
                    text(foreignKey.get("referencedTable"), MAX_IDENTIFIER_CHARS, limits),
                    text(foreignKey.get("referencedColumn"), MAX_IDENTIFIER_CHARS, limits)
            ));
        }

        // columnCount is copied from the data as given, so it can exceed the number of columns
        // listed.
        return new TableDetailArtifact(
                "table_detail",
                text(data.get("tableName"), MAX_IDENTIFIER_CHARS, limits),
                text(data.get("tableComment"), MAX_TEXT_CHARS, limits),
                columns,
                integerValue(data.get("columnCount")),
                strings(data.get("primaryKeys"), MAX_DETAIL_COLUMNS, MAX_IDENTIFIER_CHARS, limits),
                indexes,
                foreignKeys,
                limits.truncated
        );
    }

    private static QueryResultArtifact queryResult(Map<String, Object> data, LimitState limits) {
        List<?> rawColumns = listValue(data.get("columns"));
        // The tool's own columnsTruncated flag also counts, even when 40 or fewer columns arrive.
        if (rawColumns.size() > MAX_QUERY_COLUMNS || booleanValue(data.get("columnsTruncated"))) {
            limits.truncated = true;
        }
        List<ColumnName> columns = new ArrayList<>();
        for (Object column : rawColumns.subList(0, Math.min(rawColumns.size(), MAX_QUERY_COLUMNS))) {
            // Each kept column keeps its raw name for looking up cells and its sanitized name as
            // the output key.
            String rawName = column == null ? null : String.valueOf(column);
            String safeName = text(column, MAX_IDENTIFIER_CHARS, limits);
            if (rawName != null && safeName != null) {
                columns.add(new ColumnName(rawName, safeName));
            }
        }

        // Rows are capped after columns, so a 300-row result keeps the first 200.
        List<?> rawRows = listValue(data.get("rows"));
        if (rawRows.size() > MAX_QUERY_ROWS) {
            limits.truncated = true;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object rawData : rawRows.subList(0, Math.min(rawRows.size(), MAX_QUERY_ROWS))) {
            Map<?, ?> rawRow = mapValue(rawData);
            if (rawRow == null) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            // Rows are rebuilt from the kept column list, so cells of dropped columns vanish and a
            // missing key yields a null cell.
            for (ColumnName column : columns) {
                Object value = rawRow.get(column.original());
                row.put(column.sanitized(), sanitizeCell(column.original(), value, limits));
            }
            rows.add(row);
        }

        // rowCount counts rows after non-map entries are skipped, not the raw list size.
        return new QueryResultArtifact(
                "query_result",
                columns.stream().map(ColumnName::sanitized).toList(),
                rows,
                rows.size(),
                integerValue(data.get("offset")),
                integerValue(data.get("limit")),
                longValue(data.get("totalRows")),
                longValue(data.get("executionTimeMs")),
                limits.truncated
        );
    }

    private static ExplainPlanArtifact explainPlan(Map<String, Object> data, LimitState limits) {
        List<?> rawNodes = listValue(data.get("nodes"));
        if (rawNodes.size() > MAX_PLAN_NODES) {
            limits.truncated = true;
        }
        List<ExplainNodeArtifact> nodes = new ArrayList<>();
        for (Object rawItem : rawNodes.subList(0, Math.min(rawNodes.size(), MAX_PLAN_NODES))) {
            Map<?, ?> node = mapValue(rawItem);
            if (node == null) {
                continue;
            }
            // rows becomes a Long and cost a Double only when the raw value is a number; otherwise
            // they are null.
            nodes.add(new ExplainNodeArtifact(
                    integerValue(node.get("depth")),
                    text(node.get("operation"), MAX_IDENTIFIER_CHARS, limits),
                    text(node.get("table"), MAX_IDENTIFIER_CHARS, limits),
                    text(node.get("accessType"), MAX_IDENTIFIER_CHARS, limits),
                    longValue(node.get("rows")),
                    decimalValue(node.get("cost")),
                    text(node.get("extra"), MAX_TEXT_CHARS, limits),
                    booleanValue(node.get("warn"))
            ));
        }
        // rawText gets the largest cap, 4000 characters.
        return new ExplainPlanArtifact(
                "explain_plan",
                text(data.get("dbType"), MAX_IDENTIFIER_CHARS, limits),
                nodes,
                nodes.size(),
                text(data.get("rawText"), MAX_RAW_PLAN_CHARS, limits),
                limits.truncated
        );
    }

    private static Object sanitizeCell(String columnName, Object value, LimitState limits) {
        // Masking goes by column name: any non-null value in a sensitive column becomes ***, while
        // null stays null.
        if (AiToolSanitizer.isSensitiveName(columnName)) {
            return value == null ? null : "***";
        }
        // Numbers and booleans keep their type; other values are stringified and capped via
        // sanitizeText at 300 characters, so a 350-character value flags truncation.
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return text(value, MAX_CELL_CHARS, limits);
    }

    private static List<String> strings(Object value, int maxItems, int maxChars, LimitState limits) {
        List<?> rawItems = listValue(value);
        if (rawItems.size() > maxItems) {
            limits.truncated = true;
        }
        List<String> result = new ArrayList<>();
        for (Object item : rawItems.subList(0, Math.min(rawItems.size(), maxItems))) {
            String text = text(item, maxChars, limits);
            // Null items are dropped, so the list may be shorter than the cap.
            if (text != null) {
                result.add(text);
            }
        }
        return result;
    }

    /** 经 {@link AiToolSanitizer} 除敏并按长度裁剪，超长时记录截断标记。 */
    private static String text(Object value, int maxChars, LimitState limits) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        // Blank strings are returned unchanged without sanitizing or flagging.
        if (text.isBlank()) {
            return text;
        }
        String sanitized = AiToolSanitizer.sanitizeText(text, maxChars);
        // Compared against the original length, so a 500-character comment with cap 500 is not
        // flagged but 501 is.
        if (text.length() > maxChars) {
            limits.truncated = true;
        }
        return sanitized;
    }

    private static List<?> listValue(Object value) {
        // Anything but a List becomes an immutable empty list, so callers can use size and subList
        // without null checks.
        return value instanceof List<?> list ? list : List.of();
    }

    private static Map<?, ?> mapValue(Object value) {
        // Returns null for non-maps; callers skip those entries.
        return value instanceof Map<?, ?> map ? map : null;
    }

    private static boolean booleanValue(Object value) {
        // Non-Boolean values go through parseBoolean on their string form, so TRUE gives true
        // while null or yes give false.
        return value instanceof Boolean bool ? bool : Boolean.parseBoolean(String.valueOf(value));
    }

    private static boolean booleanOrDefault(Object value, boolean fallback) {
        return value == null ? fallback : booleanValue(value);
    }

    private static Integer integerValue(Object value) {
        // Only Number instances convert; a string such as 5 in quotes yields null.
        return value instanceof Number number ? number.intValue() : null;
    }

    private static Long longValue(Object value) {
        return value instanceof Number number ? number.longValue() : null;
    }

    private static Double decimalValue(Object value) {
        return value instanceof Number number ? number.doubleValue() : null;
    }

    /**
     * Pairs the key used in the tool's row maps with the sanitized name used in the artifact.
     */
    private record ColumnName(String original, String sanitized) {
    }

    /**
     * Mutable flag shared by all helpers during one assemble call; a fresh instance per call keeps
     * results independent.
     */
    private static final class LimitState {
        private boolean truncated;

        private LimitState(boolean truncated) {
            this.truncated = truncated;
        }
    }

    /**
     * 结构化工具产物：把工具结果数据确定性裁剪为除敏后的只读结构。
     */
    public sealed interface Artifact permits TableListArtifact, TableDetailArtifact,
            QueryResultArtifact, ExplainPlanArtifact {
        /**
         * Each builder sets type to a fixed label such as query_result.
         */
        String type();

        boolean truncated();
    }

    /** 数据库表列表产物。 */
    public record TableListArtifact(
            String type,
            List<String> tables,
            int count,
            Integer matchedTotal,
            String databaseName,
            String schemaName,
            boolean truncated
    ) implements Artifact {
    }

    /** 表详情产物。 */
    public record TableDetailArtifact(
            String type,
            String tableName,
            String tableComment,
            List<TableColumnArtifact> columns,
            Integer columnCount,
            List<String> primaryKeys,
            List<TableIndexArtifact> indexes,
            List<ForeignKeyArtifact> foreignKeys,
            boolean truncated
    ) implements Artifact {
    }

    /** 表字段清单。 */
    public record TableColumnArtifact(
            String name,
            String type,
            boolean nullable,
            @JsonProperty("default") String defaultValue,
            boolean primaryKey,
            boolean autoIncrement,
            String comment
    ) {
        /**
         * Keeps the JSON key as default for the accessor, since default is a Java keyword and
         * cannot be the component name.
         */
        @JsonProperty("default")
        public String defaultValue() {
            return defaultValue;
        }
    }

    /** 数据库索引产物。 */
    public record TableIndexArtifact(
            String indexName,
            boolean unique,
            List<String> columns
    ) {
    }

    /** 数据库外键产物。 */
    public record ForeignKeyArtifact(
            String column,
            String referencedTable,
            String referencedColumn
    ) {
    }

    /** 只读查询结果产物。{@code rowCount} 取自实际返回的行数。 */
    public record QueryResultArtifact(
            String type,
            List<String> columns,
            List<Map<String, Object>> rows,
            int rowCount,
            Integer offset,
            Integer limit,
            Long totalRows,
            Long executionTimeMs,
            boolean truncated
    ) implements Artifact {
    }

    /** 执行计划产物。 */
    public record ExplainPlanArtifact(
            String type,
            String dbType,
            List<ExplainNodeArtifact> nodes,
            int nodeCount,
            String rawText,
            boolean truncated
    ) implements Artifact {
    }

    /** 执行计划节点产物。 */
    public record ExplainNodeArtifact(
            Integer depth,
            String operation,
            String table,
            String accessType,
            Long rows,
            Double cost,
            String extra,
            boolean warn
    ) {
    }
}
