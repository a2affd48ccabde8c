/*
 * Returns a static execution plan for one read-only SQL statement, run against the data source
 * bound to the tool context. execute first resolves the data source type and returns
 * TOOL_UNSUPPORTED early for the types in UNSUPPORTED_DB_TYPES. requireSingleReadOnlyStatement
 * then splits and checks the SQL before ExplainPlanService.explain receives it. While explain
 * runs, a shared watcher polls every 10 ms and asks the shared execution registry, once, to cancel
 * the execution id if the calling thread is interrupted or the context is cancelled or expired.
 * Plan nodes and raw text are capped, then returned with a truncated flag and a summary.
 */
package com.elravik.service.tool.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.elravik.dto.SqlExecuteDTO;
import com.elravik.dto.agent.AiToolDefinition;
import com.elravik.enums.DbTypeEnum;
import com.elravik.service.DataSourceService;
import com.elravik.service.ExplainPlanService;
import com.elravik.service.SqlExecutionRegistries;
import com.elravik.service.SqlExecutionRegistry;
import com.elravik.service.SqlSafetyGuardService;
import com.elravik.service.analyzer.SqlScriptSplitter;
import com.elravik.service.tool.AiTool;
import com.elravik.service.tool.AiToolArgumentException;
import com.elravik.service.tool.AiToolArguments;
import com.elravik.service.tool.AiToolContext;
import com.elravik.service.tool.AiToolExecutionContext;
import com.elravik.service.tool.AiToolResult;
import com.elravik.service.tool.AiToolSanitizer;
import com.elravik.vo.DataSourceVO;
import com.elravik.vo.ExplainPlanVO;
import com.elravik.vo.SqlSafetyCheckVO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * <strong>只读</strong>的 SQL 执行计划 Agent 工具。
 *
 * <p>这里调用的是 {@link ExplainPlanService#explain(SqlExecuteDTO)}，对应普通 {@code EXPLAIN}；
 * 拒绝 {@code EXPLAIN ANALYZE}（它会<strong>真正执行</strong>查询）。
 *
 * <p>安全收敛：
 * <ul>
 *   <li>拒绝 {@code EXPLAIN ANALYZE}；</li>
 *   <li>SQL 必须是单条只读语句；</li>
 *   <li>经 {@link SqlSafetyGuardService} 再校验，非只读判定直接拒绝；</li>
 *   <li>{@link AiToolContexts#rejectConnectionOverride(JsonNode)}：拒绝入参中的连接覆盖；
 *       连接只用上下文绑定的数据源，库 / schema 取自 {@link AiToolContext}；</li>
 *   <li>Redis / {@code MONGODB_NATIVE} 不送达 {@link ExplainPlanService}，
 *       直接返回 {@code TOOL_UNSUPPORTED}。</li>
 * </ul>
 *
 * <p>入参只有 {@code sql}（必填）；{@code dataSourceId} 不在入参中暴露。
 */
@Component
@RequiredArgsConstructor
public class ExplainQueryAiTool implements AiTool {

    public static final String NAME = "sql.explain";

    /** 扁平化执行计划最多输出多少个节点（防巨型计划打爆上下文）。 */
    private static final int MAX_NODES = 60;

    /** rawText 最多保留的字符数。 */
    private static final int MAX_RAW_CHARS = 4000;
    private static final int DEFAULT_TIMEOUT_SECS = 30;

    /**
     * Cancel requests are keyed by executionId, so the watcher must use the same id that is set on
     * the DTO passed to explain.
     */
    private static final SqlExecutionRegistry EXECUTION_REGISTRY = SqlExecutionRegistries.shared();
    /**
     * A single scheduler thread serves every call, and its polling tasks run one at a time. The
     * thread is a daemon, so it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService CANCELLATION_WATCHER =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "sql-explain-cancellation");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * 不支持 EXPLAIN 的数据源类型。命中则返回 TOOL_UNSUPPORTED。
     */
    private static final Set<DbTypeEnum> UNSUPPORTED_DB_TYPES = Set.of(
            DbTypeEnum.MONGODB_NATIVE,
            DbTypeEnum.REDIS
    );

    /* ---------- SQL 拒绝判定 ---------- */
    private static final String SQL_TRIVIA = "(?:(?:\\s+)|(?:--[^\\n]*(?:\\n|$))|(?:/\\*[\\s\\S]*?\\*/))*";
    /**
     * The keyword must stand as a whole word, so "select 1" matches and "SELECTX" does not.
     * Because of the ^ anchor, the input must have its leading comments stripped first.
     */
    private static final Pattern READ_ONLY_HEAD = Pattern.compile(
            "^\\s*(SELECT|WITH|SHOW|DESC|DESCRIBE|VALUES|TABLE)\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPLAIN_ANALYZE_HEAD = Pattern.compile(
            "^EXPLAIN\\b" + SQL_TRIVIA + "(?:ANALYZE\\b|\\([^)]*\\bANALYZE\\b[^)]*\\))",
            Pattern.CASE_INSENSITIVE);
    /**
     * This consumes only the keyword and the whitespace or comments after it. For "EXPLAIN (FORMAT
     * JSON) SELECT 1" the remainder starts with "(", which then fails READ_ONLY_HEAD.
     */
    private static final Pattern STATIC_EXPLAIN_PREFIX = Pattern.compile(
            "^EXPLAIN\\b" + SQL_TRIVIA,
            Pattern.CASE_INSENSITIVE);
    /**
     * This strips leading whitespace, block comments and "--" comments that end in a newline. A
     * "--" comment with no newline after it stays in place.
     */
    private static final Pattern LEADING_COMMENTS =
            Pattern.compile("^(\\s*(--[^\\n]*\\n|/\\*[\\s\\S]*?\\*/))*\\s*", Pattern.CASE_INSENSITIVE);

    private final ExplainPlanService explainPlanService;
    private final SqlSafetyGuardService sqlSafetyGuardService;
    private final SqlScriptSplitter sqlScriptSplitter;
    private final DataSourceService dataSourceService;

    @Override
    public AiToolDefinition definition() {
        // Only sql is exposed, so the model cannot supply a data source id through the schema.
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("sql", Map.of(
                "type", "string",
                "description", "单条只读 SQL。仅生成静态执行计划，禁止 EXPLAIN ANALYZE，不会执行查询本身。"
        ));
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", props);
        schema.put("required", List.of("sql"));
        return AiToolDefinition.readOnly(NAME,
                "获取单条只读 SQL 的静态执行计划；禁止 EXPLAIN ANALYZE，不会重执行查询。",
                schema, true);
    }

    @Override
    public AiToolResult execute(AiToolContext ctx, JsonNode args) throws Exception {
        // dataSourceId 必须来自 ctx；不在入参 schema 暴露——拦截入参中的连接覆盖项。
        Long dsId = AiToolContexts.requireDataSourceId(ctx);
        // This runs before the SQL is read, so an override attempt is rejected even when the SQL
        // is valid.
        AiToolContexts.rejectConnectionOverride(args);
        String sql = AiToolArguments.requiredString(args, "sql");

        // 解析数据源类型（查不到为 null）
        String dbType = resolveDbType(dsId);

        // Redis/MongoDB 这类不支持 EXPLAIN 的数据源，不下发 EXPLAIN 请求。
        if (dbType != null) {
            try {
                // The type check comes before any SQL validation, so for MONGODB_NATIVE or REDIS
                // even malformed SQL gets TOOL_UNSUPPORTED rather than an argument error.
                if (UNSUPPORTED_DB_TYPES.contains(
                        DbTypeEnum.fromName(dbType))) {
                    return AiToolResult.error("TOOL_UNSUPPORTED",
                            "当前数据库类型 " + dbType + " 不支持执行计划");
                }
            } catch (IllegalArgumentException ignore) {
                // 未知 dbType：放行，让 ExplainPlanService 按自身逻辑处理
            }
        }

        // SQL 收敛（在送达业务前把关键判定做完）
        String statement = requireSingleReadOnlyStatement(sql, dbType);

        AiToolExecutionContext.SqlExecution execution = AiToolExecutionContext.currentSqlExecution();
        // A missing or blank id gets a fresh "agent-explain-<uuid>"; otherwise the trimmed
        // existing id is reused so it matches the id the execution context already carries.
        String executionId = execution == null || execution.executionId() == null
                || execution.executionId().isBlank()
                ? "agent-explain-" + UUID.randomUUID()
                : execution.executionId().trim();
        // A missing or non-positive timeout falls back to DEFAULT_TIMEOUT_SECS. For example, 0
        // becomes 30 and 45 stays 45.
        int timeoutSecs = execution == null || execution.timeoutSecs() <= 0
                ? DEFAULT_TIMEOUT_SECS
                : execution.timeoutSecs();
        // 构造 SqlExecuteDTO：库 / schema 取自上下文，SQL 为校验后的静态语句。
        SqlExecuteDTO dto = new SqlExecuteDTO();
        dto.setDataSourceId(dsId);
        // Database and schema names come only from the context and may be null.
        dto.setDatabaseName(ctx.databaseName());
        dto.setSchemaName(ctx.schemaName());
        dto.setSql(statement);
        dto.setExecutionId(executionId);
        dto.setTimeoutSecs(timeoutSecs);

        // 后台轮询：线程中断、上下文取消或过期时，经执行注册表请求取消一次。
        // 非预期异常归一为 TOOL_UNSUPPORTED，并清洗异常消息。
        ExplainPlanVO plan;
        // The owner thread is captured here because the watcher runs on another thread and must
        // test whether this one has been interrupted.
        Thread ownerThread = Thread.currentThread();
        // compareAndSet keeps cancelOrRemember to at most one call per execution, even though the
        // poll repeats every 10 ms.
        AtomicBoolean cancellationForwarded = new AtomicBoolean(false);
        // The first poll runs after 10 ms, and each later poll runs 10 ms after the previous one
        // finishes.
        ScheduledFuture<?> cancellationWatch = CANCELLATION_WATCHER.scheduleWithFixedDelay(
                () -> {
                    boolean cancelled = ownerThread.isInterrupted()
                            || ctx.cancelled() || ctx.expired();
                    if (cancelled && cancellationForwarded.compareAndSet(false, true)) {
                        EXECUTION_REGISTRY.cancelOrRemember(executionId);
                    }
                },
                10, 10, TimeUnit.MILLISECONDS);
        try {
            plan = explainPlanService.explain(dto);
        } catch (AiToolArgumentException e) {
            // 参数错误原样抛出
            throw e;
        } catch (Exception e) {
            // 其他异常：归一为 TOOL_UNSUPPORTED。
            return AiToolResult.error("TOOL_UNSUPPORTED",
                    "获取执行计划失败，当前数据库可能不支持: "
                            + AiToolSanitizer.sanitize(e.getMessage()));
        } finally {
            // This runs on every exit path, including the early return in the catch. cancel(false)
            // stops further polls without interrupting one that is already running.
            cancellationWatch.cancel(false);
        }

        // 空 plan（无节点且无原始文本）归一为 TOOL_UNSUPPORTED。
        boolean emptyPlan = plan == null
                || ((plan.getNodes() == null || plan.getNodes().isEmpty())
                && (plan.getRawText() == null || plan.getRawText().isBlank()));
        // A plan counts as empty only when it is null or has neither nodes nor non-blank raw text.
        // A plan with raw text but no nodes goes through.
        if (emptyPlan) {
            return AiToolResult.error("TOOL_UNSUPPORTED",
                    "当前数据库未返回执行计划" + (dbType == null ? "" : "（" + dbType + "）"));
        }

        // 已拍平的节点转为 list，最大节点与原始文本都做裁剪。
        boolean truncated = false;
        List<Map<String, Object>> nodes = new ArrayList<>();
        if (plan.getNodes() != null) {
            // flatten returns true when it stopped at MAX_NODES with non-null nodes still left.
            truncated = flatten(plan.getNodes(), nodes);
        }
        String raw = plan.getRawText();
        // For example, 5000 characters of raw text become the first 4000 plus "...", and truncated
        // is set to true.
        if (raw != null && raw.length() > MAX_RAW_CHARS) {
            raw = raw.substring(0, MAX_RAW_CHARS) + "...";
            truncated = true;
        }

        Map<String, Object> data = new LinkedHashMap<>();
        if (dbType != null) {
            data.put("dbType", dbType);
        }
        data.put("nodes", nodes);
        // nodeCount counts the nodes kept, at most MAX_NODES, not the plan's full node count.
        data.put("nodeCount", nodes.size());
        // rawText is left out of the result when it is null or blank.
        if (raw != null && !raw.isBlank()) {
            data.put("rawText", raw);
        }
        data.put("staticOnly", true);
        data.put("queryTimeoutSeconds", timeoutSecs);
        data.put("cancellationSupported", true);
        data.put("cancellationLimitation", "已接入 Statement.cancel；实际效果仍取决于 JDBC driver 支持");
        data.put("truncated", truncated);

        String summary = "静态执行计划包含 " + nodes.size() + " 个节点"
                + (truncated ? "（已裁剪）" : "")
                + "；staticOnly=true，JDBC 超时 " + timeoutSecs + " 秒，支持运行中请求 JDBC 取消";
        return AiToolResult.ok(data, summary).withTruncation(truncated, 0, 0);
    }

    /* ---------- 内部小工具 ---------- */

    /**
     * 把 {@link ExplainPlanService} 已拍平的节点（带 depth）转为 list，不再展开 children。
     *
     * <p>节点上限：累计 {@code target.size() >= MAX_NODES} 时在加入前立即返回 {@code true}，
     * 调用方据返回值给 {@code truncated=true}。
     */
    private boolean flatten(List<ExplainPlanVO.PlanNode> nodes, List<Map<String, Object>> out) {
        // The input is already flat with depths, so it is copied in the given order and children
        // are not walked.
        for (ExplainPlanVO.PlanNode n : nodes) {
            // Null nodes are skipped and do not count toward MAX_NODES.
            if (n == null) {
                continue;
            }
            // 加入前的硬 cap：达到上限即停。
            if (out.size() >= MAX_NODES) {
                // The cap is checked before each add, so exactly 60 non-null nodes returns false,
                // and a 61st non-null node returns true.
                return true;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            // depth and operation are always written, even when null; the other fields are written
            // only when present.
            item.put("depth", n.getDepth());
            item.put("operation", n.getOperation());
            if (n.getTable() != null) {
                item.put("table", n.getTable());
            }
            if (n.getType() != null) {
                // The node's type is published under the key accessType.
                item.put("accessType", n.getType());
            }
            if (n.getRows() != null) {
                item.put("rows", n.getRows());
            }
            if (n.getCost() != null) {
                item.put("cost", n.getCost());
            }
            if (n.getExtra() != null && !n.getExtra().isBlank()) {
                item.put("extra", n.getExtra());
            }
            if (n.isWarn()) {
                item.put("warn", true);
            }
            out.add(item);
        }
        return false;
    }

    /** 解析 SQL：单条 + 只读 + 非 EXPLAIN ANALYZE（不执行查询本身）+ Guard 兜底。 */
    private String requireSingleReadOnlyStatement(String sql, String dbType) {
        // The split follows the dbType dialect; dbType may be null when the data source type was
        // not resolved.
        java.util.List<String> stmts = sqlScriptSplitter.split(dbType, sql);
        if (stmts == null || stmts.isEmpty()) {
            throw new AiToolArgumentException("SQL 为空");
        }
        // For example, when the splitter yields two statements for "SELECT 1; SELECT 2", the
        // message reports the count 2.
        if (stmts.size() > 1) {
            throw new AiToolArgumentException("只允许分析单条语句，当前解析出 " + stmts.size() + " 条");
        }
        String s = stmts.get(0).trim();

        // 拒绝 EXPLAIN ANALYZE：它会真正执行查询。
        // 先剥掉前导注释/空白，再做 EXPLAIN ANALYZE / EXPLAIN 的判定。
        String headProbe = LEADING_COMMENTS.matcher(s).replaceFirst("");
        // The check runs on headProbe, so a leading comment cannot hide EXPLAIN ANALYZE.
        if (EXPLAIN_ANALYZE_HEAD.matcher(headProbe).find()) {
            throw new AiToolArgumentException(
                    "禁止 EXPLAIN ANALYZE：该工具绝不执行查询本身");
        }

        // 剥掉静态 EXPLAIN 前缀，使只读判定落到核心语句上。
        String core = STATIC_EXPLAIN_PREFIX.matcher(headProbe).replaceFirst("").trim();
        // For example, "EXPLAIN SELECT 1" leaves core "SELECT 1", which differs, so the prefix
        // flag is true. A bare "EXPLAIN" leaves an empty core and is rejected on the next line.
        boolean hadExplainPrefix = !core.equals(headProbe.trim());
        if (hadExplainPrefix && core.isBlank()) {
            throw new AiToolArgumentException("EXPLAIN 后缺少查询语句");
        }

        // 只读保险：剥去静态 EXPLAIN 前缀后的核心语句必须是只读（SELECT/WITH 等）。
        String probeBase = hadExplainPrefix ? core : s;
        // When there was no prefix, probeBase is the trimmed statement, which can still start with
        // comments, so they are stripped before the keyword test.
        String probe = LEADING_COMMENTS.matcher(probeBase).replaceFirst("");
        if (!READ_ONLY_HEAD.matcher(probe).find()) {
            throw new AiToolArgumentException("只允许分析只读查询（SELECT/WITH 等）");
        }

        // 再经安全守卫兜底。
        SqlSafetyCheckVO check = sqlSafetyGuardService.inspect(probeBase, dbType);
        // A null result from the guard passes; only an explicit non-read-only verdict rejects the
        // statement.
        if (check != null && !check.isReadOnly()) {
            throw new AiToolArgumentException("检测到非只读语句，已拒绝分析"
                    + (check.getReason() == null ? "" : "：" + check.getReason()));
        }
        // The statement goes to ExplainPlanService without any EXPLAIN prefix. When there was no
        // prefix, it keeps its leading comments.
        return probeBase;
    }

    /** 解析数据源的 dbType（用于不支持 EXPLAIN 的类型早退）。查不到返回 null。 */
    private String resolveDbType(Long dataSourceId) {
        // Any failure looking up the data source yields null. The type gate is then skipped, and
        // null is passed to the splitter and the guard.
        try {
            DataSourceVO ds = dataSourceService.getDetail(dataSourceId);
            return ds == null ? null : ds.getDbType();
        } catch (Exception e) {
            // 数据源详情查不到不阻断 EXPLAIN。
            return null;
        }
    }
}
