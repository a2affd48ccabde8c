/*
 * Read-only tool that describes one table for the agent. execute takes the data source from the
 * session context, rejects connection overrides, reads the required tableName and fetches metadata
 * through MetadataService. The result is flattened into ordered maps of columns, primary keys,
 * indexes and foreign keys, each list capped. A single truncated flag is raised when any cap cut
 * data, and definition publishes the matching JSON schema.
 */
package com.elravik.service.tool.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.elravik.dto.agent.AiToolDefinition;
import com.elravik.service.MetadataService;
import com.elravik.service.tool.AiTool;
import com.elravik.service.tool.AiToolArguments;
import com.elravik.service.tool.AiToolContext;
import com.elravik.service.tool.AiToolResult;
import com.elravik.vo.TableVO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 查询单表结构：列、类型、可空、默认值、注释、主键，以及索引和外键。
 * 只读、只走已有元数据接口，绝不改动 DDL。
 */
@Component
public class DescribeTableAiTool implements AiTool {

    /**
     * Tool name the model uses to call this tool.
     */
    public static final String NAME = "metadata.table_detail";

    /**
     * Per-list caps on emitted entries; anything beyond them is dropped and reported through
     * truncated.
     */
    private static final int MAX_COLUMNS = 120;
    private static final int MAX_INDEXES = 40;
    private static final int MAX_FOREIGN_KEYS = 40;

    private final MetadataService metadataService;

    @Override
    public AiToolDefinition definition() {
        // LinkedHashMap keeps the schema's key order stable when the definition is serialized.
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("tableName", Map.of(
                "type", "string",
                "description", "表名，必须是当前数据库中存在的表"));

        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        schema.put("required", List.of("tableName"));

        return AiToolDefinition.readOnly(
                NAME,
                "查询单表结构：列（类型/是否可空/默认值/注释）、主键、索引、外键。"
                        + "写 SQL 前应先调用本工具确认真实列名。",
                schema,
                true);
    }

