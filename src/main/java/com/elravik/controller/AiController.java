/*
 * Exposes the AI assistant's REST endpoints under /api/ai. Each synchronous endpoint logs only
 * sizes or ids, hands the request to the orchestrator service and wraps the reply in
 * Result.success, while each streaming endpoint returns the orchestrator's SseEmitter unwrapped.
 * The providers endpoint reads only the LLM gateway. Ask-data takes a longer path: it checks that
 * the data source is SQL-typed, runs executeWithSnapshot, then builds an answer from the analysis
 * plus table names, column names and follow-up prompts computed here from the snapshot. The
 * controller holds no mutable state, only the three injected services.
 */
package com.elravik.controller;

import com.elravik.common.BusinessException;
import com.elravik.common.Result;
import com.elravik.dto.AiAnalyzeResultDTO;
import com.elravik.dto.AiContextSnapshot;
import com.elravik.dto.AiDesignTableDTO;
import com.elravik.dto.AiExplainPlanDTO;
import com.elravik.dto.AiExplainSqlDTO;
import com.elravik.dto.AiFixSqlDTO;
import com.elravik.dto.AiGenerateIndexDTO;
import com.elravik.dto.AiGenerateNextQueryDTO;
import com.elravik.dto.AiInferGeneratorRulesDTO;
import com.elravik.dto.AiInlineCompleteDTO;
import com.elravik.dto.AiOptimizeSqlDTO;
import com.elravik.dto.AiRewriteSqlDTO;
import com.elravik.dto.AiRiskCheckSqlDTO;
import com.elravik.dto.AiSqlGenerateDTO;
import com.elravik.entity.DataSource;
import com.elravik.service.AiOrchestratorService;
import com.elravik.service.DataSourceService;
import com.elravik.service.LlmGatewayService;
import com.elravik.vo.AiAnalyzeResultVO;
import com.elravik.vo.AiAskDataResultVO;
import com.elravik.vo.AiDesignTableResultVO;
import com.elravik.vo.AiExplainPlanResultVO;
import com.elravik.vo.AiFixResultVO;
import com.elravik.vo.AiGenerateIndexResultVO;
import com.elravik.vo.AiGenerateNextQueryResultVO;
import com.elravik.vo.AiInferGeneratorRulesResultVO;
import com.elravik.vo.AiInlineCompleteResultVO;
import com.elravik.vo.AiOptimizeResultVO;
import com.elravik.vo.AiRewriteResultVO;
import com.elravik.vo.AiRiskCheckSqlResultVO;
import com.elravik.vo.AiSqlResultVO;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * AI SQL 助手控制器
 * 提供SQL生成、 SQL解释、SQL修复、结果分析、SQL优化、建表助手、规则推断、改写助手、补全、下一问生成、风险检测、执行计划分析、索引建议、提供商列表查询、SSE流式生成等功能。
 */
@Slf4j
@RestController
@RequestMapping("/api/ai")
@RequiredArgsConstructor
public class AiController {

    /**
     * Handles every AI task in this controller, both the plain and the streaming variants.
     */
    private final AiOrchestratorService aiOrchestratorService;
    /**
     * Used only by the providers endpoint.
     */
    private final LlmGatewayService llmGatewayService;
    /**
     * Used only by ask-data, to look up the stored database type of the requested data source.
     */
    private final DataSourceService dataSourceService;

    /**
     * 自然语言 → SQL 生成。
     *
     * @param dto 包含数据源ID的请求体
     * @return 生成的 SQL 结果
     */
    @PostMapping("/generate-sql")
    public Result<AiSqlResultVO> generateSql(@Valid @RequestBody AiSqlGenerateDTO dto) {
        // Only the data source id is logged, never the natural-language request itself.
        log.info("[ai] generateSql dataSourceId={}", dto.getDataSourceId());
        final AiSqlResultVO result = aiOrchestratorService.generateSql(dto);
        log.info("[ai] generateSql success sqlLength={}", result.getSql() != null ? result.getSql().length() : 0);
        return Result.success(result);
    }

