/*
 * Turns each AI-assisted database request into a prompt from PromptTemplateService, sends it
 * through LlmGatewayService, and parses the model's text back into structured result objects.
 * Blocking operations run inside recordMetric, which records latency and success or failure under
 * a function name. SQL generation and result analysis also persist a chat history row. Streaming
 * variants return an SseEmitter at once and push token, complete or error events from gateway
 * callbacks, with a one-shot flag so each stream is measured once. executeWithSnapshot picks one
 * operation from whichever snapshot fields are set, and a hand-written DDL parser turns generated
 * CREATE TABLE text into table and column descriptions.
 */
package com.elravik.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.dto.AiAnalyzeResultDTO;
import com.elravik.dto.AiContextSnapshot;
import com.elravik.dto.AiDesignTableDTO;
import com.elravik.dto.AiExplainPlanDTO;
import com.elravik.dto.AiFixSqlDTO;
import com.elravik.dto.AiGenerateIndexDTO;
import com.elravik.dto.AiGenerateNextQueryDTO;
import com.elravik.dto.AiInferGeneratorRulesDTO;
import com.elravik.dto.AiInlineCompleteDTO;
import com.elravik.dto.AiOptimizeSqlDTO;
import com.elravik.dto.AiRewriteSqlDTO;
import com.elravik.dto.AiRiskCheckSqlDTO;
import com.elravik.dto.AiSqlGenerateDTO;
import com.elravik.entity.AiChatHistory;
import com.elravik.enums.DbTypeEnum;
import com.elravik.service.AiChatHistoryService;
import com.elravik.service.AiMetricsService;
import com.elravik.service.AiOrchestratorService;
import com.elravik.service.LlmGatewayService;
import com.elravik.service.PromptTemplateService;
import com.elravik.service.SqlSafetyGuardService;
import com.elravik.utils.AiDdlValidator;
import com.elravik.utils.AiResponseParser;
import com.elravik.vo.AiAnalyzeResultVO;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Lombok builds a constructor over the six final collaborators, and Spring uses it to inject them.
 * The class keeps no per-request fields, so everything request-specific lives in locals and lambda
 * captures.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class AiOrchestratorServiceImpl implements AiOrchestratorService {

    private final LlmGatewayService llmGatewayService;
    private final PromptTemplateService promptTemplateService;
    private final SqlSafetyGuardService sqlSafetyGuardService;
    /**
     * One Jackson mapper serves several jobs: it serializes DTOs and prompt context, encodes each
     * streamed token as a JSON string, and parses the JSON answers for rule inference, risk check,
     * plan explanation and index generation.
     */
    private final ObjectMapper objectMapper;
    private final AiMetricsService aiMetricsService;
    private final AiChatHistoryService aiChatHistoryService;

    /**
     * Execute an AI operation and record metrics. On success records a success entry; on failure
     * records a failure entry with error type and message, then rethrows the exception.
     */
    private <T> T recordMetric(String function, String provider, String dbType, Supplier<T> action) {
        // Timing starts before the supplier runs, so the recorded duration covers the model call
        // plus all parsing and any history saving done inside the lambda.
        long start = System.currentTimeMillis();
        try {
            T result = action.get();
            aiMetricsService.record(function, provider, dbType,
                    System.currentTimeMillis() - start, true, null, null);
            return result;
        } catch (Exception e) {
            String errorType = e.getClass().getSimpleName();
            aiMetricsService.record(function, provider, dbType,
                    System.currentTimeMillis() - start, false, errorType, e.getMessage());
            throw e;
        }
    }

    /**
     * 保存 AI 对话历史到数据库（异常不影响主流程）
     */
    private void saveAiChatHistory(String scene, String question, String answer,
                                    Object contextSnapshot, String modelProvider,
                                    String status, String errorMsg, long durationMs) {
        try {
            AiChatHistory history = new AiChatHistory();
            // Every row is stored under user id 0 with a freshly generated session id, so no two
            // saved calls share a session.
            history.setUserId(0L);
            // A UUID string without dashes has 32 hex digits, and the first 16 of them are kept as
            // the session id.
            history.setSessionId(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            history.setScene(scene);
            history.setQuestion(question);
            history.setAnswer(answer);
            if (contextSnapshot != null) {
                // If Jackson cannot serialize the context, the row is stored with no snapshot
                // rather than abandoning the save.
                try {
                    history.setContextSnapshot(objectMapper.writeValueAsString(contextSnapshot));
                } catch (Exception e) {
                    history.setContextSnapshot(null);
                }
            }
            history.setModelProvider(modelProvider);
            history.setStatus(status);
            history.setErrorMsg(errorMsg);
            // Narrowing to int keeps durations exact up to Integer.MAX_VALUE milliseconds, about
            // 24.8 days.
            history.setDurationMs((int) durationMs);
            aiChatHistoryService.save(history);
        } catch (Exception e) {
            log.warn("Save ai chat history failed: {}", e.getMessage());
        }
    }

    @Override
    public AiSqlResultVO generateSql(AiSqlGenerateDTO dto) {
        // start is taken outside recordMetric and read inside the lambda. The stored history
        // duration covers prompt building, the model call and the safety check, but not the
        // history save itself.
        long start = System.currentTimeMillis();
        return recordMetric("generateSql", dto.getModelProvider(), dto.getDbType(), () -> {
            String dbType = dto.getDbType();
            boolean isMongo = isMongo(dbType);
            // Accepts REDIS in any letter case, the same rule isRedis applies.
            boolean isRedis = "REDIS".equalsIgnoreCase(dbType) || "Redis".equals(dbType);
            String userPrompt;
            String systemPrompt;
            // Mongo is tested before Redis. Every name that is neither gets the SQL prompt pair,
            // including names DbTypeEnum does not recognise.
            if (isMongo) {
                userPrompt = promptTemplateService.buildGenerateMongoPrompt(dto);
                systemPrompt = promptTemplateService.getGenerateMongoSystemPrompt();
            } else if (isRedis) {
                userPrompt = promptTemplateService.buildGenerateRedisPrompt(dto);
                systemPrompt = promptTemplateService.getGenerateRedisSystemPrompt();
            } else {
                userPrompt = promptTemplateService.buildGenerateSqlPrompt(dto);
                systemPrompt = promptTemplateService.getGenerateSqlSystemPrompt();
            }
            // Unlike the other blocking calls, this one passes -1 and the caller's temperature to
            // chatWithUsage. The usage figures it returns are copied into the result.
            LlmGatewayService.ChatResult chatResult = llmGatewayService.chatWithUsage(systemPrompt, userPrompt, dto.getModelProvider(), -1, dto.getTemperature());
            AiSqlResultVO result = new AiSqlResultVO();
            result.setRawResponse(chatResult.content());
            // The extracted code is what the safety guard inspects and what goes into history.
            // rawResponse keeps the full model text, so the explanation around the code is not
            // lost.
            result.setSql(extractCode(chatResult.content(), isMongo, isRedis));
            result.setTokenUsage(chatResult.usage());
            // SqlSafetyGuardService runs only for SQL dialects, so Mongo and Redis results leave
            // safetyCheck unset.
            if (!isMongo && !isRedis) {
                result.setSafetyCheck(sqlSafetyGuardService.inspect(result.getSql(), dto.getDbType()));
            }
            long duration = System.currentTimeMillis() - start;
            String answer = result.getSql();
            // When no code could be extracted, the raw response is stored instead. This keeps the
            // answer column filled whenever the model replied with text.
            if (answer == null || answer.isEmpty()) {
                answer = result.getRawResponse();
            }
            // History is saved only on this success path. A failing model call is recorded as a
            // failure by recordMetric but leaves no history row, unlike analyzeResult.
            saveAiChatHistory("sql-generate", dto.getDescription(), answer, dto, dto.getModelProvider(), "SUCCESS", null, duration);
            return result;
        });
    }

    @Override
    public String explainSql(String sql, String provider) {
        // Convenience overload that behaves like the three-argument form with no schema context.
        return explainSql(sql, provider, null);
    }

    @Override
    public String explainSql(String sql, String provider, String schemaContext) {
        // No database type is known here, so the metric is recorded with a null dbType.
        return recordMetric("explainSql", provider, null, () -> {
            String userPrompt = promptTemplateService.buildExplainSqlPrompt(sql, schemaContext);
            // Plain chat is used, so no token usage is collected, and the model's text is returned
            // as it is.
            return llmGatewayService.chat(promptTemplateService.getExplainSqlSystemPrompt(), userPrompt, provider);
        });
    }

    @Override
    public AiFixResultVO fixSql(AiFixSqlDTO dto) {
        return recordMetric("fixSql", dto.getModelProvider(), dto.getDbType(), () -> {
            String userPrompt = promptTemplateService.buildFixSqlPrompt(
                    dto.getSql(), dto.getErrorMessage(), dto.getDbType(), dto.getSchemaContext());
            LlmGatewayService.ChatResult chatResult = llmGatewayService.chatWithUsage(
                    promptTemplateService.getFixSqlSystemPrompt(), userPrompt, dto.getModelProvider());
            AiFixResultVO result = new AiFixResultVO();
            // The input SQL is echoed back so the client can compare it with fixedSql.
            result.setOriginalSql(dto.getSql());
            result.setRawResponse(chatResult.content());
            result.setTokenUsage(chatResult.usage());
            // Extract fixed SQL from code block
            boolean isMongo = isMongo(dto.getDbType());
            // A Mongo or Redis type switches extractCode to that syntax, using the same detection
            // as the other operations.
            boolean isRedis = isRedis(dto.getDbType());
            result.setFixedSql(extractCode(chatResult.content(), isMongo, isRedis));
            // Extract explanation
            result.setReason(extractExplanation(chatResult.content()));
            return result;
        });
    }

    /**
     * Thin delegate to AiResponseParser, so fixSql, optimizeSql, designTable and rewriteSql all
     * use one set of explanation-extraction rules.
     */
    private String extractExplanation(String response) {
        return AiResponseParser.extractExplanation(response);
    }

    @Override
    public AiAnalyzeResultVO analyzeResult(AiAnalyzeResultDTO dto) {
        long start = System.currentTimeMillis();
        // A non-null question marks a follow-up question about a result set; without one the call
        // is a general analysis. The scene string stored in history tells the two apart.
        String scene = dto.getQuestion() != null ? "result-question" : "analyze-result";
        // The try wraps recordMetric so history is saved on both success and failure. On failure
        // the metric is written first inside recordMetric, and the history row follows in the
        // catch below.
        try {
            AiAnalyzeResultVO result = recordMetric("analyzeResult", dto.getModelProvider(), dto.getDbType(), () -> {
                String columnsJson;
                try {
                    columnsJson = objectMapper.writeValueAsString(dto.getColumns());
                } catch (Exception e) {
                    // If the column statistics cannot be serialized, the prompt gets an empty JSON
                    // array instead of failing the request.
                    columnsJson = "[]";
                }
                // 序列化样本行，作为提示词上下文
                String sampleRowsJson = null;
                // Sample rows are optional. A null or empty list leaves sampleRowsJson null, and a
                // serialization failure does the same, so the prompt builder receives either JSON
                // or null. With 250 rows, subList(0, 100) sends only the first 100 and is a view
                // over the list, not a copy.
                if (dto.getSampleRows() != null && !dto.getSampleRows().isEmpty()) {
                    try {
                        // 限制样本行数量（最多前 100 行）
                        List<Map<String, Object>> limitedRows = dto.getSampleRows().size() > 100
                                ? dto.getSampleRows().subList(0, 100)
                                : dto.getSampleRows();
                        sampleRowsJson = objectMapper.writeValueAsString(limitedRows);
                    } catch (Exception e) {
                        sampleRowsJson = null;
                    }
                }
                String userPrompt = promptTemplateService.buildAnalyzeResultPrompt(
                        dto.getSql(), dto.getDbType(), dto.getRowCount(), columnsJson, dto.getQuestion(), sampleRowsJson);
                String response = llmGatewayService.chat(promptTemplateService.getAnalyzeResultSystemPrompt(), userPrompt, dto.getModelProvider());
                AiAnalyzeResultVO r = new AiAnalyzeResultVO();
                r.setRawResponse(response);
                // Each section is found by trying its keywords in order, the Chinese heading first
                // and then the English word, without regard to case. A section with no matching
                // keyword becomes an empty string.
                r.setOverview(extractSection(response, "数据概况", "overview"));
                r.setFindings(extractSection(response, "关键发现", "findings"));
                r.setAnomalies(extractSection(response, "异常值", "anomalies", "异常"));
                r.setVisualizationSuggestions(extractSection(response, "可视化建议", "visualization", "图表"));
                return r;
            });
            long duration = System.currentTimeMillis() - start;
            String answer = result.getRawResponse();
            // Falls back to joining the non-empty sections with blank lines between them. When
            // every section is empty, the stored answer is an empty string.
            if (answer == null || answer.isEmpty()) {
                // join non-empty structured sections when the raw response is empty
                List<String> parts = Arrays.asList(
                        result.getOverview(),
                        result.getFindings(),
                        result.getAnomalies(),
                        result.getVisualizationSuggestions()
                );
                answer = parts.stream()
                        .filter(s -> s != null && !s.isEmpty())
                        .reduce((a, b) -> a + "\n\n" + b)
                        .orElse("");
            }
            saveAiChatHistory(scene, dto.getQuestion(), answer, dto, dto.getModelProvider(), "SUCCESS", null, duration);
            return result;
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - start;
            saveAiChatHistory(scene, dto.getQuestion(), null, dto, dto.getModelProvider(), "ERROR", e.getMessage(), duration);
            throw e;
        }
    }

    /**
     * Returns the text from the first keyword hit up to the next heading marker. For "##
     * Overview\nten rows\n## Findings\n..." with keyword "overview", the hit is at index 3 and the
     * next "##" starts after "ten rows", so the result is "Overview\nten rows". The heading word
     * itself stays in the section. response must be non-null.
     */
    private String extractSection(String response, String... keywords) {
        String lower = response.toLowerCase();
        for (String kw : keywords) {
            // Matching runs on a lowercased copy, while the substring bounds are applied to the
            // original, so the returned text keeps its case.
            int idx = lower.indexOf(kw.toLowerCase());
            if (idx >= 0) {
                int start = idx;
                int end = response.length();
                // Find next section marker
                int nextHeading = response.indexOf("##", start + kw.length());
                if (nextHeading < 0) {
                    // A closing bold marker on the heading's own line belongs to the heading
                    int from = start + kw.length();
                    int close = response.indexOf("**", from);
                    int lineEnd = response.indexOf('\n', from);
                    if (close >= 0 && (lineEnd < 0 || close < lineEnd)) from = close + 2;
                    nextHeading = response.indexOf("**", from);
                }
                if (nextHeading > 0) end = nextHeading;
                // The section is trimmed before cleanup so the anchored patterns see its real
                // edges. They strip leading #s and a bold marker at either end; markers inside the
                // section are left alone.
                String section = response.substring(start, end).trim();
                // Clean up markdown
                section = section.replaceAll("^#+\\s*", "").replaceAll("^\\*\\*", "").replaceAll("\\*\\*$", "").trim();
                return section;
            }
        }
        return "";
    }

    @Override
    public AiOptimizeResultVO optimizeSql(AiOptimizeSqlDTO dto) {
        return recordMetric("optimizeSql", dto.getModelProvider(), dto.getDbType(), () -> {
            // The explain plan and schema context are passed through as given so the prompt can
            // ground the rewrite in them.
            String userPrompt = promptTemplateService.buildOptimizeSqlPrompt(
                    dto.getSql(), dto.getDbType(), dto.getExplainPlan(), dto.getSchemaContext());
            LlmGatewayService.ChatResult chatResult = llmGatewayService.chatWithUsage(
                    promptTemplateService.getOptimizeSqlSystemPrompt(), userPrompt, dto.getModelProvider());
            AiOptimizeResultVO result = new AiOptimizeResultVO();
            result.setOriginalSql(dto.getSql());
            result.setRawResponse(chatResult.content());
            result.setTokenUsage(chatResult.usage());
            boolean isMongo = isMongo(dto.getDbType());
            boolean isRedis = isRedis(dto.getDbType());
            result.setOptimizedSql(extractCode(chatResult.content(), isMongo, isRedis));
            // Index suggestions are not extracted for Redis
            if (!isRedis) {
                result.setIndexSuggestions(extractIndexSuggestions(chatResult.content()));
            }
            result.setExplanation(extractExplanation(chatResult.content()));
            return result;
        });
    }

    /**
     * Collects every fenced sql block whose text contains INDEX in any case and joins the blocks
     * with newlines. The lazy body under DOTALL makes each fence close at its own closing marker,
     * so two blocks stay separate. Returns an empty string when no block qualifies.
     */
    private String extractIndexSuggestions(String response) {
        // Collect sql code blocks that mention INDEX
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("```sql\\s*(.*?)\\s*```",
                java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE).matcher(response);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String code = m.group(1);
            if (code.toUpperCase().contains("CREATE INDEX") || code.toUpperCase().contains("INDEX")) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(code.trim());
            }
        }
        return sb.toString();
    }

    @Override
    public AiDesignTableResultVO designTable(AiDesignTableDTO dto) {
        return recordMetric("designTable", dto.getModelProvider(), dto.getDbType(), () -> {
            String userPrompt = promptTemplateService.buildDesignTablePrompt(
                    dto.getDescription(), dto.getDbType());
            LlmGatewayService.ChatResult chatResult = llmGatewayService.chatWithUsage(
                    promptTemplateService.getDesignTableSystemPrompt(), userPrompt, dto.getModelProvider());
            AiDesignTableResultVO result = new AiDesignTableResultVO();
            result.setRawResponse(chatResult.content());
            result.setTokenUsage(chatResult.usage());
            // The DDL is always extracted as SQL, whatever dbType is.
            String ddl = extractCode(chatResult.content(), false, false);
            // Validation runs before anything is stored in the result. An incomplete CREATE TABLE
            // throws BusinessException, which recordMetric records as a failure and rethrows to
            // the caller.
            validateDesignTableDdl(ddl);
            result.setDdl(ddl);
            result.setExplanation(extractExplanation(chatResult.content()));
            // Only lengths are logged at info level; the full texts appear only at debug level.
            log.info("[designTable] rawResponse length={}, ddl length={}, explanation length={}",
                    chatResult.content().length(), ddl.length(), result.getExplanation().length());
            log.debug("[designTable] rawResponse=\n{}\n----\nddl=\n{}\n----\nexplanation=\n{}",
                    chatResult.content(), ddl, result.getExplanation());
            // Structured parsing comes last. Unlike the streaming variant, an exception thrown
            // here fails the whole call.
            populateDesignTables(result, ddl);
            return result;
        });
    }

    /**
     * 从 DDL 填充结构化建表结果：解析为多张表，并把第一张表的表名与字段写入
     * {@link AiDesignTableResultVO#getTableName()} / {@link AiDesignTableResultVO#getColumns()}。
     */
    private void populateDesignTables(AiDesignTableResultVO result, String ddl) {
        List<AiDesignTableResultVO.Table> tables = parseDdlTables(ddl);
        result.setTables(tables);
        // The top-level tableName and columns mirror the first parsed table. With no tables,
        // tableName is left unset and columns becomes an empty list rather than null.
        if (!tables.isEmpty()) {
            result.setTableName(tables.get(0).getTableName());
            result.setColumns(tables.get(0).getColumns());
        } else {
            result.setColumns(Collections.emptyList());
        }
    }

    /** 用于定位每条 CREATE TABLE 语句及其表名 */
    private static final Pattern DDL_CREATE_TABLE = Pattern.compile(
            "CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[`\"\\[]?([\\w$.]+)[`\"\\]]?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Splits a column item into its name, which may be wrapped in backticks, double quotes or
     * brackets, and the rest of the definition. DOTALL lets the rest span several lines.
     */
    private static final Pattern DDL_COL_NAME = Pattern.compile(
            "^([`\"\\[]?[\\w$]+[`\"\\]]?)\\s+(.+)$", Pattern.DOTALL);
    /**
     * Captures the type at the start of the rest: a word, an optional parenthesized argument list,
     * then optional unsigned and zerofill. "int(11) unsigned NOT NULL" yields "int(11) unsigned",
     * and "decimal(10,2) DEFAULT 0" yields "decimal(10,2)".
     */
    private static final Pattern DDL_COL_TYPE = Pattern.compile(
            "^([\\w]+(\\s*\\([^)]*\\))?(\\s+unsigned)?(\\s+zerofill)?)", Pattern.CASE_INSENSITIVE);
    /**
     * The default value is one of three forms: a single-quoted string that may contain doubled
     * quotes, a double-quoted string, or a bare token ending at whitespace or a comma. DEFAULT
     * CURRENT_TIMESTAMP therefore yields CURRENT_TIMESTAMP.
     */
    private static final Pattern DDL_DEFAULT = Pattern.compile(
            "\\bDEFAULT\\s+('(?:[^']|'')*'|\"[^\"]*\"|[^\\s,]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the text of a single-quoted COMMENT, in which '' stands for one quote.
     */
    private static final Pattern DDL_COMMENT = Pattern.compile(
            "\\bCOMMENT\\s+'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);
    /**
     * Items that begin with one of these keywords are table-level constraints or indexes, not
     * columns. The trailing \b stops a column named key_id from matching KEY.
     */
    private static final Pattern DDL_CONSTRAINT = Pattern.compile(
            "^(PRIMARY\\s+KEY|UNIQUE|KEY|INDEX|CONSTRAINT|FOREIGN\\s+KEY|CHECK)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * 按括号深度切分 DDL 中的每条 CREATE TABLE 语句，逐表提取表名、原始 DDL 与字段信息。
     * 字段类型保留完整文本（如 varchar(64)、decimal(10,2)）。
     */
    private List<AiDesignTableResultVO.Table> parseDdlTables(String ddl) {
        List<AiDesignTableResultVO.Table> tables = new ArrayList<>();
        // Null or empty DDL yields an empty list, which populateDesignTables turns into empty
        // columns.
        if (ddl == null || ddl.isEmpty()) {
            return tables;
        }
        Matcher m = DDL_CREATE_TABLE.matcher(ddl);
        while (m.find()) {
            // The pattern already skips an opening quote before the name; stripQuote removes any
            // quote character that remains.
            String tableName = stripQuote(m.group(1));
            // The column list is taken to start at the first '(' after the table name.
            int open = ddl.indexOf('(', m.end());
            if (open < 0) {
                // A statement with no body, or whose parentheses never balance, is skipped, and
                // the search moves on to the next CREATE TABLE.
                continue;
            }
            int close = matchParen(ddl, open);
            if (close < 0) {
                continue;
            }
            String body = ddl.substring(open + 1, close);
            // 取该语句结尾分号作为原始 DDL 边界；未闭合到 ';' 时退化为到下一条 CREATE 之前
            int stmtEnd = ddl.indexOf(';', close);
            // For two statements that each end in ';', the first table's ddl runs from its own
            // CREATE up to and including its own ';'.
            String tableDdl = stmtEnd >= 0
                    ? ddl.substring(m.start(), stmtEnd + 1)
                    : ddl.substring(m.start(), nextCreateOr(ddl, close));
            tableDdl = tableDdl.trim();

            AiDesignTableResultVO.Table table = new AiDesignTableResultVO.Table();
            table.setTableName(tableName);
            table.setDdl(tableDdl);
            table.setColumns(parseColumnsFromBody(body));
            tables.add(table);
        }
        return tables;
    }

    /** 从指定 '(' 位置起匹配对应 ')' 的下标，正确处理字符串字面量与反引号标识符 */
    private int matchParen(String s, int open) {
        // depth starts at zero, so the '(' at open raises it to 1 and its partner brings it back
        // to 0. In "(a varchar(5) DEFAULT ')')", the quoted ')' is ignored and the index of the
        // final ')' is returned.
        int depth = 0;
        boolean inStr = false;
        char quote = 0;
        for (int i = open; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Inside a quoted run, only the same quote character ends it, so a backtick inside a
            // single-quoted string does not open a new run. A doubled '' closes the run and
            // reopens it, leaving the state unchanged.
            if (inStr) {
                if (ch == quote) {
                    inStr = false;
                }
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                inStr = true;
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        // -1 means the matching closing parenthesis was never reached before the end of the text.
        return -1;
    }

    /** 退化边界：从 from 往后找下一个 CREATE TABLE；没有则到 DDL 末尾 */
    private int nextCreateOr(String s, int from) {
        // A fresh matcher is used so the matcher in parseDdlTables keeps its own search position.
        Matcher m = DDL_CREATE_TABLE.matcher(s);
        if (m.find(from)) {
            return m.start();
        }
        return s.length();
    }

    /**
     * 将 CREATE TABLE 的主体（顶层逗号分隔的各项）逐一解析为字段。
     * 跳过表级约束（PRIMARY KEY / UNIQUE / KEY / INDEX 等）；先收集主键列名，最后再二次标注。
     */
    private List<AiDesignTableResultVO.Column> parseColumnsFromBody(String body) {
        List<AiDesignTableResultVO.Column> columns = new ArrayList<>();
        if (body == null || body.isEmpty()) {
            return columns;
        }
        // 按逗号切分顶层项（忽略括号内逗号，如 DECIMAL(10,2) / ENUM('A','B')）
        List<String> lines = new ArrayList<>();
        // Parenthesis depth keeps DECIMAL(10,2) and ENUM('A','B') as single items. Blank items
        // between commas are dropped.
        int depth = 0;
        boolean inStr = false;
        char quote = 0;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            if (inStr) {
                if (ch == quote) inStr = false;
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                inStr = true;
                quote = ch;
            } else if (ch == '(') depth++;
            else if (ch == ')') depth--;
            if (ch == ',' && depth == 0 && !inStr) {
                if (buf.toString().trim().length() > 0) {
                    lines.add(buf.toString().trim());
                }
                buf.setLength(0);
            } else {
                buf.append(ch);
            }
        }
        if (buf.toString().trim().length() > 0) {
            lines.add(buf.toString().trim());
        }

        // 先识别表级主键列
        Set<String> pkColumns = new HashSet<>();
        // First pass: collects lowercased column names from a table-level PRIMARY KEY (...) item.
        // "PRIMARY KEY (`id`, `tenant_id`)" adds id and tenant_id.
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (Pattern.compile("^PRIMARY\\s+KEY", Pattern.CASE_INSENSITIVE).matcher(line).find()) {
                Matcher pm = Pattern.compile("\\(([^)]*)\\)").matcher(line);
                if (pm.find()) {
                    for (String c : pm.group(1).split(",")) {
                        // Lowercasing with Locale.ROOT keeps the name comparison independent of
                        // the server's default locale.
                        pkColumns.add(stripQuote(c.trim()).toLowerCase(Locale.ROOT));
                    }
                }
            }
        }

        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            // 跳过表级约束
            if (Pattern.compile("^PRIMARY\\s+KEY", Pattern.CASE_INSENSITIVE).matcher(line).find()) continue;
            if (DDL_CONSTRAINT.matcher(line).find()) continue;

            Matcher nameMatcher = DDL_COL_NAME.matcher(line);
            // An item with no whitespace after its first token cannot be split into a name and a
            // definition, so it is ignored.
            if (!nameMatcher.find()) continue;
            String name = stripQuote(nameMatcher.group(1));
            String rest = nameMatcher.group(2);

            Matcher typeMatcher = DDL_COL_TYPE.matcher(rest);
            // Runs of whitespace inside the type are collapsed, so "int(11)   unsigned" is stored
            // as "int(11) unsigned". When nothing matches, the type is an empty string.
            String type = typeMatcher.find() ? typeMatcher.group(1).replaceAll("\\s+", " ").trim() : "";

            String upper = rest.toUpperCase(Locale.ROOT);
            // (?s) lets the keyword searches span line breaks within one item. An inline PRIMARY
            // KEY makes the column non-nullable even without NOT NULL.
            boolean isPk = upper.matches("(?s).*\\bPRIMARY\\s+KEY\\b.*");
            if (isPk) pkColumns.add(name.toLowerCase(Locale.ROOT));
            boolean nullable = !upper.matches("(?s).*\\bNOT\\s+NULL\\b.*") && !isPk;

            String defaultValue = "";
            Matcher dm = DDL_DEFAULT.matcher(rest);
            if (dm.find()) {
                // Outer single or double quotes are removed from the captured default value.
                defaultValue = dm.group(1).replaceAll("^'|'$", "").replaceAll("^\"|\"$", "");
                // DEFAULT NULL 视为无默认值
                if ("NULL".equalsIgnoreCase(defaultValue)) defaultValue = "";
            }
            // AUTO_INCREMENT is shown in the default slot only when no explicit default was given.
            if (upper.contains("AUTO_INCREMENT") && defaultValue.isEmpty()) {
                defaultValue = "AUTO_INCREMENT";
            }

            String comment = "";
            Matcher cm = DDL_COMMENT.matcher(rest);
            // Doubled quotes in the comment are turned back into single quotes.
            if (cm.find()) comment = cm.group(1).replace("''", "'");

            AiDesignTableResultVO.Column col = new AiDesignTableResultVO.Column();
            col.setName(name);
            col.setType(type);
            col.setNullable(nullable);
            col.setPrimaryKey(isPk);
            col.setDefaultValue(defaultValue);
            col.setComment(comment);
            columns.add(col);
        }
        // 主键列二次标注 nullable=false（与表级 PRIMARY KEY 一致）
        for (AiDesignTableResultVO.Column col : columns) {
            // Names in the set that match no parsed column are ignored.
            if (pkColumns.contains(col.getName().toLowerCase(Locale.ROOT))) {
                col.setPrimaryKey(true);
                col.setNullable(false);
            }
        }
        return columns;
    }

    /**
     * Removes at most one leading backtick, double quote or [ and one trailing backtick, double
     * quote or ], each side on its own; "[order]" becomes "order".
     */
    private static String stripQuote(String s) {
        return s.replaceAll("^[`\"\\[]", "").replaceAll("[`\"\\]]$", "");
    }

    @Override
    public AiInferGeneratorRulesResultVO inferGeneratorRules(AiInferGeneratorRulesDTO dto) {
        return recordMetric("inferGeneratorRules", dto.getModelProvider(), dto.getDbType(), () -> {
            String columnsJson;
            try {
                columnsJson = objectMapper.writeValueAsString(dto.getColumns());
            } catch (Exception e) {
                columnsJson = "[]";
            }
            String userPrompt = promptTemplateService.buildInferGeneratorRulesPrompt(
                    dto.getTableName(), dto.getDbType(), columnsJson);
            String response = llmGatewayService.chat(
                    promptTemplateService.getInferGeneratorRulesSystemPrompt(), userPrompt, dto.getModelProvider());
            AiInferGeneratorRulesResultVO result = new AiInferGeneratorRulesResultVO();
            result.setRawResponse(response);
            // Parse JSON array from response
            try {
                String json = extractJsonArray(response);
                List<AiInferGeneratorRulesResultVO.ColumnRule> rules = objectMapper.readValue(json,
                        new TypeReference<List<AiInferGeneratorRulesResultVO.ColumnRule>>() {});
                result.setRules(rules);
            } catch (Exception e) {
                // Any extraction or parse failure gives an immutable empty rule list, while
                // rawResponse still carries the model text.
                log.warn("Failed to parse generator rules from AI response: {}", e.getMessage());
                result.setRules(List.of());
            }
            return result;
        });
    }

    private String extractJsonArray(String response) {
        return AiResponseParser.extractJsonArray(response);
    }

    @Override
    public SseEmitter generateSqlStream(AiSqlGenerateDTO dto) {
        // The emitter is created with a timeout of 120000 ms, which is two minutes.
        SseEmitter emitter = new SseEmitter(120000L);
        String dbType = dto.getDbType();
        boolean isMongo = isMongo(dbType);
        // Prompt selection repeats generateSql because the stream is set up without recordMetric.
        // All metrics for this stream are recorded by hand in the callbacks below.
        boolean isRedis = "REDIS".equalsIgnoreCase(dbType) || "Redis".equals(dbType);
        String userPrompt;
        String systemPrompt;
        if (isMongo) {
            userPrompt = promptTemplateService.buildGenerateMongoPrompt(dto);
            systemPrompt = promptTemplateService.getGenerateMongoSystemPrompt();
        } else if (isRedis) {
            userPrompt = promptTemplateService.buildGenerateRedisPrompt(dto);
            systemPrompt = promptTemplateService.getGenerateRedisSystemPrompt();
        } else {
            userPrompt = promptTemplateService.buildGenerateSqlPrompt(dto);
            systemPrompt = promptTemplateService.getGenerateSqlSystemPrompt();
        }

        // Tokens are collected so the complete event can carry code extracted from the whole
        // reply.
        AtomicReference<StringBuilder> fullResponse = new AtomicReference<>(new StringBuilder());
        long startTime = System.currentTimeMillis();
        // One-shot flag shared by the callbacks. Whichever of the completion, error or emitter
        // completion callbacks first wins compareAndSet records metrics and history, and the
        // others return at once. onCompletion uses the flag to tell a finished stream from a
        // cancelled one.
        AtomicBoolean completed = new AtomicBoolean(false);

        llmGatewayService.chatStream(systemPrompt, userPrompt, dto.getModelProvider(), dto.getTemperature(),
                token -> {
                    fullResponse.get().append(token);
                    try {
                        // Each token is sent as a JSON string, so a newline inside it is escaped
                        // and stays within one SSE data line; each token event has to be decoded
                        // as JSON. A failed send is only logged, and later tokens keep
                        // accumulating.
                        emitter.send(SseEmitter.event().name("token").data(objectMapper.writeValueAsString(token)));
                    } catch (Exception e) {
                        log.warn("Failed to send token event: {}", e.getMessage());
                    }
                },
                () -> {
                    if (!completed.compareAndSet(false, true)) return;
                    long elapsed = System.currentTimeMillis() - startTime;
                    // Success is recorded as soon as the model finishes, before the result is
                    // built or sent. A later send failure completes the emitter with an error but
                    // leaves this success entry in place.
                    aiMetricsService.record("generateSqlStream", dto.getModelProvider(), dbType, elapsed, true, null, null);
                    try {
                        String raw = fullResponse.get().toString();
                        String code = extractCode(raw, isMongo, isRedis);
                        AiSqlResultVO result = new AiSqlResultVO();
                        result.setSql(code);
                        result.setRawResponse(raw);
                        if (!isMongo && !isRedis) {
                            result.setSafetyCheck(sqlSafetyGuardService.inspect(code, dbType));
                        }
                        // As in generateSql, the raw reply is stored in history when no code could
                        // be extracted.
                        String answer = code == null || code.isEmpty() ? raw : code;
                        saveAiChatHistory("sql-generate", dto.getDescription(), answer, dto, dto.getModelProvider(), "SUCCESS", null, elapsed);
                        // The complete event carries the whole result object as JSON. tokenUsage
                        // is not set on this streaming path.
                        emitter.send(SseEmitter.event().name("complete").data(objectMapper.writeValueAsString(result)));
                        emitter.complete();
                    } catch (Throwable e) {
                        log.error("Failed to send complete event: {}", e.getMessage(), e);
                        emitter.completeWithError(e);
                    }
                },
                error -> {
                    if (!completed.compareAndSet(false, true)) return;
                    long elapsed = System.currentTimeMillis() - startTime;
                    String errorType = error != null ? error.getClass().getSimpleName() : "Unknown";
                    // A null error, or one with no message, is reported with the fixed fallback
                    // text, so an error event is still sent.
                    String errorMsg = error != null && error.getMessage() != null ? error.getMessage() : "未知错误";
                    aiMetricsService.record("generateSqlStream", dto.getModelProvider(), dbType, elapsed, false, errorType, errorMsg);
                    saveAiChatHistory("sql-generate", dto.getDescription(), null, dto, dto.getModelProvider(), "ERROR", errorMsg, elapsed);
                    try {
                        emitter.send(SseEmitter.event().name("error").data(errorMsg));
                    } catch (Exception ignored) {}
                    // The error event is sent on a best-effort basis. The emitter is completed
                    // with an error whether or not that send succeeded.
                    emitter.completeWithError(new RuntimeException(error));
                }
        );
        // Registered after chatStream returns. If the emitter finishes while the flag is still
        // unset, the stream is treated as cancelled by the client or dropped, and a CANCELLED
        // failure plus an ERROR history row are written.
        emitter.onCompletion(() -> {
            if (completed.compareAndSet(false, true)) {
                long elapsed = System.currentTimeMillis() - startTime;
                aiMetricsService.record("generateSqlStream", dto.getModelProvider(), dbType, elapsed, false, "CANCELLED", "客户端取消或连接断开");
                saveAiChatHistory("sql-generate", dto.getDescription(), null, dto, dto.getModelProvider(), "ERROR", "客户端取消或连接断开", elapsed);
            }
        });
        return emitter;
    }

    @Override
    public SseEmitter explainSqlStream(String sql, String provider) {
        // Same as the three-argument form without schema context.
        return explainSqlStream(sql, provider, null);
    }

    @Override
    public SseEmitter explainSqlStream(String sql, String provider, String schemaContext) {
        SseEmitter emitter = new SseEmitter(120000L);
        String userPrompt = promptTemplateService.buildExplainSqlPrompt(sql, schemaContext);

        long startTime = System.currentTimeMillis();
        AtomicBoolean completed = new AtomicBoolean(false);

        llmGatewayService.chatStream(promptTemplateService.getExplainSqlSystemPrompt(), userPrompt, provider,
                token -> {
                    try {
                        // Tokens are forwarded without being kept, because the done event carries
                        // no result.
                        emitter.send(SseEmitter.event().name("token").data(objectMapper.writeValueAsString(token)));
                    } catch (Exception e) {
                        log.warn("Failed to send token event: {}", e.getMessage());
                    }
                },
                () -> {
                    if (!completed.compareAndSet(false, true)) return;
                    long elapsed = System.currentTimeMillis() - startTime;
                    aiMetricsService.record("explainSqlStream", provider, null, elapsed, true, null, null);
                    try {
                        // done ends the stream with empty data. No history row is written for
                        // explanations.
                        emitter.send(SseEmitter.event().name("done").data(""));
                        emitter.complete();
                    } catch (Throwable e) {
                        emitter.completeWithError(e);
                    }
                },
                error -> {
                    if (!completed.compareAndSet(false, true)) return;
                    long elapsed = System.currentTimeMillis() - startTime;
                    String errorType = error != null ? error.getClass().getSimpleName() : "Unknown";
                    String errorMsg = error != null && error.getMessage() != null ? error.getMessage() : "未知错误";
                    aiMetricsService.record("explainSqlStream", provider, null, elapsed, false, errorType, errorMsg);
                    try {
                        emitter.send(SseEmitter.event().name("error").data(errorMsg));
                    } catch (Exception ignored) {}
                    emitter.completeWithError(new RuntimeException(error));
                }
        );
        // Same cancellation check as generateSqlStream, recording a metric but no history row.
        emitter.onCompletion(() -> {
            if (!completed.get()) {
                long elapsed = System.currentTimeMillis() - startTime;
                aiMetricsService.record("explainSqlStream", provider, null, elapsed, false, "CANCELLED", "客户端取消或连接断开");
            }
        });
        return emitter;
    }

    @Override
    public SseEmitter designTableStream(AiDesignTableDTO dto) {
        SseEmitter emitter = new SseEmitter(120000L);
        String userPrompt = promptTemplateService.buildDesignTablePrompt(dto.getDescription(), dto.getDbType());
        String systemPrompt = promptTemplateService.getDesignTableSystemPrompt();

        // Collects the full reply so the completion callback can extract and validate the DDL.
        StringBuilder fullResponse = new StringBuilder();
        long startTime = System.currentTimeMillis();
        AtomicBoolean completed = new AtomicBoolean(false);

        llmGatewayService.chatStream(systemPrompt, userPrompt, dto.getModelProvider(),
                token -> {
                    fullResponse.append(token);
                    try {
                        emitter.send(SseEmitter.event().name("token").data(objectMapper.writeValueAsString(token)));
                    } catch (Exception e) {
                        log.warn("Failed to send token event: {}", e.getMessage());
                    }
                },
                () -> {
                    if (!completed.compareAndSet(false, true)) return;
                    long elapsed = System.currentTimeMillis() - startTime;
                    try {
                        String raw = fullResponse.toString();
                        String ddl = extractCode(raw, false, false);
                        // A validation failure jumps to the catch below, which records a failure
                        // metric and sends an error event instead of complete.
                        validateDesignTableDdl(ddl);
                        AiDesignTableResultVO result = new AiDesignTableResultVO();
                        result.setRawResponse(raw);
                        result.setDdl(ddl);
                        result.setExplanation(extractExplanation(raw));
                        log.info("[designTableStream] rawResponse length={}, ddl length={}, explanation length={}",
                                raw.length(), ddl.length(), result.getExplanation().length());
                        log.debug("[designTableStream] rawResponse=\n{}\n----\nddl=\n{}\n----\nexplanation=\n{}",
                                raw, ddl, result.getExplanation());
                        // A failure in the structured-table step is tolerated, and the complete
                        // event is still sent with ddl and explanation but without tables.
                        try {
                            populateDesignTables(result, ddl);
                        } catch (Throwable t) {
                            log.error("populateDesignTables failed, sending complete without structured tables: {}", t.getMessage(), t);
                        }
                        // Unlike generateSqlStream, success is recorded only after the complete
                        // event has been sent.
                        emitter.send(SseEmitter.event().name("complete").data(objectMapper.writeValueAsString(result)));
                        aiMetricsService.record("designTableStream", dto.getModelProvider(), dto.getDbType(),
                                System.currentTimeMillis() - startTime, true, null, null);
                        emitter.complete();
                    } catch (Throwable e) {
                        log.error("Failed to send complete event: {}", e.getMessage(), e);
                        aiMetricsService.record("designTableStream", dto.getModelProvider(), dto.getDbType(),
                                System.currentTimeMillis() - startTime, false, e.getClass().getSimpleName(), e.getMessage());
                        try {
                            emitter.send(SseEmitter.event().name("error").data(e.getMessage()));
                        } catch (Exception ignored) {}
                        emitter.completeWithError(e);
                    }
                },
                error -> {
                    // The error path records the metric and notifies the client; this stream
                    // writes no history row.
                    if (!completed.compareAndSet(false, true)) return;
                    long elapsed = System.currentTimeMillis() - startTime;
                    String errorType = error != null ? error.getClass().getSimpleName() : "Unknown";
                    String errorMsg = error != null && error.getMessage() != null ? error.getMessage() : "未知错误";
                    aiMetricsService.record("designTableStream", dto.getModelProvider(), dto.getDbType(), elapsed, false, errorType, errorMsg);
                    try {
                        emitter.send(SseEmitter.event().name("error").data(errorMsg));
                    } catch (Exception ignored) {}
                    emitter.completeWithError(new RuntimeException(error));
                }
        );
        emitter.onCompletion(() -> {
            if (!completed.get()) {
                long elapsed = System.currentTimeMillis() - startTime;
                aiMetricsService.record("designTableStream", dto.getModelProvider(), dto.getDbType(), elapsed, false, "CANCELLED", "客户端取消或连接断开");
            }
        });
        return emitter;
    }

    /**
     * 校验建表 DDL 是否为完整的 CREATE TABLE 语句，不通过时抛出业务异常。
     */
    private void validateDesignTableDdl(String ddl) {
        // Converting to BusinessException passes the validator's message to the caller as a
        // business error, with the original exception kept as the cause.
        try {
            AiDdlValidator.requireCompleteCreateTable(ddl);
        } catch (IllegalArgumentException e) {
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * The Mongo and Redis flags select which code-block syntax AiResponseParser extracts; with
     * both false, SQL is extracted.
     */
    private String extractCode(String response, boolean isMongo, boolean isRedis) {
        return AiResponseParser.extractCode(response, isMongo, isRedis);
    }

    /**
     * Only the native MongoDB type counts. A name that fromName rejects with
     * IllegalArgumentException is treated as not Mongo.
     */
    private boolean isMongo(String dbType) {
        try {
            return DbTypeEnum.fromName(dbType) == DbTypeEnum.MONGODB_NATIVE;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Case-insensitive match on REDIS.
     */
    private boolean isRedis(String dbType) {
        return "REDIS".equalsIgnoreCase(dbType) || "Redis".equals(dbType);
    }

    @Override
    public AiRewriteResultVO rewriteSql(AiRewriteSqlDTO dto) {
        return recordMetric("rewriteSql", dto.getModelProvider(), dto.getDbType(), () -> {
            // The rewrite type and the optional custom prompt steer what kind of rewrite the
            // prompt asks for.
            String userPrompt = promptTemplateService.buildRewriteSqlPrompt(
                    dto.getSql(), dto.getRewriteType(), dto.getCustomPrompt(), dto.getDbType(), dto.getSchemaContext());
            LlmGatewayService.ChatResult chatResult = llmGatewayService.chatWithUsage(
                    promptTemplateService.getRewriteSqlSystemPrompt(), userPrompt, dto.getModelProvider());
            AiRewriteResultVO result = new AiRewriteResultVO();
            result.setOriginalSql(dto.getSql());
            // The original SQL and rewrite type are echoed back so the client can label and
            // compare the rewrite.
            result.setRewriteType(dto.getRewriteType());
            result.setRawResponse(chatResult.content());
            result.setTokenUsage(chatResult.usage());
            boolean isMongo = isMongo(dto.getDbType());
            boolean isRedis = isRedis(dto.getDbType());
            result.setRewrittenSql(extractCode(chatResult.content(), isMongo, isRedis));
            result.setExplanation(extractExplanation(chatResult.content()));
            return result;
        });
    }

    @Override
    public AiInlineCompleteResultVO inlineComplete(AiInlineCompleteDTO dto) {
        return recordMetric("inlineComplete", dto.getModelProvider(), dto.getDbType(), () -> {
            String userPrompt = promptTemplateService.buildInlineCompletePrompt(
                    dto.getSqlPrefix(), dto.getSqlSuffix(), dto.getDbType(), dto.getSchemaContext());
            String response = llmGatewayService.chat(
                    promptTemplateService.getInlineCompleteSystemPrompt(), userPrompt, dto.getModelProvider());
            AiInlineCompleteResultVO result = new AiInlineCompleteResultVO();
            // The completion is cleaned before it is returned, and modelProvider echoes the
            // requested provider.
            result.setCompletion(sanitizeInlineCompletion(response));
            result.setModelProvider(dto.getModelProvider());
            return result;
        });
    }

    /**
     * 清洗 LLM 原始输出为编辑器可直接拼接的 inline completion：
     * - 若整段被 ``` 包裹，取其内部内容
     * - 去除行首的 "补全：" / "建议：" 等前缀
     * - 去除末尾的 ; 与换行
     * - 限制最大长度 100 字符
     */
    private String sanitizeInlineCompletion(String response) {
        if (response == null) return "";
        // Example: "```sql\nFROM users;\n```" loses its opening fence line and then its closing
        // fence. It is trimmed to "FROM users;" and finally loses the semicolon, giving "FROM
        // users".
        String s = response.trim();
        // 如果整段被 ```...``` 包住，取内部内容
        if (s.startsWith("```")) {
            // The fence's first line, including any language tag, is dropped only when a newline
            // follows it.
            int firstNewline = s.indexOf('\n');
            if (firstNewline > 0) {
                s = s.substring(firstNewline + 1);
            }
            if (s.endsWith("```")) {
                s = s.substring(0, s.length() - 3);
            }
            s = s.trim();
        }
        // 去除中文/英文前缀
        for (String prefix : new String[]{"补全：", "补全:", "建议：", "建议:", "Completion:", "completion:"}) {
            // Only the first matching prefix is removed. Both full-width and ASCII colons are
            // covered.
            if (s.startsWith(prefix)) {
                s = s.substring(prefix.length()).trim();
                break;
            }
        }
        // 去除末尾的 ; 与换行
        while (s.endsWith(";") || s.endsWith("\n") || s.endsWith("\r")) {
            // Repeats until no ;, \n or \r remains at the end, so this loop turns "a;;\r\n" into
            // "a".
            s = s.substring(0, s.length() - 1);
        }
        // 长度截断：最多 100 字符
        if (s.length() > 100) {
            s = s.substring(0, 100);
        }
        return s;
    }

    @Override
    public AiGenerateNextQueryResultVO generateNextQuery(AiGenerateNextQueryDTO dto) {
        return recordMetric("generateNextQuery", dto.getModelProvider(), dto.getDbType(), () -> {
            // Columns default to an empty JSON array when they are absent or cannot be serialized.
            String columnsJson = "[]";
            try {
                if (dto.getColumns() != null) {
                    columnsJson = objectMapper.writeValueAsString(dto.getColumns());
                }
            } catch (Exception ignored) {}
            String userPrompt = promptTemplateService.buildGenerateNextQueryPrompt(
                    dto.getExecutedSql(), dto.getIntent(), dto.getDbType(), columnsJson, dto.getRowCount());
            String response = llmGatewayService.chat(
                    promptTemplateService.getGenerateNextQuerySystemPrompt(), userPrompt, dto.getModelProvider());
            AiGenerateNextQueryResultVO vo = new AiGenerateNextQueryResultVO();
            vo.setRawResponse(response);
            vo.setCandidates(parseNextQueryCandidates(response));
            return vo;
        });
    }

    /**
     * 解析 "1) ```sql\nSQL``` 说明: xxx\n2) ..." 格式候选项列表。
     * 容错：按 ```sql ... ``` 代码块切分；找不到代码块时整段当作 SQL 候选。
     */
    private List<AiGenerateNextQueryResultVO.Candidate> parseNextQueryCandidates(String response) {
        List<AiGenerateNextQueryResultVO.Candidate> list = new ArrayList<>();
        if (response == null || response.isEmpty()) return list;
        // 按 ```sql 代码块切分
        Pattern blockPattern = Pattern.compile(
                "```sql\\s*\\n?([\\s\\S]*?)```\\s*(?:说明[:：]\\s*([^\\n]*))?", Pattern.CASE_INSENSITIVE);
        // The SQL is the lazy text up to the next closing fence. After optional whitespace, a 说明
        // label with an ASCII or full-width colon supplies the explanation up to the line end. "1)
        // ```sql\nSELECT * FROM t\n```\n说明: latest rows" gives SQL "SELECT * FROM t" with
        // explanation "latest rows".
        Matcher m = blockPattern.matcher(response);
        while (m.find()) {
            AiGenerateNextQueryResultVO.Candidate c = new AiGenerateNextQueryResultVO.Candidate();
            c.setSql(m.group(1) == null ? "" : m.group(1).trim());
            // A block with no explanation label gets an empty explanation rather than null.
            c.setExplanation(m.group(2) == null ? "" : m.group(2).trim());
            list.add(c);
        }
        // 如果没有代码块，整段当作一条候选
        if (list.isEmpty()) {
            AiGenerateNextQueryResultVO.Candidate c = new AiGenerateNextQueryResultVO.Candidate();
            c.setSql(response.trim());
            c.setExplanation("");
            list.add(c);
        }
        return list;
    }

    @Override
    public AiRiskCheckSqlResultVO riskCheckSql(AiRiskCheckSqlDTO dto) {
        return recordMetric("riskCheckSql", dto.getModelProvider(), dto.getDbType(), () -> {
            String userPrompt = promptTemplateService.buildRiskCheckSqlPrompt(
                    dto.getSql(), dto.getDbType(), dto.getSafetyRiskLevel(), dto.getSchemaContext());
            String response = llmGatewayService.chat(
                    promptTemplateService.getRiskCheckSqlSystemPrompt(), userPrompt, dto.getModelProvider());
            AiRiskCheckSqlResultVO vo = new AiRiskCheckSqlResultVO();
            vo.setRawResponse(response);
            try {
                // The reply is expected to be a JSON object, possibly fenced. Its four fields are
                // copied into the result, while rawResponse keeps the full text.
                String json = stripJsonFence(response);
                AiRiskCheckSqlResultVO parsed = objectMapper.readValue(json, AiRiskCheckSqlResultVO.class);
                // readValue returns null for the JSON literal null, and in that case the
                // structured fields stay unset.
                if (parsed != null) {
                    vo.setRiskLevel(parsed.getRiskLevel());
                    vo.setReasons(parsed.getReasons());
                    vo.setPreview(parsed.getPreview());
                    vo.setRecommendations(parsed.getRecommendations());
                }
            } catch (Exception e) {
                // JSON 解析失败时降级：把 rawResponse 作为 preview 展示，riskLevel 沿用调用方提供值
                vo.setRiskLevel(dto.getSafetyRiskLevel());
                vo.setPreview(response);
                log.warn("riskCheckSql JSON 解析失败，已退化为文本展示: {}", e.getMessage());
            }
            return vo;
        });
    }

    @Override
    public AiExplainPlanResultVO explainPlan(AiExplainPlanDTO dto) {
        return recordMetric("explainPlan", dto.getModelProvider(), dto.getDbType(), () -> {
            String userPrompt = promptTemplateService.buildExplainPlanPrompt(
                    dto.getSql(), dto.getExplainPlan(), dto.getDbType(), dto.getSchemaContext());
            String response = llmGatewayService.chat(
                    promptTemplateService.getExplainPlanSystemPrompt(), userPrompt, dto.getModelProvider());
            AiExplainPlanResultVO vo = new AiExplainPlanResultVO();
            vo.setRawResponse(response);
            try {
                String json = stripJsonFence(response);
                AiExplainPlanResultVO parsed = objectMapper.readValue(json, AiExplainPlanResultVO.class);
                if (parsed != null) {
                    vo.setBottlenecks(parsed.getBottlenecks());
                    vo.setJoinCost(parsed.getJoinCost());
                    vo.setIndexSuggestions(parsed.getIndexSuggestions());
                    vo.setRewriteSuggestions(parsed.getRewriteSuggestions());
                }
            } catch (Exception e) {
                // On a parse failure only rawResponse is populated, and the structured fields stay
                // unset.
                log.warn("explainPlan JSON 解析失败，前端可读 rawResponse 兜底: {}", e.getMessage());
            }
            return vo;
        });
    }

    @Override
    public AiGenerateIndexResultVO generateIndex(AiGenerateIndexDTO dto) {
        return recordMetric("generateIndex", dto.getModelProvider(), dto.getDbType(), () -> {
            String userPrompt = promptTemplateService.buildGenerateIndexPrompt(
                    dto.getSql(), dto.getExplainPlan(), dto.getDbType(), dto.getSchemaContext());
            String response = llmGatewayService.chat(
                    promptTemplateService.getGenerateIndexSystemPrompt(), userPrompt, dto.getModelProvider());
            AiGenerateIndexResultVO vo = new AiGenerateIndexResultVO();
            vo.setRawResponse(response);
            try {
                String json = stripJsonFence(response);
                // Here the reply has to be a JSON array of suggestions; a failed parse leaves
                // suggestions unset.
                List<AiGenerateIndexResultVO.IndexSuggestion> list = objectMapper.readValue(json,
                        new TypeReference<List<AiGenerateIndexResultVO.IndexSuggestion>>() {});
                vo.setSuggestions(list);
            } catch (Exception e) {
                log.warn("generateIndex JSON 解析失败，前端可读 rawResponse 兜底: {}", e.getMessage());
            }
            return vo;
        });
    }

    /**
     * Example: "```json\n{\"a\":1}\n```" loses its first line and trailing fence, leaving {"a":1}.
     * Text without a fence is only trimmed. null becomes an empty string, which the callers'
     * readValue rejects, sending them to their fallbacks.
     */
    private String stripJsonFence(String response) {
        if (response == null) return "";
        String s = response.trim();
        if (s.startsWith("```")) {
            int firstNl = s.indexOf('\n');
            if (firstNl > 0) s = s.substring(firstNl + 1);
            if (s.endsWith("```")) s = s.substring(0, s.length() - 3);
            s = s.trim();
        }
        return s;
    }

    /**
     * The first matching rule wins, so the order of checks matters. A snapshot with description
     * and dataSourceId goes to generateSql even when it also has selectedSql or errorMessage. A
     * description without dataSourceId reaches designTable only after the fix, optimize, analysis
     * and rule-inference checks fail. The return value is that operation's result object, or a
     * String from explainSql.
     */
    @Override
    public Object executeWithSnapshot(AiContextSnapshot snapshot) {
        // 根据快照字段推断要执行的 AI 操作
        if (snapshot.getQuestion() != null && !snapshot.getQuestion().trim().isEmpty()
                && snapshot.getColumns() != null && snapshot.getExecutedSql() != null) {
            // 结果追问: snapshot 含 question + columns + executedSql -> analyzeResult
            AiAnalyzeResultDTO dto = new AiAnalyzeResultDTO();
            dto.setSql(snapshot.getExecutedSql());
            dto.setDbType(snapshot.getDbType());
            // rowCount is narrowed with intValue, and a missing count is sent as 0.
            dto.setRowCount(snapshot.getRowCount() != null ? snapshot.getRowCount().intValue() : 0);
            dto.setModelProvider(snapshot.getModelProvider());
            dto.setQuestion(snapshot.getQuestion());
            // Column statistics are copied field by field into the DTO's own type. Stream.toList
            // yields an unmodifiable list.
            dto.setColumns(snapshot.getColumns().stream().map(c -> {
                AiAnalyzeResultDTO.ColumnStats stats = new AiAnalyzeResultDTO.ColumnStats();
                stats.setName(c.getName());
                stats.setDataType(c.getDataType());
                stats.setMin(c.getMin());
                stats.setMax(c.getMax());
                stats.setAvg(c.getAvg());
                stats.setNullCount(c.getNullCount());
                stats.setDistinctCount(c.getDistinctCount());
                stats.setTopValues(c.getTopValues());
                return stats;
            }).toList());
            dto.setSampleRows(snapshot.getSampleRows());
            return analyzeResult(dto);
        }
        if (snapshot.getDescription() != null && snapshot.getDataSourceId() != null) {
            // SQL 生成: snapshot 含 description + dataSourceId -> generateSql
            AiSqlGenerateDTO dto = new AiSqlGenerateDTO();
            dto.setDataSourceId(snapshot.getDataSourceId());
            dto.setDatabaseName(snapshot.getDatabaseName());
            dto.setDescription(snapshot.getDescription());
            dto.setSchemaContext(snapshot.getSchemaContext());
            dto.setDbType(snapshot.getDbType());
            dto.setModelProvider(snapshot.getModelProvider());
            return generateSql(dto);
        }
        // Checked before optimizeSql, so a snapshot that carries both an error message and a plan
        // is treated as a fix.
        if (snapshot.getErrorMessage() != null && snapshot.getSelectedSql() != null) {
            // SQL 修复: snapshot 含 errorMessage + selectedSql -> fixSql
            AiFixSqlDTO dto = new AiFixSqlDTO();
            dto.setSql(snapshot.getSelectedSql());
            dto.setErrorMessage(snapshot.getErrorMessage());
            dto.setDbType(snapshot.getDbType());
            dto.setModelProvider(snapshot.getModelProvider());
            dto.setSchemaContext(snapshot.getSchemaContext());
            return fixSql(dto);
        }
        if (snapshot.getExplainPlan() != null && snapshot.getSelectedSql() != null) {
            // SQL 优化: snapshot 含 explainPlan + selectedSql -> optimizeSql
            AiOptimizeSqlDTO dto = new AiOptimizeSqlDTO();
            dto.setSql(snapshot.getSelectedSql());
            dto.setDbType(snapshot.getDbType());
            dto.setExplainPlan(snapshot.getExplainPlan());
            dto.setModelProvider(snapshot.getModelProvider());
            dto.setSchemaContext(snapshot.getSchemaContext());
            return optimizeSql(dto);
        }
        // Reached when no usable question exists, including a blank one. The question is not
        // copied, so analyzeResult records the analyze-result scene.
        if (snapshot.getColumns() != null && snapshot.getExecutedSql() != null) {
            // 结果分析: snapshot 含 columns + executedSql -> analyzeResult
            AiAnalyzeResultDTO dto = new AiAnalyzeResultDTO();
            dto.setSql(snapshot.getExecutedSql());
            dto.setDbType(snapshot.getDbType());
            dto.setRowCount(snapshot.getRowCount() != null ? snapshot.getRowCount().intValue() : 0);
            dto.setModelProvider(snapshot.getModelProvider());
            if (snapshot.getColumns() != null) {
                dto.setColumns(snapshot.getColumns().stream().map(c -> {
                    AiAnalyzeResultDTO.ColumnStats stats = new AiAnalyzeResultDTO.ColumnStats();
                    stats.setName(c.getName());
                    stats.setDataType(c.getDataType());
                    stats.setMin(c.getMin());
                    stats.setMax(c.getMax());
                    stats.setAvg(c.getAvg());
                    stats.setNullCount(c.getNullCount());
                    stats.setDistinctCount(c.getDistinctCount());
                    stats.setTopValues(c.getTopValues());
                    return stats;
                }).toList());
            }
            return analyzeResult(dto);
        }
        if (snapshot.getTableName() != null && snapshot.getTableColumns() != null) {
            // 生成器规则推断: snapshot 含 tableName + tableColumns -> inferGeneratorRules
            AiInferGeneratorRulesDTO dto = new AiInferGeneratorRulesDTO();
            dto.setTableName(snapshot.getTableName());
            dto.setDbType(snapshot.getDbType());
            dto.setModelProvider(snapshot.getModelProvider());
            // Table column metadata is reduced to name, type, comment and nullability for rule
            // inference.
            dto.setColumns(snapshot.getTableColumns().stream().map(c -> {
                AiInferGeneratorRulesDTO.ColumnInfo col = new AiInferGeneratorRulesDTO.ColumnInfo();
                col.setName(c.getName());
                col.setDataType(c.getDataType());
                col.setComment(c.getComment());
                col.setNullable(c.getNullable());
                return col;
            }).toList());
            return inferGeneratorRules(dto);
        }
        if (snapshot.getDescription() != null) {
            // 建表向导: snapshot 含 description -> designTable
            AiDesignTableDTO dto = new AiDesignTableDTO();
            dto.setDescription(snapshot.getDescription());
            dto.setDbType(snapshot.getDbType());
            dto.setModelProvider(snapshot.getModelProvider());
            return designTable(dto);
        }
        // Last resort, for a snapshot holding only selected SQL; explainSql returns plain text.
        if (snapshot.getSelectedSql() != null) {
            // SQL 解释: snapshot 含 selectedSql -> explainSql
            return explainSql(snapshot.getSelectedSql(), snapshot.getModelProvider(), snapshot.getSchemaContext());
        }
        // No rule matched. The message lists the minimal field combinations that select an
        // operation.
        throw new IllegalArgumentException("无法从 AiContextSnapshot 中推断 AI 任务类型，请至少提供 description、selectedSql、executedSql+columns 或 tableName+tableColumns 之一");
    }
}
