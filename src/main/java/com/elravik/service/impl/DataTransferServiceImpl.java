/*
 * Copies tables between two configured data sources. A precheck rates each column's type mapping
 * as OK, WARN, MANUAL or BLOCKED. A preview lists the planned column names and types. The transfer
 * can issue a generated CREATE TABLE and then reads source rows page by page and writes them to
 * the target as batched inserts. Transfers run in the caller's thread or on a CompletableFuture
 * task. Both paths share one progress map keyed by an eight-character task id, which callers poll
 * through getProgress, and each run schedules removal of its entry five minutes later on a shared
 * daemon timer.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.common.DbContextSwitcher;
import com.elravik.common.SqlDialectHelper;
import com.elravik.common.TypeMappingHelper;
import com.elravik.config.DynamicDataSource;
import com.elravik.dto.DataTransferDTO;
import com.elravik.dto.TableTransferConfig;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.DataTransferService;
import com.elravik.service.MetadataService;
import com.elravik.vo.DataMigrationPrecheckVO;
import com.elravik.vo.DataTransferPreviewVO;
import com.elravik.vo.DataTransferProgressVO;
import com.elravik.vo.DataTransferResultVO;
import com.elravik.vo.TableVO;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 数据传输服务实现
 * 支持跨数据库结构复制 + 数据批量传输
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DataTransferServiceImpl implements DataTransferService {

    private final MetadataService metadataService;
    private final DataSourceMapper dataSourceMapper;
    /**
     * Used only in getJdbcTemplate, where the decrypted password is written to a copied record and
     * not to the record the mapper returned.
     */
    private final DataSourcePasswordCrypto passwordCrypto;

    // 进度缓存
    private final ConcurrentHashMap<String, DataTransferProgressVO> progressMap = new ConcurrentHashMap<>();

    // 进度缓存清理定时器(共享守护线程)
    private final Timer cleanupTimer = new Timer(true);

    /**
     * Matched against normalized types (trimmed, uppercased, dashes and spaces turned into
     * underscores), so "MongoDB-Native" becomes MONGODB_NATIVE and gets a BLOCKED issue.
     */
    private static final Set<String> NON_RELATIONAL_DB_TYPES = Set.of(
            "MONGODB", "MONGODBNATIVE", "MONGODB_NATIVE", "REDIS", "KAFKA", "ELASTICSEARCH"
    );

    /**
     * Types outside this set get an UNKNOWN_*_DIALECT warning from the precheck. Non-relational
     * types are also treated as known, so they get only their BLOCKED issue.
     */
    private static final Set<String> KNOWN_MIGRATION_DB_TYPES = Set.of(
            "MYSQL", "MARIADB", "OCEANBASE", "TIDB", "DORIS", "STARROCKS",
            "POSTGRESQL", "OPENGAUSS", "GAUSSDB", "KINGBASE", "KINGBASE_ES", "SUNDB",
            "COCKROACHDB", "REDSHIFT", "DUCKDB", "ORACLE", "OCEANBASE_ORACLE",
            "SQLSERVER", "SQLITE", "CLICKHOUSE"
    );

    /**
     * CLICKHOUSE, DORIS, STARROCKS, SQLITE, DUCKDB and REDSHIFT are also in the known set, so they
     * get only the experimental warning. H2, DB2 and DM are not, so they get both the
     * unknown-dialect warning and the experimental warning.
     */
    private static final Set<String> EXPERIMENTAL_MIGRATION_DB_TYPES = Set.of(
            "CLICKHOUSE", "DORIS", "STARROCKS", "SQLITE", "H2", "DUCKDB", "DB2", "DM", "REDSHIFT"
    );

    /**
     * Works in two stages. Database-level issues are collected first, and any BLOCKED issue
     * returns at once with an empty table list and zero counters. Otherwise each table and column
     * is assessed, and the per-status counters are summed over the whole run. resolveDbType
     * failures are thrown before the try block; any failure inside it is wrapped in a
     * BusinessException that keeps the cause.
     */
    @Override
    public DataMigrationPrecheckVO precheckMigration(DataTransferDTO dto) {
        // Throws a BusinessException for an unknown data source id before any issue is collected.
        String sourceDbType = resolveDbType(dto.getSourceDataSourceId());
        String targetDbType = resolveDbType(dto.getTargetDataSourceId());
        // Set lookups use the normalized forms. Messages use the raw types, and sameDbFamily
        // normalizes the raw types itself.
        String normalizedSource = normalizeDbType(sourceDbType);
        String normalizedTarget = normalizeDbType(targetDbType);

        DataMigrationPrecheckVO result = new DataMigrationPrecheckVO();
        result.setSourceDbType(sourceDbType);
        result.setTargetDbType(targetDbType);

        List<DataMigrationPrecheckVO.PrecheckIssue> issues = new ArrayList<>();
        List<DataMigrationPrecheckVO.TablePrecheck> tablePrechecks = new ArrayList<>();

        if (isNonRelationalDb(normalizedSource)) {
            issues.add(issue("BLOCKED", "UNSUPPORTED_SOURCE",
                    "源数据源为 " + sourceDbType + "，当前数据迁移仅支持关系型数据库之间迁移。"));
        }
        if (isNonRelationalDb(normalizedTarget)) {
            issues.add(issue("BLOCKED", "UNSUPPORTED_TARGET",
                    "目标数据源为 " + targetDbType + "，当前数据迁移仅支持关系型数据库之间迁移。"));
        }
        // A MongoDB source gets no unknown-dialect warning here, because isKnownMigrationDb also
        // accepts non-relational types.
        if (!isKnownMigrationDb(normalizedSource)) {
            issues.add(issue("WARN", "UNKNOWN_SOURCE_DIALECT",
                    "源数据库类型 " + sourceDbType + " 暂无完整迁移能力声明，请重点确认分页、类型映射和建表语法。"));
        }
        if (!isKnownMigrationDb(normalizedTarget)) {
            issues.add(issue("WARN", "UNKNOWN_TARGET_DIALECT",
                    "目标数据库类型 " + targetDbType + " 暂无完整迁移能力声明，请重点确认写入、类型映射和建表语法。"));
        }
        if (EXPERIMENTAL_MIGRATION_DB_TYPES.contains(normalizedSource)
                || EXPERIMENTAL_MIGRATION_DB_TYPES.contains(normalizedTarget)) {
            issues.add(issue("WARN", "EXPERIMENTAL_DIALECT",
                    "源或目标包含实验支持的数据库类型，建议先迁移少量表并核对 DDL 与行数。"));
        }
        // INFO issues are seen by neither hasBlockingIssue nor hasWarnIssue, so they never change
        // the final status.
        if (sameDbFamily(sourceDbType, targetDbType)) {
            issues.add(issue("INFO", "SAME_FAMILY",
                    "源和目标属于同类数据库，轻量搬运场景也可以使用数据传输入口。"));
        }

        // Returns before any metadata call, so a blocked pair of data sources never touches table
        // lists.
        if (hasBlockingIssue(issues)) {
            result.setIssues(issues);
            result.setTables(tablePrechecks);
            finishPrecheckSummary(result);
            return result;
        }

        try {
            // With no tables in the request, every source table is checked under its own name.
            List<TableTransferConfig> tableConfigs = resolvePrecheckTables(dto);
            Set<String> targetTableSet = new HashSet<>(
                    metadataService.getTables(dto.getTargetDataSourceId(), dto.getTargetDatabaseName(),
                            dto.getTargetSchemaName()));

            for (TableTransferConfig cfg : tableConfigs) {
                DataMigrationPrecheckVO.TablePrecheck tp = new DataMigrationPrecheckVO.TablePrecheck();
                String srcTable = cfg.getSourceTableName();
                // A blank target name also falls back to the source name here; previewTransfer and
                // executeTransfer fall back only on null.
                String tgtTable = (cfg.getTargetTableName() != null && !cfg.getTargetTableName().isBlank())
                        ? cfg.getTargetTableName() : srcTable;
                tp.setSourceTableName(srcTable);
                tp.setTargetTableName(tgtTable);
                // Exact, case-sensitive match against the table names returned by metadataService.
                tp.setExistsInTarget(targetTableSet.contains(tgtTable));

                TableVO sourceMeta = metadataService.getTableDetail(dto.getSourceDataSourceId(),
                        dto.getSourceDatabaseName(), dto.getSourceSchemaName(), srcTable);
                List<DataMigrationPrecheckVO.ColumnMappingPrecheck> mappings = new ArrayList<>();
                String tableStatus = "OK";

                for (TableVO.ColumnVO col : sourceMeta.getColumns()) {
                    DataMigrationPrecheckVO.ColumnMappingPrecheck cm = buildColumnPrecheck(col, cfg,
                            sourceDbType, targetDbType);
                    mappings.add(cm);
                    // The table takes the highest-ranked column status. Example: columns rated OK,
                    // WARN and MANUAL have ranks 1, 2 and 3, so the table is MANUAL.
                    tableStatus = maxStatus(tableStatus, cm.getStatus());
                    // Counts are summed across all tables, so finishPrecheckSummary sees totals
                    // for the whole run.
                    result.setTotalColumns(result.getTotalColumns() + 1);
                    incrementStatusCounter(result, cm.getStatus());
                }

                tp.setStatus(tableStatus);
                tp.setColumnMappings(mappings);
                tablePrechecks.add(tp);
            }

            result.setTotalTables(tablePrechecks.size());
            result.setIssues(issues);
            result.setTables(tablePrechecks);
            finishPrecheckSummary(result);
            return result;

        } catch (Exception e) {
            throw new BusinessException("迁移预检失败: " + e.getMessage(), e);
        }
    }

    /**
     * Uses dto.getTables() as given, with no fallback to all source tables. For each column it
     * reports the target name and type; a manual target type skips automatic mapping and its
     * warning.
     */
    @Override
    public DataTransferPreviewVO previewTransfer(DataTransferDTO dto) {
        String sourceDbType = resolveDbType(dto.getSourceDataSourceId());
        String targetDbType = resolveDbType(dto.getTargetDataSourceId());

        DataTransferPreviewVO preview = new DataTransferPreviewVO();
        List<DataTransferPreviewVO.TableTransferPreview> tables = new ArrayList<>();

        try {
            // 获取源表和目标表列表
            metadataService.getTables(dto.getSourceDataSourceId(),
                    dto.getSourceDatabaseName(), dto.getSourceSchemaName());
            List<String> targetTables = metadataService.getTables(dto.getTargetDataSourceId(),
                    dto.getTargetDatabaseName(), dto.getTargetSchemaName());
            // Existence is a case-sensitive lookup of the target name in the target table list.
            Set<String> targetTableSet = new HashSet<>(targetTables);

            for (TableTransferConfig cfg : dto.getTables()) {
                DataTransferPreviewVO.TableTransferPreview tp = new DataTransferPreviewVO.TableTransferPreview();
                String srcTable = cfg.getSourceTableName();
                String tgtTable = cfg.getTargetTableName() != null ? cfg.getTargetTableName() : srcTable;
                tp.setSourceTableName(srcTable);
                tp.setTargetTableName(tgtTable);
                tp.setExistsInTarget(targetTableSet.contains(tgtTable));

                List<DataTransferPreviewVO.ColumnMappingPreview> colMappings = new ArrayList<>();
                List<String> warnings = new ArrayList<>();

                // 获取源表字段
                TableVO sourceMeta = metadataService.getTableDetail(dto.getSourceDataSourceId(),
                        dto.getSourceDatabaseName(), dto.getSourceSchemaName(), srcTable);
                for (TableVO.ColumnVO col : sourceMeta.getColumns()) {
                    DataTransferPreviewVO.ColumnMappingPreview cm = new DataTransferPreviewVO.ColumnMappingPreview();
                    cm.setSourceColumn(col.getColumnName());
                    cm.setTargetColumn(col.getColumnName()); // default same name
                    cm.setSourceType(col.getDataType());

                    // 检查是否有字段映射覆盖
                    if (cfg.getColumnMappings() != null) {
                        // There is no break, so if several mappings name the same source column
                        // the last one sets the target name. A type set by an earlier mapping
                        // stays when a later mapping has none. A mapping with a null source column
                        // throws, and that ends up as the "预览失败" BusinessException.
                        for (TableTransferConfig.ColumnMappingDTO m : cfg.getColumnMappings()) {
                            if (m.getSourceColumn().equals(col.getColumnName())) {
                                cm.setTargetColumn(m.getTargetColumn());
                                if (m.getTargetType() != null) cm.setTargetType(m.getTargetType());
                            }
                        }
                    }

                    // 如果没有手动指定目标类型，自动映射
                    if (cm.getTargetType() == null) {
                        // Runs only when no mapping supplied a type. Each warning is stored on the
                        // column and also added to the table's list, prefixed with the column
                        // name.
                        TypeMappingHelper.TypeMappingResult result = TypeMappingHelper.mapType(col.getDataType(), sourceDbType, targetDbType);
                        cm.setTargetType(result.getTargetType());
                        if (result.getWarning() != null) {
                            cm.setWarning(result.getWarning());
                            warnings.add(col.getColumnName() + ": " + result.getWarning());
                        }
                    }

                    colMappings.add(cm);
                }
                tp.setColumnMappings(colMappings);
                tp.setWarnings(warnings);
                tables.add(tp);
            }
        } catch (Exception e) {
            // Only the message is carried over; the original exception is not attached as a cause.
            throw new BusinessException("预览失败: " + e.getMessage());
        }

        preview.setTables(tables);
        return preview;
    }

    /**
     * The id is the first eight characters of a random UUID, which is its first hexadecimal group,
     * e.g. "3f2a9c1e".
     */
    @Override
    public DataTransferResultVO executeTransfer(DataTransferDTO dto) {
        String taskId = UUID.randomUUID().toString().substring(0, 8);
        return executeTransfer(dto, taskId);
    }

    /**
     * Reuses the entry that executeTransferAsync registered under this id, so pollers watch the
     * same object; otherwise it creates one. Tables run in list order. A table's failure is
     * recorded, and the loop either goes on or stops, depending on stopOnError.
     */
    private DataTransferResultVO executeTransfer(DataTransferDTO dto, String taskId) {
        DataTransferProgressVO progress = progressMap.get(taskId);
        if (progress == null) {
            progress = new DataTransferProgressVO();
            progress.setTaskId(taskId);
            progress.setTotalTables(dto.getTables().size());
            progress.setCompletedTables(0);
            progress.setStatus("RUNNING");
            progressMap.put(taskId, progress);
        }

        long startTime = System.currentTimeMillis();
        DataTransferResultVO result = new DataTransferResultVO();
        result.setTotalTables(dto.getTables().size());
        List<DataTransferResultVO.TableTransferResult> tableResults = new ArrayList<>();
        int successCount = 0, failCount = 0;
        long totalRows = 0;

        String sourceDbType = resolveDbType(dto.getSourceDataSourceId());
        String targetDbType = resolveDbType(dto.getTargetDataSourceId());
        // 优先用显式 schema，Oracle 回退到 databaseName
        String sourceSqlSchema = effectiveSqlSchema(dto.getSourceSchemaName(), dto.getSourceDatabaseName(), sourceDbType);
        // These schema values are used only in SQL text. getJdbcTemplate below receives the raw
        // database and schema names for the connection context.
        String targetSqlSchema = effectiveSqlSchema(dto.getTargetSchemaName(), dto.getTargetDatabaseName(), targetDbType);

        // Both templates are built once per run and shared by every table.
        JdbcTemplate sourceJdbc = getJdbcTemplate(dto.getSourceDataSourceId(),
                dto.getSourceDatabaseName(), dto.getSourceSchemaName());
        JdbcTemplate targetJdbc = getJdbcTemplate(dto.getTargetDataSourceId(),
                dto.getTargetDatabaseName(), dto.getTargetSchemaName());

        for (int i = 0; i < dto.getTables().size(); i++) {
            TableTransferConfig cfg = dto.getTables().get(i);
            String srcTable = cfg.getSourceTableName();
            String tgtTable = cfg.getTargetTableName() != null ? cfg.getTargetTableName() : srcTable;
            progress.setCurrentTable(srcTable + " → " + tgtTable);

            DataTransferResultVO.TableTransferResult tr = new DataTransferResultVO.TableTransferResult();
            tr.setTableName(srcTable + " → " + tgtTable);
            long tableStart = System.currentTimeMillis();

            try {
                // 1. 结构复制
                if (Boolean.TRUE.equals(dto.getTransferStructure()) && Boolean.TRUE.equals(cfg.getCreateTargetTable())) {
                    // Reached only when both the run-level transferStructure flag and the table's
                    // createTargetTable flag are TRUE; null counts as false.
                    String createSql = generateCreateTableSql(dto, cfg, sourceDbType, targetDbType);
                    if (createSql != null && !createSql.isBlank()) {
                        // If CREATE fails, for example because the table already exists, the catch
                        // below marks the table failed, and its data is not transferred.
                        targetJdbc.execute(createSql);
                        tr.setStructureCreated(true);
                    }
                }

                // 2. 数据传输
                long rows = 0;
                // With transferData off, rows stays 0 and the table still counts as a success.
                if (Boolean.TRUE.equals(dto.getTransferData())) {
                    rows = transferData(sourceJdbc, targetJdbc, srcTable, tgtTable,
                            cfg, normalizeBatchSize(dto.getBatchSize()), progress, taskId, sourceSqlSchema, targetSqlSchema);
                    totalRows += rows;
                }
                tr.setRowsTransferred(rows);
                tr.setSuccess(true);
                successCount++;
            } catch (Exception e) {
                tr.setSuccess(false);
                tr.setError(e.getMessage());
                failCount++;

                // With stopOnError the failed table is recorded here and the loop breaks, so later
                // tables never appear in tableResults. The FAILED status also keeps the check
                // after the loop from setting COMPLETED.
                if (Boolean.TRUE.equals(dto.getStopOnError())) {
                    progress.setStatus("FAILED");
                    progress.setMessage("传输失败: " + srcTable + " - " + e.getMessage());
                    tr.setDurationMs(System.currentTimeMillis() - tableStart);
                    tableResults.add(tr);
                    progress.setCompletedTables(i + 1);
                    break;
                }
            }

            tr.setDurationMs(System.currentTimeMillis() - tableStart);
            tableResults.add(tr);
            progress.setCompletedTables(i + 1);
            // Resets the per-table row counter so the next table's progress starts from zero.
            progress.setCurrentTableRowsTransferred(0L);
        }

        // A run that did not stop early ends COMPLETED here even if some tables failed; the async
        // path refines this from the counts.
        if ("RUNNING".equals(progress.getStatus())) {
            progress.setStatus("COMPLETED");
        }

        result.setSuccessTables(successCount);
        result.setFailedTables(failCount);
        result.setTotalRowsTransferred(totalRows);
        result.setTotalDurationMs(System.currentTimeMillis() - startTime);
        result.setTableResults(tableResults);
        // Copies the totals into the shared progress object so that a poller sees the same figures
        // as the returned result.
        progress.setSuccessTables(successCount);
        progress.setFailedTables(failCount);
        progress.setTotalRowsTransferred(totalRows);
        progress.setTotalDurationMs(result.getTotalDurationMs());
        progress.setTableResults(tableResults);

        // 5分钟后清除缓存
        cleanupTimer.schedule(new TimerTask() {
            // Runs 5 × 60 × 1000 = 300000 ms after this point. After that, getProgress for this id
            // returns an empty progress object.
            @Override
            public void run() { progressMap.remove(taskId); }
        }, 5 * 60 * 1000);

        return result;
    }

    /**
     * Registers the RUNNING entry before the task starts, so a poll right after the id is returned
     * finds it. runAsync without an executor runs on the common ForkJoinPool.
     */
    @Override
    public String executeTransferAsync(DataTransferDTO dto) {
        String taskId = UUID.randomUUID().toString().substring(0, 8);
        DataTransferProgressVO progress = new DataTransferProgressVO();
        progress.setTaskId(taskId);
        progress.setTotalTables(dto.getTables().size());
        progress.setCompletedTables(0);
        progress.setStatus("RUNNING");
        progressMap.put(taskId, progress);

        CompletableFuture.runAsync(() -> {
            try {
                // Calls the synchronous path with the same id, so it finds and updates this
                // progress object and does not create a new one.
                DataTransferResultVO result = executeTransfer(dto, taskId);
                // 将传输结果快照写入 progress，前端轮询时可获取完整结果
                progress.setTotalTables(result.getTotalTables());
                // Under stopOnError this counts only the tables processed up to and including the
                // failed one.
                progress.setCompletedTables(result.getTableResults().size());
                // After the run, this field holds the total row count of the whole run, not that
                // of one table.
                progress.setCurrentTableRowsTransferred(result.getTotalRowsTransferred());
                // 根据 success/fail 计数区分状态，全部失败(0 成功)不能显示为 COMPLETED
                if ("FAILED".equals(progress.getStatus())) {
                    // 出错即停止时已中止，保留失败状态与消息
                } else if (result.getFailedTables() > 0 && result.getSuccessTables() == 0) {
                    // Example: 3 of 3 tables fail, so FAILED; 1 of 3 fails, so
                    // COMPLETED_WITH_ERRORS.
                    progress.setStatus("FAILED");
                    progress.setMessage("传输失败: 全部表传输失败");
                } else if (result.getFailedTables() > 0) {
                    progress.setStatus("COMPLETED_WITH_ERRORS");
                    progress.setMessage("传输完成: " + result.getFailedTables() + " 个表失败");
                } else {
                    progress.setStatus("COMPLETED");
                }
            } catch (Exception e) {
                // Only errors raised outside the per-table try blocks reach here, such as an
                // unknown data source or a failure to build a template. Per-table errors are
                // caught inside executeTransfer.
                log.error("Data transfer async failed", e);
                progress.setStatus("FAILED");
                progress.setMessage("传输失败: " + e.getMessage());
                // 正常结束时 executeTransfer 已安排清理，异常中断时在此安排
                cleanupTimer.schedule(new TimerTask() {
                    // This branch means executeTransfer never got to schedule its own cleanup, so
                    // the entry is removed here after the same 300000 ms.
                    @Override
                    public void run() { progressMap.remove(taskId); }
                }, 5 * 60 * 1000);
            }
        });

        return taskId;
    }

    /**
     * Unknown or expired ids get a new empty progress object, never null; the default object is
     * created on every call.
     */
    @Override
    public DataTransferProgressVO getProgress(String taskId) {
        return progressMap.getOrDefault(taskId, new DataTransferProgressVO());
    }

    // ==================== 内部方法 ====================

    private String generateCreateTableSql(DataTransferDTO dto, TableTransferConfig cfg,
                                           String sourceDbType, String targetDbType) {
        // Column metadata is read with the effective schema, so Oracle falls back to the database
        // name; precheck and preview pass the raw schema name.
        try {
            TableVO sourceMeta = metadataService.getTableDetail(dto.getSourceDataSourceId(),
                    dto.getSourceDatabaseName(), effectiveSqlSchema(dto.getSourceSchemaName(), dto.getSourceDatabaseName(), sourceDbType), cfg.getSourceTableName());

            // Only a null target name falls back to the source name.
            String tgtTable = cfg.getTargetTableName() != null ? cfg.getTargetTableName() : cfg.getSourceTableName();
            StringBuilder sb = new StringBuilder();
            // The target name is qualified with a schema only for PG-family and Oracle-family
            // targets, as qualifyTableName shows.
            sb.append("CREATE TABLE ").append(qualifyTableName(tgtTable, effectiveSqlSchema(dto.getTargetSchemaName(), dto.getTargetDatabaseName(), targetDbType), targetDbType)).append(" (\n");

            List<String> colDefs = new ArrayList<>();
            List<String> pkCols = new ArrayList<>();
            int idx = 0;

            for (TableVO.ColumnVO col : sourceMeta.getColumns()) {
                // 查找是否有字段映射
                String targetColName = col.getColumnName();
                String targetType = col.getDataType();
                // Same last-wins loop as in previewTransfer: a later mapping for the same column
                // replaces the name, and a type from an earlier mapping stays when a later one has
                // none.
                if (cfg.getColumnMappings() != null) {
                    for (TableTransferConfig.ColumnMappingDTO m : cfg.getColumnMappings()) {
                        if (m.getSourceColumn().equals(col.getColumnName())) {
                            targetColName = m.getTargetColumn();
                            if (m.getTargetType() != null) targetType = m.getTargetType();
                        }
                    }
                }

                // 如果没有手动指定类型，自动映射
                if (cfg.getColumnMappings() == null ||
                    cfg.getColumnMappings().stream().noneMatch(m -> m.getSourceColumn().equals(col.getColumnName()) && m.getTargetType() != null)) {
                    // Runs when no mapping for this column carries a type, and replaces the source
                    // type set above. A mapping that only renames a column still gets the
                    // automatically mapped type.
                    TypeMappingHelper.TypeMappingResult result = TypeMappingHelper.mapType(col.getDataType(), sourceDbType, targetDbType);
                    targetType = result.getTargetType();
                }

                StringBuilder colDef = new StringBuilder();
                colDef.append("  ").append(SqlDialectHelper.q(targetColName, targetDbType))
                        .append(" ").append(targetType);

                // 避免重复拼接长度: 若映射后类型字符串自带 (n) 或 (p,s), 跳过长度追加
                // 例如 NVARCHAR2(255) 已含长度, 不再追加 (255) → 避免 NVARCHAR2(255)(255)
                boolean alreadySized = targetType.indexOf('(') >= 0;
                // A size is added only when metadata has one, the type has no parenthesis, and
                // needsSize accepts it. Example: VARCHAR with size 64 gives VARCHAR(64); DECIMAL
                // with size 10 and 2 digits gives DECIMAL(10,2); 0 digits gives DECIMAL(10).
                if (col.getColumnSize() != null && !alreadySized && needsSize(targetType, targetDbType)) {
                    if (col.getDecimalDigits() != null && col.getDecimalDigits() > 0) {
                        colDef.append("(").append(col.getColumnSize()).append(",")
                              .append(col.getDecimalDigits()).append(")");
                    } else {
                        colDef.append("(").append(col.getColumnSize()).append(")");
                    }
                }

                // AUTO_INCREMENT is written only for MySQL-family targets; on other targets such a
                // column gets only NOT NULL when it is not nullable.
                if (Boolean.TRUE.equals(col.getAutoIncrement()) && SqlDialectHelper.isMySQLFamily(targetDbType)) {
                    colDef.append(" NOT NULL AUTO_INCREMENT");
                } else if (!Boolean.TRUE.equals(col.getNullable())) {
                    colDef.append(" NOT NULL");
                }

                colDefs.add(colDef.toString());

                // Key columns are listed in source column order, not key sequence order, and use
                // the mapped target names.
                if (Boolean.TRUE.equals(col.getPrimaryKey())) {
                    pkCols.add(SqlDialectHelper.q(targetColName, targetDbType));
                }
            }

            sb.append(String.join(",\n", colDefs));

            if (!pkCols.isEmpty()) {
                sb.append(",\n  PRIMARY KEY (").append(String.join(", ", pkCols)).append(")");
            }

            // Result shape: "CREATE TABLE t (\n  a INT NOT NULL,\n  b VARCHAR(20),\n  PRIMARY KEY
            // (a)\n)", with identifiers quoted in whatever way SqlDialectHelper.q chooses.
            sb.append("\n)");
            return sb.toString();

        } catch (Exception e) {
            throw new BusinessException("生成建表SQL失败: " + e.getMessage());
        }
    }

    /**
     * Counts the source rows, picks an ORDER BY from the primary key if there is one, and reads
     * pages by offset. The INSERT is built once from the first page's keys, and each page is sent
     * as one batchUpdate. Returns the number of rows fetched and inserted.
     */
    private long transferData(JdbcTemplate sourceJdbc, JdbcTemplate targetJdbc,
                               String srcTable, String tgtTable, TableTransferConfig cfg,
                               int batchSize, DataTransferProgressVO progress, String taskId,
                               String srcSchema, String tgtSchema) {
        // Dialects here come from the JDBC URL, not from the stored dbType used elsewhere, so
        // paging and quoting follow whatever resolveDbTypeFromJdbc detects.
        String srcDbType = resolveDbTypeFromJdbc(sourceJdbc);
        String tgtDbType = resolveDbTypeFromJdbc(targetJdbc);

        // 构建列映射 (key 小写, 按列名大小写不敏感匹配)
        Map<String, String> colMap = new HashMap<>();
        // Keys are lowercased so that a mapping for "UserId" matches a result column "USERID".
        // Null or blank targets are skipped, and such columns keep their own names.
        if (cfg != null && cfg.getColumnMappings() != null) {
            for (TableTransferConfig.ColumnMappingDTO m : cfg.getColumnMappings()) {
                if (m.getSourceColumn() != null && m.getTargetColumn() != null && !m.getTargetColumn().isBlank()) {
                    colMap.put(m.getSourceColumn().toLowerCase(Locale.ROOT), m.getTargetColumn());
                }
            }
        }

        String srcQualified = qualifyTableName(srcTable, srcSchema, srcDbType);
        String tgtQualified = qualifyTableName(tgtTable, tgtSchema, tgtDbType);

        // 总行数
        Long total = sourceJdbc.queryForObject("SELECT COUNT(*) FROM " + srcQualified, Long.class);
        // An empty table returns before the primary key lookup and before any INSERT is built.
        if (total == null || total == 0) return 0;

        // 查询源表主键列用于确定性排序(无则降级为无序分页)
        List<String> pkColumns = resolvePrimaryKeyColumns(sourceJdbc, srcTable, srcSchema);
        String orderByClause = "";
        if (!pkColumns.isEmpty()) {
            orderByClause = " ORDER BY " + pkColumns.stream()
                    .map(c -> SqlDialectHelper.q(c, srcDbType))
                    .collect(Collectors.joining(", "));
        } else {
            log.warn("表 {} 无主键,分页传输无法保证稳定排序,批次间可能重复或遗漏行", srcTable);
        }

        long transferred = 0;
        // Offsets advance by the batch size, which normalizeBatchSize caps at 100000.
        int offset = 0;
        String insertSql = null;
        List<String> colNames = null;

        // The count is taken once. Example: total 2500 with batch 1000 reads offsets 0, 1000 and
        // 2000, giving pages of 1000, 1000 and 500 rows.
        while (offset < total) {
            String fetchSql = buildFetchSql(srcDbType, srcQualified, orderByClause, offset, batchSize);

            List<Map<String, Object>> batch = sourceJdbc.queryForList(fetchSql);
            // An empty page ends the loop early, e.g. when rows were deleted after the count.
            if (batch.isEmpty()) break;

            // Oracle ROWNUM 分页注入的 magic_dt_rn_ 列必须剔除,不能写入目标表
            stripPaginationAlias(batch);

            // 首轮构建 INSERT 模板(应用列映射)
            if (insertSql == null) {
                // The column list and its order come from the first row's keys. Later rows are
                // read by these names, and a name missing from a row gives a null value.
                colNames = new ArrayList<>(batch.get(0).keySet());
                List<String> quotedCols = new ArrayList<>();
                for (String col : colNames) {
                    // Example: a mapping user_name→login with result column "USER_NAME" gives
                    // target column login; unmapped columns keep their source names.
                    String tgtCol = colMap.getOrDefault(col.toLowerCase(Locale.ROOT), col);
                    quotedCols.add(SqlDialectHelper.q(tgtCol, tgtDbType));
                }
                // Example: three columns give "INSERT INTO <target> (c1, c2, c3) VALUES (?, ?,
                // ?)".
                insertSql = "INSERT INTO " + tgtQualified + " (" + String.join(", ", quotedCols) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(colNames.size(), "?")) + ")";
            }

            List<Object[]> batchArgs = new ArrayList<>();
            for (Map<String, Object> row : batch) {
                Object[] args = new Object[colNames.size()];
                for (int i = 0; i < colNames.size(); i++) {
                    // convertJdbcParam first turns java.time values into java.sql types;
                    // writeParam then adapts the value for the target dialect.
                    args[i] = SqlDialectHelper.writeParam(convertJdbcParam(row.get(colNames.get(i))), tgtDbType);
                }
                batchArgs.add(args);
            }

            targetJdbc.batchUpdate(insertSql, batchArgs);
            transferred += batch.size();
            // Moves by the configured size rather than the number of rows received; a short page
            // is the last one before offset reaches total.
            offset += batchSize;

            progress.setCurrentTableRowsTransferred(transferred);
            // Puts the same object back under the task id, so the entry is present again even if
            // the timer removed it earlier.
            progressMap.put(taskId, progress);
        }

        return transferred;
    }

    /**
     * Returns the stored dbType of the data source record; an unknown id throws a
     * BusinessException.
     */
    private String resolveDbType(Long dataSourceId) {
        DataSource ds = dataSourceMapper.selectById(dataSourceId);
        if (ds == null) throw new BusinessException("数据源不存在: " + dataSourceId);
        return ds.getDbType();
    }

    /**
     * An explicit table list wins. Otherwise every source table is planned under its own name with
     * createTargetTable set to true.
     */
    private List<TableTransferConfig> resolvePrecheckTables(DataTransferDTO dto) {
        if (dto.getTables() != null && !dto.getTables().isEmpty()) {
            return dto.getTables();
        }

        try {
            List<String> sourceTables = metadataService.getTables(dto.getSourceDataSourceId(),
                    dto.getSourceDatabaseName(), dto.getSourceSchemaName());
            List<TableTransferConfig> configs = new ArrayList<>();
            for (String table : sourceTables) {
                TableTransferConfig cfg = new TableTransferConfig();
                cfg.setSourceTableName(table);
                cfg.setTargetTableName(table);
                cfg.setCreateTargetTable(true);
                configs.add(cfg);
            }
            return configs;
        } catch (Exception e) {
            throw new BusinessException("获取源表列表失败: " + e.getMessage(), e);
        }
    }

    /**
     * The target name comes from the override when its name is non-null. The type comes from the
     * override, or else from TypeMappingHelper. Only an override type counts as manual, which
     * softens MANUAL to WARN for complex types.
     */
    private DataMigrationPrecheckVO.ColumnMappingPrecheck buildColumnPrecheck(TableVO.ColumnVO col,
                                                                               TableTransferConfig cfg,
                                                                               String sourceDbType,
                                                                               String targetDbType) {
        TableTransferConfig.ColumnMappingDTO override = findColumnMapping(cfg, col.getColumnName());
        String targetColumn = override != null && override.getTargetColumn() != null
                ? override.getTargetColumn() : col.getColumnName();
        String targetType = override != null && override.getTargetType() != null
                ? override.getTargetType()
                : TypeMappingHelper.mapType(col.getDataType(), sourceDbType, targetDbType).getTargetType();

        ColumnAssessment assessment = assessColumnMapping(col.getDataType(), targetType,
                sourceDbType, targetDbType, override != null && override.getTargetType() != null);

        DataMigrationPrecheckVO.ColumnMappingPrecheck cm = new DataMigrationPrecheckVO.ColumnMappingPrecheck();
        cm.setSourceColumn(col.getColumnName());
        cm.setTargetColumn(targetColumn);
        cm.setSourceType(col.getDataType());
        cm.setTargetType(targetType);
        cm.setStatus(assessment.status());
        cm.setMessage(assessment.message());
        return cm;
    }

    /**
     * Returns the first matching mapping, whereas the loops in previewTransfer and
     * generateCreateTableSql let the last one win. Calling equals on sourceColumn keeps a null
     * mapping name from throwing.
     */
    private TableTransferConfig.ColumnMappingDTO findColumnMapping(TableTransferConfig cfg, String sourceColumn) {
        if (cfg.getColumnMappings() == null) return null;
        for (TableTransferConfig.ColumnMappingDTO mapping : cfg.getColumnMappings()) {
            if (sourceColumn.equals(mapping.getSourceColumn())) {
                return mapping;
            }
        }
        return null;
    }

    /**
     * Rules are checked in order and the first hit decides: blank type gives MANUAL, unsupported
     * types give BLOCKED, complex types give MANUAL or WARN, risky types across families give
     * WARN, and anything else is OK. Every check is a substring match on the normalized source
     * type.
     */
    private ColumnAssessment assessColumnMapping(String sourceType, String targetType,
                                                 String sourceDbType, String targetDbType,
                                                 boolean manualOverride) {
        String type = normalizeType(sourceType);
        if (type.isBlank()) {
            return new ColumnAssessment("MANUAL", "源字段类型为空，请手动确认目标类型。");
        }
        // Substring match, so "GEOMETRY(POINT,4326)" is blocked as well as a plain GEOMETRY.
        if (containsAny(type, "GEOMETRY", "GEOGRAPHY", "SQL_VARIANT", "HIERARCHYID", "CURSOR")) {
            return new ColumnAssessment("BLOCKED", "当前版本不支持自动迁移 " + sourceType + " 类型，请改用手工脚本或专用迁移方案。");
        }
        if (containsAny(type, "ENUM", "SET", "ARRAY", "JSON", "JSONB", "UUID", "XML", "HSTORE",
                "INET", "CIDR", "MACADDR", "MONEY", "INTERVAL")) {
            // A manual target type lowers MANUAL to WARN, e.g. JSONB with an override type is
            // rated WARN.
            return new ColumnAssessment(manualOverride ? "WARN" : "MANUAL",
                    "复杂类型 " + sourceType + " 需要确认目标库语义和约束表达。");
        }
        // Example: DATETIME from MYSQL to MARIADB is the same family and rated OK; from MYSQL to
        // POSTGRESQL it is rated WARN.
        if (!sameDbFamily(sourceDbType, targetDbType) && isRiskyPortableType(type)) {
            return new ColumnAssessment("WARN", sourceType + " 到 " + targetType
                    + " 可能存在精度、时区、字符集或大字段语义差异。");
        }
        return new ColumnAssessment("OK", "");
    }

    /**
     * Substring match, so "TINYTEXT" hits TEXT, "VARBINARY" hits BINARY and "INT UNSIGNED" hits
     * UNSIGNED.
     */
    private boolean isRiskyPortableType(String normalizedType) {
        return containsAny(normalizedType, "UNSIGNED", "DATE", "TIME", "TIMESTAMP", "DATETIME",
                "DECIMAL", "NUMERIC", "FLOAT", "DOUBLE", "REAL",
                "TEXT", "CLOB", "BLOB", "BYTEA", "BINARY");
    }

    private boolean containsAny(String value, String... tokens) {
        for (String token : tokens) {
            if (value.contains(token)) return true;
        }
        return false;
    }

    /**
     * Any other status, including "OK", increments okCount, matching the default rank of 1 in
     * statusRank.
     */
    private void incrementStatusCounter(DataMigrationPrecheckVO result, String status) {
        switch (status) {
            case "BLOCKED" -> result.setBlockedCount(result.getBlockedCount() + 1);
            case "MANUAL" -> result.setManualCount(result.getManualCount() + 1);
            case "WARN" -> result.setWarnCount(result.getWarnCount() + 1);
            default -> result.setOkCount(result.getOkCount() + 1);
        }
    }

    /**
     * Precedence is BLOCKED, then MANUAL, then WARN, then OK. Database-level BLOCKED and WARN
     * issues count as well as column counts; INFO issues do not. supported is always the inverse
     * of blocked.
     */
    private void finishPrecheckSummary(DataMigrationPrecheckVO result) {
        boolean hasBlocked = result.getBlockedCount() > 0 || hasBlockingIssue(result.getIssues());
        boolean hasManual = result.getManualCount() > 0;
        boolean hasWarn = result.getWarnCount() > 0 || hasWarnIssue(result.getIssues());
        String status = hasBlocked ? "BLOCKED" : hasManual ? "MANUAL" : hasWarn ? "WARN" : "OK";
        result.setStatus(status);
        result.setBlocked(hasBlocked);
        result.setSupported(!hasBlocked);
        if (hasBlocked) {
            result.setSummary("存在阻断项，当前不能直接执行迁移。");
        } else if (hasManual) {
            result.setSummary("存在需要人工确认的字段映射，确认后可继续迁移。");
        } else if (hasWarn) {
            result.setSummary("存在兼容性提示，建议先迁移少量数据验证。");
        } else {
            result.setSummary("预检通过，未发现阻断项。");
        }
    }

    /**
     * Levels are compared case-insensitively, and a null list counts as having no issues.
     */
    private boolean hasBlockingIssue(List<DataMigrationPrecheckVO.PrecheckIssue> issues) {
        return issues != null && issues.stream().anyMatch(i -> "BLOCKED".equalsIgnoreCase(i.getLevel()));
    }

    private boolean hasWarnIssue(List<DataMigrationPrecheckVO.PrecheckIssue> issues) {
        return issues != null && issues.stream().anyMatch(i -> "WARN".equalsIgnoreCase(i.getLevel()));
    }

    private DataMigrationPrecheckVO.PrecheckIssue issue(String level, String code, String message) {
        DataMigrationPrecheckVO.PrecheckIssue issue = new DataMigrationPrecheckVO.PrecheckIssue();
        issue.setLevel(level);
        issue.setCode(code);
        issue.setMessage(message);
        return issue;
    }

    /**
     * Ties keep the current status; any unknown status ranks the same as OK.
     */
    private String maxStatus(String current, String next) {
        return statusRank(next) > statusRank(current) ? next : current;
    }

    private int statusRank(String status) {
        return switch (status) {
            case "BLOCKED" -> 4;
            case "MANUAL" -> 3;
            case "WARN" -> 2;
            default -> 1;
        };
    }

    /**
     * Example: " kingbase-es " becomes "KINGBASE_ES"; null or blank becomes "".
     */
    private String normalizeDbType(String dbType) {
        return defaultString(dbType, "").trim().toUpperCase(Locale.ROOT).replace("-", "_").replace(" ", "_");
    }

    /**
     * Collapses runs of whitespace, e.g. "double   precision" becomes "DOUBLE PRECISION".
     */
    private String normalizeType(String type) {
        return defaultString(type, "").trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private boolean isNonRelationalDb(String normalizedDbType) {
        return NON_RELATIONAL_DB_TYPES.contains(normalizedDbType);
    }

    private boolean isKnownMigrationDb(String normalizedDbType) {
        return KNOWN_MIGRATION_DB_TYPES.contains(normalizedDbType) || isNonRelationalDb(normalizedDbType);
    }

    private boolean sameDbFamily(String sourceDbType, String targetDbType) {
        return dbFamily(sourceDbType).equals(dbFamily(targetDbType));
    }

    /**
     * Groups variants into MYSQL, PG and ORACLE. Any other type is its own family, so SQLSERVER to
     * SQLSERVER is the same family and SQLSERVER to SQLITE is not. Two null types both normalize
     * to "" and count as the same family.
     */
    private String dbFamily(String dbType) {
        String normalized = normalizeDbType(dbType);
        if (Set.of("MYSQL", "MARIADB", "OCEANBASE", "TIDB", "DORIS", "STARROCKS", "PERCONA",
                "MATRIXONE", "GREPTIMEDB", "AURORA_MYSQL").contains(normalized)) {
            return "MYSQL";
        }
        if (Set.of("POSTGRESQL", "OPENGAUSS", "GAUSSDB", "KINGBASE", "KINGBASE_ES", "SUNDB",
                "COCKROACHDB", "REDSHIFT", "DUCKDB", "TIMESCALEDB", "EDB", "NEON",
                "SUPABASE", "RISINGWAVE", "MATERIALIZE", "CRATEDB", "AURORA_POSTGRESQL").contains(normalized)) {
            return "PG";
        }
        if (Set.of("ORACLE", "OCEANBASE_ORACLE", "ORACLE_AUTONOMOUS", "DM").contains(normalized)) {
            return "ORACLE";
        }
        return normalized;
    }

    /**
     * Blank counts as missing, so whitespace-only values get the fallback.
     */
    private String defaultString(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /** 查询指定表的主键列(按 KEY_SEQ 排序),无主键返回空列表 */
    static List<String> resolvePrimaryKeyColumns(JdbcTemplate jdbc, String table, String schema) {
        // Reads the key through JDBC metadata on a connection borrowed by the template, using the
        // connection's current catalog. The TreeMap keyed by KEY_SEQ puts composite keys in key
        // order, e.g. seq 2→b and 1→a give [a, b]. Any failure gives an empty list, which makes
        // paging unordered.
        try {
            List<String> pk = jdbc.execute((Connection conn) -> {
                TreeMap<Short, String> bySeq = new TreeMap<>();
                // Without an explicit schema, the connection's current schema is passed to the
                // metadata lookup.
                String metadataSchema = (schema != null && !schema.isBlank()) ? schema : conn.getSchema();
                try (ResultSet rs = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), metadataSchema, table)) {
                    while (rs.next()) {
                        bySeq.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                    }
                }
                return new ArrayList<>(bySeq.values());
            });
            return pk == null ? Collections.emptyList() : pk;
        } catch (Exception e) {
            log.warn("取表 {} 主键失败,分页将降级为无序: {}", table, e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Opens and closes a connection only to read its URL; any failure gives UNKNOWN. The first
     * substring that matches wins, so order matters: "gbasedbt" has to come before "gbase" because
     * it contains it.
     */
    private String resolveDbTypeFromJdbc(JdbcTemplate jdbc) {
        try {
            try (Connection connection = jdbc.getDataSource().getConnection()) {
                String url = connection.getMetaData().getURL();
                if (url == null) return "UNKNOWN";
                String lower = url.toLowerCase(Locale.ROOT);
                if (lower.contains("postgresql")) return "POSTGRESQL";
                if (lower.contains("mariadb")) return "MARIADB";
                if (lower.contains("mysql")) return "MYSQL";
                if (lower.contains("oracle")) return "ORACLE";
                if (lower.contains("sqlserver")) return "SQLSERVER";
                if (lower.contains("duckdb")) return "DUCKDB";
                if (lower.contains("sqlite")) return "SQLITE";
                if (lower.contains("clickhouse")) return "CLICKHOUSE";
                if (lower.contains("gbasedbt")) return "GBASE8S";
                if (lower.contains("gbase")) return "GBASE8A";
                if (lower.contains("informix")) return "INFORMIX";
                if (lower.contains("hive2")) return "HIVE";
                if (lower.contains("presto")) return "PRESTO";
                if (lower.contains("trino")) return "TRINO";
                if (lower.contains("xugu")) return "XUGUDB";
                if (lower.contains("kingbase")) return "KINGBASE";
                if (lower.contains("jdbc:dm:")) return "DM";
                if (lower.contains("h2")) return "H2";
                return "UNKNOWN";
            }
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    /**
     * Copies the stored record and decrypts the password into the copy only. The template from
     * DynamicDataSource is built from that copy and the database name, then wrapped to switch the
     * database and schema context.
     */
    private JdbcTemplate getJdbcTemplate(Long dataSourceId, String databaseName, String schemaName) {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) throw new BusinessException("数据源不存在: " + dataSourceId);
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(config, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(config.getPassword()));
        try {
            // 借出的连接切换库/schema 上下文，归还前恢复
            return DbContextSwitcher.onContext(DynamicDataSource.getJdbcTemplate(copy, databaseName),
                    config.getDbType(), databaseName, schemaName);
        } catch (Exception e) {
            throw new BusinessException("获取连接失败: " + e.getMessage());
        }
    }

    /** 构造源表分页 SQL: 有主键时先 ORDER BY 再分页,保证批次间稳定 */
    private String buildFetchSql(String dbType, String quotedTable, String orderByClause, int offset, int limit) {
        String baseSql = "SELECT * FROM " + quotedTable + orderByClause;
        // Example: offset 2000 and limit 1000 give an inner ROWNUM <= 3000 and an outer
        // magic_dt_rn_ > 2000, i.e. rows 2001 to 3000 of the ordered set.
        if (SqlDialectHelper.isOracleFamily(dbType)) {
            // 两层:内层 ROWNUM 取前 offset+limit 行(按 ORDER BY),外层命中 [offset+1, offset+limit]
            return "SELECT * FROM (SELECT t_.*, ROWNUM " + ORACLE_PAGE_ROW_ALIAS + " FROM ("
                    + baseSql + ") t_ WHERE ROWNUM <= " + (offset + limit) + ") "
                    + "WHERE " + ORACLE_PAGE_ROW_ALIAS + " > " + offset;
        }
        // Other dialects append a clause from buildPaginationClause, which is told whether an
        // ORDER BY is present.
        return baseSql + buildPaginationClause(dbType, offset, limit, !orderByClause.isEmpty());
    }

    /**
     * Alias of the ROWNUM column that the Oracle wrapper adds; stripPaginationAlias removes it
     * before rows are inserted.
     */
    static final String ORACLE_PAGE_ROW_ALIAS = "magic_dt_rn_";

    /** 剔除分页注入的辅助排序列,避免写入目标表 */
    static void stripPaginationAlias(List<Map<String, Object>> rows) {
        // Matching ignores case, since Oracle reports unquoted aliases in upper case. Removal goes
        // through keySet, which changes the row maps in place.
        if (rows == null) return;
        for (Map<String, Object> row : rows) {
            if (row == null) continue;
            row.keySet().removeIf(k -> k != null && k.equalsIgnoreCase(ORACLE_PAGE_ROW_ALIAS));
        }
    }

    /**
     * Examples: null or -5 gives 1000; 500 gives 500; 250000 gives 100000.
     */
    static int normalizeBatchSize(Integer batchSize) {
        if (batchSize == null || batchSize <= 0) return 1000;
        return Math.min(batchSize, 100000);
    }

    /**
     * Overload that assumes no ORDER BY, so SQL Server gets the constant ordering.
     */
    private String buildPaginationClause(String dbType, int offset, int limit) {
        return buildPaginationClause(dbType, offset, limit, false);
    }

    private String buildPaginationClause(String dbType, int offset, int limit, boolean hasOrderBy) {
        // Only SQLSERVER and the types in FETCH_FIRST_DB get special clauses. Example for the
        // default: offset 2000 and limit 1000 give " LIMIT 1000 OFFSET 2000".
        String upper = dbType.toUpperCase();
        if ("SQLSERVER".equals(upper)) {
            // T-SQL: OFFSET/FETCH 必须紧跟 ORDER BY;无排序时注入无害的常量排序
            String orderPrefix = hasOrderBy ? "" : " ORDER BY (SELECT NULL)";
            // Example without a key: " ORDER BY (SELECT NULL) OFFSET 0 ROWS FETCH NEXT 1000 ROWS
            // ONLY".
            return orderPrefix + " OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
        }
        if (FETCH_FIRST_DB.contains(upper)) {
            return " OFFSET " + offset + " ROWS FETCH FIRST " + limit + " ROWS ONLY";
        }
        // 默认 LIMIT/OFFSET
        return " LIMIT " + limit + " OFFSET " + offset;
    }

    private static final Set<String> FETCH_FIRST_DB = Set.of("DB2");

    /**
     * Standard JDBC types pass through unchanged, and java.time dates and times become their
     * java.sql counterparts. Anything else, e.g. a UUID object, is sent as its toString() text.
     */
    private static Object convertJdbcParam(Object val) {
        if (val == null) return null;
        if (val instanceof String || val instanceof Number || val instanceof Boolean
                || val instanceof Date || val instanceof Timestamp
                || val instanceof Time || val instanceof byte[]) {
            return val;
        }
        if (val instanceof LocalDate ld) return Date.valueOf(ld);
        if (val instanceof LocalDateTime ldt) return Timestamp.valueOf(ldt);
        if (val instanceof LocalTime lt) return Time.valueOf(lt);
        return val.toString();
    }

    /**
     * 判断目标类型是否需要在 CREATE TABLE 中追加长度限定符(n) 或(p,s)。
     * 天然无长度的类型返回 false。
     */
    private boolean needsSize(String type, String dbType) {
        // Matches the whole uppercased type string exactly: "VARCHAR" gets a size, "BIGINT" does
        // not.
        String upper = type.toUpperCase();
        // 常规无需长度限定的类型（LOB/数值/时间等）
        Set<String> noSize = Set.of("TEXT", "BLOB", "BYTEA", "DATE", "TIMESTAMP", "DATETIME",
                "BOOLEAN", "BIGINT", "INTEGER", "INT", "SMALLINT", "TINYINT", "FLOAT",
                "DOUBLE", "DOUBLE PRECISION", "REAL", "SERIAL", "BIGSERIAL", "SMALLSERIAL",
                "CLOB", "LONGTEXT", "MEDIUMTEXT", "TINYTEXT", "LONGBLOB", "MEDIUMBLOB", "TINYBLOB",
                // ClickHouse 等类型
                "STRING", "INT8", "INT16", "INT32", "INT64", "UINT8", "UINT16", "UINT32", "UINT64",
                "FLOAT32", "FLOAT64",
                // 整型/浮点别名
                "INT2", "INT4", "FLOAT4", "FLOAT8",
                // 其他无长度类型（追加长度会导致建表语法错误）
                "BOOL", "JSON", "JSONB", "UUID", "XML", "BINARY_FLOAT", "BINARY_DOUBLE", "UNIQUEIDENTIFIER");
        return !noSize.contains(upper);
    }

    /** SQL 限定 schema: 优先显式 schema, 未指定时 Oracle 兜底用 databaseName。 */
    private String effectiveSqlSchema(String schemaName, String databaseName, String dbType) {
        // Example: an Oracle target with a blank schema and database "HR" gives "HR". A PG target
        // with a blank schema returns the blank value unchanged, so qualifyTableName adds no
        // prefix.
        if (schemaName != null && !schemaName.isBlank()) return schemaName;
        // 未显式指定时: Oracle 用 databaseName 作 schema 限定
        return SqlDialectHelper.isOracleFamily(dbType) ? databaseName : schemaName;
    }

    /**
     * Only PG-family and Oracle-family names are prefixed with a schema; other dialects get the
     * bare quoted name and rely on the context set in getJdbcTemplate.
     */
    private String qualifyTableName(String tableName, String schemaName, String dbType) {
        if (schemaName != null && !schemaName.isBlank()) {
            if (SqlDialectHelper.isPGFamily(dbType) || SqlDialectHelper.isOracleFamily(dbType)) {
                return SqlDialectHelper.q(schemaName, dbType) + "." + SqlDialectHelper.q(tableName, dbType);
            }
        }
        return SqlDialectHelper.q(tableName, dbType);
    }

    /**
     * Pairs a status (BLOCKED, MANUAL, WARN or OK) with its message; OK results carry an empty
     * message.
     */
    private record ColumnAssessment(String status, String message) {}
}