    /**
     * SQL 解释。
     *
     * @param request 包含待解释 SQL 的 DTO
     * @return SQL 解释文本
     */
    @PostMapping("/explain-sql")
    public Result<String> explainSql(@Valid @RequestBody AiExplainSqlDTO request) {
        String sql = request.getSql();
        log.info("[ai] explainSql sqlLength={}", sql != null ? sql.length() : 0);
        // Unlike the other endpoints, this one unpacks the DTO and passes the SQL, provider and
        // schema context as separate arguments.
        final String result = aiOrchestratorService.explainSql(sql,
                request.getModelProvider(), request.getSchemaContext());
        // A null explanation is logged as length 0 and still returned inside a success Result.
        log.info("[ai] explainSql success resultLength={}", result != null ? result.length() : 0);
        return Result.success(result);
    }

    /**
     * SQL 修复。
     *
     * @param dto 包含待修复 SQL 的请求体
     * @return 修复后的 SQL 结果
     */
    @PostMapping("/fix-sql")
    public Result<AiFixResultVO> fixSql(@Valid @RequestBody AiFixSqlDTO dto) {
        log.info("[ai] fixSql sqlLength={}", dto.getSql() != null ? dto.getSql().length() : 0);
        final AiFixResultVO result = aiOrchestratorService.fixSql(dto);
        log.info("[ai] fixSql success fixed={}", result.getFixedSql() != null);
        return Result.success(result);
    }

    /**
     * SQL 执行结果分析。
     *
     * @param dto 包含 SQL 的请求体
     * @return 分析结果
     */
    @PostMapping("/analyze-result")
    public Result<AiAnalyzeResultVO> analyzeResult(@Valid @RequestBody AiAnalyzeResultDTO dto) {
        log.info("[ai] analyzeResult sqlLength={}", dto.getSql() != null ? dto.getSql().length() : 0);
        final AiAnalyzeResultVO result = aiOrchestratorService.analyzeResult(dto);
        log.info("[ai] analyzeResult success");
        return Result.success(result);
    }

    /**
     * SQL 优化建议。
     *
     * @param dto 包含待优化 SQL 的请求体
     * @return 优化建议及优化后的 SQL
     */
    @PostMapping("/optimize-sql")
    public Result<AiOptimizeResultVO> optimizeSql(@Valid @RequestBody AiOptimizeSqlDTO dto) {
        log.info("[ai] optimizeSql sqlLength={}", dto.getSql() != null ? dto.getSql().length() : 0);
        final AiOptimizeResultVO result = aiOrchestratorService.optimizeSql(dto);
        log.info("[ai] optimizeSql success hasOptimizedSql={}", result.getOptimizedSql() != null);
        return Result.success(result);
    }

    /**
     * 建表助手：根据自然语言描述生成建表结果。
     *
     * @param dto 包含表描述的请求体
     * @return 建表结果
     */
    @PostMapping("/design-table")
    public Result<AiDesignTableResultVO> designTable(@Valid @RequestBody AiDesignTableDTO dto) {
        log.info("[ai] designTable descriptionLength={}", dto.getDescription() != null ? dto.getDescription().length() : 0);
        final AiDesignTableResultVO result = aiOrchestratorService.designTable(dto);
        log.info("[ai] designTable success");
        return Result.success(result);
    }

    /**
     * AI 推断字段生成规则。
     */
    @PostMapping("/infer-generator-rules")
    public Result<AiInferGeneratorRulesResultVO> inferGeneratorRules(@Valid @RequestBody AiInferGeneratorRulesDTO dto) {
        log.info("[ai] inferGeneratorRules table={}", dto.getTableName());
        final AiInferGeneratorRulesResultVO result = aiOrchestratorService.inferGeneratorRules(dto);
        log.info("[ai] inferGeneratorRules success rulesCount={}", result.getRules() != null ? result.getRules().size() : 0);
        return Result.success(result);
    }

