/*
 * Runs one read-only SQL statement for the agent and returns a bounded result. execute reads sql,
 * offset and limit, then looks up the data source's dialect. requireSingleReadOnlyStatement splits
 * the text, insists on exactly one statement, checks its leading keyword after stripping comments,
 * and asks SqlSafetyGuardService to confirm it is read-only. The statement then runs
 * non-transactionally with an execution id and timeout taken from AiToolExecutionContext when set,
 * and toData caps columns, rows and cell length.
 */
package com.elravik.service.tool.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.elravik.dto.SqlExecuteDTO;
import com.elravik.dto.agent.AiToolDefinition;
import com.elravik.service.DataSourceService;
import com.elravik.service.SqlExecutorService;
import com.elravik.service.SqlSafetyGuardService;
import com.elravik.service.analyzer.SqlScriptSplitter;
import com.elravik.service.tool.AiTool;
import com.elravik.service.tool.AiToolArgumentException;
import com.elravik.service.tool.AiToolArguments;
import com.elravik.service.tool.AiToolContext;
import com.elravik.service.tool.AiToolExecutionContext;
import com.elravik.service.tool.AiToolResult;
import com.elravik.vo.DataSourceVO;
import com.elravik.vo.SqlResultVO;
import com.elravik.vo.SqlSafetyCheckVO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * 执行单条只读查询。整条链路安全优先：
 * <ol>
 *   <li>复用{@link SqlScriptSplitter}把语句按库方言切开，多语句直接拒绝</li>
 *   <li>复用{@link SqlSafetyGuardService} 做只读强校验，写操作/DDL 在到达数据库前就被拒</li>
 *   <li>非事务执行，绝不为 Agent 留下未提交的事务</li>
 * </ol>
 */
@Component
public class ExecuteSelectAiTool implements AiTool {

    public static final String NAME = "sql.execute_select";

    /**
     * Row window default and ceiling; they match the limit range advertised in definition and
     * enforced through optionalInt.
     */
    private static final int DEFAULT_LIMIT = 200;
    private static final int MAX_LIMIT = 1000;
    /**
     * Used only when the execution context supplies no positive timeout.
     */
    private static final int DEFAULT_TIMEOUT_SECS = 30;
    /**
     * Caps applied in toData: columns kept per row and characters kept per string cell.
     */
    private static final int MAX_COLUMNS = 40;
    private static final int MAX_CELL_CHARS = 300;

    /** 允许执行的语句头部，匹配前先去掉前导注释。 */
    private static final Pattern READ_ONLY_HEAD = Pattern.compile(
            "^\\s*(SELECT|WITH|SHOW|DESC|DESCRIBE|EXPLAIN|VALUES|TABLE)\\b",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern LEADING_COMMENTS = Pattern.compile(
            "^(\\s*(--[^\\n]*\\n|/\\*[\\s\\S]*?\\*/))*\\s*",
            Pattern.CASE_INSENSITIVE);

    private final SqlExecutorService sqlExecutorService;
    private final SqlSafetyGuardService sqlSafetyGuardService;
    private final SqlScriptSplitter sqlScriptSplitter;
    private final DataSourceService dataSourceService;

    @Override
    public AiToolDefinition definition() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("sql", Map.of(
                "type", "string",
                "description", "单条只读 SQL（SELECT/WITH/SHOW/DESCRIBE 等）。禁止多语句、写语句和 DDL。"));
        properties.put("offset", Map.of(
                "type", "integer",
                "description", "起始行偏移，默认 0",
                "minimum", 0));
        properties.put("limit", Map.of(
                "type", "integer",
                "description", "最多返回行数，默认 " + DEFAULT_LIMIT + "，上限 " + MAX_LIMIT,
                "minimum", 1,
                "maximum", MAX_LIMIT));

        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        schema.put("required", List.of("sql"));

        return new AiToolDefinition(
                NAME,
                "执行单条只读查询并返回有限行。写操作、DDL 和多语句会被拒绝。",
                schema,
                true,
                false,
                30_000L,
                12_000);
    }

