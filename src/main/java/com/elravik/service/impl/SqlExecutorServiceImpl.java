/*
 * Runs user SQL against a configured data source and turns the outcome into client-facing result
 * objects. Each entry point follows the same order: load the DataSource row, check the capability
 * manifest and, if enabled, the safety guard, then register an execution id in the shared
 * registry. It then decrypts a copy of the password, resolves the database and schema target,
 * obtains a JdbcTemplate, runs the SQL and maps any exception to a terminal status. Every JDBC
 * statement is attached to the registration while it runs and detached in a finally block, so
 * cancelExecution can reach it from another thread, and every registration is unregistered in a
 * finally block. Besides ad-hoc scripts, it serves dialect-specific paged SELECTs, compiled filter
 * and sort pages over a base query, row counts, EXPLAIN, and SQL history search.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.elravik.capability.DatabaseCapabilityDto;
import com.elravik.capability.DatabaseCapabilityManifest;
import com.elravik.capability.DatabaseCapabilitySupport;
import com.elravik.common.BusinessException;
import com.elravik.common.DbContextSwitcher;
import com.elravik.config.DynamicDataSource;
import com.elravik.config.SqlSafetyConfig;
import com.elravik.dto.ColumnTypeDTO;
import com.elravik.dto.ResultQueryDTO;
import com.elravik.dto.SqlExecuteDTO;
import com.elravik.dto.SqlHistoryQueryDTO;
import com.elravik.entity.DataSource;
import com.elravik.entity.SqlHistory;
import com.elravik.enums.DbTypeEnum;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.mapper.SqlHistoryMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.ResultQueryCompiler;
import com.elravik.service.SqlExecutionRegistries;
import com.elravik.service.SqlExecutionRegistry;
import com.elravik.service.SqlExecutorService;
import com.elravik.service.SqlSafetyGuardService;
import com.elravik.service.analyzer.SqlScriptSplitter;
import com.elravik.utils.TemporalFormatter;
import com.elravik.vo.PageResult;
import com.elravik.vo.ResultQueryCountVO;
import com.elravik.vo.ResultQueryVO;
import com.elravik.vo.SqlBatchItemVO;
import com.elravik.vo.SqlCancelResultVO;
import com.elravik.vo.SqlCountResultVO;
import com.elravik.vo.SqlHistoryVO;
import com.elravik.vo.SqlResultVO;
import com.elravik.vo.SqlSafetyCheckVO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Spring singleton shared by all requests; the only mutable shared state it touches is the
 * execution registry and the history table, while each call keeps its own per-request data in
 * locals and records.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SqlExecutorServiceImpl implements SqlExecutorService {

    private final DataSourceMapper dataSourceMapper;
    private final SqlHistoryMapper sqlHistoryMapper;
    private final DataSourcePasswordCrypto passwordCrypto;
    private final SqlSafetyGuardService sqlSafetyGuardService;
    private final SqlSafetyConfig sqlSafetyConfig;
    private final ResultQueryCompiler resultQueryCompiler = new ResultQueryCompiler();
    private final SqlScriptSplitter sqlScriptSplitter = new SqlScriptSplitter();
    /**
     * Taken from SqlExecutionRegistries.shared() rather than injected, so cancelExecution,
     * shutdownExecutions and every executing method all look up ids in that one shared registry.
     */
    private final SqlExecutionRegistry executionRegistry = SqlExecutionRegistries.shared();

    /**
     * Row cap used when a request gives no maxRows or limit, or gives zero or less; for example
     * maxRows 0 resolves to 500 under the default setting.
     */
    @Value("${sql.query.default-max-rows:500}")
    private int defaultMaxRows;

    /**
     * Upper bound applied to every requested row cap, and also the fetch ceiling when SHOW or DESC
     * output, or SQL that already paginates itself, is paged in memory; a request for 200000 rows
     * becomes 100000 by default.
     */
    @Value("${sql.query.hard-max-rows:100000}")
    private int hardMaxRows;

    /**
     * Ceiling for a caller's timeoutSecs; zero or less disables the ceiling, and a caller value of
     * zero or less leaves the driver's own timeout untouched.
     */
    @Value("${sql.query.max-timeout-secs:3600}")
    private int maxQueryTimeoutSecs;

    /**
     * Ceiling for a caller's JDBC fetch size, with the same rules as the timeout: zero or less
     * here means no ceiling, and zero or less in the request means the driver default is kept.
     */
    @Value("${sql.query.max-fetch-size:10000}")
    private int maxFetchSize;

    /**
     * Matched only after leading comments are stripped; the \b anchor keeps a word such as
     * SELECTED from counting, and WITH, VALUES and TABLE are classed as reads so a leading CTE is
     * sent down the query path.
     */
    private static final Pattern QUERY_PATTERN = Pattern.compile(
            "^\\s*(SELECT|SHOW|DESC|DESCRIBE|EXPLAIN|WITH|VALUES|TABLE)\\b",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Statements that cannot be wrapped as a subquery, so paging slices them in memory and
     * counting iterates their rows instead of wrapping them in COUNT(*).
     */
    private static final Pattern NON_SUBQUERY_PATTERN = Pattern.compile(
            "^\\s*(SHOW|DESC|DESCRIBE|EXPLAIN)\\b",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Any whole-word FROM anywhere in the text, including inside a literal or a subquery, makes
     * isScalarSelectWithoutFrom return false.
     */
    private static final Pattern FROM_KEYWORD_PATTERN = Pattern.compile(
            "\\bFROM\\b",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * INSERT, UPDATE, DELETE and the DDL verbs need trailing whitespace, so "DELETE FROM t"
     * matches while a keyword glued to a parenthesis falls through to OTHER.
     */
    private static final Pattern INSERT_PATTERN = Pattern.compile("^\\s*INSERT\\s+", Pattern.CASE_INSENSITIVE);

    private static final Pattern UPDATE_PATTERN = Pattern.compile("^\\s*UPDATE\\s+", Pattern.CASE_INSENSITIVE);

    private static final Pattern DELETE_PATTERN = Pattern.compile("^\\s*DELETE\\s+", Pattern.CASE_INSENSITIVE);

    private static final Pattern DDL_PATTERN = Pattern.compile(
            "^\\s*(CREATE|ALTER|DROP|TRUNCATE)\\s+",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Routine calls are classified OTHER by detectSqlType; this pattern lets the capability check
     * demand routine-execution support for them instead of table-edit support.
     */
    private static final Pattern ROUTINE_PATTERN = Pattern.compile(
            "^\\s*(CALL|EXEC|EXECUTE)\\b",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Commands on these two database types that detectSqlType reports as OTHER but that return a
     * result set; when every statement is one of them, the safety guard is skipped and only query
     * capability is required.
     */
    private static final Pattern IOTDB_READ_COMMAND_PATTERN = Pattern.compile(
            "^\\s*COUNT\\s+TIMESERIES\\b",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern MANTICORE_READ_CALL_PATTERN = Pattern.compile(
            "^\\s*CALL\\s+PQ\\s*\\(",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern LEADING_COMMENTS = Pattern.compile(
            "^(\\s*(--[^\\n]*\\n|/\\*[\\s\\S]*?\\*/))*\\s*",
            Pattern.CASE_INSENSITIVE
    );

    private static final Set<String> DOUBLE_QUOTE_DB = Set.of(
            "POSTGRESQL", "OPENGAUSS", "GAUSSDB", "KINGBASE", "KINGBASE_ES",
            "SUNDB", "COCKROACHDB", "REDSHIFT", "DUCKDB", "ORACLE", "DM",
            "GBASE8S", "INFORMIX", "OCEANBASE_ORACLE", "XUGUDB", "DB2", "H2", "BIGQUERY"
    );

    private static final Set<String> UPPER_CASE_DB = Set.of(
            "ORACLE", "DM", "DB2", "H2", "OCEANBASE_ORACLE", "XUGUDB"
    );

    /**
     * Meaning of totalState: exact means totalRows is the full count, estimated means it is a
     * count capped at a row limit and so a lower bound, and unknown means totalRows is null.
     */
    static final String TOTAL_STATE_UNKNOWN = "unknown";
    static final String TOTAL_STATE_EXACT = "exact";
    static final String TOTAL_STATE_ESTIMATED = "estimated";

    private static final Set<String> FETCH_FIRST_DB = Set.of("DB2");

    /**
     * Checked against the normalized type name in buildPaginatedSql; these types get the nested
     * ROWNUM wrapper instead of LIMIT and OFFSET.
     */
    private static final Set<String> ROWNUM_DB = Set.of("ORACLE", "DM", "OCEANBASE_ORACLE");

    /**
     * Alias of the ROWNUM column added by the paging wrapper; isPaginationAliasColumn hides it
     * from columns and rows, and it also hides any user column with the same name in any letter
     * case.
     */
    static final String ROWNUM_PAGE_ALIAS = "magic_exec_prn_";

    /**
     * Only a numeric LIMIT or OFFSET counts as existing pagination, so "LIMIT ?" or "LIMIT :n" is
     * still wrapped by the pager.
     */
    private static final Pattern EXISTING_LIMIT_PATTERN = Pattern.compile(
            "\\bLIMIT\\s+\\d+",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern EXISTING_OFFSET_PATTERN = Pattern.compile(
            "\\bOFFSET\\s+\\d+",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern EXISTING_FETCH_PATTERN = Pattern.compile(
            "\\bFETCH\\s+(FIRST|NEXT)\\s+\\d+\\s+ROWS\\s+ONLY",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Matches "SELECT TOP 10" as well as "SELECT TOP (", and it is tested on the full text
     * including subqueries, unlike the LIMIT, OFFSET and FETCH patterns.
     */
    private static final Pattern EXISTING_TOP_PATTERN = Pattern.compile(
            "\\bSELECT\\s+TOP\\s*(\\d+|\\()",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Largest integer a JavaScript number holds exactly (2^53 − 1); Long values beyond it in
     * either direction are sent as strings so JSON clients keep every digit.
     */
    private static final long JS_MAX_SAFE_INTEGER = 9007199254740991L;
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Row cap for counting by iteration; countRows reports any total at or above it as estimated,
     * whichever counting path produced that total.
     */
    private static final int FALLBACK_COUNT_MAX_ROWS = 100_000;

    @Override
    public SqlResultVO execute(SqlExecuteDTO dto) {
        // The non-import path: each INSERT, UPDATE or DELETE must pass the table-data-edit
        // capability.
        return executeInternal(dto, false);
    }

    @Override
    public SqlResultVO executeImport(SqlExecuteDTO dto) {
        // The import path requires the importData capability up front and skips the per-statement
        // table-data-edit check for DML.
        return executeInternal(dto, true);
    }

    /**
     * Checks that can throw before the try block (missing source, capability, guard, duplicate id)
     * propagate to the caller with no history row; everything after registration is turned into a
     * result object and saved to history.
     */
    private SqlResultVO executeInternal(SqlExecuteDTO dto, boolean importExecution) {
        long startTime = System.currentTimeMillis();

        DataSource dataSource = dataSourceMapper.selectById(dto.getDataSourceId());
        if (dataSource == null) {
            throw new BusinessException("数据源不存在");
        }

        String sql = dto.getSql().trim();
        // This type is only a first guess; it is overwritten with QUERY or OTHER after the batch
        // runs, so it survives only when setup fails inside the try.
        String sqlType = detectSqlType(sql);

        // Caller-supplied ids are reused (trimmed); otherwise a server-side one
        // is generated for cancel matching.
        String executionId = resolveExecutionId(dto);
        // The script is split with a dialect-aware splitter before the capability check, so each
        // statement is checked by its own kind rather than by the script's first keyword.
        List<String> statements = splitStatements(dataSource.getDbType(), sql);
        enforceExecutionCapabilities(dataSource.getDbType(), statements, dto, importExecution);

        // The guard inspects the whole script text in one call; it is skipped only when every
        // split statement is a verified read command on its database type.
        if (sqlSafetyConfig.isGuardEnabled() && !areVerifiedReadResultCommands(dataSource.getDbType(), statements)) {
            SqlSafetyCheckVO safetyCheck = sqlSafetyGuardService.inspect(sql, dataSource.getDbType());
            if (!safetyCheck.isSafe()) {
                throw new BusinessException(403, "[安全守卫] " + safetyCheck.getReason());
            }
        }

        SqlResultVO result = new SqlResultVO();
        result.setSqlType(sqlType);
        result.setExecutionId(executionId);
        boolean stoppedByCancel = false;

        // Register execution only after the safety check passes so blocked SQL
        // is never registered.
        SqlExecutionRegistry.Registration registration = registerExecution(
                executionId, dto.getDataSourceId(), dto.getDatabaseName());
        try {
            ExecutionOptions options = buildExecutionOptions(registration, dto);

            // 解密数据库密码
            DataSource decrypted = withDecryptedPassword(dataSource);
            DbTypeEnum dbEnum = DbTypeEnum.fromName(dataSource.getDbType());
            // The schema strategy decides whether the database name opens the connection, becomes
            // a schema switch, or both.
            ExecutionContext context = resolveExecutionContext(dbEnum, dto.getDatabaseName(), dto.getSchemaName());
            JdbcTemplate jdbcTemplate = DbContextSwitcher.onContext(DynamicDataSource.getJdbcTemplate(decrypted,
                    context.databaseName()), dataSource.getDbType(), null, context.schemaName());

            boolean stopOnError = Boolean.TRUE.equals(dto.getStopOnError());
            // Both flags are opt-in: null or false means statements run without stopping on error
            // and outside a transaction.
            boolean transactional = shouldUseTransaction(dto);

            BatchExecutionStats stats;
            // A schema switch is session state, and a pooled template could hand each statement a
            // different connection. One connection is therefore pinned and wrapped in a
            // SingleConnectionDataSource with suppressClose true, so the switch, any transaction
            // and all statements share that session.
            if (context.schemaName() != null) {
                // For schema-based databases, pin a single connection (the template switches its
                // schema when borrowed), then execute. The finally block releases the connection,
                // which restores its schema before it goes back to the pool.
                try (java.sql.Connection pinnedCon = org.springframework.jdbc.datasource.DataSourceUtils
                        .getConnection(Objects.requireNonNull(jdbcTemplate.getDataSource()))) {
                    try {
                        JdbcTemplate pinned = new JdbcTemplate(
                                new org.springframework.jdbc.datasource.SingleConnectionDataSource(pinnedCon, true));
                        // When transactional, executeBatch builds its transaction manager on the
                        // pinned data source, so the transaction uses the connection that already
                        // has the schema set.
                        stats = executeBatch(pinned, dto, statements, stopOnError, transactional, options);
                    } finally {
                        org.springframework.jdbc.datasource.DataSourceUtils.releaseConnection(
                                pinnedCon, jdbcTemplate.getDataSource());
                    }
                }
            } else {
                stats = executeBatch(jdbcTemplate, dto, statements, stopOnError, transactional, options);
            }

            List<SqlBatchItemVO> batchItems = stats.items();
            int totalRowCount = stats.totalRowCount();
            int totalUpdateCount = stats.totalUpdateCount();
            boolean anyTruncated = stats.anyTruncated();
            boolean hasErrors = stats.hasErrors();
            stoppedByCancel = stats.stoppedByCancel();

            result.setBatchItems(batchItems);
            result.setHasErrors(hasErrors);

            // Only a successful QUERY item that carries data sets the top-level type to QUERY; a
            // batch with no such item reports OTHER with an update count.
            boolean hasQuery = batchItems.stream().anyMatch(i -> "QUERY".equals(i.getSqlType()) && i.getData() != null && i.getSuccess());
            int successCount = (int) batchItems.stream().filter(SqlBatchItemVO::getSuccess).count();
            int stmtCount = batchItems.size();
            // Counts only the items that ran. With stopOnError and a failure at statement 2 of 3,
            // two items exist and one succeeded, so success is false.
            result.setSuccess(!hasErrors && successCount == stmtCount);

            if (hasQuery) {
                result.setSqlType("QUERY");
                // The top-level columns, data and truncation mirror the first successful query
                // only; later query results are reachable only through batchItems.
                SqlBatchItemVO firstQuery = batchItems.stream()
                        .filter(i -> "QUERY".equals(i.getSqlType()) && i.getData() != null && i.getSuccess())
                        .findFirst()
                        .orElse(null);
                if (firstQuery != null) {
                    result.setColumns(firstQuery.getColumns());
                    result.setColumnTypes(firstQuery.getColumnTypes());
                    result.setData(firstQuery.getData());
                    result.setRowCount(firstQuery.getRowCount());
                    result.setTruncated(firstQuery.getTruncated());
                    result.setMaxRows(firstQuery.getMaxRows());
                }

                int queryCount = (int) batchItems.stream()
                        .filter(i -> "QUERY".equals(i.getSqlType()) && i.getSuccess())
                        .count();
                if (stmtCount > 1) {
                    if (hasErrors) {
                        result.setMessage("执行完成，" + successCount + "/" + stmtCount + " 条成功，" + (stmtCount - successCount) + " 条失败");
                    } else {
                        // For several statements that all succeeded, totalRowCount adds the rows
                        // returned by every query item, after truncation.
                        result.setMessage(queryCount + " 个查询结果，共 " + totalRowCount + " 行" + (anyTruncated ? "（部分已截断）" : ""));
                    }
                } else if (anyTruncated) {
                    result.setMessage("查询成功，仅返回前 " + result.getMaxRows() + " 行");
                }
            } else {
                result.setSqlType("OTHER");
                result.setUpdateCount(totalUpdateCount);
                if (stmtCount > 1) {
                    if (hasErrors) {
                        result.setMessage("执行完成，" + successCount + "/" + stmtCount + " 条成功，" + (stmtCount - successCount) + " 条失败");
                    } else {
                        result.setMessage(stmtCount + " 条语句执行完成，共影响 " + totalUpdateCount + " 行");
                    }
                } else if (hasErrors) {
                    // For a single failed statement the item's root-cause message becomes the
                    // top-level message, with a fixed fallback when it is null.
                    String errorMsg = batchItems.isEmpty() ? "执行失败" : batchItems.get(0).getMessage();
                    result.setMessage(errorMsg != null ? errorMsg : "执行失败");
                } else {
                    result.setMessage(totalUpdateCount > 0 ? ("执行成功，影响 " + totalUpdateCount + " 行") : "执行成功");
                }
            }

            // Per-item failures are caught inside the batch, so firstError is passed on to let a
            // timeout or cancel that hit one item set the overall status.
            applyTerminalStatus(result, registration, stats.firstError());
            // A cancel seen between statements leaves no exception behind, so the status and
            // message are forced to cancelled here when statements were left unexecuted.
            if (stoppedByCancel && !"cancelled".equals(result.getStatus())) {
                result.setStatus("cancelled");
                result.setMessage("查询已取消，剩余语句未执行");
            }
        } catch (Exception e) {
            applyTerminalStatus(result, registration, e);
            if ("cancelled".equals(result.getStatus())) {
                log.info("[sql-cancel] execution cancelled executionId={}", executionId);
            } else {
                log.error("SQL execution failed", e);
            }
            result.setSuccess(false);
            // applyTerminalStatus may already have set a cancel or timeout message; only when none
            // is set does the root-cause text fill it.
            if (result.getMessage() == null) {
                String msg = getRootCauseMessage(e);
                result.setMessage(msg != null ? msg : "执行失败");
            }
        } finally {
            // Runs on every outcome, so the id can be reused and a later cancel reports the
            // execution as no longer active.
            executionRegistry.unregister(registration);
        }

        // Execution time includes setup such as connection and schema switch, not just statement
        // time.
        result.setExecutionTime(System.currentTimeMillis() - startTime);
        saveHistory(dto, result);

        return result;
    }

    /**
     * Paged single-statement SELECT. The script is not split here, so the type comes from the
     * first keyword of the whole text.
     */
    @Override
    public SqlResultVO executeSelect(SqlExecuteDTO dto) {
        String sql = dto.getSql().trim();
        String sqlType = detectSqlType(sql);
        if (!"QUERY".equals(sqlType)) {
            throw new BusinessException("只允许执行查询语句");
        }

        // 未提供分页参数时，回退到普通 execute 逻辑（保持兼容）
        if (dto.getOffset() == null && dto.getLimit() == null) {
            return execute(dto);
        }

        long startTime = System.currentTimeMillis();

        DataSource dataSource = dataSourceMapper.selectById(dto.getDataSourceId());
        if (dataSource == null) {
            throw new BusinessException("Data source not found");
        }

        // Only query capability is checked here, since anything other than a QUERY was already
        // rejected above.
        enforceQueryCapability(dataSource.getDbType());

        if (sqlSafetyConfig.isGuardEnabled()) {
            SqlSafetyCheckVO safetyCheck = sqlSafetyGuardService.inspect(sql, dataSource.getDbType());
            if (!safetyCheck.isSafe()) {
                throw new BusinessException(403, "[Safety Guard] " + safetyCheck.getReason());
            }
        }

        // The id is resolved and registered only after the guard passes, so a blocked query never
        // holds a registry entry.
        String executionId = resolveExecutionId(dto);
        SqlResultVO result = new SqlResultVO();
        result.setSqlType("QUERY");
        result.setExecutionId(executionId);

        SqlExecutionRegistry.Registration registration = registerExecution(
                executionId, dto.getDataSourceId(), dto.getDatabaseName());
        try {
            ExecutionOptions options = buildExecutionOptions(registration, dto);
            DataSource decrypted = withDecryptedPassword(dataSource);
            DbTypeEnum dbEnum = DbTypeEnum.fromName(dataSource.getDbType());
            ExecutionContext context = resolveExecutionContext(dbEnum, dto.getDatabaseName(), dto.getSchemaName());
            JdbcTemplate jdbcTemplate = DbContextSwitcher.onContext(DynamicDataSource.getJdbcTemplate(decrypted,
                    context.databaseName()), dataSource.getDbType(), null, context.schemaName());

            // A negative or missing offset becomes 0.
            int offset = Math.max(dto.getOffset() == null ? 0 : dto.getOffset(), 0);
            boolean pgNeedsSchemaPin = context.schemaName() != null;

            int limit = resolvePageLimit(dto);
            // When true, an extra COUNT query runs before the page on the same template, so the
            // page reports an exact total.
            boolean includeTotal = Boolean.TRUE.equals(dto.getIncludeTotal());
            PaginatedQueryResult page;
            if (pgNeedsSchemaPin) {
                try (java.sql.Connection pinnedCon = org.springframework.jdbc.datasource.DataSourceUtils
                        .getConnection(Objects.requireNonNull(jdbcTemplate.getDataSource()))) {
                    try {
                        JdbcTemplate pinned = new JdbcTemplate(
                                new org.springframework.jdbc.datasource.SingleConnectionDataSource(pinnedCon, true));
                        page = executePaginatedQuery(pinned, dataSource.getDbType(), sql, offset, limit, options, includeTotal);
                    } finally {
                        org.springframework.jdbc.datasource.DataSourceUtils.releaseConnection(
                                pinnedCon, jdbcTemplate.getDataSource());
                    }
                }
            } else {
                page = executePaginatedQuery(jdbcTemplate, dataSource.getDbType(), sql, offset, limit, options, includeTotal);
            }

            result.setSuccess(true);
            result.setColumns(page.columns());
            result.setColumnTypes(page.columnTypes());
            result.setData(page.data());
            result.setRowCount(page.data().size());
            // The page SQL itself bounds the row count, so nothing is cut and truncated stays
            // false; maxRows reports the page limit.
            result.setTruncated(false);
            result.setMaxRows(limit);
            result.setTotalRows(page.totalRows());
            result.setTotalState(page.totalState());
            result.setOffset(offset);
            result.setLimit(limit);
            result.setMessage(buildPageMessage(page));
            applyTerminalStatus(result, registration, null);
        } catch (Exception e) {
            applyTerminalStatus(result, registration, e);
            if ("cancelled".equals(result.getStatus())) {
                log.info("[sql-cancel] select cancelled executionId={}", executionId);
            } else {
                log.error("SQL select execution failed", e);
            }
            result.setSuccess(false);
            if (result.getMessage() == null) {
                String msg = getRootCauseMessage(e);
                result.setMessage(msg != null ? msg : "Execution failed");
            }
        } finally {
            executionRegistry.unregister(registration);
        }

        result.setExecutionTime(System.currentTimeMillis() - startTime);
        saveHistory(dto, result);
        return result;
    }

    @Override
    public ResultQueryVO queryResultPage(ResultQueryDTO dto) {
        DataSource dataSource = requireResultQueryDataSource(dto);
        // Offset and limit are normalized in the DTO before compiling, so the compiled page SQL
        // already carries the clamped values.
        dto.setOffset(Math.max(dto.getOffset() == null ? 0 : dto.getOffset(), 0));
        dto.setLimit(resolveResultPageLimit(dto));
        ResultQueryCompiler.CompileResult compiled = resultQueryCompiler.compile(dto, dataSource.getDbType(), false);
        ResultQueryVO vo = resultQueryView(compiled);
        // When the compiler cannot express the request, only the preview fields return and nothing
        // is checked or executed.
        if (!compiled.supported()) {
            return vo;
        }
        // The guard inspects the caller's base SQL, not the compiled wrapper around it.
        ensureSafeResultQuery(dto, dataSource);

        long startTime = System.currentTimeMillis();
        String executionId = resolveResultExecutionId(dto);
        SqlResultVO result = new SqlResultVO();
        result.setSqlType("QUERY");
        result.setExecutionId(executionId);

        SqlExecutionRegistry.Registration registration = registerExecution(
                executionId, dto.getDataSourceId(), dto.getDatabaseName());
        try {
            JdbcTemplate jdbcTemplate = resultQueryJdbcTemplate(dto, dataSource);
            ExecutionOptions options = buildResultExecutionOptions(registration, dto);
            // The compiled page SQL carries its own limit, so executePreparedQuery sets no row
            // cap.
            QueryExecutionResult queryResult = executePreparedQuery(
                    jdbcTemplate, compiled.pageSql(), compiled.parameters(), options);
            int offset = Math.max(dto.getOffset() == null ? 0 : dto.getOffset(), 0);
            int limit = resolveResultPageLimit(dto);
            int fetched = queryResult.data().size();
            result.setSuccess(true);
            result.setColumns(queryResult.columns());
            result.setColumnTypes(queryResult.columnTypes());
            result.setData(queryResult.data());
            result.setRowCount(fetched);
            result.setTruncated(false);
            result.setMaxRows(limit);
            result.setOffset(offset);
            result.setLimit(limit);
            // A short page proves the end was reached. Offset 100, limit 50 and 20 rows fetched
            // give an exact total of 120; a full page of 50 leaves the total unknown.
            if (fetched < limit) {
                result.setTotalRows((long) offset + fetched);
                result.setTotalState(TOTAL_STATE_EXACT);
            } else {
                result.setTotalRows(null);
                result.setTotalState(TOTAL_STATE_UNKNOWN);
            }
            // Only the data size and total are needed for the message, so the convenience
            // constructor with empty column types is enough.
            result.setMessage(buildPageMessage(new PaginatedQueryResult(
                    queryResult.columns(), queryResult.data(), result.getTotalRows(), result.getTotalState())));
            applyTerminalStatus(result, registration, null);
        } catch (Exception e) {
            applyTerminalStatus(result, registration, e);
            result.setSuccess(false);
            if (result.getMessage() == null) {
                String message = getRootCauseMessage(e);
                result.setMessage(message != null ? message : "数据库筛选查询失败");
            }
            // Cancelled requests are not logged as failures; unlike executeSelect, this path saves
            // no history row.
            if (!"cancelled".equals(result.getStatus())) {
                log.warn("[result-query] page failed executionId={} reason={}", executionId, result.getMessage());
            }
        } finally {
            executionRegistry.unregister(registration);
        }

        result.setExecutionTime(System.currentTimeMillis() - startTime);
        vo.setResult(result);
        return vo;
    }

    @Override
    public ResultQueryCountVO countResultRows(ResultQueryDTO dto) {
        DataSource dataSource = requireResultQueryDataSource(dto);
        ResultQueryCompiler.CompileResult compiled = resultQueryCompiler.compile(dto, dataSource.getDbType(), true);
        ResultQueryCountVO vo = new ResultQueryCountVO();
        vo.setSupported(compiled.supported());
        vo.setReason(compiled.reason());
        vo.setPreviewSql(compiled.previewSql());
        if (!compiled.supported()) {
            return vo;
        }
        ensureSafeResultQuery(dto, dataSource);

        long startTime = System.currentTimeMillis();
        String executionId = resolveResultExecutionId(dto);
        SqlCountResultVO count = new SqlCountResultVO();
        count.setExecutionId(executionId);

        SqlExecutionRegistry.Registration registration = registerExecution(
                executionId, dto.getDataSourceId(), dto.getDatabaseName());
        try {
            JdbcTemplate jdbcTemplate = resultQueryJdbcTemplate(dto, dataSource);
            ExecutionOptions options = buildResultExecutionOptions(registration, dto);
            long total = executePreparedCount(jdbcTemplate, compiled.pageSql(), compiled.parameters(), options);
            count.setSuccess(true);
            count.setTotalRows(total);
            count.setTotalState(TOTAL_STATE_EXACT);
            // A cancel that arrives after the count finished still reports cancelled, while
            // success stays true and the total is kept.
            count.setStatus(registration.isCancelRequested() ? "cancelled" : "success");
        } catch (Exception e) {
            count.setSuccess(false);
            count.setTotalRows(null);
            count.setTotalState(TOTAL_STATE_UNKNOWN);
            // Cancel is checked before timeout because a driver may report a cancel as a
            // timeout-like error.
            if (registration.isCancelRequested()) {
                count.setStatus("cancelled");
                count.setMessage("统计已取消");
            } else if (isTimeout(e)) {
                count.setStatus("timed_out");
                count.setMessage("统计超时");
            } else {
                count.setStatus("error");
                count.setMessage(Optional.ofNullable(getRootCauseMessage(e)).orElse("统计失败"));
                log.warn("[result-query] count failed executionId={} reason={}", executionId, count.getMessage());
            }
        } finally {
            executionRegistry.unregister(registration);
        }

        count.setExecutionTime(System.currentTimeMillis() - startTime);
        vo.setResult(count);
        return vo;
    }

    private DataSource requireResultQueryDataSource(ResultQueryDTO dto) {
        DataSource dataSource = dataSourceMapper.selectById(dto.getDataSourceId());
        if (dataSource == null) {
            throw new BusinessException("Data source not found");
        }
        enforceQueryCapability(dataSource.getDbType());
        return dataSource;
    }

    /**
     * Returns silently when the guard is disabled; otherwise a rejection is raised as a 403
     * BusinessException.
     */
    private void ensureSafeResultQuery(ResultQueryDTO dto, DataSource dataSource) {
        if (!sqlSafetyConfig.isGuardEnabled()) {
            return;
        }
        SqlSafetyCheckVO safetyCheck = sqlSafetyGuardService.inspect(
                dto.getBaseSql().trim(), dataSource.getDbType());
        if (!safetyCheck.isSafe()) {
            throw new BusinessException(403, "[Safety Guard] " + safetyCheck.getReason());
        }
    }

    /**
     * The schema switch runs through the returned template directly rather than on a pinned
     * connection, unlike the ad-hoc execution paths.
     */
    private JdbcTemplate resultQueryJdbcTemplate(ResultQueryDTO dto, DataSource dataSource) throws SQLException {
        DataSource decrypted = withDecryptedPassword(dataSource);
        DbTypeEnum dbEnum = DbTypeEnum.fromName(dataSource.getDbType());
        ExecutionContext context = resolveExecutionContext(dbEnum, dto.getDatabaseName(), dto.getSchemaName());
        return DbContextSwitcher.onContext(DynamicDataSource.getJdbcTemplate(decrypted, context.databaseName()),
                dataSource.getDbType(), null, context.schemaName());
    }

    private ResultQueryVO resultQueryView(ResultQueryCompiler.CompileResult compiled) {
        ResultQueryVO vo = new ResultQueryVO();
        vo.setSupported(compiled.supported());
        vo.setReason(compiled.reason());
        vo.setBaseSql(compiled.baseSql());
        vo.setFilteredSql(compiled.filteredSql());
        vo.setSortedSql(compiled.sortedSql());
        vo.setPageSql(compiled.pageSql());
        vo.setPreviewSql(compiled.previewSql());
        return vo;
    }

    private static String resolveResultExecutionId(ResultQueryDTO dto) {
        // Same rule as resolveExecutionId: a non-blank caller id is trimmed and reused, otherwise
        // a random id with the srv- prefix is generated.
        return dto.getExecutionId() != null && !dto.getExecutionId().isBlank()
                ? dto.getExecutionId().trim()
                : "srv-" + UUID.randomUUID();
    }

    private ExecutionOptions buildResultExecutionOptions(
            SqlExecutionRegistry.Registration registration,
            ResultQueryDTO dto) {
        return new ExecutionOptions(
                registration,
                clampPositive(dto.getTimeoutSecs(), maxQueryTimeoutSecs),
                clampPositive(dto.getFetchSize(), maxFetchSize));
    }

    /**
     * Returns 0 for null or non-positive requests, which tuneStatement treats as leaving the
     * driver default. A request of 7200 with max 3600 gives 3600, and a max of 0 or less passes
     * the request through uncapped.
     */
    private static int clampPositive(Integer requested, int max) {
        if (requested == null || requested <= 0) {
            return 0;
        }
        return max > 0 ? Math.min(requested, max) : requested;
    }

    /**
     * A missing or non-positive limit falls back to defaultMaxRows, and the result never exceeds
     * hardMaxRows; a limit of 250000 becomes 100000 under defaults.
     */
    private int resolveResultPageLimit(ResultQueryDTO dto) {
        int requested = dto.getLimit() != null && dto.getLimit() > 0 ? dto.getLimit() : defaultMaxRows;
        return Math.min(requested, hardMaxRows);
    }

    /**
     * Reads every row the compiled SQL returns, converts each cell, and reports truncated false
     * with maxRows equal to the number of rows read.
     */
    private static QueryExecutionResult executePreparedQuery(
            JdbcTemplate jdbcTemplate,
            String sql,
            List<ResultQueryCompiler.BoundParameter> parameters,
            ExecutionOptions options) {
        return jdbcTemplate.execute((java.sql.Connection con) -> {
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                tuneStatement(stmt, options);
                bindParameters(stmt, parameters);
                try (ResultSet rs = stmt.executeQuery()) {
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    List<String> columns = buildColumnKeys(metaData);
                    Map<String, ColumnTypeDTO> columnTypes = buildColumnTypes(metaData, columns);
                    List<Map<String, Object>> rows = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= columnCount; i++) {
                            row.put(columns.get(i - 1), safeColumnValue(rs, i));
                        }
                        rows.add(row);
                    }
                    return new QueryExecutionResult(columns, columnTypes, rows, false, rows.size());
                }
            } finally {
                // Detaching in finally means a later cancel cannot reach a statement that has
                // already closed, whether the query succeeded or threw.
                untuneStatement(options);
            }
        });
    }

    private static long executePreparedCount(
            JdbcTemplate jdbcTemplate,
            String sql,
            List<ResultQueryCompiler.BoundParameter> parameters,
            ExecutionOptions options) {
        Long total = jdbcTemplate.execute((java.sql.Connection con) -> {
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                // Caps the driver at one row, since only the first column of the first row is
                // read; an empty result counts as 0.
                stmt.setMaxRows(1);
                tuneStatement(stmt, options);
                bindParameters(stmt, parameters);
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            } finally {
                untuneStatement(options);
            }
        });
        return total == null ? 0L : total;
    }

    /**
     * Parameters bind in list order to 1-based positions; a null jdbcType lets the driver infer
     * the SQL type from the value.
     */
    private static void bindParameters(
            PreparedStatement stmt,
            List<ResultQueryCompiler.BoundParameter> parameters) throws SQLException {
        for (int i = 0; i < parameters.size(); i++) {
            ResultQueryCompiler.BoundParameter parameter = parameters.get(i);
            if (parameter.jdbcType() == null) {
                stmt.setObject(i + 1, parameter.value());
            } else {
                stmt.setObject(i + 1, parameter.value(), parameter.jdbcType());
            }
        }
    }

    @Override
    public List<SqlHistoryVO> getHistory(Long dataSourceId, Integer limit) {
        // A missing or non-positive limit gives 50 and anything above 200 is cut to 200; only this
        // integer reaches the LIMIT text appended by last().
        int resolvedLimit = limit != null && limit > 0 ? Math.min(limit, 200) : 50;
        LambdaQueryWrapper<SqlHistory> queryWrapper = new LambdaQueryWrapper<SqlHistory>()
                .orderByDesc(SqlHistory::getCreateTime)
                .last("LIMIT " + resolvedLimit);

        if (dataSourceId != null) {
            queryWrapper.eq(SqlHistory::getDataSourceId, dataSourceId);
        }

        // Newest first; toHistoryVO makes one data source lookup per row to fill in its name.
        return sqlHistoryMapper.selectList(queryWrapper).stream()
                .map(this::toHistoryVO)
                .collect(Collectors.toList());
    }

    @Override
    public PageResult<SqlHistoryVO> searchHistory(SqlHistoryQueryDTO query) {
        // Page defaults to 1 and page size to 20, with page size capped at 100; page 3 of size 20
        // reads with OFFSET 40.
        int page = query.getPage() != null && query.getPage() >= 1 ? query.getPage() : 1;
        int pageSize = query.getPageSize() != null && query.getPageSize() >= 1 ? Math.min(query.getPageSize(), 100) : 20;

        LambdaQueryWrapper<SqlHistory> baseWrapper = new LambdaQueryWrapper<>();

        if (query.getDataSourceId() != null) {
            baseWrapper.eq(SqlHistory::getDataSourceId, query.getDataSourceId());
        }

        if (query.getKeyword() != null && !query.getKeyword().isBlank()) {
            baseWrapper.like(SqlHistory::getSqlContent, query.getKeyword().trim());
        }

        if (query.getStatus() != null) {
            baseWrapper.eq(SqlHistory::getStatus, query.getStatus());
        }

        if (query.getStartTime() != null) {
            baseWrapper.ge(SqlHistory::getCreateTime, query.getStartTime());
        }

        if (query.getEndTime() != null) {
            baseWrapper.le(SqlHistory::getCreateTime, query.getEndTime());
        }

        if (query.getDatabaseName() != null && !query.getDatabaseName().isBlank()) {
            baseWrapper.eq(SqlHistory::getDatabaseName, query.getDatabaseName().trim());
        }

        // The total is counted on the filters alone, before ordering and LIMIT are added to a
        // clone, so the count query carries neither.
        long total = sqlHistoryMapper.selectCount(baseWrapper);

        LambdaQueryWrapper<SqlHistory> listWrapper = baseWrapper.clone()
                .orderByDesc(SqlHistory::getCreateTime)
                .last("LIMIT " + pageSize + " OFFSET " + ((page - 1) * pageSize));

        List<SqlHistoryVO> records = sqlHistoryMapper.selectList(listWrapper).stream()
                .map(this::toHistoryVO)
                .collect(Collectors.toList());

        return PageResult.of(records, total, page, pageSize);
    }

    /**
     * A caller id lets the client cancel by an id it already knows; the srv- prefix marks ids
     * generated here.
     */
    private static String resolveExecutionId(SqlExecuteDTO dto) {
        String provided = dto.getExecutionId();
        if (provided != null && !provided.isBlank()) {
            return provided.trim();
        }
        return "srv-" + UUID.randomUUID();
    }

    /**
     * The registry throws IllegalStateException for an id that is already active; this becomes a
     * 409 so the caller knows to wait or pick a new id.
     */
    private SqlExecutionRegistry.Registration registerExecution(String executionId, Long dataSourceId, String databaseName) {
        try {
            return executionRegistry.register(executionId, dataSourceId, databaseName);
        } catch (IllegalStateException e) {
            throw new BusinessException(409, "该执行标识正在使用中，请勿重复提交同一次执行");
        }
    }

    private ExecutionOptions buildExecutionOptions(SqlExecutionRegistry.Registration registration, SqlExecuteDTO dto) {
        return new ExecutionOptions(registration, resolveTimeoutSecs(dto), resolveFetchSize(dto));
    }

    /**
     * Same clamp as clampPositive, applied to the ad-hoc DTO: null or non-positive gives 0,
     * otherwise the request is capped by maxQueryTimeoutSecs when that is positive.
     */
    private int resolveTimeoutSecs(SqlExecuteDTO dto) {
        Integer requested = dto.getTimeoutSecs();
        if (requested == null || requested <= 0) {
            return 0;
        }
        if (maxQueryTimeoutSecs > 0) {
            return Math.min(requested, maxQueryTimeoutSecs);
        }
        return requested;
    }

    private int resolveFetchSize(SqlExecuteDTO dto) {
        Integer requested = dto.getFetchSize();
        if (requested == null || requested <= 0) {
            return 0;
        }
        if (maxFetchSize > 0) {
            return Math.min(requested, maxFetchSize);
        }
        return requested;
    }

    /**
     * Maps an execution outcome (clean result or thrown exception) onto the
     * four-state lifecycle: success / cancelled / timed_out / error.
     */
    private void applyTerminalStatus(SqlResultVO result, SqlExecutionRegistry.Registration registration, Exception error) {
        // A null registration is tolerated and counts as no cancel requested.
        boolean cancelRequested = registration != null && registration.isCancelRequested();
        if (error == null) {
            // With no exception, only an explicit false counts as failure; a null success value is
            // treated as success.
            if (Boolean.FALSE.equals(result.getSuccess())) {
                // Failure recorded without an exception — keep the cancelled hint if any.
                if (cancelRequested) {
                    result.setStatus("cancelled");
                    result.setMessage("查询已取消");
                } else {
                    result.setStatus("error");
                }
                return;
            }
            result.setStatus("success");
            return;
        }
        if (cancelRequested) {
            // An explicit cancel wins over the timeout check: depending on the
            // driver, a Statement.cancel() can surface as a timeout-like SQLException.
            result.setStatus("cancelled");
            result.setMessage("查询已取消");
            return;
        }
        if (isTimeout(error)) {
            result.setStatus("timed_out");
            result.setMessage("查询已超时并被中止");
            return;
        }
        // Any other exception is a plain error; the message is left for the caller to fill from
        // the root cause.
        result.setStatus("error");
    }

    /** Walks the cause chain looking for a JDBC timeout signal. */
    private static boolean isTimeout(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof java.sql.SQLTimeoutException) {
                return true;
            }
            if (cause instanceof java.sql.SQLException sqlException
                    && "57014".equals(sqlException.getSQLState())) {
                // 57014 = query_canceled (PostgreSQL).
                return true;
            }
            // Stops when a cause reports itself, so the walk cannot spin on that case.
            if (cause.getCause() == cause) {
                break;
            }
        }
        return false;
    }

    @Override
    public SqlCancelResultVO cancelExecution(String executionId) {
        SqlCancelResultVO vo = new SqlCancelResultVO();
        vo.setExecutionId(executionId);
        // The registry either cancels a running statement or remembers the id so a statement
        // attached later is cancelled at once, which is what PENDING reports.
        SqlExecutionRegistry.CancelOutcome outcome = executionRegistry.cancelOrRemember(executionId);
        switch (outcome) {
            case CANCELLED -> {
                vo.setStatus("cancelled");
                vo.setFound(true);
                vo.setCancelRequested(true);
                vo.setMessage("已向数据库发出取消请求");
            }
            case PENDING -> {
                vo.setStatus("pending");
                vo.setFound(true);
                vo.setCancelRequested(true);
                vo.setMessage("取消请求已登记，语句开始执行后立即取消");
            }
            case ALREADY_FINISHED -> {
                vo.setStatus("already_finished");
                vo.setFound(true);
                vo.setCancelRequested(false);
                vo.setMessage("该查询已执行完成");
            }
            // Unsupported and failed outcomes still report found and cancelRequested as true,
            // since the execution existed and a cancel was attempted.
            case UNSUPPORTED -> {
                vo.setStatus("unsupported");
                vo.setFound(true);
                vo.setCancelRequested(true);
                vo.setMessage("当前数据库驱动不支持取消查询");
            }
            case FAILED -> {
                vo.setStatus("failed");
                vo.setFound(true);
                vo.setCancelRequested(true);
                vo.setMessage("取消请求执行失败");
            }
            // Covers not-found and any other outcome; found is false only here.
            default -> {
                vo.setStatus("not_found");
                vo.setFound(false);
                vo.setCancelRequested(false);
                vo.setMessage("未找到对应的执行");
            }
        }
        return vo;
    }

    @Override
    public SqlCountResultVO countRows(SqlExecuteDTO dto) {
        String sql = dto.getSql().trim();
        if (!"QUERY".equals(detectSqlType(sql))) {
            throw new BusinessException("只允许统计查询语句的行数");
        }

        long startTime = System.currentTimeMillis();

        DataSource dataSource = dataSourceMapper.selectById(dto.getDataSourceId());
        if (dataSource == null) {
            throw new BusinessException("Data source not found");
        }

        enforceQueryCapability(dataSource.getDbType());

        if (sqlSafetyConfig.isGuardEnabled()) {
            SqlSafetyCheckVO safetyCheck = sqlSafetyGuardService.inspect(sql, dataSource.getDbType());
            if (!safetyCheck.isSafe()) {
                throw new BusinessException(403, "[Safety Guard] " + safetyCheck.getReason());
            }
        }

        String executionId = resolveExecutionId(dto);
        SqlCountResultVO vo = new SqlCountResultVO();
        vo.setExecutionId(executionId);

        SqlExecutionRegistry.Registration registration = registerExecution(
                executionId, dto.getDataSourceId(), dto.getDatabaseName());
        try {
            ExecutionOptions options = buildExecutionOptions(registration, dto);
            DataSource decrypted = withDecryptedPassword(dataSource);
            DbTypeEnum dbEnum = DbTypeEnum.fromName(dataSource.getDbType());
            ExecutionContext context = resolveExecutionContext(dbEnum, dto.getDatabaseName(), dto.getSchemaName());
            JdbcTemplate jdbcTemplate = DbContextSwitcher.onContext(DynamicDataSource.getJdbcTemplate(decrypted,
                    context.databaseName()), dataSource.getDbType(), null, context.schemaName());

            long total;
            if (context.schemaName() != null) {
                try (java.sql.Connection pinnedCon = org.springframework.jdbc.datasource.DataSourceUtils
                        .getConnection(Objects.requireNonNull(jdbcTemplate.getDataSource()))) {
                    try {
                        JdbcTemplate pinned = new JdbcTemplate(
                                new org.springframework.jdbc.datasource.SingleConnectionDataSource(pinnedCon, true));
                        // Counting runs on the pinned connection so the wrapped count query sees
                        // the switched schema.
                        total = countQueryRows(pinned, sql, options);
                    } finally {
                        org.springframework.jdbc.datasource.DataSourceUtils.releaseConnection(
                                pinnedCon, jdbcTemplate.getDataSource());
                    }
                }
            } else {
                total = countQueryRows(jdbcTemplate, sql, options);
            }
            vo.setSuccess(true);
            vo.setTotalRows(total);
            // Any total at or above 100000 is marked estimated, including an exact COUNT(*) result
            // of that size, since the row-iteration path stops there.
            vo.setTotalState(total >= FALLBACK_COUNT_MAX_ROWS ? TOTAL_STATE_ESTIMATED : TOTAL_STATE_EXACT);
            vo.setStatus(registration.isCancelRequested() ? "cancelled" : "success");
        } catch (Exception e) {
            vo.setSuccess(false);
            vo.setTotalRows(null);
            vo.setTotalState(TOTAL_STATE_UNKNOWN);
            if (registration.isCancelRequested()) {
                vo.setStatus("cancelled");
                vo.setMessage("统计已取消");
                log.info("[sql-cancel] count cancelled executionId={}", executionId);
            } else if (isTimeout(e)) {
                vo.setStatus("timed_out");
                vo.setMessage("统计超时");
            } else {
                vo.setStatus("error");
                String msg = getRootCauseMessage(e);
                vo.setMessage(msg != null ? msg : "统计失败");
                log.warn("[sql-count] count failed executionId={} reason={}", executionId, vo.getMessage());
            }
        } finally {
            executionRegistry.unregister(registration);
        }

        vo.setExecutionTime(System.currentTimeMillis() - startTime);
        return vo;
    }

    @jakarta.annotation.PreDestroy
    public void shutdownExecutions() {
        // Runs when the Spring context closes; the registry's shutdown is expected to cancel
        // whatever is still registered.
        int active = executionRegistry.activeCount();
        if (active > 0) {
            log.info("[sql-cancel] cancelling {} running execution(s) on shutdown", active);
        }
        executionRegistry.shutdown();
    }

    /**
     * Null or non-positive maxRows gives defaultMaxRows, then hardMaxRows caps it; maxRows 0
     * becomes 500 under defaults.
     */
    private int resolveMaxRows(SqlExecuteDTO dto) {
        int requested = dto.getMaxRows() == null ? defaultMaxRows : dto.getMaxRows();
        if (requested <= 0) {
            requested = defaultMaxRows;
        }
        return Math.min(requested, hardMaxRows);
    }

    /**
     * The limit field wins over maxRows when positive; limit null with maxRows 2000 gives 2000,
     * and the hard cap applies last either way.
     */
    private int resolvePageLimit(SqlExecuteDTO dto) {
        int requested = dto.getLimit() == null ? resolveMaxRows(dto) : dto.getLimit();
        if (requested <= 0) {
            requested = resolveMaxRows(dto);
        }
        return Math.min(requested, hardMaxRows);
    }

    private boolean shouldUseTransaction(SqlExecuteDTO dto) {
        return Boolean.TRUE.equals(dto.getTransactional());
    }

    /**
     * Runs with ExecutionOptions.NONE: no timeout, no fetch size and no registry attachment, so
     * such statements cannot be cancelled by id.
     */
    private BatchExecutionStats executeBatch(JdbcTemplate jdbcTemplate, SqlExecuteDTO dto, List<String> statements, boolean stopOnError, boolean transactional) {
        return executeBatch(jdbcTemplate, dto, statements, stopOnError, transactional, ExecutionOptions.NONE);
    }

    private BatchExecutionStats executeBatch(JdbcTemplate jdbcTemplate, SqlExecuteDTO dto, List<String> statements, boolean stopOnError, boolean transactional, ExecutionOptions options) {
        if (!transactional) {
            return executeBatchInternal(jdbcTemplate, dto, statements, stopOnError, options);
        }

        // A new transaction manager is built per call on the template's data source; on the pinned
        // path that is the single pinned connection.
        org.springframework.jdbc.datasource.DataSourceTransactionManager txManager =
                new org.springframework.jdbc.datasource.DataSourceTransactionManager(Objects.requireNonNull(jdbcTemplate.getDataSource()));
        org.springframework.transaction.support.TransactionTemplate txTemplate =
                new org.springframework.transaction.support.TransactionTemplate(txManager);

        BatchExecutionStats stats = txTemplate.execute(status -> {
            BatchExecutionStats batchStats = executeBatchInternal(jdbcTemplate, dto, statements, stopOnError, options);
            // Per-item errors do not throw, so rollback is requested by hand when any item failed;
            // items already recorded as successful are relabelled as rolled back.
            if (batchStats.hasErrors()) {
                status.setRollbackOnly();
                markSuccessfulItemsRolledBack(batchStats.items());
            }
            return batchStats;
        });
        // TransactionTemplate returns the callback's value, so a null here would mean the callback
        // returned nothing.
        return Objects.requireNonNull(stats);
    }

    private BatchExecutionStats executeBatchInternal(JdbcTemplate jdbcTemplate, SqlExecuteDTO dto, List<String> statements, boolean stopOnError) {
        return executeBatchInternal(jdbcTemplate, dto, statements, stopOnError, ExecutionOptions.NONE);
    }

    /**
     * Runs statements in order, catching each failure per item. Stops after the first failure when
     * stopOnError is set, or after any item once a cancel is seen.
     */
    private BatchExecutionStats executeBatchInternal(JdbcTemplate jdbcTemplate, SqlExecuteDTO dto, List<String> statements, boolean stopOnError, ExecutionOptions options) {
        List<SqlBatchItemVO> batchItems = new ArrayList<>();
        int idx = 0;
        int totalRowCount = 0;
        int totalUpdateCount = 0;
        boolean anyTruncated = false;
        boolean hasErrors = false;
        Exception firstError = null;
        boolean stoppedByCancel = false;
        // Counts non-blank statements up front so a cancel can tell whether any statement was left
        // unexecuted.
        long effectiveCount = statements.stream().filter(s -> s != null && !s.isBlank()).count();

        for (String stmt : statements) {
            String s = stmt == null ? "" : stmt.trim();
            if (s.isEmpty()) {
                continue;
            }
            // Indexes are 1-based and count only non-blank statements, matching effectiveCount.
            idx++;
            SqlBatchItemVO item = new SqlBatchItemVO();
            item.setIndex(idx);
            // Only the first 200 characters are echoed back for display; the full text is what
            // runs.
            item.setSql(s.length() > 200 ? s.substring(0, 200) + "..." : s);
            String kind = detectSqlType(s);
            item.setSqlType(kind);

            try {
                if ("QUERY".equals(kind)) {
                    // Each query in a batch gets its own row cap from resolvePageLimit, so three
                    // queries may return up to three times that many rows in total.
                    QueryExecutionResult qr = executeQuery(jdbcTemplate, s, resolvePageLimit(dto), options);
                    // When the driver reports no columns, the names are parsed from the SELECT
                    // list text instead.
                    item.setColumns(qr.columns().isEmpty() ? extractColumns(s) : qr.columns());
                    item.setColumnTypes(qr.columnTypes());
                    item.setData(qr.data());
                    item.setRowCount(qr.data().size());
                    item.setTruncated(qr.truncated());
                    item.setMaxRows(qr.maxRows());
                    item.setSuccess(true);
                    item.setMessage(qr.truncated() ? ("返回前 " + qr.maxRows() + " 行") : ("共 " + qr.data().size() + " 行"));
                    totalRowCount += qr.data().size();
                    if (qr.truncated()) {
                        anyTruncated = true;
                    }
                } else if ("INSERT".equals(kind) || "UPDATE".equals(kind) || "DELETE".equals(kind)) {
                    int count = executeUpdate(jdbcTemplate, s, options);
                    item.setUpdateCount(count);
                    item.setSuccess(true);
                    item.setMessage(count > 0 ? ("影响 " + count + " 行") : "执行成功");
                    totalUpdateCount += count;
                } else {
                    // OTHER and DDL statements run through plain execute, and any that return a
                    // result set, such as routine calls or verified read commands, are relabelled
                    // QUERY.
                    StatementExecutionResult execution = executeUnknownStatement(jdbcTemplate, s, resolvePageLimit(dto), options);
                    if (execution.queryResult() != null) {
                        QueryExecutionResult qr = execution.queryResult();
                        item.setSqlType("QUERY");
                        item.setColumns(qr.columns());
                        item.setColumnTypes(qr.columnTypes());
                        item.setData(qr.data());
                        item.setRowCount(qr.data().size());
                        item.setTruncated(qr.truncated());
                        item.setMaxRows(qr.maxRows());
                        item.setSuccess(true);
                        item.setMessage(qr.truncated() ? ("返回前 " + qr.maxRows() + " 行") : ("共 " + qr.data().size() + " 行"));
                        totalRowCount += qr.data().size();
                        if (qr.truncated()) {
                            anyTruncated = true;
                        }
                    } else {
                        // Update counts of 0 or less are not recorded on the item or added to the
                        // batch total.
                        if (execution.updateCount() > 0) {
                            item.setUpdateCount(execution.updateCount());
                            totalUpdateCount += execution.updateCount();
                        }
                        item.setSuccess(true);
                        item.setMessage(execution.updateCount() > 0 ? ("影响 " + execution.updateCount() + " 行") : "执行成功");
                    }
                }
            } catch (Exception e) {
                item.setSuccess(false);
                item.setMessage(getRootCauseMessage(e));
                hasErrors = true;
                if (firstError == null) {
                    firstError = e;
                }
                log.warn("[sql-exec] batch item failed index={} sqlType={} dataSourceId={} reason={}",
                        idx,
                        kind,
                        dto.getDataSourceId(),
                        item.getMessage());
                log.debug("[sql-exec] batch item failed index={} sql={}", idx, item.getSql(), e);
            }
            batchItems.add(item);
            // The failing item is added before the loop stops, so it appears last in batchItems.
            if (hasErrors && stopOnError) {
                break;
            }
            if (options.isCancelRequested()) {
                // A cancel seen after the last statement finished is not a stop. With 3
                // statements, seeing it after index 1 sets stoppedByCancel true, but after index 3
                // leaves it false.
                stoppedByCancel = idx < effectiveCount;
                break;
            }
        }

        return new BatchExecutionStats(batchItems, totalRowCount, totalUpdateCount, anyTruncated, hasErrors, firstError, stoppedByCancel);
    }

    private static StatementExecutionResult executeUnknownStatement(JdbcTemplate jdbcTemplate, String sql, int maxRows, ExecutionOptions options) {
        StatementExecutionResult result = jdbcTemplate.execute((java.sql.Connection con) -> {
            try (Statement stmt = con.createStatement()) {
                // Asks the driver for one row more than the cap so truncation is detectable; with
                // maxRows 500, a 501st row sets truncated and only 500 rows are kept.
                stmt.setMaxRows(maxRows + 1);
                tuneStatement(stmt, options);
                boolean hasResultSet = stmt.execute(sql);
                if (!hasResultSet) {
                    int count = stmt.getUpdateCount();
                    // Only the first result of execute is read; an update count of −1 is reported
                    // as 0.
                    return new StatementExecutionResult(null, count < 0 ? 0 : count);
                }
                try (ResultSet rs = stmt.getResultSet()) {
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    List<String> columns = buildColumnKeys(metaData);
                    Map<String, ColumnTypeDTO> columnTypes = buildColumnTypes(metaData, columns);
                    List<Map<String, Object>> rows = new ArrayList<>();
                    boolean truncated = false;
                    while (rs.next()) {
                        if (rows.size() >= maxRows) {
                            truncated = true;
                            break;
                        }
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= columnCount; i++) {
                            row.put(columns.get(i - 1), safeColumnValue(rs, i));
                        }
                        rows.add(row);
                    }
                    return new StatementExecutionResult(
                            new QueryExecutionResult(columns, columnTypes, rows, truncated, maxRows), 0);
                }
            } finally {
                untuneStatement(options);
            }
        });
        return result != null ? result : new StatementExecutionResult(null, 0);
    }

    /**
     * Uses execute rather than executeUpdate so any DML text is accepted; a result set leaves the
     * update count at −1, which becomes 0.
     */
    private static int executeUpdate(JdbcTemplate jdbcTemplate, String sql, ExecutionOptions options) {
        Integer affected = jdbcTemplate.execute((java.sql.Connection con) -> {
            try (Statement stmt = con.createStatement()) {
                tuneStatement(stmt, options);
                stmt.execute(sql);
                int count = stmt.getUpdateCount();
                return count < 0 ? 0 : count;
            } finally {
                untuneStatement(options);
            }
        });
        return affected != null ? affected : 0;
    }

    /**
     * Query items are skipped since they changed nothing; failed items keep their error message
     * unchanged.
     */
    private void markSuccessfulItemsRolledBack(List<SqlBatchItemVO> items) {
        for (SqlBatchItemVO item : items) {
            if (Boolean.TRUE.equals(item.getSuccess()) && !"QUERY".equals(item.getSqlType())) {
                item.setMessage((item.getMessage() == null ? "执行成功" : item.getMessage()) + "，已回滚");
            }
        }
    }

    /**
     * Order matters: QUERY is tested first, so a statement beginning with WITH is always a query,
     * and anything not matched, such as SET, MERGE or CALL, is OTHER.
     */
    private String detectSqlType(String sql) {
        String stripped = LEADING_COMMENTS.matcher(sql).replaceFirst("");
        if (QUERY_PATTERN.matcher(stripped).find()) {
            return "QUERY";
        }
        if (INSERT_PATTERN.matcher(stripped).find()) {
            return "INSERT";
        }
        if (UPDATE_PATTERN.matcher(stripped).find()) {
            return "UPDATE";
        }
        if (DELETE_PATTERN.matcher(stripped).find()) {
            return "DELETE";
        }
        if (DDL_PATTERN.matcher(stripped).find()) {
            return "DDL";
        }
        return "OTHER";
    }

    private void enforceExecutionCapabilities(String dbType, List<String> statements, SqlExecuteDTO dto) {
        enforceExecutionCapabilities(dbType, statements, dto, false);
    }

    /**
     * An unknown database type is rejected with 422 before any statement is looked at. Import and
     * transactional requests then need their own capabilities, and each statement is checked by
     * its detected kind.
     */
    private void enforceExecutionCapabilities(String dbType, List<String> statements, SqlExecuteDTO dto, boolean importExecution) {
        DatabaseCapabilityDto capability = DatabaseCapabilityManifest.resolve(dbType);
        if (!capability.knownType()) {
            throw new BusinessException(422, "[能力清单] 未知数据库类型，拒绝执行 SQL: " + dbType);
        }

        if (importExecution) {
            enforceCapability(dbType, "数据导入", capability.features().importData());
        }

        if (Boolean.TRUE.equals(dto.getTransactional())) {
            enforceCapability(dbType, "事务执行", capability.features().transactions());
        }

        for (String statement : statements) {
            String sql = statement == null ? "" : statement.trim();
            if (sql.isEmpty()) {
                continue;
            }
            String kind = detectSqlType(sql);
            switch (kind) {
                case "QUERY" -> enforceQueryCapability(dbType);
                case "INSERT", "UPDATE", "DELETE" -> {
                    if (!importExecution) {
                        enforceCapability(dbType, "表数据编辑", capability.features().tableDataEdit());
                    }
                }
                case "DDL" -> enforceCapability(dbType, "DDL", capability.features().ddl());
                // OTHER statements need a finer check because they may be reads, routine calls or
                // unrecognized writes.
                default -> enforceOtherStatementCapability(dbType, sql, capability);
            }
        }
    }

    private void enforceQueryCapability(String dbType) {
        DatabaseCapabilityDto capability = DatabaseCapabilityManifest.resolve(dbType);
        if (!capability.knownType()) {
            throw new BusinessException(422, "[能力清单] 未知数据库类型，拒绝执行查询: " + dbType);
        }
        // Types in the NOSQL dialect family are refused any SQL query, even though their type is
        // known.
        if (capability.dialectFamily() == com.elravik.capability.DatabaseCapabilityDialectFamily.NOSQL) {
            throw new BusinessException(422, "[能力清单] " + capability.displayName() + " 不支持 SQL 查询");
        }
    }

    private void enforceOtherStatementCapability(String dbType, String sql, DatabaseCapabilityDto capability) {
        String normalized = LEADING_COMMENTS.matcher(sql).replaceFirst("");
        // Uses the manifest's canonical databaseType rather than the raw dbType string when
        // matching verified commands.
        if (isVerifiedReadResultCommand(capability.databaseType(), normalized)) {
            enforceQueryCapability(dbType);
            return;
        }
        if (ROUTINE_PATTERN.matcher(normalized).find()) {
            enforceCapability(dbType, "存储过程执行", capability.features().routineExecution());
            return;
        }
        // The guard service is used here only to classify the statement as read-only, and that
        // runs even when the guard itself is disabled.
        SqlSafetyCheckVO inspection = sqlSafetyGuardService.inspect(sql, dbType);
        if (inspection.isReadOnly()) {
            enforceQueryCapability(dbType);
            return;
        }
        // Any unrecognized statement that is not read-only needs table-data-edit support.
        if (!capability.features().tableDataEdit().supported()) {
            throw unsupportedCapability(dbType, "未识别的非只读 SQL", capability.features().tableDataEdit());
        }
    }

    /**
     * True only for a known type and a non-empty list where every statement, after comment
     * stripping, is non-blank and a verified read command. A single blank entry makes it false, so
     * the guard runs.
     */
    private boolean areVerifiedReadResultCommands(String dbType, List<String> statements) {
        DatabaseCapabilityDto capability = DatabaseCapabilityManifest.resolve(dbType);
        return capability.knownType()
                && statements != null
                && !statements.isEmpty()
                && statements.stream()
                .map(statement -> LEADING_COMMENTS.matcher(statement == null ? "" : statement).replaceFirst(""))
                .allMatch(statement -> !statement.isBlank()
                        && isVerifiedReadResultCommand(capability.databaseType(), statement));
    }

    private boolean isVerifiedReadResultCommand(String databaseType, String sql) {
        return ("IOTDB".equals(databaseType)
                && IOTDB_READ_COMMAND_PATTERN.matcher(sql).find())
                || ("MANTICORE".equals(databaseType)
                && MANTICORE_READ_CALL_PATTERN.matcher(sql).find());
    }

    private void enforceCapability(String dbType, String operation, DatabaseCapabilitySupport support) {
        if (!support.supported()) {
            throw unsupportedCapability(dbType, operation, support);
        }
    }

    /**
     * Builds a 422 with the manifest's display name, the operation label and the support entry's
     * reason.
     */
    private BusinessException unsupportedCapability(String dbType, String operation, DatabaseCapabilitySupport support) {
        DatabaseCapabilityDto capability = DatabaseCapabilityManifest.resolve(dbType);
        return new BusinessException(422, "[能力清单] " + capability.displayName() + " 不支持" + operation + ": " + support.reason());
    }

    /**
     * Runs each statement with no timeout, fetch size or registry attachment, and keeps going
     * after failures. DML uses update for its count; everything else uses execute and reports a
     * fixed success message.
     */
    private List<SqlBatchItemVO> executeScript(JdbcTemplate jdbcTemplate,
                                               String dbType, String sql) {
        List<String> statements = splitStatements(dbType, sql);
        List<SqlBatchItemVO> items = new ArrayList<>();
        int idx = 0;

        for (String stmt : statements) {
            String s = stmt == null ? "" : stmt.trim();
            if (s.isEmpty()) {
                continue;
            }
            idx++;
            SqlBatchItemVO item = new SqlBatchItemVO();
            item.setIndex(idx);
            item.setSql(s.length() > 200 ? s.substring(0, 200) + "..." : s);
            String kind = detectSqlType(s);
            item.setSqlType(kind);

            try {
                if ("INSERT".equals(kind) || "UPDATE".equals(kind) || "DELETE".equals(kind)) {
                    int count = jdbcTemplate.update(s);
                    item.setUpdateCount(count);
                    item.setSuccess(true);
                    item.setMessage(count > 0 ? ("影响 " + count + " 行") : "执行成功");
                } else {
                    jdbcTemplate.execute(s);
                    item.setSuccess(true);
                    item.setMessage("执行成功");
                }
            } catch (Exception e) {
                item.setSuccess(false);
                item.setMessage(getRootCauseMessage(e));
            }

            items.add(item);
        }
        return items;
    }

    private List<String> splitStatements(String dbType, String sql) {
        return sqlScriptSplitter.split(dbType, sql);
    }

    /**
     * 切换数据库上下文，兼容不同数据库方言
     *
     * @param jdbcTemplate 数据源连接模板
     * @param dbType       数据库类型名称
     * @param databaseName 数据库/catalog 名称
     * @param schemaName   schema 名称
     */
    private void switchDatabase(JdbcTemplate jdbcTemplate, String dbType,
                                String databaseName, String schemaName) {
        String sql = DbContextSwitcher.buildContextSwitchSql(dbType, databaseName, schemaName);
        // A null statement from the builder means nothing needs to run for this type and target.
        if (sql != null) {
            jdbcTemplate.execute(sql);
        }
    }

    /**
     * Builds stable result keys. Duplicate column labels must not overwrite earlier
     * cells, because row data is represented as a map.
     */
    static List<String> buildColumnKeys(ResultSetMetaData metaData) throws SQLException {
        int columnCount = metaData.getColumnCount();
        List<String> columns = new ArrayList<>(columnCount);
        Set<String> used = new HashSet<>();
        for (int i = 1; i <= columnCount; i++) {
            // The label is preferred because it carries any AS alias; a blank label falls back to
            // the column name, and then to column_ plus its position.
            String label = metaData.getColumnLabel(i);
            if (label == null || label.isBlank()) {
                label = metaData.getColumnName(i);
            }
            if (label == null || label.isBlank()) {
                label = "column_" + i;
            }
            String candidate = label;
            // A duplicate tries suffixes starting at its own position. Labels a, a, a become a,
            // a_2, a_3; if a_2 already exists, the next suffix is tried until one is free.
            if (!used.add(candidate)) {
                int suffix = i;
                do {
                    candidate = label + "_" + suffix;
                    suffix++;
                } while (!used.add(candidate));
            }
            columns.add(candidate);
        }
        return columns;
    }

    /**
     * Keys follow the deduplicated column keys in the same order, so each type lines up with its
     * cell even when labels repeat; jdbcType holds a java.sql.Types code.
     */
    private static Map<String, ColumnTypeDTO> buildColumnTypes(ResultSetMetaData metaData, List<String> columns)
            throws SQLException {
        Map<String, ColumnTypeDTO> columnTypes = new LinkedHashMap<>();
        for (int i = 1; i <= columns.size(); i++) {
            ColumnTypeDTO columnType = new ColumnTypeDTO();
            columnType.setJdbcType(metaData.getColumnType(i));
            columnType.setTypeName(metaData.getColumnTypeName(i));
            columnTypes.put(columns.get(i - 1), columnType);
        }
        return columnTypes;
    }

    /**
     * Takes the text between the first SELECT and the first FROM and splits it on every comma,
     * including commas inside function calls. "SELECT a.id, name AS n FROM t" gives id and n. A
     * bare * or a statement without FROM gives an empty list.
     */
    private List<String> extractColumns(String sql) {
        List<String> columns = new ArrayList<>();
        Pattern pattern = Pattern.compile("SELECT\\s+(.*?)\\s+FROM", Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher matcher = pattern.matcher(sql);
        if (matcher.find()) {
            String cols = matcher.group(1).trim();
            if (!"*".equals(cols)) {
                String[] parts = cols.split(",");
                for (String part : parts) {
                    String col = part.trim();
                    if (col.contains(" AS ")) {
                        col = col.substring(col.lastIndexOf(" AS ") + 4).trim();
                    } else if (col.contains(" ")) {
                        col = col.substring(col.lastIndexOf(" ") + 1).trim();
                    } else if (col.contains(".")) {
                        col = col.substring(col.lastIndexOf(".") + 1);
                    }
                    columns.add(col);
                }
            }
        }
        return columns;
    }

    /** Applies per-request governance knobs to a statement; each is optional. */
    private static void tuneStatement(Statement stmt, ExecutionOptions options) throws SQLException {
        if (options.timeoutSecs() > 0) {
            try {
                // Some drivers reject a query timeout or fetch size; each failure is logged at
                // debug level and the statement runs without that setting.
                stmt.setQueryTimeout(options.timeoutSecs());
            } catch (Exception e) {
                log.debug("[sql-exec] setQueryTimeout unsupported: {}", e.getMessage());
            }
        }
        if (options.fetchSize() > 0) {
            try {
                stmt.setFetchSize(options.fetchSize());
            } catch (Exception e) {
                log.debug("[sql-exec] setFetchSize unsupported: {}", e.getMessage());
            }
        }
        if (options.registration() != null) {
            // Attached last, after all settings are applied, so a cancel that arrives from now on
            // reaches a fully configured statement.
            options.registration().attach(stmt);
        }
    }

    /** Reverses {@link #tuneStatement}, releasing the cancellable handle. */
    private static void untuneStatement(ExecutionOptions options) {
        if (options.registration() != null) {
            options.registration().detach();
        }
    }

    /**
     * Runs with ExecutionOptions.NONE, so there is no timeout, fetch size or cancel handle.
     */
    private QueryExecutionResult executeQuery(JdbcTemplate jdbcTemplate, String sql, int maxRows) {
        return executeQuery(jdbcTemplate, sql, maxRows, ExecutionOptions.NONE);
    }

    private QueryExecutionResult executeQuery(JdbcTemplate jdbcTemplate, String sql, int maxRows, ExecutionOptions options) {
        return jdbcTemplate.execute((java.sql.Connection con) -> {
            try (Statement stmt = con.createStatement()) {
                // One extra row lets the loop below detect that more rows existed than maxRows.
                stmt.setMaxRows(maxRows + 1);
                tuneStatement(stmt, options);
                try (ResultSet rs = stmt.executeQuery(sql)) {
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    List<String> columns = buildColumnKeys(metaData);
                    Map<String, ColumnTypeDTO> columnTypes = buildColumnTypes(metaData, columns);
                    List<Map<String, Object>> rows = new ArrayList<>();
                    boolean truncated = false;

                    while (rs.next()) {
                        if (rows.size() >= maxRows) {
                            truncated = true;
                            break;
                        }
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= columnCount; i++) {
                            row.put(columns.get(i - 1), safeColumnValue(rs, i));
                        }
                        rows.add(row);
                    }
                    return new QueryExecutionResult(columns, columnTypes, rows, truncated, maxRows);
                }
            } finally {
                untuneStatement(options);
            }
        });
    }

    private PaginatedQueryResult executePaginatedQuery(JdbcTemplate jdbcTemplate,
                                                       String dbType,
                                                       String sql,
                                                       int offset,
                                                       int limit) {
        return executePaginatedQuery(jdbcTemplate, dbType, sql, offset, limit, ExecutionOptions.NONE, false);
    }

    private PaginatedQueryResult executePaginatedQuery(JdbcTemplate jdbcTemplate,
                                                       String dbType,
                                                       String sql,
                                                       int offset,
                                                       int limit,
                                                       ExecutionOptions options) {
        return executePaginatedQuery(jdbcTemplate, dbType, sql, offset, limit, options, false);
    }

    /**
     * Chooses a strategy. SHOW, DESC, EXPLAIN and SQL that already paginates itself are read up to
     * hardMaxRows and sliced in memory. A SELECT with no FROM runs as-is. Everything else is
     * wrapped in dialect-specific paging SQL, with an optional exact count first.
     */
    private PaginatedQueryResult executePaginatedQuery(JdbcTemplate jdbcTemplate,
                                                       String dbType,
                                                       String sql,
                                                       int offset,
                                                       int limit,
                                                       ExecutionOptions options,
                                                       boolean includeTotal) {
        // A trailing semicolon would break the subquery wrappers below, so one is removed after
        // comments are stripped.
        String cleaned = stripLeadingComments(sql.trim());
        if (cleaned.endsWith(";")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }

        // 非子查询语法（SHOW/DESC/EXPLAIN）使用应用层分页
        if (NON_SUBQUERY_PATTERN.matcher(cleaned).find()) {
            // Example: a SHOW with 120 rows, offset 100 and limit 50 returns rows 100 to 119 with
            // an exact total of 120; if hardMaxRows cut the read short, the total is marked
            // estimated instead.
            QueryExecutionResult allResult = executeQuery(jdbcTemplate, cleaned, hardMaxRows, options);
            List<Map<String, Object>> allRows = allResult.data();
            String state = allResult.truncated() ? TOTAL_STATE_ESTIMATED : TOTAL_STATE_EXACT;
            return new PaginatedQueryResult(
                    allResult.columns(),
                    allResult.columnTypes(),
                    slicePage(allRows, offset, limit),
                    (long) allRows.size(),
                    state
            );
        }

        // SELECT without FROM yields a scalar row; run it directly without the
        // pagination wrapper.
        if (isScalarSelectWithoutFrom(cleaned)) {
            // A cap of 1 is enough because a SELECT with no FROM and no set operator yields one
            // row.
            QueryExecutionResult scalarResult = executeQuery(jdbcTemplate, cleaned, 1, options);
            return new PaginatedQueryResult(
                    scalarResult.columns(),
                    scalarResult.columnTypes(),
                    scalarResult.data(),
                    (long) scalarResult.data().size(),
                    TOTAL_STATE_EXACT
            );
        }

        // 已有分页语句不再包裹
        if (hasExistingPagination(cleaned)) {
            // The user's own LIMIT is honoured and the page is cut from its output. "SELECT * FROM
            // t LIMIT 30" with offset 20 and limit 20 returns rows 20 to 29 with a total of 30.
            QueryExecutionResult directResult = executeQuery(jdbcTemplate, cleaned, hardMaxRows, options);
            List<Map<String, Object>> rows = directResult.data();
            String state = directResult.truncated() ? TOTAL_STATE_ESTIMATED : TOTAL_STATE_EXACT;
            return new PaginatedQueryResult(
                    directResult.columns(),
                    directResult.columnTypes(),
                    slicePage(rows, offset, limit),
                    (long) rows.size(),
                    state
            );
        }

        // Receives the original SQL because countQueryRows does its own comment and semicolon
        // cleanup; the count runs before the page, on the same template.
        Long syncTotal = includeTotal ? countQueryRows(jdbcTemplate, sql, options) : null;

        String paginatedSql = buildPaginatedSql(cleaned, dbType, offset, limit);

        // 执行分页 SQL 并获取列信息
        String finalSql = paginatedSql;
        // No setMaxRows is set here: the paging clause in the SQL bounds how many rows return.
        QueryExecutionResult queryResult = jdbcTemplate.execute((java.sql.Connection con) -> {
            try (Statement stmt = con.createStatement()) {
                tuneStatement(stmt, options);
                try (ResultSet rs = stmt.executeQuery(finalSql)) {
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    List<String> allColumns = buildColumnKeys(metaData);
                    List<String> columns = allColumns.stream()
                            .filter(c -> !isPaginationAliasColumn(c))
                            .collect(java.util.stream.Collectors.toList());
                    Map<String, ColumnTypeDTO> allColumnTypes = buildColumnTypes(metaData, allColumns);
                    Map<String, ColumnTypeDTO> columnTypes = new LinkedHashMap<>();
                    columns.forEach(column -> columnTypes.put(column, allColumnTypes.get(column)));
                    List<Map<String, Object>> pageRows = new ArrayList<>();

                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        // 从 allColumns 遍历以保留列索引，但只添加非别名列
                        for (int i = 1; i <= columnCount; i++) {
                            String colKey = allColumns.get(i - 1);
                            if (!isPaginationAliasColumn(colKey)) {
                                row.put(colKey, safeColumnValue(rs, i));
                            }
                        }
                        pageRows.add(row);
                    }

                    return new QueryExecutionResult(columns, columnTypes, pageRows, false, limit);
                }
            } finally {
                untuneStatement(options);
            }
        });

        if (syncTotal != null) {
            return new PaginatedQueryResult(queryResult.columns(), queryResult.columnTypes(), queryResult.data(), syncTotal, TOTAL_STATE_EXACT);
        }

        int fetched = queryResult.data().size();
        // Offset 40, limit 20 and 7 rows fetched give an exact total of 47; a full page leaves the
        // total unknown.
        if (fetched < limit) {
            return new PaginatedQueryResult(queryResult.columns(), queryResult.columnTypes(), queryResult.data(), (long) offset + fetched, TOTAL_STATE_EXACT);
        }
        return new PaginatedQueryResult(queryResult.columns(), queryResult.columnTypes(), queryResult.data(), null, TOTAL_STATE_UNKNOWN);
    }

    /**
     * A null total takes precedence over the state, so an unknown total never prints a number.
     */
    private static String buildPageMessage(PaginatedQueryResult page) {
        int loaded = page.data().size();
        if (page.totalRows() == null) {
            return "Query succeeded, loaded " + loaded + " rows, total unknown";
        }
        if (TOTAL_STATE_ESTIMATED.equals(page.totalState())) {
            return "Query succeeded, total at least " + page.totalRows() + " rows";
        }
        return "Query succeeded, total " + page.totalRows() + " rows";
    }

    /**
     * Returns a subList view of the input rows, not a copy; the end index is computed in long so
     * offset + limit cannot overflow. With 120 rows, offset 100 and limit 50, the end is min(150,
     * 120), giving rows 100 to 119.
     */
    private static List<Map<String, Object>> slicePage(List<Map<String, Object>> rows, int offset, int limit) {
        if (offset >= rows.size()) {
            return List.of();
        }
        int toIndex = (int) Math.min((long) offset + limit, rows.size());
        return rows.subList(offset, toIndex);
    }

    /**
     * Checks if the column key is the ROWNUM pagination alias column that must be
     * hidden from the result.
     */
    static boolean isPaginationAliasColumn(String columnName) {
        return columnName != null && columnName.equalsIgnoreCase(ROWNUM_PAGE_ALIAS);
    }

    /**
     * 检测 SQL 是否已包含分页语法。存在时应用层分页不重复包裹。
     */
    private boolean hasExistingPagination(String sql) {
        // Literal and comment text is removed first, so "SELECT 'LIMIT 5' FROM t" is not mistaken
        // for paginated SQL.
        String stripped = stripLiteralsAndComments(sql);
        if (EXISTING_TOP_PATTERN.matcher(stripped).find()) {
            return true;
        }

        // Keep nested queries from making an outer pager look already
        // paginated; only clauses at the top-level statement qualify.
        String withoutSubqueries = removeParenthesizedBlocks(stripped);
        return EXISTING_LIMIT_PATTERN.matcher(withoutSubqueries).find()
                || EXISTING_OFFSET_PATTERN.matcher(withoutSubqueries).find()
                || EXISTING_FETCH_PATTERN.matcher(withoutSubqueries).find();
    }

    /**
     * Drops comment text and replaces each quoted literal or identifier with one space, keeping
     * the newline that ends a line comment. Inside single quotes, both backslash escapes and
     * doubled quotes are skipped. An unterminated literal swallows the rest of the text.
     */
    private static String stripLiteralsAndComments(String sql) {
        StringBuilder sb = new StringBuilder(sql.length());
        boolean inSingle = false;
        boolean inDouble = false;
        boolean inBacktick = false;
        boolean lineComment = false;
        boolean blockComment = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            char next = i + 1 < sql.length() ? sql.charAt(i + 1) : '\0';
            if (lineComment) {
                if (c == '\n' || c == '\r') {
                    lineComment = false;
                    sb.append(c);
                }
                continue;
            }
            if (blockComment) {
                if (c == '*' && next == '/') {
                    blockComment = false;
                    i++;
                }
                continue;
            }
            if (inSingle) {
                if (c == '\\' && next != '\0') {
                    i++;
                } else if (c == '\'' && next == '\'') {
                    i++;
                } else if (c == '\'') {
                    inSingle = false;
                }
                continue;
            }
            if (inDouble) {
                if (c == '"' && next == '"') {
                    i++;
                } else if (c == '"') {
                    inDouble = false;
                }
                continue;
            }
            if (inBacktick) {
                if (c == '`' && next == '`') {
                    i++;
                } else if (c == '`') {
                    inBacktick = false;
                }
                continue;
            }
            if (c == '-' && next == '-') {
                lineComment = true;
                i++;
            } else if (c == '/' && next == '*') {
                blockComment = true;
                i++;
            } else if (c == '\'') {
                inSingle = true;
                sb.append(' ');
            } else if (c == '"') {
                inDouble = true;
                sb.append(' ');
            } else if (c == '`') {
                inBacktick = true;
                sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Removes every parenthesized block at any depth together with its parentheses: "a (b (c)) d"
     * becomes "a  d". A stray closing parenthesis clamps the depth at 0 instead of going negative.
     */
    private static String removeParenthesizedBlocks(String sql) {
        StringBuilder sb = new StringBuilder(sql.length());
        int depth = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth = Math.max(0, depth - 1);
            } else if (depth == 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 根据数据库方言构造分页 SQL
     */
    private String buildPaginatedSql(String baseSql, String dbType, int offset, int limit) {
        String upper = normalizeDbTypeName(dbType);

        if ("SQLSERVER".equals(upper)) {
            // OFFSET/FETCH 要求存在 ORDER BY，无则注入占位子句
            String ordered = baseSql;
            // The ORDER BY test is a plain text search for " ORDER BY " between spaces after
            // upper-casing, so an ORDER BY preceded by a newline or inside a subquery affects the
            // result as the text reads.
            if (!baseSql.toUpperCase().contains(" ORDER BY ")) {
                ordered = "SELECT * FROM (" + baseSql + ") sub ORDER BY (SELECT NULL)";
            }
            // Offset 40 and limit 20 append " OFFSET 40 ROWS FETCH NEXT 20 ROWS ONLY".
            return ordered + " OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
        }
        if (ROWNUM_DB.contains(upper)) {
            // ROWNUM 在排序前赋值：原查询作为内层子查询完成排序，外层再按 ROWNUM 截取。
            if (offset <= 0) {
                return "SELECT * FROM (" + baseSql + ") WHERE ROWNUM <= " + limit;
            }
            // Offset 40 and limit 20 keep inner ROWNUM up to 60 and then rows whose alias value
            // exceeds 40, which is rows 41 to 60 in the inner order.
            return "SELECT * FROM (SELECT p0_.*, ROWNUM " + ROWNUM_PAGE_ALIAS + " FROM (" + baseSql + ") p0_ WHERE ROWNUM <= "
                    + (offset + limit) + ") WHERE " + ROWNUM_PAGE_ALIAS + " > " + offset;
        }
        if (FETCH_FIRST_DB.contains(upper)) {
            // DB2 使用 OFFSET/FETCH
            return baseSql + " OFFSET " + offset + " ROWS FETCH FIRST " + limit + " ROWS ONLY";
        }
        if ("INFORMIX".equals(upper) || "GBASE8S".equals(upper)) {
            // Informix / GBase 8s 使用 SKIP/FIRST 方言，必须注入最外层 SELECT 关键字之后
            return injectAfterLeadingSelect(baseSql, "SKIP " + offset + " FIRST " + limit);
        }
        if ("CASSANDRA".equals(upper) || "SCYLLADB".equals(upper)) {
            // Cassandra/ScyllaDB 不支持 OFFSET，仅支持 LIMIT N
            if (offset > 0) {
                throw new BusinessException("Cassandra/ScyllaDB 不支持 OFFSET 分页，仅支持首页（OFFSET=0）的 LIMIT 查询");
            }
            return baseSql + " LIMIT " + limit;
        }
        if ("HIVE".equals(upper)) {
            // Hive 不支持 OFFSET，仅支持 LIMIT N
            if (offset > 0) {
                throw new BusinessException("Hive 不支持 OFFSET 分页，仅支持首页（OFFSET=0）的 LIMIT 查询");
            }
            return baseSql + " LIMIT " + limit;
        }
        if ("SPARK".equals(upper)) {
            // Spark 使用 LIMIT N OFFSET M
            return baseSql + " LIMIT " + limit + " OFFSET " + offset;
        }
        if ("QUESTDB".equals(upper)) {
            // QuestDB 的 LIMIT 写法：LIMIT [lo], hi。
            return offset <= 0 ? baseSql + " LIMIT " + limit : baseSql + " LIMIT " + offset + ", " + ((long) offset + limit);
        }
        if ("MANTICORE".equals(upper)) {
            // The second number here is a row count: offset 40 and limit 20 give "LIMIT 40, 20".
            return baseSql + " LIMIT " + offset + ", " + limit;
        }
        if ("TRINO".equals(upper)) {
            // Trino 使用 OFFSET n ROWS LIMIT m；不使用 LIMIT...OFFSET 顺序。
            return offset <= 0 ? baseSql + " LIMIT " + limit : baseSql + " OFFSET " + offset + " ROWS LIMIT " + limit;
        }
        // 其他数据库使用通用 LIMIT/OFFSET 语法
        return baseSql + " LIMIT " + limit + " OFFSET " + offset;
    }

    /**
     * "SELECT a FROM t" with "SKIP 40 FIRST 20" becomes "SELECT SKIP 40 FIRST 20 a FROM t"; text
     * that does not start with SELECT gets the clause appended at the end.
     */
    private static String injectAfterLeadingSelect(String baseSql, String skipFirstClause) {
        java.util.regex.Matcher m = Pattern.compile("^\\s*SELECT\\b", Pattern.CASE_INSENSITIVE).matcher(baseSql);
        if (m.find()) {
            return baseSql.substring(0, m.end()) + " " + skipFirstClause + baseSql.substring(m.end());
        }
        return baseSql + " " + skipFirstClause;
    }

    /**
     * Known types map to their enum constant name so dialect checks compare canonical names; null
     * gives an empty string, which falls to the generic LIMIT and OFFSET branch.
     */
    private String normalizeDbTypeName(String dbType) {
        if (dbType == null) {
            return "";
        }
        try {
            return DbTypeEnum.fromName(dbType).name();
        } catch (IllegalArgumentException ignored) {
            // 未知类型时退回规范化后的名称，避免分页方言因未知类型抛错。
            return dbType.toUpperCase(java.util.Locale.ROOT).replace(" ", "");
        }
    }

    /**
     * Converts one cell into a JSON-friendly value: exact decimals as plain strings without
     * exponent, large longs as strings, temporal values as formatted text, binary as Base64, LOBs
     * and XML read in full. Other java.* objects pass through, and vendor types fall back to
     * getString. Any exception also falls back to getString, and then to null.
     */
    private static Object safeColumnValue(ResultSet rs, int index) {
        try {
            Object val = rs.getObject(index);
            if (val == null) {
                return null;
            }
            if (val instanceof java.math.BigDecimal decimal) {
                return decimal.toPlainString();
            }
            if (val instanceof java.math.BigInteger integer) {
                return integer.toString();
            }
            if (val instanceof Long l && (l > JS_MAX_SAFE_INTEGER || l < -JS_MAX_SAFE_INTEGER)) {
                return l.toString();
            }
            // Format temporal values before the generic String/Number
            // passthrough below.
            if (val instanceof java.sql.Timestamp ts) {
                // A timestamp column typed with time zone is re-read as OffsetDateTime to keep its
                // offset; if that read fails, the plain timestamp formatting below is used.
                if (isJdbcType(rs, index, java.sql.Types.TIMESTAMP_WITH_TIMEZONE)) {
                    Object offset = typedTemporalValue(rs, index, java.time.OffsetDateTime.class);
                    if (offset != null) {
                        return TemporalFormatter.format((java.time.OffsetDateTime) offset);
                    }
                }
                return formatTimestamp(ts);
            }
            if (val instanceof java.sql.Date d) {
                return d.toLocalDate().format(DATE_FORMAT);
            }
            if (val instanceof java.sql.Time t) {
                // TIME WITH TIME ZONE columns are re-read as OffsetTime and others as LocalTime,
                // to keep precision and offset that java.sql.Time may drop.
                Class<? extends TemporalAccessor> targetType = isJdbcType(rs, index, java.sql.Types.TIME_WITH_TIMEZONE)
                        ? java.time.OffsetTime.class : java.time.LocalTime.class;
                Object preciseTime = typedTemporalValue(rs, index, targetType);
                if (preciseTime instanceof TemporalAccessor temporal) {
                    return TemporalFormatter.format(temporal);
                }
                return TemporalFormatter.format(t.toLocalTime());
            }
            if (val instanceof TemporalAccessor temporal) {
                return TemporalFormatter.format(temporal);
            }
            if (val instanceof String || val instanceof Number || val instanceof Boolean) {
                return val;
            }
            if (val instanceof byte[]) {
                return Base64.getEncoder().encodeToString((byte[]) val);
            }
            if (val instanceof UUID) {
                return val.toString();
            }
            // Decode LOB, XML and array values before the java.* passthrough below.
            if (val instanceof java.sql.Clob clob) {
                // The whole LOB is read into memory, with its length cast to int.
                return clob.getSubString(1, (int) clob.length());
            }
            if (val instanceof java.sql.Blob blob) {
                byte[] bytes = blob.getBytes(1, (int) blob.length());
                return Base64.getEncoder().encodeToString(bytes);
            }
            if (val instanceof java.sql.SQLXML xml) {
                return xml.getString();
            }
            if (val instanceof java.sql.Array array) {
                // The cast assumes an object array; a driver returning a primitive array throws
                // ClassCastException, which the catch turns into the getString fallback.
                return java.util.Arrays.toString((Object[]) array.getArray());
            }
            String pkg = val.getClass().getName();
            if (pkg.startsWith("java.") || pkg.startsWith("javax.")) {
                return val;
            }
            return rs.getString(index);
        } catch (Exception e) {
            try {
                return rs.getString(index);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Any metadata failure answers false, so the caller takes the plain conversion path.
     */
    private static boolean isJdbcType(ResultSet rs, int index, int expectedType) {
        try {
            return rs.getMetaData() != null && rs.getMetaData().getColumnType(index) == expectedType;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static <T> T typedTemporalValue(ResultSet rs, int index, Class<T> targetType) {
        try {
            return rs.getObject(index, targetType);
        } catch (Exception ignored) {
            // Typed extraction is best effort; callers fall back to the raw value.
            return null;
        }
    }

    private static String formatTimestamp(java.sql.Timestamp ts) {
        return TemporalFormatter.formatTimestamp(ts);
    }

    /**
     * Rewrites each cell in place through Map.Entry.setValue and returns the same list, so the row
     * maps must be mutable; null or empty input is returned unchanged.
     */
    static List<Map<String, Object>> sanitizeRows(List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty()) {
            return rows;
        }
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                entry.setValue(sanitizeValue(entry.getValue()));
            }
        }
        return rows;
    }

    /**
     * Same conversions as the column converter but for values already in memory, with no time-zone
     * lookup; other non-java.* objects become their toString text.
     */
    private static Object sanitizeValue(Object val) {
        if (val == null) {
            return null;
        }
        if (val instanceof java.math.BigDecimal decimal) {
            return decimal.toPlainString();
        }
        if (val instanceof java.math.BigInteger integer) {
            return integer.toString();
        }
        if (val instanceof Long l && (l > JS_MAX_SAFE_INTEGER || l < -JS_MAX_SAFE_INTEGER)) {
            return l.toString();
        }
        if (val instanceof java.sql.Timestamp ts) {
            return TemporalFormatter.formatTimestamp(ts);
        }
        if (val instanceof java.sql.Date d) {
            return d.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
        }
        if (val instanceof java.sql.Time t) {
            return TemporalFormatter.format(t.toLocalTime());
        }
        if (val instanceof TemporalAccessor temporal) {
            return TemporalFormatter.format(temporal);
        }
        if (val instanceof String || val instanceof Number || val instanceof Boolean) {
            return val;
        }
        if (val instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) val);
        }
        if (val instanceof UUID) {
            return val.toString();
        }
        String pkg = val.getClass().getName();
        if (pkg.startsWith("java.") || pkg.startsWith("javax.")) {
            return val;
        }
        return val.toString();
    }

    private long countQueryRows(JdbcTemplate jdbcTemplate, String sql) {
        return countQueryRows(jdbcTemplate, sql, ExecutionOptions.NONE);
    }

    /**
     * SHOW, DESC, EXPLAIN and SELECT without FROM are counted by iterating rows up to 100000.
     * Everything else is wrapped as SELECT COUNT(*) FROM (...) t, falling back to iteration when
     * the wrapper fails.
     */
    private long countQueryRows(JdbcTemplate jdbcTemplate, String sql, ExecutionOptions options) {
        String cleaned = stripLeadingComments(sql.trim());
        if (cleaned.endsWith(";")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }

        // 非子查询语法（SHOW/DESC/EXPLAIN）使用 JDBC 回退计数
        if (NON_SUBQUERY_PATTERN.matcher(cleaned).find()) {
            return countRowsWithCap(jdbcTemplate, cleaned, FALLBACK_COUNT_MAX_ROWS, options);
        }

        // Scalar SELECT is not wrapped with the ordinary count query; its rows
        // are counted directly.
        if (isScalarSelectWithoutFrom(cleaned)) {
            return countRowsWithCap(jdbcTemplate, cleaned, FALLBACK_COUNT_MAX_ROWS, options);
        }

        String countSql = "SELECT COUNT(*) FROM (" + cleaned + ") t";
        try {
            return countScalar(jdbcTemplate, countSql, options);
        } catch (Exception e) {
            // A cancel is rethrown rather than falling back, so a cancelled count does not start a
            // second, row-by-row query.
            if (options.isCancelRequested()) {
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
            // The fallback reads rows until the cap: a query of 250000 rows returns 100000.
            return countRowsWithCap(jdbcTemplate, cleaned, FALLBACK_COUNT_MAX_ROWS, options);
        }
    }

    private static long countScalar(JdbcTemplate jdbcTemplate, String countSql, ExecutionOptions options) {
        Long counted = jdbcTemplate.execute((java.sql.Connection con) -> {
            try (Statement stmt = con.createStatement()) {
                stmt.setMaxRows(1);
                tuneStatement(stmt, options);
                try (ResultSet rs = stmt.executeQuery(countSql)) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            } finally {
                untuneStatement(options);
            }
        });
        return counted != null ? counted : 0L;
    }

    private static long countRowsWithCap(JdbcTemplate jdbcTemplate, String sql, int maxRows) {
        return countRowsWithCap(jdbcTemplate, sql, maxRows, ExecutionOptions.NONE);
    }

    /**
     * setMaxRows limits what the driver returns, so the count never exceeds maxRows; every
     * returned row is still fetched to be counted.
     */
    private static long countRowsWithCap(JdbcTemplate jdbcTemplate, String sql, int maxRows, ExecutionOptions options) {
        Long counted = jdbcTemplate.execute((java.sql.Connection con) -> {
            try (Statement stmt = con.createStatement()) {
                stmt.setMaxRows(maxRows);
                tuneStatement(stmt, options);
                try (ResultSet rs = stmt.executeQuery(sql)) {
                    long n = 0;
                    while (rs.next()) {
                        n++;
                    }
                    return n;
                }
            } finally {
                untuneStatement(options);
            }
        });
        return counted != null ? counted : 0L;
    }

    /**
     * 从异常链中提取最有价值的诊断信息。
     * Spring JDBC 会将 SQLException 转换为 UncategorizedSQLException 等包装异常，
     * 用户需要看到的是底层数据库错误（带错误码和 SQLState），而不是 "Bad SQL grammar" 这种框架提示。
     */
    private static String getRootCauseMessage(Throwable t) {
        if (t == null) {
            return null;
        }
        // 收集异常链，防止循环引用导致死循环
        List<Throwable> chain = new ArrayList<>();
        Throwable cursor = t;
        // Throwable uses identity equality, so contains stops the walk at the first exception seen
        // twice, whatever the cycle length.
        while (cursor != null && !chain.contains(cursor)) {
            chain.add(cursor);
            cursor = cursor.getCause();
        }
        // 优先使用异常链中最底层的 SQLException，它携带 vendor errorCode 和 SQLState
        SQLException sqlEx = null;
        // The loop keeps overwriting sqlEx, so the innermost SQLException with a meaningful
        // message wins over outer ones.
        for (Throwable c : chain) {
            if (c instanceof SQLException se && isMeaningfulMessage(se.getMessage())) {
                sqlEx = se;
            }
        }
        if (sqlEx != null) {
            StringBuilder sb = new StringBuilder(sqlEx.getMessage().trim());
            List<String> codes = new ArrayList<>();
            // An errorCode of 0 is omitted, so the text reads "message [errorCode=N, SQLState=S]"
            // with only the parts that are present.
            if (sqlEx.getErrorCode() != 0) {
                codes.add("errorCode=" + sqlEx.getErrorCode());
            }
            if (sqlEx.getSQLState() != null && !sqlEx.getSQLState().isBlank()) {
                codes.add("SQLState=" + sqlEx.getSQLState());
            }
            if (!codes.isEmpty()) {
                sb.append(" [").append(String.join(", ", codes)).append(']');
            }
            return sb.toString();
        }
        // 没有 SQLException 时，从最内层向外找第一条有意义的消息
        for (int i = chain.size() - 1; i >= 0; i--) {
            String msg = chain.get(i).getMessage();
            if (isMeaningfulMessage(msg)) {
                return msg.trim();
            }
        }
        // 全链条无消息时，至少返回最外层异常类名
        return t.getClass().getName();
    }

    /**
     * 判断异常消息是否有意义。排除纯类名、空消息等无诊断价值的内容。
     */
    private static boolean isMeaningfulMessage(String msg) {
        if (msg == null || msg.isBlank()) {
            return false;
        }
        String trimmed = msg.trim();
        // 排除纯类路径消息（如 "org.springframework.jdbc..."）
        return !trimmed.matches("^[\\w$]+(\\.[\\w$]+)+$");
    }

    private static String stripLeadingComments(String sql) {
        return LEADING_COMMENTS.matcher(sql).replaceFirst("");
    }

    /**
     * "SELECT 1" or "SELECT NOW()" qualifies. "SELECT 1 UNION SELECT 2" does not, because of its
     * top-level set operator, and is paged through the normal wrapper.
     */
    private static boolean isScalarSelectWithoutFrom(String sql) {
        String cleaned = stripLeadingComments(sql.trim());
        if (cleaned.endsWith(";")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }
        return cleaned.regionMatches(true, 0, "SELECT", 0, "SELECT".length())
                && !FROM_KEYWORD_PATTERN.matcher(cleaned).find()
                && !hasTopLevelSetOperator(cleaned);
    }

    /**
     * A small lexer that skips comments (including # line comments), quoted strings, quoted
     * identifiers and bracketed names. It tracks parenthesis depth and compares whole words at
     * depth 0 against the three set operators.
     */
    private static boolean hasTopLevelSetOperator(String sql) {
        int depth = 0;
        boolean singleQuoted = false;
        boolean doubleQuoted = false;
        boolean backtickQuoted = false;
        boolean bracketQuoted = false;
        boolean lineComment = false;
        boolean blockComment = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            char next = i + 1 < sql.length() ? sql.charAt(i + 1) : '\0';
            if (lineComment) {
                if (c == '\n' || c == '\r') {
                    lineComment = false;
                }
            } else if (blockComment) {
                if (c == '*' && next == '/') {
                    blockComment = false;
                    i++;
                }
            } else if (singleQuoted) {
                if (c == '\\' && next != '\0') {
                    i++;
                } else if (c == '\'' && next == '\'') {
                    i++;
                } else if (c == '\'') {
                    singleQuoted = false;
                }
            } else if (doubleQuoted) {
                if (c == '"' && next == '"') {
                    i++;
                } else if (c == '"') {
                    doubleQuoted = false;
                }
            } else if (backtickQuoted) {
                if (c == '`' && next == '`') {
                    i++;
                } else if (c == '`') {
                    backtickQuoted = false;
                }
            } else if (bracketQuoted) {
                if (c == ']' && next == ']') {
                    i++;
                } else if (c == ']') {
                    bracketQuoted = false;
                }
            } else if (c == '-' && next == '-' || c == '#') {
                lineComment = true;
                if (c == '-') {
                    i++;
                }
            } else if (c == '/' && next == '*') {
                blockComment = true;
                i++;
            } else if (c == '\'') {
                singleQuoted = true;
            } else if (c == '"') {
                doubleQuoted = true;
            } else if (c == '`') {
                backtickQuoted = true;
            } else if (c == '[') {
                bracketQuoted = true;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth = Math.max(0, depth - 1);
            } else if (depth == 0 && Character.isLetter(c)) {
                int end = i + 1;
                while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) end++;
                String token = sql.substring(i, end);
                if ("UNION".equalsIgnoreCase(token) || "INTERSECT".equalsIgnoreCase(token)
                        || "EXCEPT".equalsIgnoreCase(token)) {
                    return true;
                }
                // Jumps past the rest of the word so a token such as UNIONS or MY_UNION is never
                // matched by a later substring.
                i = end - 1;
            }
        }
        return false;
    }

    /**
     * Works on a shallow copy so the entity returned by the mapper keeps its stored password; only
     * the copy given to DynamicDataSource holds the decrypted value.
     */
    private DataSource withDecryptedPassword(DataSource entity) {
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(entity, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(entity.getPassword()));
        return copy;
    }

    private void saveHistory(SqlExecuteDTO dto, SqlResultVO result) {
        try {
            SqlHistory history = new SqlHistory();
            history.setDataSourceId(dto.getDataSourceId());
            history.setDatabaseName(dto.getDatabaseName());
            history.setSqlContent(dto.getSql());
            // toIntExact throws for times beyond the int range; like any other failure here it is
            // logged and swallowed, so history can never fail the execution itself.
            history.setExecutionTime(Math.toIntExact(result.getExecutionTime()));
            history.setRowCount(result.getRowCount() == null ? 0 : result.getRowCount());
            // Status is 1 only for an explicit success; the error message is stored only for
            // failures.
            history.setStatus(Boolean.TRUE.equals(result.getSuccess()) ? 1 : 0);
            history.setErrorMessage(Boolean.TRUE.equals(result.getSuccess()) ? null : result.getMessage());
            sqlHistoryMapper.insert(history);
        } catch (Exception e) {
            log.warn("Failed to save sql history: {}", e.getMessage());
        }
    }

    private SqlHistoryVO toHistoryVO(SqlHistory history) {
        SqlHistoryVO vo = new SqlHistoryVO();
        vo.setId(history.getId());
        vo.setDataSourceId(history.getDataSourceId());
        if (history.getDataSourceId() != null) {
            DataSource ds = dataSourceMapper.selectById(history.getDataSourceId());
            // A history row whose data source has been deleted gets a fixed name instead of null;
            // a row with no data source id leaves the name unset.
            vo.setDataSourceName(ds != null ? ds.getName() : "未知");
        }
        vo.setDatabaseName(history.getDatabaseName());
        vo.setSqlContent(history.getSqlContent());
        vo.setExecutionTime(history.getExecutionTime());
        vo.setRowCount(history.getRowCount());
        vo.setStatus(history.getStatus());
        vo.setErrorMessage(history.getErrorMessage());
        vo.setCreateTime(history.getCreateTime());
        return vo;
    }

    /**
     * Resolves the JDBC database and schema targets from the database's schema strategy.
     */
    static ExecutionContext resolveExecutionContext(DbTypeEnum dbEnum, String databaseName, String schemaName) {
        String requestedDatabase = nonBlankOrNull(databaseName);
        String targetDatabase = null;
        String targetSchema = nonBlankOrNull(schemaName);
        // CATALOG_ONLY and any other strategy keep a caller schema as given. SCHEMA_ONLY with
        // database "sales" and no schema targets schema "sales" and no database.
        // CATALOG_THEN_SCHEMA with database and schema both "x" drops the database and keeps
        // schema "x".
        switch (dbEnum.getSchemaStrategy()) {
            case CATALOG_ONLY -> targetDatabase = requestedDatabase;
            case CATALOG_THEN_SCHEMA -> {
                targetDatabase = requestedDatabase;
                // A database name equal to the schema name is treated as the schema only, except on Trino.
                if (dbEnum != DbTypeEnum.TRINO && targetDatabase != null && targetDatabase.equals(targetSchema)) {
                    targetDatabase = null;
                }
            }
            case SCHEMA_ONLY -> {
                if (targetSchema == null) {
                    targetSchema = requestedDatabase;
                }
            }
            default -> {
            }
        }
        return new ExecutionContext(targetDatabase, targetSchema);
    }

    private static String nonBlankOrNull(String value) {
        return value != null && !value.isBlank() ? value : null;
    }

    @Override
    public SqlResultVO explain(SqlExecuteDTO dto) {
        DataSource dataSource = dataSourceMapper.selectById(dto.getDataSourceId());
        if (dataSource == null) {
            throw new BusinessException("数据源不存在");
        }
        enforceCapability(dataSource.getDbType(), "EXPLAIN",
                DatabaseCapabilityManifest.resolve(dataSource.getDbType()).features().explain());

        String sql = dto.getSql().trim();
        if (sql.isEmpty()) {
            throw new BusinessException("SQL 不能为空");
        }
        String explainSql = "EXPLAIN " + sql;

        if (sqlSafetyConfig.isGuardEnabled()) {
            SqlSafetyCheckVO safetyCheck = sqlSafetyGuardService.inspect(explainSql, dataSource.getDbType());
            if (!safetyCheck.isSafe()) {
                throw new BusinessException(403, "[安全守卫] " + safetyCheck.getReason());
            }
        }

        String executionId = resolveExecutionId(dto);
        SqlExecutionRegistry.Registration registration = registerExecution(
                executionId, dto.getDataSourceId(), dto.getDatabaseName());
        try {
            ExecutionOptions options = buildExecutionOptions(registration, dto);
            // The database and schema targets are resolved like the other paths, so the context is
            // applied on the same connection that runs the EXPLAIN.
            DataSource decrypted = withDecryptedPassword(dataSource);
            DbTypeEnum dbEnum = DbTypeEnum.fromName(dataSource.getDbType());
            ExecutionContext context = resolveExecutionContext(dbEnum, dto.getDatabaseName(), dto.getSchemaName());
            JdbcTemplate jdbcTemplate = DbContextSwitcher.onContext(DynamicDataSource.getJdbcTemplate(decrypted,
                    context.databaseName()), dataSource.getDbType(), null, context.schemaName());
            // Plan output is capped at hardMaxRows rows, with the usual one-extra-row truncation
            // check.
            QueryExecutionResult result = executeQuery(jdbcTemplate, explainSql, hardMaxRows, options);

            SqlResultVO vo = new SqlResultVO();
            vo.setSuccess(true);
            vo.setSqlType("EXPLAIN");
            vo.setColumns(result.columns());
            vo.setData(result.data());
            vo.setRowCount(result.data().size());
            vo.setExecutionId(executionId);
            vo.setStatus("success");
            return vo;
        } catch (Exception e) {
            log.warn("EXPLAIN 执行失败: {}", e.getMessage());
            SqlResultVO vo = new SqlResultVO();
            vo.setSuccess(false);
            // Uses the exception's own message rather than the root-cause extraction used
            // elsewhere; applyTerminalStatus may then replace it for cancel or timeout.
            vo.setMessage("EXPLAIN 执行失败: " + e.getMessage());
            vo.setSqlType("EXPLAIN");
            vo.setExecutionId(executionId);
            applyTerminalStatus(vo, registration, e);
            return vo;
        } finally {
            executionRegistry.unregister(registration);
        }
    }

    /**
     * SQL 执行网关参数：取消登记 + 运行时阈值。<p>
     * {@code timeoutSecs} / {@code fetchSize} 是对 {@link Statement} 的调优，
     * 0 表示不覆盖（沿用驱动默认值）。
     */
    private record ExecutionOptions(SqlExecutionRegistry.Registration registration, int timeoutSecs, int fetchSize) {
        /**
         * No registration and no tuning: statements run with driver defaults and cannot be
         * cancelled by id.
         */
        static final ExecutionOptions NONE = new ExecutionOptions(null, 0, 0);

        boolean isCancelRequested() {
            return registration != null && registration.isCancelRequested();
        }
    }

    /**
     * maxRows is the cap the rows were read against, so with truncated true, data holds exactly
     * maxRows rows.
     */
    private record QueryExecutionResult(List<String> columns, Map<String, ColumnTypeDTO> columnTypes,
                                        List<Map<String, Object>> data, boolean truncated, int maxRows) {
    }

    /**
     * A null queryResult means the statement returned no result set and updateCount holds the
     * non-negative update count.
     */
    private record StatementExecutionResult(QueryExecutionResult queryResult, int updateCount) {
    }

    /**
     * JDBC context target resolved from the database's schema strategy.
     */
    record ExecutionContext(String databaseName, String schemaName) {
    }

    /**
     * firstError keeps the earliest item failure for status mapping; stoppedByCancel is true only
     * when a cancel left statements unexecuted.
     */
    private record BatchExecutionStats(List<SqlBatchItemVO> items,
                                       int totalRowCount,
                                       int totalUpdateCount,
                                       boolean anyTruncated,
                                       boolean hasErrors,
                                       Exception firstError,
                                       boolean stoppedByCancel) {
    }

    private record PaginatedQueryResult(List<String> columns, Map<String, ColumnTypeDTO> columnTypes,
                                        List<Map<String, Object>> data, Long totalRows, String totalState) {
        /**
         * Supplies an empty column-type map for callers that only need rows and totals, such as
         * buildPageMessage.
         */
        private PaginatedQueryResult(List<String> columns, List<Map<String, Object>> data, Long totalRows, String totalState) {
            this(columns, Map.of(), data, totalRows, totalState);
        }
    }
}