    /**
     * AI 改写 SQL。
     *
     * @param dto 包含原始 SQL 的请求体
     * @return 改写结果
     */
    @PostMapping("/rewrite-sql")
    public Result<AiRewriteResultVO> rewriteSql(@Valid @RequestBody AiRewriteSqlDTO dto) {
        log.info("[ai] rewriteSql sqlLength={}", dto.getSql() != null ? dto.getSql().length() : 0);
        final AiRewriteResultVO result = aiOrchestratorService.rewriteSql(dto);
        log.info("[ai] rewriteSql success");
        return Result.success(result);
    }

    /**
     * SQL 智能补全。
     *
     * @param dto 补全请求体
     * @return 补全建议
     */
    @PostMapping("/inline-complete")
    public Result<AiInlineCompleteResultVO> inlineComplete(@RequestBody AiInlineCompleteDTO dto) {
        // This endpoint logs at debug rather than info, and its body has no @Valid, so no bean
        // validation runs before the orchestrator receives it.
        log.debug("[ai] inlineComplete");
        final AiInlineCompleteResultVO result = aiOrchestratorService.inlineComplete(dto);
        // Null and empty completions are both logged as empty.
        log.debug("[ai] inlineComplete completionEmpty={}", result.getCompletion() == null || result.getCompletion().isEmpty());
        return Result.success(result);
    }

    /**
     * SQL 生成下一个查询建议。
     *
     * @param dto 包含意图的请求体
     * @return 下一个 SQL 建议
     */
    @PostMapping("/generate-next-query")
    public Result<AiGenerateNextQueryResultVO> generateNextQuery(@Valid @RequestBody AiGenerateNextQueryDTO dto) {
        log.info("[ai] generateNextQuery intentLength={}", dto.getIntent() != null ? dto.getIntent().length() : 0);
        final AiGenerateNextQueryResultVO result = aiOrchestratorService.generateNextQuery(dto);
        log.info("[ai] generateNextQuery success");
        return Result.success(result);
    }

    /**
     * SQL 风险检测。
     *
     * @param dto 包含待检测 SQL 的请求体
     * @return 风险检测结果
     */
    @PostMapping("/risk-check-sql")
    public Result<AiRiskCheckSqlResultVO> riskCheckSql(@Valid @RequestBody AiRiskCheckSqlDTO dto) {
        log.info("[ai] riskCheckSql sqlLength={}", dto.getSql() != null ? dto.getSql().length() : 0);
        final AiRiskCheckSqlResultVO result = aiOrchestratorService.riskCheckSql(dto);
        log.info("[ai] riskCheckSql success riskLevel={}", result.getRiskLevel());
        return Result.success(result);
    }

    /**
     * SQL 执行计划分析。
     *
     * @param dto 包含 SQL 的请求体
     * @return 执行计划分析结果
     */
    @PostMapping("/explain-plan")
    public Result<AiExplainPlanResultVO> explainPlan(@Valid @RequestBody AiExplainPlanDTO dto) {
        log.info("[ai] explainPlan sqlLength={}", dto.getSql() != null ? dto.getSql().length() : 0);
        final AiExplainPlanResultVO result = aiOrchestratorService.explainPlan(dto);
        log.info("[ai] explainPlan success");
        return Result.success(result);
    }

    /**
     * AI 索引建议。
     *
     * @param dto 包含 SQL 的请求体
     * @return 索引建议
     */
    @PostMapping("/generate-index")
    public Result<AiGenerateIndexResultVO> generateIndex(@Valid @RequestBody AiGenerateIndexDTO dto) {
        log.info("[ai] generateIndex sqlLength={}", dto.getSql() != null ? dto.getSql().length() : 0);
        final AiGenerateIndexResultVO result = aiOrchestratorService.generateIndex(dto);
        log.info("[ai] generateIndex success suggestionsCount={}", result.getSuggestions() != null ? result.getSuggestions().size() : 0);
        return Result.success(result);
    }