    @Override
    public AiToolResult execute(AiToolContext context, JsonNode arguments) throws Exception {
        Long dataSourceId = AiToolContexts.requireDataSourceId(context);
        AiToolContexts.rejectConnectionOverride(arguments);
        String sql = AiToolArguments.requiredString(arguments, "sql");
        // The upper bound keeps offset plus limit within int range, since the largest offset plus
        // MAX_LIMIT equals Integer.MAX_VALUE.
        int offset = AiToolArguments.optionalInt(arguments, "offset", 0, 0, Integer.MAX_VALUE - MAX_LIMIT);
        int limit = AiToolArguments.optionalInt(arguments, "limit", DEFAULT_LIMIT, 1, MAX_LIMIT);

        // Null when the data source lookup fails; the splitter and guard then receive a null
        // dialect.
        String dbType = resolveDbType(dataSourceId);
        // 拆分后拒绝多语句和非只读语句。
        String singleSql = requireSingleReadOnlyStatement(sql, dbType);

        AiToolExecutionContext.SqlExecution execution = AiToolExecutionContext.currentSqlExecution();
        // Reuses a non-blank id from the current execution context; otherwise it generates
        // "agent-sql-" followed by a random UUID.
        String executionId = execution != null && execution.executionId() != null && !execution.executionId().isBlank()
                ? execution.executionId()
                : "agent-sql-" + UUID.randomUUID();
        int timeoutSecs = execution != null && execution.timeoutSecs() > 0
                ? execution.timeoutSecs()
                : DEFAULT_TIMEOUT_SECS;

        SqlExecuteDTO dto = new SqlExecuteDTO();
        dto.setDataSourceId(dataSourceId);
        dto.setDatabaseName(context.databaseName());
        dto.setSchemaName(context.schemaName());
        dto.setSql(singleSql);
        dto.setExecutionId(executionId);
        dto.setTimeoutSecs(timeoutSecs);
        dto.setOffset(offset);
        dto.setLimit(limit);
        // maxRows equals limit, so the executor is asked for no more than one page.
        dto.setMaxRows(limit);
        dto.setTransactional(false);

        SqlResultVO result = sqlExecutorService.executeSelect(dto);
        if (result == null) {
            return AiToolResult.error("TOOL_EXECUTION_FAILED", "查询未返回结果");
        }
        // Only an explicit false counts as failure; a null success flag proceeds to building the
        // result.
        if (Boolean.FALSE.equals(result.getSuccess())) {
            return AiToolResult.error("TOOL_EXECUTION_FAILED",
                    result.getMessage() == null ? "查询执行失败" : result.getMessage());
        }

        // The truncation passed here reflects rows only, while data.truncated also covers dropped
        // columns.
        return AiToolResult.ok(toData(result, offset, limit), buildSummary(result))
                .withTruncation(isTruncated(result, limit), 0, 0);
    }

    private String requireSingleReadOnlyStatement(String sql, String dbType) {
        // Splitting happens before any other check, so input like "SELECT 1; DROP TABLE t" is
        // rejected as two statements.
        List<String> statements = sqlScriptSplitter.split(dbType, sql);
        if (statements == null || statements.isEmpty()) {
            throw new AiToolArgumentException("SQL 为空");
        }
        if (statements.size() > 1) {
            throw new AiToolArgumentException(
                    "只允许执行单条查询语句，当前解析出 " + statements.size() + " 条");
        }
        // The returned statement keeps its comments; the stripped form only feeds the keyword
        // probe.
        String single = statements.get(0).trim();
        String headProbe = LEADING_COMMENTS.matcher(single).replaceFirst("");
        if (!READ_ONLY_HEAD.matcher(headProbe).find()) {
            throw new AiToolArgumentException("只允许执行只读查询（SELECT/WITH/SHOW/DESCRIBE 等）");
        }
        // The guard inspects the full statement after the keyword test passes. Only a non-null
        // result reporting not read-only rejects, with its reason appended when present.
        SqlSafetyCheckVO check = sqlSafetyGuardService.inspect(single, dbType);
        if (check != null && !check.isReadOnly()) {
            throw new AiToolArgumentException("检测到非只读语句，已拒绝执行"
                    + (check.getReason() == null ? "" : "：" + check.getReason()));
        }
        return single;
    }