    @Override
    public AiToolResult execute(AiToolContext context, JsonNode arguments) throws Exception {
        Long dataSourceId = AiToolContexts.requireDataSourceId(context);
        AiToolContexts.rejectConnectionOverride(arguments);
        String tableName = AiToolArguments.requiredString(arguments, "tableName");

        // Database and schema come only from the context, never from arguments;
        // rejectConnectionOverride has already enforced that.
        TableVO table = metadataService.getTableDetail(dataSourceId, context.databaseName(), context.schemaName(), tableName);
        if (table == null) {
            // A missing table is returned as a tool error rather than thrown.
            return AiToolResult.error("TOOL_EXECUTION_FAILED", "表不存在: " + tableName);
        }

        boolean truncated = false;

        Map<String, Object> data = new LinkedHashMap<>();
        // Falls back to the requested name when the metadata omits one.
        data.put("tableName", table.getTableName() != null ? table.getTableName() : tableName);
        if (isPresent(table.getTableComment())) {
            data.put("tableComment", table.getTableComment());
        }

        List<TableVO.ColumnVO> columns = table.getColumns() == null ? List.of() : table.getColumns();
        List<Map<String, Object>> columnPayload = new ArrayList<>();
        List<String> primaryKeys = new ArrayList<>();
        // Primary keys are gathered from every column, even beyond the cap. With 150 columns, 120
        // are emitted and columnCount is 150, yet a key at position 130 still appears in
        // primaryKeys.
        int columnLimit = Math.min(columns.size(), MAX_COLUMNS);
        for (int i = 0; i < columns.size(); i++) {
            TableVO.ColumnVO column = columns.get(i);
            // Null column entries are skipped but still count toward columnCount and the index i.
            if (column == null) {
                continue;
            }
            if (Boolean.TRUE.equals(column.getPrimaryKey())) {
                primaryKeys.add(column.getColumnName());
            }
            if (i < columnLimit) {
                columnPayload.add(toColumn(column));
            }
        }
        // Equivalent to columns.size() > MAX_COLUMNS.
        if (columns.size() > columnLimit) {
            truncated = true;
        }
        data.put("columns", columnPayload);
        data.put("columnCount", columns.size());
        if (!primaryKeys.isEmpty()) {
            data.put("primaryKeys", primaryKeys);
        }

        List<TableVO.IndexVO> indices = table.getIndices() == null ? List.of() : table.getIndices();
        if (!indices.isEmpty()) {
            List<Map<String, Object>> indexPayload = new ArrayList<>();
            for (TableVO.IndexVO index : indices) {
                if (index == null) {
                    continue;
                }
                // The check sits after the null skip and before the add, so truncated is raised
                // only when a 41st non-null index exists. Exactly 40 indexes leave it false.
                if (indexPayload.size() >= MAX_INDEXES) {
                    truncated = true;
                    break;
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("indexName", index.getIndexName());
                // A null unique flag is reported as false.
                item.put("unique", Boolean.TRUE.equals(index.getUnique()));
                if (index.getColumnNames() != null) {
                    item.put("columns", index.getColumnNames());
                }
                indexPayload.add(item);
            }
            data.put("indexes", indexPayload);
        }

        List<TableVO.ForeignKeyVO> foreignKeys = table.getForeignKeys() == null
                ? List.of() : table.getForeignKeys();
        if (!foreignKeys.isEmpty()) {
            List<Map<String, Object>> fkPayload = new ArrayList<>();
            for (TableVO.ForeignKeyVO fk : foreignKeys) {
                if (fk == null) {
                    continue;
                }
                // Same cap rule as for indexes: truncation is flagged only when a non-null key
                // remains beyond the 40th.
                if (fkPayload.size() >= MAX_FOREIGN_KEYS) {
                    truncated = true;
                    break;
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("column", fk.getColumnName());
                item.put("referencedTable", fk.getReferencedTableName());
                item.put("referencedColumn", fk.getReferencedColumnName());
                fkPayload.add(item);
            }
            data.put("foreignKeys", fkPayload);
        }

        // Always present, so the model can tell a complete description from a clipped one.
        data.put("truncated", truncated);

        // Produces text such as "表 orders 共 12 列，主键 id". The column count includes skipped null
        // entries, and a marker is appended when anything was cut.
        String summary = "表 " + data.get("tableName") + " 共 " + columns.size() + " 列"
                + (primaryKeys.isEmpty() ? "，无主键" : "，主键 " + String.join(",", primaryKeys))
                + (truncated ? "（结构信息已裁剪）" : "");
        return AiToolResult.ok(data, summary).withTruncation(truncated, 0, 0);
    }

    private Map<String, Object> toColumn(TableVO.ColumnVO column) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", column.getColumnName());
        item.put("type", buildType(column));
        // Unknown nullability is reported as nullable.
        item.put("nullable", column.getNullable() == null || column.getNullable());
        if (isPresent(column.getDefaultValue())) {
            item.put("default", column.getDefaultValue());
        }
        if (Boolean.TRUE.equals(column.getPrimaryKey())) {
            item.put("primaryKey", true);
        }
        if (Boolean.TRUE.equals(column.getAutoIncrement())) {
            item.put("autoIncrement", true);
        }
        if (isPresent(column.getColumnComment())) {
            item.put("comment", column.getColumnComment());
        }
        return item;
    }

    /**
     * Appends size and scale only when positive. DECIMAL with size 10 and scale 2 gives
     * DECIMAL(10,2), and VARCHAR with size 255 and scale 0 gives VARCHAR(255). A missing type name
     * becomes UNKNOWN.
     */
    private String buildType(TableVO.ColumnVO column) {
        String type = column.getDataType() == null ? "UNKNOWN" : column.getDataType();
        Integer size = column.getColumnSize();
        Integer scale = column.getDecimalDigits();
        if (size != null && size > 0) {
            if (scale != null && scale > 0) {
                return type + "(" + size + "," + scale + ")";
            }
            return type + "(" + size + ")";
        }
        return type;
    }

    /**
     * Blank strings count as absent, so empty comments and defaults are omitted rather than
     * emitted as "".
     */
    private boolean isPresent(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Constructor injection of the metadata service used by execute.
     */
    public DescribeTableAiTool(final MetadataService metadataService) {
        this.metadataService = metadataService;
    }

}