    /**
     * 列出所有可用的 AI 提供商。
     *
     * @return 包含默认提供商和可用提供商列表的数据
     */
    @GetMapping("/providers")
    public Result<Map<String, Object>> providers() {
        log.info("[ai] providers");
        // LinkedHashMap keeps defaultProvider ahead of providers in the serialized JSON.
        final Map<String, Object> data = new LinkedHashMap<>();
        data.put("defaultProvider", llmGatewayService.defaultProvider());
        data.put("providers", llmGatewayService.listProviders());
        // The count casts the stored value to String[], so it relies on listProviders returning an
        // array of that type.
        log.info("[ai] providers result providerCount={}", data.get("providers") != null ? ((String[]) data.get("providers")).length : 0);
        return Result.success(data);
    }

    // ==================== SSE 流式端点 ====================

    /**
     * 自然语言 → SQL 生成（SSE 流式输出）。
     *
     * @param dto 包含数据源ID的请求体
     * @return SSE 流
     */
    @PostMapping(value = "/generate-sql/stream", produces = "text/event-stream")
    public SseEmitter generateSqlStream(@Valid @RequestBody AiSqlGenerateDTO dto) {
        log.info("[ai] generateSqlStream dataSourceId={}", dto.getDataSourceId());
        // The emitter is returned as is, so the orchestrator controls event content, completion
        // and errors, and no Result wrapper applies.
        return aiOrchestratorService.generateSqlStream(dto);
    }

    /**
     * SQL 解释（SSE 流式输出）。
     *
     * @param request 包含待解释 SQL 的 DTO
     * @return SSE 流
     */
    @PostMapping(value = "/explain-sql/stream", produces = "text/event-stream")
    public SseEmitter explainSqlStream(@Valid @RequestBody AiExplainSqlDTO request) {
        log.info("[ai] explainSqlStream sqlLength={}", request.getSql() != null ? request.getSql().length() : 0);
        // Passes the same three fields in the same order as the non-streaming explainSql.
        return aiOrchestratorService.explainSqlStream(request.getSql(), request.getModelProvider(),
                request.getSchemaContext());
    }

    /**
     * 建表助手：根据自然语言描述生成建表结果（SSE 流式输出）。
     *
     * @param dto 包含表描述的请求体
     * @return SSE 流
     */
    @PostMapping(value = "/design-table/stream", produces = "text/event-stream")
    public SseEmitter designTableStream(@Valid @RequestBody AiDesignTableDTO dto) {
        log.info("[ai] designTableStream descriptionLength={}", dto.getDescription() != null ? dto.getDescription().length() : 0);
        return aiOrchestratorService.designTableStream(dto);
    }

    // ==================== 上下文快照端点 ====================

    /**
     * 接收结构化上下文快照，委托给编排器执行。
     *
     * @param snapshot 结构化上下文快照
     * @return 执行结果
     */
    @PostMapping("/execute")
    public Result<?> executeWithSnapshot(@RequestBody AiContextSnapshot snapshot) {
        log.info("[ai] executeWithSnapshot descriptionLength={}", snapshot.getDescription() != null ? snapshot.getDescription().length() : 0);
        // executeWithSnapshot returns Object, so the payload type inside Result depends on what
        // the orchestrator chose to run.
        final Object result = aiOrchestratorService.executeWithSnapshot(snapshot);
        log.info("[ai] executeWithSnapshot success");
        return Result.success(result);
    }