    private String resolveDbType(Long dataSourceId) {
        try {
            DataSourceVO detail = dataSourceService.getDetail(dataSourceId);
            return detail == null ? null : detail.getDbType();
        } catch (Exception e) {
            return null;
        }
    }

    private Map<String, Object> toData(SqlResultVO result, int offset, int limit) {
        List<String> columns = result.getColumns() == null ? List.of() : result.getColumns();
        // With 55 columns, the first 40 are kept, and columnsTruncated plus totalColumns 55 are
        // added.
        boolean columnsTruncated = columns.size() > MAX_COLUMNS;
        List<String> keptColumns = columnsTruncated
                ? List.copyOf(columns.subList(0, MAX_COLUMNS)) : List.copyOf(columns);

        List<Map<String, Object>> rows = new ArrayList<>();
        List<Map<String, Object>> source = result.getData() == null ? List.of() : result.getData();
        // Each row is rebuilt over the kept columns in their order. A null row yields all-null
        // cells, and rows past limit are dropped.
        for (Map<String, Object> row : source) {
            if (rows.size() >= limit) {
                break;
            }
            Map<String, Object> kept = new LinkedHashMap<>();
            for (String column : keptColumns) {
                kept.put(column, clip(row == null ? null : row.get(column)));
            }
            rows.add(kept);
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("columns", keptColumns);
        data.put("rows", rows);
        data.put("rowCount", rows.size());
        data.put("offset", offset);
        data.put("limit", limit);
        if (result.getTotalRows() != null) {
            data.put("totalRows", result.getTotalRows());
        }
        if (result.getExecutionTime() != null) {
            data.put("executionTimeMs", result.getExecutionTime());
        }
        if (columnsTruncated) {
            data.put("columnsTruncated", true);
            data.put("totalColumns", columns.size());
        }
        data.put("truncated", isTruncated(result, limit) || columnsTruncated);
        return data;
    }

    /**
     * True when the executor flags truncation or returns at least limit rows. With limit 200,
     * exactly 200 rows counts as truncated because more may follow.
     */
    private boolean isTruncated(SqlResultVO result, int limit) {
        if (Boolean.TRUE.equals(result.getTruncated())) {
            return true;
        }
        List<Map<String, Object>> rows = result.getData();
        return rows != null && rows.size() >= limit;
    }

    /**
     * Only strings are clipped: a 500-character value becomes its first 300 characters plus "...",
     * and other types pass unchanged.
     */
    private Object clip(Object value) {
        if (value instanceof String text) {
            if (text.length() <= MAX_CELL_CHARS) {
                return text;
            }
            return text.substring(0, MAX_CELL_CHARS) + "...";
        }
        return value;
    }

    /**
     * Counts rows as the executor returned them, before toData's limit cap. Total rows and timing
     * are appended only when reported.
     */
    private String buildSummary(SqlResultVO result) {
        int rowCount = result.getData() == null ? 0 : result.getData().size();
        StringBuilder sb = new StringBuilder("返回 ").append(rowCount).append(" 行");
        if (result.getTotalRows() != null) {
            sb.append("，总计 ").append(result.getTotalRows()).append(" 行");
        }
        if (result.getExecutionTime() != null) {
            sb.append("，耗时 ").append(result.getExecutionTime()).append("ms");
        }
        return sb.toString();
    }

    /**
     * Constructor injection of the executor, safety guard, splitter and data source service.
     */
    public ExecuteSelectAiTool(final SqlExecutorService sqlExecutorService,
            final SqlSafetyGuardService sqlSafetyGuardService, final SqlScriptSplitter sqlScriptSplitter,
            final DataSourceService dataSourceService) {
        this.sqlExecutorService = sqlExecutorService;
        this.sqlSafetyGuardService = sqlSafetyGuardService;
        this.sqlScriptSplitter = sqlScriptSplitter;
        this.dataSourceService = dataSourceService;
    }

}
