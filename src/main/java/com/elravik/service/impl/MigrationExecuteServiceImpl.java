/*
 * Copies tables from one database connection to another in up to three passes: structure, then
 * data, then foreign keys. execute wraps executeInternal. executeInternal loads both connection
 * records, puts the decrypted passwords on copies, builds a JdbcTemplate for each side and walks
 * the requested table list once per enabled pass. The structure pass pulls a CREATE TABLE text in
 * the source dialect, rewrites it and drops and recreates the target table. The data pass pages
 * through source rows and inserts them one at a time with bound parameters. The foreign key pass
 * reads source constraint metadata and issues ALTER TABLE statements. An AtomicLong row counter is
 * shared with the data pass, so a FAILED result can name a table and offset to resume from.
 */
package com.elravik.service.impl;

import com.elravik.common.DbVersionHelper;
import com.elravik.common.SqlDialectHelper;
import com.elravik.common.SqlRewriteRules;
import com.elravik.config.DynamicDataSource;
import com.elravik.dto.MigrationExecuteDTO;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.DataSourceService;
import com.elravik.service.MigrationExecuteService;
import com.elravik.vo.MigrationExecuteResultVO;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

/**
 * 迁移执行服务实现
 * <p>
 * 核心实现：
 * 1. getTableDdl：从源库提取表定义
 * 2. applyRules + DDL 适配：改写规则 + 结构后处理
 * 3. 目标库 CREATE TABLE：执行 DDL
 * 4. 数据迁移：SELECT 源表 → INSERT 目标表（参数化）
 * 5. 外键迁移：从源库元数据提取外键 → ALTER TABLE 语句
 * 6. 冲突策略：SKIP/REPLACE/FAIL
 * 7. 断点续迁：记录进度，支持从指定表+OFFSET继续
 * </p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationExecuteServiceImpl implements MigrationExecuteService {

    /**
     * Supplies the stored connection records by id; passwordCrypto turns their stored passwords
     * into usable ones before any JDBC template is built.
     */
    private final DataSourceService dataSourceService;
    private final DataSourcePasswordCrypto passwordCrypto;

    @Override
    public MigrationExecuteResultVO execute(MigrationExecuteDTO dto) {
        // Runs before the try block, so the request must carry a non-null table list or this line
        // fails before any connection work.
        log.info("开始迁移执行: {} 表, 结构={}, 数据={}", dto.getTables().size(), 
                dto.getMigrateStructure(), dto.getMigrateData());

        // IllegalArgumentException, such as an unknown connection id, is rethrown unchanged so the
        // caller sees the validation message. Anything else is logged and wrapped with a prefixed
        // message. Errors inside the three passes seldom reach here, because executeInternal turns
        // them into a FAILED result.
        try {
            return executeInternal(dto);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            log.error("迁移执行失败", e);
            throw new RuntimeException("迁移执行失败: " + e.getMessage(), e);
        }
    }

    /**
     * 内部迁移执行逻辑
     *
     * @param dto 迁移请求
     * @return 迁移执行结果
     * @throws Exception SQL 执行异常
     */
    private MigrationExecuteResultVO executeInternal(MigrationExecuteDTO dto) throws Exception {
        // 1. 加载源库和目标库元数据
        DataSource sourceDs = (DataSource) dataSourceService.getById(dto.getSourceConnectionId());
        // Both records are fetched before either is checked. A null from either lookup becomes an
        // IllegalArgumentException below, which execute passes through as is.
        DataSource targetDs = (DataSource) dataSourceService.getById(dto.getTargetConnectionId());

        if (sourceDs == null) {
            throw new IllegalArgumentException("源数据源不存在: " + dto.getSourceConnectionId());
        }
        if (targetDs == null) {
            throw new IllegalArgumentException("目标数据源不存在: " + dto.getTargetConnectionId());
        }

        // 解密密码（仅在内存中，不落盘）。
        DataSource sourceDsCopy = new DataSource();
        // The decrypted password goes only onto these copies, so the loaded entities keep their
        // stored password values. BeanUtils.copyProperties copies the remaining properties across
        // by name.
        BeanUtils.copyProperties(sourceDs, sourceDsCopy);
        // decryptIfPresent is applied to the stored value; the decrypted result lives only on the
        // copy that the template is built from.
        sourceDsCopy.setPassword(passwordCrypto.decryptIfPresent(sourceDs.getPassword()));
        DataSource targetDsCopy = new DataSource();
        BeanUtils.copyProperties(targetDs, targetDsCopy);
        targetDsCopy.setPassword(passwordCrypto.decryptIfPresent(targetDs.getPassword()));

        // 2. 构建 JdbcTemplate（通过 DynamicDataSource 适配器层）
        JdbcTemplate sourceJdbc = DynamicDataSource.getJdbcTemplate(sourceDsCopy, dto.getSourceDatabase());
        // Each template is built from the decrypted copy together with the database name given in
        // the request for that side.
        JdbcTemplate targetJdbc = DynamicDataSource.getJdbcTemplate(targetDsCopy, dto.getTargetDatabase());

        // 3. 确定源/目标数据库类型
        String sourceDbType = sourceDs.getDbType();
        // The type strings come from the original records. They decide every dialect branch below:
        // DDL extraction, quoting, paging and foreign key queries.
        String targetDbType = targetDs.getDbType();

        // 源库和目标库同属 MySQL 驱动族时，两者在执行期按 MySQL 处理。
        try {
            // fromName throws IllegalArgumentException for a name it does not know. The catch then
            // leaves both strings as loaded, even if the other side resolved.
            DbTypeEnum sourceType = DbTypeEnum.fromName(sourceDbType);
            DbTypeEnum targetType = DbTypeEnum.fromName(targetDbType);
            // Both sides are rewritten to MYSQL only when both belong to the MySQL driver family.
            // The structure pass then takes the SHOW CREATE TABLE path, and the MySQL-to-other key
            // splitting is skipped. If only one side is in the family, neither string changes.
            if (sourceType.getDriverFamily() == DbTypeEnum.DriverFamily.MYSQL
                    && targetType.getDriverFamily() == DbTypeEnum.DriverFamily.MYSQL) {
                sourceDbType = DbTypeEnum.MYSQL.name();
                targetDbType = DbTypeEnum.MYSQL.name();
            }
        } catch (IllegalArgumentException ignored) {
            // 自定义类型保持原值
        }

        // 三阶段迁移执行
        List<String> logs = new ArrayList<>();
        // Tables reach successTables only once their last enabled pass succeeds. failedTables
        // records the table, the phase (STRUCTURE or DATA) and the error message.
        List<String> successTables = new ArrayList<>();
        List<MigrationExecuteResultVO.FailedTable> failedTables = new ArrayList<>();

        // completedTables counts the entries added to successTables, and overallProgress in a
        // FAILED result is derived from it.
        int totalTables = dto.getTables().size();
        int completedTables = 0;
        int startIndex = 0;

        // 断点续迁：从指定表开始
        if (dto.getResumeFromTable() != null) {
            // indexOf uses equals, so the name must match a list entry exactly. An unknown name
            // falls back to index 0 and the whole list is redone, while the log still shows the
            // requested name. Tables before startIndex are skipped by the structure and data
            // passes but not by the foreign key pass.
            startIndex = dto.getTables().indexOf(dto.getResumeFromTable());
            if (startIndex == -1) {
                startIndex = 0;
            }
            logs.add(String.format("从表 %s 继续执行（索引 %d）", dto.getResumeFromTable(), startIndex));
        }

        // 当前表的迁移状态
        String currentTable = null;
        // Holds the row count of the most recent table whose data pass succeeded. It is not reset
        // when a new table starts.
        Long currentTableTotalRows = 0L;
        // Passed into migrateTableData, which adds one per source row handled. Its value becomes
        // resumeOffset when the run fails.
        AtomicLong currentTableMigratedRows = new AtomicLong(0L);

        try {
            // === 阶段 1: 结构迁移 ===
            if (Boolean.TRUE.equals(dto.getMigrateStructure())) {
                logs.add("=== 阶段 1: 结构迁移 ===");
                // Walks from the resume index to the end in list order. Each table is handled
                // independently unless the strategy is FAIL.
                for (int i = startIndex; i < dto.getTables().size(); i++) {
                    String tableName = dto.getTables().get(i);
                    currentTable = tableName;

                    // The resume table keeps its target structure when it is resumed with a
                    // positive offset. migrateTableStructure drops the target table first, so
                    // recreating it would lose the rows already copied before the offset.
                    if (tableName.equals(dto.getResumeFromTable()) && dto.getResumeFromOffset() != null
                            && dto.getResumeFromOffset() > 0) {
                        logs.add(String.format("⊘ 表 %s 从偏移量 %d 继续，保留已有结构", tableName, dto.getResumeFromOffset()));
                        continue;
                    }

                    try {
                        // Extracts, rewrites, drops and recreates the table, and optionally
                        // creates the indexes split out of MySQL-style DDL.
                        migrateTableStructure(sourceJdbc, targetJdbc, 
                                sourceDbType, targetDbType,
                                dto.getSourceDatabase(), dto.getTargetDatabase(), 
                                dto.getSourceSchema(), dto.getTargetSchema(),
                                tableName, dto.getTargetVersion(),
                                Boolean.TRUE.equals(dto.getMigrateIndexes()), logs);
                        logs.add(String.format("✓ 表 %s 结构迁移成功", tableName));
                        // When data is also migrated, the table is counted as a success only after
                        // its data pass, so it is never counted twice.
                        if (!Boolean.TRUE.equals(dto.getMigrateData())) {
                            successTables.add(tableName);
                            completedTables++;
                        }
                    } catch (Exception e) {
                        String errMsg = String.format("✗ 表 %s 结构迁移失败: %s", tableName, e.getMessage());
                        logs.add(errMsg);
                        log.error(errMsg, e);
                        // The STRUCTURE phase tag is what the data pass checks to skip this table
                        // later.
                        failedTables.add(MigrationExecuteResultVO.FailedTable.builder()
                                .tableName(tableName)
                                .phase("STRUCTURE")
                                .reason(e.getMessage())
                                .build());

                        // Under FAIL the thrown exception leaves both loops and is caught by the
                        // outer catch below, which returns a FAILED result rather than
                        // propagating. Other strategies move on to the next table.
                        if ("FAIL".equals(dto.getConflictStrategy())) {
                            throw new RuntimeException("结构迁移失败，停止执行: " + e.getMessage(), e);
                        }
                    }
                }
            }

            // === 阶段 2: 数据迁移 ===
            if (Boolean.TRUE.equals(dto.getMigrateData())) {
                logs.add("=== 阶段 2: 数据迁移 ===");
                // A null batch size means 1000 rows per page. With a batch size of zero, the
                // LIMIT-based dialects return an empty first page, so such a table reports 0 rows.
                int batchSize = dto.getBatchSize() != null ? dto.getBatchSize() : 1000;

                for (int i = startIndex; i < dto.getTables().size(); i++) {
                    String tableName = dto.getTables().get(i);
                    currentTable = tableName;
                    // Cleared at the start of each table, then set to that table's start offset
                    // before copying.
                    currentTableMigratedRows.set(0);

                    // 检查结构迁移失败的表
                    boolean structureFailed = failedTables.stream()
                            .anyMatch(f -> f.getTableName().equals(tableName) && "STRUCTURE".equals(f.getPhase()));
                    // Only tables that failed in this run's structure pass are skipped. A skipped
                    // table is added to neither list a second time.
                    if (structureFailed) {
                        logs.add(String.format("⊘ 表 %s 结构迁移失败，跳过数据迁移", tableName));
                        continue;
                    }

                    try {
                        // Only the resume table starts at the requested offset; a null offset
                        // means 0, and every other table starts at row 0.
                        long startOffset = (tableName.equals(dto.getResumeFromTable()) && 
                                dto.getResumeFromOffset() != null) ? dto.getResumeFromOffset() : 0L;
                        // Starting the counter at the offset makes a later failure report an
                        // absolute position. For example, resuming at 5000 and failing after two
                        // full pages of 1000 gives a resume offset of 7000.
                        currentTableMigratedRows.set(startOffset);

                        long migratedRows = migrateTableData(sourceJdbc, targetJdbc,
                                sourceDbType, targetDbType,
                                dto.getSourceSchema(), dto.getTargetSchema(),
                                tableName, batchSize, startOffset,
                                dto.getConflictStrategy(), currentTableMigratedRows, logs);

                        // This is the count of rows the target reported as written, which can be
                        // lower than the rows read when some inserts are skipped.
                        currentTableTotalRows = migratedRows;
                        logs.add(String.format("✓ 表 %s 数据迁移成功: %d 行", tableName, migratedRows));
                        successTables.add(tableName);
                        completedTables++;
                    } catch (Exception e) {
                        String errMsg = String.format("✗ 表 %s 数据迁移失败: %s", tableName, e.getMessage());
                        logs.add(errMsg);
                        log.error(errMsg, e);
                        // A DATA entry here does not undo rows already inserted for this table;
                        // the counter still holds how far it got.
                        failedTables.add(MigrationExecuteResultVO.FailedTable.builder()
                                .tableName(tableName)
                                .phase("DATA")
                                .reason(e.getMessage())
                                .build());

                        // As in the structure pass, FAIL stops the run through the outer catch,
                        // and the resume fields then point at this table.
                        if ("FAIL".equals(dto.getConflictStrategy())) {
                            throw new RuntimeException("数据迁移失败，停止执行: " + e.getMessage(), e);
                        }
                    }
                }
            }

            // === 阶段 3: 外键迁移 ===
            if (Boolean.TRUE.equals(dto.getMigrateForeignKeys())) {
                logs.add("=== 阶段 3: 外键迁移 ===");
                // Loops over the full table list from the first entry, including tables before the
                // resume index and tables whose earlier passes failed.
                for (String tableName : dto.getTables()) {
                    // Foreign key errors are only logged. They are never added to failedTables and
                    // never stop the run, whatever the conflict strategy.
                    try {
                        migrateForeignKeys(sourceJdbc, targetJdbc,
                                sourceDbType, targetDbType,
                                dto.getSourceDatabase(), dto.getTargetDatabase(),
                                dto.getSourceSchema(), dto.getTargetSchema(),
                                tableName, logs);
                        logs.add(String.format("✓ 表 %s 外键迁移成功", tableName));
                    } catch (Exception e) {
                        logs.add(String.format("✗ 表 %s 外键迁移失败: %s", tableName, e.getMessage()));
                        log.warn("外键迁移失败: {}", e.getMessage());
                    }
                }
            }

            logs.add("=== 迁移完成 ===");

            // Reaching this point yields COMPLETED with progress 100 even when failedTables is not
            // empty. The resume fields are left unset.
            return MigrationExecuteResultVO.builder()
                    .phase("COMPLETED")
                    .totalTables(totalTables)
                    .completedTables(completedTables)
                    .currentTable(currentTable)
                    .currentTableTotalRows(currentTableTotalRows)
                    .currentTableMigratedRows(currentTableMigratedRows.get())
                    .overallProgress(100)
                    .successTables(successTables)
                    .failedTables(failedTables)
                    .logs(logs)
                    .build();

        } catch (Exception e) {
            // Reached through a FAIL-strategy rethrow or any error outside the per-table catches.
            log.error("迁移执行失败", e);
            logs.add("!!! 迁移执行失败: " + e.getMessage());
            // 返回中断结果
            return MigrationExecuteResultVO.builder()
                    .phase("FAILED")
                    .totalTables(totalTables)
                    .completedTables(completedTables)
                    .currentTable(currentTable)
                    .currentTableTotalRows(currentTableTotalRows)
                    .currentTableMigratedRows(currentTableMigratedRows.get())
                    .overallProgress((completedTables * 100) / Math.max(1, totalTables))
                    .successTables(successTables)
                    .failedTables(failedTables)
                    .resumeTable(currentTable)
                    .resumeOffset(currentTableMigratedRows.get())
                    .logs(logs)
                    .build();
        }
    }

    /**
     * 迁移单个表的结构（DDL）
     *
     * @param sourceJdbc      源库 JdbcTemplate
     * @param targetJdbc      目标库 JdbcTemplate
     * @param sourceDbType    源库类型
     * @param targetDbType    目标库类型
     * @param sourceDatabase  源库名称
     * @param targetDatabase  目标库名称
     * @param sourceSchema    源库 Schema
     * @param targetSchema    目标库 Schema
     * @param tableName       表名
     * @param targetVersion   目标数据库版本
     * @param includeIndexes  是否迁移索引
     * @param logs            日志收集列表
     */
    private void migrateTableStructure(JdbcTemplate sourceJdbc, JdbcTemplate targetJdbc,
                                      String sourceDbType, String targetDbType,
                                      String sourceDatabase, String targetDatabase,
                                      String sourceSchema, String targetSchema,
                                      String tableName, String targetVersion,
                                      boolean includeIndexes, List<String> logs) {

        // 1. 提取源表 DDL（从源库）
        String sourceTableDdl = getTableDdl(sourceJdbc, sourceDbType, sourceDatabase, sourceSchema, tableName);

        // 2. 应用改写规则
        SqlRewriteRules.RewriteResult rewriteResult =
                SqlRewriteRules.applyRules(sourceTableDdl, sourceDbType, targetDbType);
        // Only the rewritten SQL text is taken from the rewrite result.
        String targetDdl = rewriteResult.sql();

        // 3. 后处理（AUTO_INCREMENT 版本适配）
        targetDdl = postProcessDdl(targetDdl, sourceDbType, targetDbType, targetVersion);
        // PostgreSQL 系列：表名加上目标 Schema
        targetDdl = qualifyCreateTableDdl(targetDdl, targetDbType, targetSchema, tableName);

        // 4. 执行 CREATE TABLE
        // 4.1 先 DROP TABLE IF EXISTS（防止重复创建）
        String dropSql = String.format("DROP TABLE IF EXISTS %s", qualifyTableName(tableName, targetSchema, targetDbType));
        // The target table and all its rows are removed before the CREATE. A failed DROP is
        // swallowed at debug level, so a leftover table then surfaces as a CREATE error.
        try {
            targetJdbc.execute(dropSql);
        } catch (Exception e) {
            // 某些数据库不支持 IF EXISTS，忽略错误
            log.debug("DROP TABLE 失败（可能表不存在）: {}", e.getMessage());
        }

        // 4.2 执行 CREATE TABLE
        // MySQL 系 DDL 的内联 KEY / FOREIGN KEY 在其他库不可用：从建表语句拆出，索引单独创建，外键留给外键阶段
        List<String> indexSqls = new ArrayList<>();
        // Runs only for a MySQL-family source going into a non-MySQL target. The line-by-line scan
        // depends on each column, key and constraint definition being on its own line, as in MySQL
        // SHOW CREATE TABLE output.
        if (SqlDialectHelper.isMySQLFamily(sourceDbType) && !SqlDialectHelper.isMySQLFamily(targetDbType)) {
            List<String> kept = new ArrayList<>();
            for (String line : targetDdl.split("\n")) {
                // INLINE_KEY accepts only names in double quotes, so a line still using backticks
                // is neither turned into an index nor removed.
                Matcher key = INLINE_KEY.matcher(line);
                // Example: `  UNIQUE KEY "uk_email" ("email"),` for table users into PostgreSQL
                // with no schema becomes `CREATE UNIQUE INDEX "uk_email" ON "public"."users"
                // ("email")`.
                if (key.matches()) {
                    indexSqls.add(String.format("CREATE %sINDEX %s ON %s %s", key.group(1) != null ? "UNIQUE " : "",
                            key.group(2), qualifyTableName(tableName, targetSchema, targetDbType), key.group(3)));
                } else if (!INLINE_FK_OR_SPECIAL_KEY.matcher(line).matches()) {
                    // PRIMARY KEY, column lines and the closing line match neither pattern and
                    // stay in place.
                    kept.add(line);
                }
            }
            // Removing the last definitions can leave a comma before the closing parenthesis. For
            // example, `"name" varchar(20),\n) ...` becomes `"name" varchar(20)\n) ...`; only a
            // closing parenthesis at the start of a line is handled.
            targetDdl = String.join("\n", kept).replaceAll(",\\s*\\n\\)", "\n)");
        }
        // If CREATE fails, the exception reaches the caller as a STRUCTURE failure, and the target
        // table has already been dropped.
        targetJdbc.execute(targetDdl);
        // Indexes are created only after the table exists. With includeIndexes false, the
        // split-out KEY lines are still left out of the DDL, so those indexes are not created at
        // all.
        if (includeIndexes) {
            // An index failure propagates as a STRUCTURE failure, although the table itself was
            // already created.
            for (String indexSql : indexSqls) targetJdbc.execute(indexSql);
        }
        // Only the first 80 characters go into the log, and "..." is always added even when the
        // DDL is shorter.
        logs.add(String.format("  执行 DDL: %s", targetDdl.substring(0, Math.min(80, targetDdl.length())) + "..."));
    }

    /**
     * Groups: 1 is an optional UNIQUE, 2 is the quoted index name and 3 is the parenthesised
     * column list. A line with options after the list, such as USING BTREE, does not end in a
     * parenthesis and so does not match.
     */
    private static final Pattern INLINE_KEY =
            Pattern.compile("^\\s*(UNIQUE\\s+)?(?:KEY|INDEX)\\s+(\"[^\"]+\")\\s*(\\(.*\\))\\s*,?\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Case-insensitive match for `CONSTRAINT name FOREIGN KEY ...` and for FULLTEXT or SPATIAL KEY
     * or INDEX lines. Matching lines are dropped whole.
     */
    private static final Pattern INLINE_FK_OR_SPECIAL_KEY =
            Pattern.compile("^\\s*(CONSTRAINT\\s+\\S+\\s+FOREIGN\\s+KEY|(FULLTEXT|SPATIAL)\\s+(KEY|INDEX)).*$", Pattern.CASE_INSENSITIVE);

    /**
     * 迁移单个表的数据
     *
     * @param sourceJdbc       源库 JdbcTemplate
     * @param targetJdbc       目标库 JdbcTemplate
     * @param sourceDbType     源库类型
     * @param targetDbType     目标库类型
     * @param sourceSchema     源库 Schema
     * @param targetSchema     目标库 Schema
     * @param tableName        表名
     * @param batchSize        批次大小
     * @param startOffset      起始偏移量（断点续迁）
     * @param conflictStrategy 冲突策略
     * @param progress         进度计数器（用于实时返回）
     * @param logs             日志收集列表
     * @return 迁移行数
     */
    private long migrateTableData(JdbcTemplate sourceJdbc, JdbcTemplate targetJdbc,
                                  String sourceDbType, String targetDbType,
                                  String sourceSchema, String targetSchema,
                                  String tableName, int batchSize, long startOffset,
                                  String conflictStrategy, AtomicLong progress,
                                  List<String> logs) {

        // 构建 SELECT（通用 SQL，不需要改写）
        String selectSql = buildColumnMetadataSelect(sourceDbType, sourceSchema, tableName);

        // 1. 提取列名（用于 INSERT）
        List<String> columns = new ArrayList<>();
        // The probe returns at most one row, and the handler runs once per returned row. An empty
        // source table therefore yields no columns and takes the early return below, reporting 0
        // rows.
        sourceJdbc.query(selectSql, (RowCallbackHandler) rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Column names come from the source result metadata and are reused, in this order,
                // for both the paged SELECT and the INSERT.
                columns.add(meta.getColumnName(i));
            }
        });

        // With no column names there is nothing to build an INSERT from, so the table counts as
        // done with 0 rows.
        if (columns.isEmpty()) {
            logs.add(String.format("  表 %s 无列定义，跳过数据迁移", tableName));
            return 0;
        }

        // 按主键排序分页，各批次的行序才确定，不会重复或漏行
        List<String> keyColumns = DataTransferServiceImpl.resolvePrimaryKeyColumns(sourceJdbc, tableName, sourceSchema);

        // 2. 分批查询源数据并写入目标
        long offset = startOffset;
        // totalMigrated sums the affected-row counts reported by the target. The progress counter
        // instead counts every source row handled, skipped ones included.
        long totalMigrated = 0;

        // Pages advance by batchSize. For 2500 rows with batch 1000, pages at offsets 0, 1000 and
        // 2000 return 1000, 1000 and 500 rows, and the short third page ends the loop. For exactly
        // 2000 rows, a third query returns empty and breaks.
        while (true) {
            // 构建分页 SQL
            String batchSelectSql = buildPaginatedSelect(sourceDbType, sourceSchema, tableName, 
                    columns, keyColumns, offset, batchSize);

            // 查询批次数据
            List<Map<String, Object>> rows = sourceJdbc.queryForList(batchSelectSql);

            // An empty page ends the table, including when the start offset is already past the
            // last row.
            if (rows.isEmpty()) {
                break; // 无更多数据
            }

            // 3. 逐行 INSERT 到目标表
            for (Map<String, Object> row : rows) {
                // The statement text is the same for every row of the table; only the bound
                // arguments differ.
                String insertSql = buildInsertSql(targetDbType, targetSchema, tableName, columns, row, conflictStrategy);
                // 按列顺序绑定参数
                Object[] args = columns.stream().map(c -> SqlDialectHelper.writeParam(row.get(c), targetDbType)).toArray();

                try {
                    // Arguments follow the column list order, with each value converted by
                    // SqlDialectHelper.writeParam for the target type.
                    int affectedRows = targetJdbc.update(insertSql, args);
                    // Only a positive affected count adds to the total; a zero count is logged at
                    // debug and the row is passed over.
                    if (affectedRows > 0) {
                        totalMigrated += affectedRows;
                    } else {
                        log.debug("插入未写入数据: table={}", tableName);
                    }
                } catch (Exception e) {
                    // FAIL rethrows and ends this table's data pass. SKIP, REPLACE and any other
                    // value, null included, log the error and move on, so under REPLACE the
                    // conflicting row is left unwritten.
                    if ("FAIL".equals(conflictStrategy)) {
                        throw new RuntimeException("插入失败: " + e.getMessage(), e);
                    } else if ("SKIP".equals(conflictStrategy)) {
                        log.debug("跳过冲突行: {}", e.getMessage());
                    } else {
                        log.warn("REPLACE 策略需主键支持，当前跳过冲突行");
                    }
                }
                // Counted whether the row was written or skipped, so the counter tracks source
                // rows read, which is the unit OFFSET uses on resume.
                progress.incrementAndGet();
            }

            // 更新偏移量
            offset += batchSize;

            // 如果返回行数 < batchSize，说明已无更多数据
            if (rows.size() < batchSize) {
                // A short page means the source is exhausted, which saves one empty query.
                break;
            }
        }

        return totalMigrated;
    }

    /**
     * 迁移单个表的外键
     *
     * @param sourceJdbc     源库 JdbcTemplate
     * @param targetJdbc     目标库 JdbcTemplate
     * @param sourceDbType   源库类型
     * @param targetDbType   目标库类型
     * @param sourceDatabase 源库名称
     * @param targetDatabase 目标库名称
     * @param sourceSchema   源库 Schema
     * @param targetSchema   目标库 Schema
     * @param tableName      表名
     * @param logs           日志收集列表
     */
    private void migrateForeignKeys(JdbcTemplate sourceJdbc, JdbcTemplate targetJdbc,
                                    String sourceDbType, String targetDbType,
                                    String sourceDatabase, String targetDatabase,
                                    String sourceSchema, String targetSchema,
                                    String tableName, List<String> logs) {

        // The source type string picks which catalog query is used; unlisted types leave early
        // without error.
        String normalizedDbType = sourceDbType.toUpperCase();
        // Counts constraints whose ALTER failed. It is checked only after every constraint has
        // been tried.
        int failedCount = 0;

        try {
            // 从源库查询外键信息
            List<ForeignKeyInfo> foreignKeys = new ArrayList<>();

            // The MySQL lookup filters on the source database name. With a null name the
            // comparison matches nothing, so the table reports no foreign keys.
            if (normalizedDbType.equals("MYSQL") || normalizedDbType.equals("MARIADB")) {
                // MySQL/MariaDB: 从 information_schema 提取
                String sql = "SELECT CONSTRAINT_NAME, COLUMN_NAME, REFERENCED_TABLE_NAME, REFERENCED_COLUMN_NAME " +
                        "FROM information_schema.KEY_COLUMN_USAGE " +
                        "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND REFERENCED_TABLE_NAME IS NOT NULL";
                List<Map<String, Object>> rows = sourceJdbc.queryForList(sql, sourceDatabase, tableName);
                for (Map<String, Object> row : rows) {
                    // Each metadata row is one column pair of a constraint. toString requires all
                    // four values to be present.
                    foreignKeys.add(ForeignKeyInfo.builder()
                            .constraintName(row.get("CONSTRAINT_NAME").toString())
                            .columnName(row.get("COLUMN_NAME").toString())
                            .referencedTable(row.get("REFERENCED_TABLE_NAME").toString())
                            .referencedColumn(row.get("REFERENCED_COLUMN_NAME").toString())
                            .build());
                }
            } else if (normalizedDbType.equals("ORACLE")) {
                // Oracle: 从 user_constraints / user_cons_columns 提取
                String sql = "SELECT uc.CONSTRAINT_NAME, ucc1.COLUMN_NAME, uc2.TABLE_NAME AS REFERENCED_TABLE_NAME, ucc2.COLUMN_NAME AS REFERENCED_COLUMN_NAME " +
                        "FROM USER_CONSTRAINTS uc " +
                        "JOIN USER_CONS_COLUMNS ucc1 ON uc.CONSTRAINT_NAME = ucc1.CONSTRAINT_NAME " +
                        "JOIN USER_CONSTRAINTS uc2 ON uc.R_CONSTRAINT_NAME = uc2.CONSTRAINT_NAME " +
                        "JOIN USER_CONS_COLUMNS ucc2 ON uc2.CONSTRAINT_NAME = ucc2.CONSTRAINT_NAME " +
                        "WHERE uc.TABLE_NAME = ? AND uc.CONSTRAINT_TYPE = 'R' " +
                        "AND ucc1.POSITION = ucc2.POSITION";
                // The USER_* views cover only the connected user's objects, and the name is
                // uppercased. A table created with a mixed-case quoted name is therefore not
                // found. Column pairs are matched by POSITION.
                List<Map<String, Object>> rows = sourceJdbc.queryForList(sql, tableName.toUpperCase());
                for (Map<String, Object> row : rows) {
                    foreignKeys.add(ForeignKeyInfo.builder()
                            .constraintName(row.get("CONSTRAINT_NAME").toString())
                            .columnName(row.get("COLUMN_NAME").toString())
                            .referencedTable(row.get("REFERENCED_TABLE_NAME").toString())
                            .referencedColumn(row.get("REFERENCED_COLUMN_NAME").toString())
                            .build());
                }
            } else if (normalizedDbType.equals("POSTGRESQL")
                    || normalizedDbType.equals("KINGBASE_ES")
                    || normalizedDbType.equals("OPENGAUSS")) {
                // PostgreSQL / KingbaseES / openGauss: 从 information_schema 提取
                String sql = "SELECT tc.constraint_name, kcu.column_name, " +
                        "ccu.table_name AS referenced_table_name, ccu.column_name AS referenced_column_name " +
                        "FROM information_schema.table_constraints tc " +
                        "JOIN information_schema.key_column_usage kcu " +
                        "  ON tc.constraint_name = kcu.constraint_name " +
                        " AND tc.constraint_schema = kcu.constraint_schema " +
                        "JOIN information_schema.constraint_column_usage ccu " +
                        "  ON tc.constraint_name = ccu.constraint_name " +
                        " AND tc.constraint_schema = ccu.constraint_schema " +
                        "WHERE tc.constraint_type = 'FOREIGN KEY' " +
                        "  AND tc.table_name = ? " +
                        "  AND tc.table_schema = ?";
                // A blank or null source schema is looked up as public through effectiveSchema.
                List<Map<String, Object>> rows = sourceJdbc.queryForList(sql, tableName, effectiveSchema(sourceSchema, sourceDbType));
                for (Map<String, Object> row : rows) {
                    foreignKeys.add(ForeignKeyInfo.builder()
                            .constraintName(row.get("constraint_name").toString())
                            .columnName(row.get("column_name").toString())
                            .referencedTable(row.get("referenced_table_name").toString())
                            .referencedColumn(row.get("referenced_column_name").toString())
                            .build());
                }
            } else if (normalizedDbType.equals("SQLSERVER")) {
                // SQL Server: 从 sys.foreign_keys / sys.foreign_key_columns 提取
                String sql = "SELECT fk.name AS constraint_name, " +
                        "COL_NAME(fkc.parent_object_id, fkc.parent_column_id) AS column_name, " +
                        "OBJECT_NAME(fk.referenced_object_id) AS referenced_table_name, " +
                        "COL_NAME(fkc.referenced_object_id, fkc.referenced_column_id) AS referenced_column_name " +
                        "FROM sys.foreign_keys fk " +
                        "JOIN sys.foreign_key_columns fkc ON fk.object_id = fkc.constraint_object_id " +
                        "WHERE OBJECT_NAME(fk.parent_object_id) = ?";
                // Matches on object name only, so same-named tables in different SQL Server
                // schemas are all included.
                List<Map<String, Object>> rows = sourceJdbc.queryForList(sql, tableName);
                for (Map<String, Object> row : rows) {
                    foreignKeys.add(ForeignKeyInfo.builder()
                            .constraintName(row.get("constraint_name").toString())
                            .columnName(row.get("column_name").toString())
                            .referencedTable(row.get("referenced_table_name").toString())
                            .referencedColumn(row.get("referenced_column_name").toString())
                            .build());
                }
            } else {
                // Returning here without error makes the caller log this table's foreign key pass
                // as a success.
                logs.add(String.format("  数据库类型 %s 暂不支持外键提取，跳过", sourceDbType));
                return;
            }

            // Not an error; the caller still logs success for the table.
            if (foreignKeys.isEmpty()) {
                logs.add(String.format("  表 %s 无外键约束", tableName));
                return;
            }

            // 在目标库创建外键（ALTER TABLE ADD CONSTRAINT），多列外键按约束名合并
            Map<String, List<ForeignKeyInfo>> grouped = new LinkedHashMap<>();
            for (ForeignKeyInfo fk : foreignKeys) {
                // LinkedHashMap keeps the constraints in query order. For example, rows
                // (order_id→id) and (tenant_id→tenant_id) under fk_x become one constraint over
                // two columns.
                grouped.computeIfAbsent(fk.constraintName, k -> new ArrayList<>()).add(fk);
            }
            for (List<ForeignKeyInfo> group : grouped.values()) {
                ForeignKeyInfo fk = group.get(0);
                // The referenced table is qualified with the target schema of the child table, so
                // both tables are expected in the same schema.
                String alterSql = String.format(
                        "ALTER TABLE %s ADD CONSTRAINT %s " +
                                "FOREIGN KEY (%s) REFERENCES %s(%s)",
                        qualifyTableName(tableName, targetSchema, targetDbType),
                        quoteIdentifier(fk.constraintName, targetDbType),
                        group.stream().map(g -> quoteIdentifier(g.columnName, targetDbType)).distinct().collect(Collectors.joining(", ")),
                        qualifyTableName(fk.referencedTable, targetSchema, targetDbType),
                        group.stream().map(g -> quoteIdentifier(g.referencedColumn, targetDbType)).distinct().collect(Collectors.joining(", "))
                );

                // Each constraint is attempted on its own, so one failure does not prevent the
                // rest from being created.
                try {
                    targetJdbc.execute(alterSql);
                    logs.add(String.format("    ✓ 外键 %s 创建成功", fk.constraintName));
                } catch (Exception e) {
                    logs.add(String.format("    ✗ 外键 %s 创建失败: %s", fk.constraintName, e.getMessage()));
                    log.warn("外键创建失败: {}", alterSql, e);
                    failedCount++;
                }
            }
        } catch (Exception e) {
            // Catches failures of the catalog query or of row mapping; ALTER failures were already
            // caught inside the loop.
            logs.add(String.format("  外键查询失败: %s", e.getMessage()));
            log.error("外键迁移失败: table={}", tableName, e);
            throw new RuntimeException("外键查询失败: " + e.getMessage(), e);
        }
        // Thrown after the try block so it is not wrapped a second time. The caller only logs it
        // as a foreign key failure.
        if (failedCount > 0) {
            throw new RuntimeException(String.format("%d 个外键创建失败", failedCount));
        }
    }

    /**
     * 从源数据库提取表 DDL（CREATE TABLE 语句）
     * <p>
     * 按 dbType 区分提取方式：
     * <ul>
     *   <li>MySQL/MariaDB: SHOW CREATE TABLE</li>
     *   <li>Oracle: 从 user_tab_columns 构建</li>
     *   <li>PostgreSQL 系列: 从 information_schema 构建</li>
     *   <li>达梦/OceanBase: SHOW CREATE TABLE（兼容）</li>
     *   <li>SQL Server: 从 INFORMATION_SCHEMA 构建</li>
     *   <li>其他: 从 JDBC 元数据构建通用 DDL</li>
     * </ul>
     *
     * @param jdbc     JdbcTemplate
     * @param dbType   数据库类型
     * @param database 数据库名
     * @param schema   Schema 名（PostgreSQL 等）
     * @param tableName 表名
     * @return CREATE TABLE DDL 字符串
     */
    private String getTableDdl(JdbcTemplate jdbc, String dbType, String database,
                               String schema, String tableName) {
        // The uppercased type chooses the extraction strategy. DM and OceanBase types that return
        // no DDL column fall through to the generic path.
        String normalizedDbType = dbType.toUpperCase();

        try {
            // MySQL/MariaDB: 使用 SHOW CREATE TABLE
            if (normalizedDbType.equals("MYSQL") || normalizedDbType.equals("MARIADB")) {
                // SHOW CREATE TABLE resolves the table in the connection's current database and
                // returns the statement in the "Create Table" column.
                String sql = String.format("SHOW CREATE TABLE %s", quoteIdentifier(tableName, dbType));
                return jdbc.queryForMap(sql).get("Create Table").toString();
            }

            // Oracle: 从 user_tab_columns 构建 DDL
            if (normalizedDbType.equals("ORACLE")) {
                // Built from the connected user's USER_TAB_COLUMNS, so only tables owned by that
                // user are found.
                return buildOracleDdl(jdbc, tableName);
            }

            // PostgreSQL 系列: 从 information_schema 构建 DDL
            if (normalizedDbType.equals("POSTGRESQL")
                    || normalizedDbType.equals("KINGBASE_ES")
                    || normalizedDbType.equals("OPENGAUSS")) {
                // Only a null schema falls back to public here; an empty string is passed through
                // unchanged.
                return buildPostgresDdl(jdbc, schema != null ? schema : "public", tableName);
            }

            // 达梦/OceanBase: 兼容 SHOW CREATE TABLE
            if (normalizedDbType.equals("DM")
                    || normalizedDbType.startsWith("OCEANBASE")) {
                // Same statement as for MySQL, but the result may carry the DDL under either of
                // two column names.
                String sql = String.format("SHOW CREATE TABLE %s", quoteIdentifier(tableName, dbType));
                Map<String, Object> result = jdbc.queryForMap(sql);
                // 达梦的 SHOW CREATE TABLE 可能返回不同列名，尝试多种
                Object ddl = result.get("Create Table");
                if (ddl == null) {
                    ddl = result.get("TABLE_DDL");
                }
                // When neither column is present, control falls through the SQL Server check to
                // the generic metadata builder.
                if (ddl != null) {
                    return ddl.toString();
                }
            }

            // SQL Server: 从 INFORMATION_SCHEMA 构建 DDL
            if (normalizedDbType.equals("SQLSERVER")) {
                // A null schema is looked up as dbo.
                return buildSqlServerDdl(jdbc, schema != null ? schema : "dbo", tableName);
            }

            // 其他数据库: 使用 JDBC 元数据构建通用 DDL
            log.warn("数据库类型 {} 无专用 DDL 提取逻辑，使用通用元数据方式", dbType);
            // Any type not matched above, for example Oracle-like types not named ORACLE, gets a
            // DDL built from JDBC result-set metadata.
            return buildGenericDdl(jdbc, tableName, dbType);

        } catch (Exception e) {
            // Every extraction error becomes a RuntimeException, which the structure loop records
            // as a STRUCTURE failure.
            log.error("提取表 {} DDL 失败: {}", tableName, e.getMessage(), e);
            throw new RuntimeException("无法提取表 DDL: " + e.getMessage(), e);
        }
    }

    /**
     * 构建 Oracle 表的 DDL（从 user_tab_columns）
     */
    private String buildOracleDdl(JdbcTemplate jdbc, String tableName) {
        // The table name is double-quoted with its given case, while the column lookup below uses
        // the uppercased name. Columns keep only name, type, length or precision and nullability;
        // keys and defaults are not carried.
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(quoteIdentifier(tableName, "ORACLE")).append(" (\n");

        // 查询列定义
        String sql = "SELECT COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE " +
                "FROM USER_TAB_COLUMNS WHERE TABLE_NAME = ? ORDER BY COLUMN_ID";
        // ORDER BY COLUMN_ID keeps the source column order.
        List<Map<String, Object>> columns = jdbc.queryForList(sql, tableName.toUpperCase());

        for (int i = 0; i < columns.size(); i++) {
            Map<String, Object> col = columns.get(i);
            ddl.append("  ").append(col.get("COLUMN_NAME"));
            String dataType = col.get("DATA_TYPE").toString();

            // 根据数据类型附加长度/精度
            if (dataType.equals("NUMBER")) {
                // For NUMBER, precision 10 with scale 2 gives NUMBER(10,2), scale 0 gives
                // NUMBER(10), and a null precision gives plain NUMBER.
                Integer precision = (Integer) col.get("DATA_PRECISION");
                Integer scale = (Integer) col.get("DATA_SCALE");
                if (precision != null) {
                    ddl.append(" NUMBER(").append(precision);
                    if (scale != null && scale > 0) {
                        ddl.append(",").append(scale);
                    }
                    ddl.append(")");
                } else {
                    ddl.append(" NUMBER");
                }
            } else if (dataType.equals("VARCHAR2") || dataType.equals("CHAR")) {
                // VARCHAR2 and CHAR get DATA_LENGTH in parentheses; any other type, such as DATE
                // or NVARCHAR2, is written by name only.
                ddl.append(" ").append(dataType).append("(").append(col.get("DATA_LENGTH")).append(")");
            } else {
                ddl.append(" ").append(dataType);
            }

            // Oracle marks non-nullable columns with N in NULLABLE.
            if ("N".equals(col.get("NULLABLE"))) {
                ddl.append(" NOT NULL");
            }

            // The separator is omitted after the last column. A table with no rows in the view
            // yields an empty column list.
            if (i < columns.size() - 1) {
                ddl.append(",\n");
            }
        }

        ddl.append("\n)");
        return ddl.toString();
    }

    /**
     * 构建 PostgreSQL 系列表的 DDL（从 information_schema）
     */
    private String buildPostgresDdl(JdbcTemplate jdbc, String schema, String tableName) {
        // Column names are double-quoted here, unlike in the Oracle builder.
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(quoteIdentifier(tableName, "POSTGRESQL")).append(" (\n");

        String sql = "SELECT column_name, data_type, character_maximum_length, numeric_precision, " +
                "numeric_scale, is_nullable " +
                "FROM information_schema.columns " +
                "WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position";
        List<Map<String, Object>> columns = jdbc.queryForList(sql, schema, tableName);

        for (int i = 0; i < columns.size(); i++) {
            Map<String, Object> col = columns.get(i);
            ddl.append("  ").append(quoteIdentifier(col.get("column_name").toString(), "POSTGRESQL"));
            // Types come uppercased from information_schema, so for example "character varying"
            // with length 255 becomes VARCHAR(255).
            String dataType = col.get("data_type").toString().toUpperCase();

            // 根据数据类型附加长度
            if (dataType.equals("CHARACTER VARYING") || dataType.equals("VARCHAR")) {
                ddl.append(" VARCHAR");
                if (col.get("character_maximum_length") != null) {
                    ddl.append("(").append(col.get("character_maximum_length")).append(")");
                }
            } else if (dataType.equals("NUMERIC")) {
                ddl.append(" NUMERIC");
                if (col.get("numeric_precision") != null) {
                    ddl.append("(").append(col.get("numeric_precision"));
                    // Scale is added only when positive, so numeric(12,0) becomes NUMERIC(12).
                    if (col.get("numeric_scale") != null && ((Number) col.get("numeric_scale")).intValue() > 0) {
                        ddl.append(",").append(col.get("numeric_scale"));
                    }
                    ddl.append(")");
                }
            } else {
                // Other types are written by their uppercased information_schema name, for example
                // TIMESTAMP WITHOUT TIME ZONE, with no length.
                ddl.append(" ").append(dataType);
            }

            // information_schema reports nullability as YES or NO.
            if ("NO".equals(col.get("is_nullable"))) {
                ddl.append(" NOT NULL");
            }

            if (i < columns.size() - 1) {
                ddl.append(",\n");
            }
        }

        ddl.append("\n)");
        return ddl.toString();
    }

    /**
     * 构建 SQL Server 表的 DDL（从 INFORMATION_SCHEMA.COLUMNS）
     */
    private String buildSqlServerDdl(JdbcTemplate jdbc, String schema, String tableName) {
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(quoteIdentifier(tableName, "SQLSERVER")).append(" (\n");

        String sql = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, " +
                "NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE " +
                "FROM INFORMATION_SCHEMA.COLUMNS " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
        List<Map<String, Object>> columns = jdbc.queryForList(sql, schema, tableName);

        for (int i = 0; i < columns.size(); i++) {
            Map<String, Object> col = columns.get(i);
            ddl.append("  ").append(quoteIdentifier(col.get("COLUMN_NAME").toString(), "SQLSERVER"));
            String dataType = col.get("DATA_TYPE").toString().toUpperCase();

            // 根据数据类型附加长度/精度
            if (dataType.equals("VARCHAR") || dataType.equals("NVARCHAR") || dataType.equals("CHAR")) {
                ddl.append(" ").append(dataType);
                if (col.get("CHARACTER_MAXIMUM_LENGTH") != null) {
                    int len = ((Number) col.get("CHARACTER_MAXIMUM_LENGTH")).intValue();
                    // SQL Server reports -1 for max-length types, so nvarchar(max) becomes
                    // NVARCHAR(MAX).
                    ddl.append("(").append(len == -1 ? "MAX" : String.valueOf(len)).append(")");
                }
            } else if (dataType.equals("DECIMAL") || dataType.equals("NUMERIC")) {
                ddl.append(" ").append(dataType);
                if (col.get("NUMERIC_PRECISION") != null) {
                    ddl.append("(").append(col.get("NUMERIC_PRECISION"));
                    // Unlike the PostgreSQL builder, a zero scale is kept, so decimal(10,0)
                    // becomes DECIMAL(10,0).
                    if (col.get("NUMERIC_SCALE") != null) {
                        ddl.append(",").append(col.get("NUMERIC_SCALE"));
                    }
                    ddl.append(")");
                }
            } else {
                // Other types, such as INT or DATETIME2, are written by name only.
                ddl.append(" ").append(dataType);
            }

            if ("NO".equals(col.get("IS_NULLABLE"))) {
                ddl.append(" NOT NULL");
            }

            if (i < columns.size() - 1) {
                ddl.append(",\n");
            }
        }

        ddl.append("\n)");
        return ddl.toString();
    }

    /**
     * 构建通用 DDL（从 JDBC 元数据，仅作兜底方案）
     */
    private String buildGenericDdl(JdbcTemplate jdbc, String tableName, String dbType) {
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(quoteIdentifier(tableName, dbType)).append(" (\n");

        // 使用 ResultSetMetaData 获取列信息（查询不返回行，只读取元数据）
        String sql = "SELECT * FROM " + quoteIdentifier(tableName, dbType) + " WHERE 1=0";
        jdbc.query(sql, (ResultSetExtractor<Void>) rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                if (i > 1) {
                    ddl.append(",\n");
                }
                ddl.append("  ").append(quoteIdentifier(meta.getColumnName(i), dbType))
                        .append(" ").append(meta.getColumnTypeName(i));

                // 字符类型附加长度（如果有）
                int size = meta.getColumnDisplaySize(i);
                int type = meta.getColumnType(i);
                boolean charType = type == Types.CHAR || type == Types.VARCHAR
                        || type == Types.NCHAR || type == Types.NVARCHAR;
                // Lengths of zero or of one million and above are left off, so very large or
                // unbounded text columns get a bare type name.
                if (charType && size > 0 && size < 1000000) { // 避免无限大长度
                    ddl.append("(").append(size).append(")");
                }

                // Only a definite columnNoNulls adds NOT NULL; an unknown nullability is treated
                // as nullable.
                if (meta.isNullable(i) == ResultSetMetaData.columnNoNulls) {
                    ddl.append(" NOT NULL");
                }
            }
            return null;
        });

        ddl.append("\n)");
        return ddl.toString();
    }

    /**
     * 后处理 DDL（AUTO_INCREMENT 按目标版本适配）
     * <p>
     * <ul>
     *   <li>目标为达梦：AUTO_INCREMENT → GENERATED BY DEFAULT AS IDENTITY 或移除</li>
     * </ul>
     * </p>
     *
     * @param ddl           原始 DDL
     * @param sourceDbType  源库类型
     * @param targetDbType  目标库类型
     * @param targetVersion 目标数据库版本
     * @return 适配后的 DDL
     */
    private String postProcessDdl(String ddl, String sourceDbType, String targetDbType,
                                   String targetVersion) {
        // 达梦：根据版本决策 MySQL AUTO_INCREMENT
        // DM8+: AUTO_INCREMENT → GENERATED BY DEFAULT AS IDENTITY
        // 其他版本: 移除 AUTO_INCREMENT
        if (ddl.contains("AUTO_INCREMENT") && "DM".equalsIgnoreCase(targetDbType)) {
            // Applies only when the target type is DM, whatever the source. DM8 or newer gets an
            // identity column, and older versions just lose the keyword and its automatic
            // numbering.
            if (DbVersionHelper.isDM8OrNewer(targetVersion)) {
                ddl = ddl.replace("AUTO_INCREMENT", "GENERATED BY DEFAULT AS IDENTITY");
            } else {
                // Plain text replacement: every occurrence of AUTO_INCREMENT in the DDL is
                // affected.
                ddl = ddl.replace("AUTO_INCREMENT", "");
            }
        }
        return ddl;
    }

    /**
     * 构建列元数据查询 SQL（用于获取表列信息，不需要改写类型）
     */
    private String buildColumnMetadataSelect(String dbType, String schema, String tableName) {
        // The probe exists only to learn the column names, so it asks for at most one row in each
        // dialect's syntax.
        String qualifiedTable = qualifyTableName(tableName, schema, dbType);

        if (dbType.equalsIgnoreCase("SQLSERVER")) {
            // SQL Server limits rows with TOP rather than LIMIT.
            return String.format("SELECT TOP 1 * FROM %s", qualifiedTable);
        } else if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")
                || isPostgresFamily(dbType) || dbType.equalsIgnoreCase("SQLITE")
                || dbType.equalsIgnoreCase("CLICKHOUSE")
                || dbType.toUpperCase().startsWith("OCEANBASE")) {
            // MySQL-style, PostgreSQL-family, SQLite, ClickHouse and OceanBase types accept LIMIT.
            return String.format("SELECT * FROM %s LIMIT 1", qualifiedTable);
        } else {
            // All remaining types use the standard FETCH FIRST clause.
            return String.format("SELECT * FROM %s FETCH FIRST 1 ROWS ONLY", qualifiedTable);
        }
    }

    /**
     * 构建分页查询 SQL（用于分批迁移和断点续迁，有主键时按主键排序）
     */
    private String buildPaginatedSelect(String dbType, String schema, String tableName, 
                                       List<String> columns, List<String> keyColumns, long offset, int limit) {
        // Columns are quoted in the source dialect and listed in metadata order, which matches the
        // INSERT column order.
        String columnList = String.join(", ", columns.stream()
                .map(c -> quoteIdentifier(c, dbType)).toArray(String[]::new));
        String qualifiedTable = qualifyTableName(tableName, schema, dbType);
        // With no primary key columns there is no ORDER BY, and the paged order is then up to the
        // source database.
        String orderBy = keyColumns.isEmpty() ? "" : " ORDER BY " + keyColumns.stream()
                .map(c -> quoteIdentifier(c, dbType)).collect(Collectors.joining(", "));

        if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")
                || dbType.equalsIgnoreCase("SQLITE") || dbType.equalsIgnoreCase("CLICKHOUSE")
                || dbType.toUpperCase().startsWith("OCEANBASE")) {
            // Example: columns id and name, key id, offset 2000, limit 1000 give SELECT `id`,
            // `name` FROM `orders` ORDER BY `id` LIMIT 1000 OFFSET 2000.
            return String.format("SELECT %s FROM %s%s LIMIT %d OFFSET %d",
                    columnList, qualifiedTable, orderBy, limit, offset);
        } else if (isPostgresFamily(dbType)) {
            return String.format("SELECT %s FROM %s%s LIMIT %d OFFSET %d",
                    columnList, qualifiedTable, orderBy, limit, offset);
        } else if (dbType.equalsIgnoreCase("SQLSERVER")) {
            // SQL Server accepts OFFSET/FETCH only after an ORDER BY. ORDER BY (SELECT NULL)
            // satisfies that rule without fixing a row order.
            return String.format("SELECT %s FROM %s%s OFFSET %d ROWS FETCH NEXT %d ROWS ONLY",
                    columnList, qualifiedTable, orderBy.isEmpty() ? " ORDER BY (SELECT NULL)" : orderBy, offset, limit);
        } else {
            // The remaining dialects use standard OFFSET/FETCH, with an ORDER BY only when key
            // columns exist.
            return String.format("SELECT %s FROM %s%s OFFSET %d ROWS FETCH NEXT %d ROWS ONLY",
                    columnList, qualifiedTable, orderBy, offset, limit);
        }
    }

    /**
     * 构建 INSERT SQL（参数化，避免 SQL 注入）
     */
    private String buildInsertSql(String dbType, String schema, String tableName, List<String> columns, 
                                  Map<String, Object> row, String conflictStrategy) {
        // Columns are quoted for the target dialect, so a MySQL source column id becomes "id" for
        // a PostgreSQL target.
        String columnList = String.join(", ", columns.stream()
                .map(c -> quoteIdentifier(c, dbType)).toArray(String[]::new));

        // 构建 VALUES 占位符列表，值由调用方按列顺序绑定
        String valueList = String.join(", ", Collections.nCopies(columns.size(), "?"));

        // Example: two columns into PostgreSQL with no schema give INSERT INTO "public"."orders"
        // ("id", "name") VALUES (?, ?).
        return String.format("INSERT INTO %s (%s) VALUES (%s)", qualifyTableName(tableName, schema, dbType), columnList, valueList);
    }

    /**
     * For PostgreSQL-family targets, the text between CREATE TABLE and the first opening
     * parenthesis is replaced by the schema-qualified name. Example: CREATE TABLE "orders" (
     * becomes CREATE TABLE "public"."orders" (.
     */
    private String qualifyCreateTableDdl(String ddl, String dbType, String schema, String tableName) {
        if (!isPostgresFamily(dbType)) {
            return ddl;
        }
        int createTableIndex = ddl.toUpperCase(Locale.ROOT).indexOf("CREATE TABLE");
        // DDL without CREATE TABLE, or without a column list, is returned unchanged.
        if (createTableIndex < 0) {
            return ddl;
        }
        int tableNameStart = createTableIndex + "CREATE TABLE".length();
        int columnListStart = ddl.indexOf('(', tableNameStart);
        if (columnListStart < 0) {
            return ddl;
        }
        return ddl.substring(0, tableNameStart)
                + " " + qualifyTableName(tableName, schema, dbType)
                + " " + ddl.substring(columnListStart);
    }

    /**
     * Only PostgreSQL-family types get a schema prefix; for every other type the schema argument
     * is not used here.
     */
    private String qualifyTableName(String tableName, String schema, String dbType) {
        if (!isPostgresFamily(dbType)) {
            return quoteIdentifier(tableName, dbType);
        }
        // A blank schema is qualified as public, for example "public"."orders".
        return quoteIdentifier(effectiveSchema(schema, dbType), dbType) + "." + quoteIdentifier(tableName, dbType);
    }

    private String effectiveSchema(String schema, String dbType) {
        // Other types keep whatever was passed, null included.
        if (isPostgresFamily(dbType) && (schema == null || schema.isBlank())) {
            return "public";
        }
        return schema;
    }

    /**
     * Case-insensitive match on the three names that share PostgreSQL catalog queries, quoting and
     * qualification here.
     */
    private boolean isPostgresFamily(String dbType) {
        return dbType.equalsIgnoreCase("POSTGRESQL")
                || dbType.equalsIgnoreCase("KINGBASE_ES")
                || dbType.equalsIgnoreCase("OPENGAUSS");
    }

    /**
     * 外键信息结构
     */
    @lombok.Data
    @lombok.Builder
    private static class ForeignKeyInfo {
        /**
         * One instance per column pair of a constraint. A key over several columns yields several
         * instances with the same constraintName, which are grouped before the ALTER is built.
         */
        private String constraintName;
        private String columnName;
        private String referencedTable;
        private String referencedColumn;
    }

    /**
     * 标识符引用（根据 dbType 使用不同的引号风格）
     */
    private String quoteIdentifier(String id, String dbType) {
        // Only MYSQL and MARIADB get backticks. This means OceanBase, DM and every other type,
        // including unknown ones, get double quotes.
        if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")) {
            // An embedded backtick is doubled, so my`col becomes `my``col`.
            return "`" + id.replace("`", "``") + "`";
        } else {
            // An embedded double quote is doubled, so a"b becomes "a""b".
            return "\"" + id.replace("\"", "\"\"") + "\"";
        }
    }
}