    /**
     * 问数接口：基于当前查询结果和自然语言问题进行分析。
     *
     * <p>仅支持 SQL 类数据源；复用编排器的 executeWithSnapshot，并把分析结果整理为问数结果。</p>
     *
     * @param snapshot 包含当前查询结果和问题的上下文快照
     * @return 问数结果
     */
    @PostMapping("/ask-data")
    public Result<AiAskDataResultVO> askData(@RequestBody AiContextSnapshot snapshot) {
        log.info("[ai] askData questionLength={}", snapshot.getQuestion() != null ? snapshot.getQuestion().length() : 0);
        // The type check runs before the clock starts and before any AI call, so a non-SQL source
        // fails with a 400 error without reaching the orchestrator.
        assertAskDataSqlSource(snapshot.getDataSourceId(), snapshot.getDbType());
        // Elapsed time covers the orchestrator call and the assembly below, not the data source
        // check.
        long startedAt = System.currentTimeMillis();
        final Object result = aiOrchestratorService.executeWithSnapshot(snapshot);
        // Only an AiAnalyzeResultVO gives structured fields. For any other result, analyzed is
        // null: the answer and chart suggestion become empty strings, and the raw response is
        // String.valueOf(result), which gives "null" when the result is null.
        AiAnalyzeResultVO analyzed = result instanceof AiAnalyzeResultVO analysisVo ? analysisVo : null;

        AiAskDataResultVO askDataResult = new AiAskDataResultVO();
        askDataResult.setAnswer(buildAskDataAnswer(analyzed));
        askDataResult.setRawResponse(analyzed != null ? analyzed.getRawResponse() : String.valueOf(result));
        askDataResult.setUsedTables(extractTables(snapshot));
        askDataResult.setUsedColumns(extractColumns(snapshot));
        // A null row count becomes 0. Otherwise the Long is narrowed with intValue.
        askDataResult.setRowCount(snapshot.getRowCount() != null ? snapshot.getRowCount().intValue() : 0);
        // The sample-row count decides both the range label and the confidence text, for example
        // 20 rows gives "前 20 行样例", and no rows gives the structure-only wording.
        int sampleRows = snapshot.getSampleRows() != null ? snapshot.getSampleRows().size() : 0;
        askDataResult.setSampleRowCount(sampleRows);
        askDataResult.setSampleRange(sampleRows > 0 ? "前 " + sampleRows + " 行样例" : "仅结构信息");
        askDataResult.setElapsedMs(System.currentTimeMillis() - startedAt);
        askDataResult.setConfidence(sampleRows > 0 ? "基于当前查询结果和样例数据" : "仅基于字段结构，置信度有限");
        askDataResult.setChartSuggestion(analyzed != null ? analyzed.getVisualizationSuggestions() : "");
        askDataResult.setFollowUps(buildFollowUps(snapshot));

        log.info("[ai] askData success rowCount={} sampleRows={}", askDataResult.getRowCount(), askDataResult.getSampleRowCount());
        return Result.success(askDataResult);
    }

    /**
     * The stored data source's type overrides the type sent in the request. The request type is
     * used only when no id is given or the id finds no record. A null result from either source
     * normalizes to an empty string and is rejected.
     */
    private void assertAskDataSqlSource(Long dataSourceId, String requestDbType) {
        String dbType = requestDbType;
        if (dataSourceId != null) {
            DataSource dataSource = dataSourceService.getById(dataSourceId);
            if (dataSource != null) {
                dbType = dataSource.getDbType();
            }
        }
        if (!isAskDataSqlType(dbType)) {
            throw new BusinessException(400, "AI 问数当前只支持 SQL 数据源，Redis/Kafka/MongoDB 请在对应工具中使用");
        }
    }

    private boolean isAskDataSqlType(String dbType) {
        // Normalization trims, upper-cases with the root locale and strips spaces, underscores and
        // hyphens, so " sql_server " becomes "SQLSERVER" and "postgre-sql" becomes "POSTGRESQL".
        String normalized = dbType == null ? "" : dbType.trim().toUpperCase(Locale.ROOT).replaceAll("[\\s_-]+", "");
        // Entries must be written already normalized, with no spaces, underscores, hyphens or
        // lower case, because only the normalized value is compared. Set.of builds an immutable
        // set on each call and would throw on a duplicate entry.
        Set<String> sqlTypes = Set.of(
                "MYSQL", "MARIADB", "POSTGRESQL", "POSTGRES", "SQLITE", "H2", "ORACLE", "SQLSERVER", "MSSQL",
                "DB2", "CLICKHOUSE", "HIVE", "DORIS", "STARROCKS", "DUCKDB", "OCEANBASE", "OPENGAUSS", "GAUSSDB",
                "KINGBASE", "DM", "DAMENG", "GBASE", "TIDB", "REDSHIFT", "PRESTO", "TRINO", "BIGQUERY", "KYLIN",
                "TDENGINE", "INFORMIX", "COCKROACH", "PERCONA", "PERCONASERVERFORMYSQL"
        );
        return sqlTypes.contains(normalized);
    }

    /**
     * Joins overview, findings and anomalies in that order, separated by a blank line, and skips
     * blank ones. The raw response is used only when all three are blank, and a null analysis
     * yields an empty answer.
     */
    private String buildAskDataAnswer(AiAnalyzeResultVO analyzed) {
        if (analyzed == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        if (hasText(analyzed.getOverview())) parts.add(analyzed.getOverview());
        if (hasText(analyzed.getFindings())) parts.add(analyzed.getFindings());
        if (hasText(analyzed.getAnomalies())) parts.add(analyzed.getAnomalies());
        if (parts.isEmpty() && hasText(analyzed.getRawResponse())) {
            parts.add(analyzed.getRawResponse());
        }
        return String.join("\n\n", parts);
    }

    /**
     * Drops null and blank names and removes duplicates, keeping the order of first occurrence. A
     * snapshot without columns gives an empty immutable list.
     */
    private List<String> extractColumns(AiContextSnapshot snapshot) {
        if (snapshot.getColumns() == null) return List.of();
        return snapshot.getColumns().stream()
                .map(AiContextSnapshot.ColumnStats::getName)
                .filter(this::hasText)
                .distinct()
                .toList();
    }

    /**
     * The snapshot's own table name comes first, then names found after FROM or JOIN in the
     * executed SQL, in order of appearance. Duplicates are skipped by exact match, so "Orders" and
     * "orders" are both kept.
     */
    private List<String> extractTables(AiContextSnapshot snapshot) {
        List<String> tables = new ArrayList<>();
        if (hasText(snapshot.getTableName())) {
            tables.add(snapshot.getTableName());
        }
        String sql = snapshot.getExecutedSql();
        if (hasText(sql)) {
            // The keyword match ignores case. The name may be wrapped in a backtick, a double
            // quote or square brackets, and may contain dots. A subquery such as "FROM (" does not
            // match, because "(" is outside the name characters.
            Matcher matcher = Pattern.compile("(?i)\\b(?:from|join)\\s+([`\"\\[]?[\\w.]+[`\"\\]]?)")
                    .matcher(sql);
            while (matcher.find()) {
                // Strips the quoting characters, so "FROM [dbo.orders] JOIN users" yields
                // "dbo.orders" and then "users".
                String table = matcher.group(1).replaceAll("[`\"\\[\\]]", "");
                if (hasText(table) && !tables.contains(table)) {
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    /**
     * Adds at most one time-based and one region-based suggestion, each from the first matching
     * column, then two fixed ones, so the list holds two to four items. For columns order_id,
     * created_at and city, it returns the 7-day summary by created_at, the split by city, and the
     * two fixed prompts.
     */
    private List<String> buildFollowUps(AiContextSnapshot snapshot) {
        List<String> columns = extractColumns(snapshot);
        List<String> followUps = new ArrayList<>();
        columns.stream()
                .filter(c -> c.matches("(?i).*(date|time|day|month|created|updated|日期|时间).*"))
                .findFirst()
                .ifPresent(c -> followUps.add("只看最近 7 天，并按 " + c + " 汇总"));
        columns.stream()
                .filter(c -> c.matches("(?i).*(city|region|province|area|地区|区域|城市).*"))
                .findFirst()
                .ifPresent(c -> followUps.add("再按 " + c + " 拆分"));
        followUps.add("把异常记录展开");
        followUps.add("生成下一步筛选 SQL");
        // distinct and limit(4) bound the list, and the fixed prompts are never the ones cut,
        // since at most four items can be built.
        return followUps.stream().distinct().limit(4).toList();
    }

    /**
     * A whitespace-only string counts as having no text.
     */
    private boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
