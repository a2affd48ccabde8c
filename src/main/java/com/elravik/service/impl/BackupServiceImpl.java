/*
 * 数据库备份与恢复：通过 JDBC 生成 SQL 转储文件（结构来自 DdlExportService，数据为 INSERT 语句，可选 gzip 压缩），
 * 文件存放在 backup.output-dir 下并记录到 backup_record；RESTORE 任务在目标连接上逐条回放该文件。
 * 后台任务写入 backup_task，状态变更经 BackupTaskMapper.updateById 做比较并交换（CAS）。
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.elravik.common.BusinessException;
import com.elravik.common.SqlDialectHelper;
import com.elravik.config.BackupTaskSchemaInitializer;
import com.elravik.config.DynamicDataSource;
import com.elravik.dto.BackupTaskCreateDTO;
import com.elravik.entity.BackupRecord;
import com.elravik.entity.BackupTask;
import com.elravik.entity.DataSource;
import com.elravik.mapper.BackupRecordMapper;
import com.elravik.mapper.BackupTaskMapper;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.BackupService;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.DdlExportService;
import com.elravik.service.MetadataService;
import com.elravik.vo.BackupTaskVO;
import com.elravik.vo.TableVO;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Created eagerly, so initialize runs at startup and settles tasks left over from an earlier
 * process before any new task is created.
 */
@Slf4j
@Lazy(false)
@Service
@RequiredArgsConstructor
public class BackupServiceImpl implements BackupService {

    /**
     * Statuses a task never leaves, and the only ones deleteTask accepts; CANCELING is not among
     * them because a worker may still write the row.
     */
    private static final Set<String> TERMINAL = Set.of("COMPLETED", "FAILED", "CANCELED");
    /**
     * Used both as the JDBC fetch size and as the row interval between progress and cancellation
     * checks in dumpTableData.
     */
    private static final int ROW_CHECK_INTERVAL = 1000;

    private final BackupRecordMapper backupRecordMapper;
    private final BackupTaskMapper backupTaskMapper;
    private final BackupTaskSchemaInitializer schemaInitializer;
    private final DataSourceMapper dataSourceMapper;
    private final DataSourcePasswordCrypto passwordCrypto;
    private final MetadataService metadataService;
    private final DdlExportService ddlExportService;

    /** 运行中任务的取消标记，供逐行检查；数据库中的 CANCELING 状态是权威来源。 */
    private final Set<String> cancelRequested = ConcurrentHashMap.newKeySet();
    /**
     * Two worker threads: at most two tasks run at once, and the rest wait in the executor queue
     * with status PENDING.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Relative or absolute; backupDir resolves it to a normalized absolute path on every use.
     */
    @Value("${backup.output-dir:./data/backups}")
    private String outputDir;

    @PostConstruct
    public void initialize() {
        // Runs first because the updates below write to backup_task.
        schemaInitializer.initialize();
        // 上次进程遗留的任务已没有工作线程：取消中的标记为已取消，其余活动任务标记为失败。
        LocalDateTime now = LocalDateTime.now();
        backupTaskMapper.update(null, new LambdaUpdateWrapper<BackupTask>()
                .set(BackupTask::getStatus, "CANCELED").set(BackupTask::getCancelable, false)
                .set(BackupTask::getFinishedAt, now).set(BackupTask::getUpdatedAt, now)
                .eq(BackupTask::getStatus, "CANCELING"));
        int interrupted = backupTaskMapper.update(null, new LambdaUpdateWrapper<BackupTask>()
                .set(BackupTask::getStatus, "FAILED").set(BackupTask::getCancelable, false)
                .set(BackupTask::getErrorMessage, "服务重启，备份任务已中断")
                .set(BackupTask::getFinishedAt, now).set(BackupTask::getUpdatedAt, now)
                .in(BackupTask::getStatus, List.of("PENDING", "RUNNING")));
        if (interrupted > 0) {
            log.warn("[backup-task] marked {} interrupted tasks as failed", interrupted);
        }
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts workers and drops queued tasks; rows left PENDING or RUNNING are
        // marked FAILED by initialize on the next start.
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------ backups

    @Override
    public List<BackupRecord> listBackups(Long dataSourceId) {
        // With a null id the eq condition is skipped and all records are listed, newest first,
        // with id breaking ties on equal create time.
        return backupRecordMapper.selectList(new LambdaQueryWrapper<BackupRecord>()
                .eq(dataSourceId != null, BackupRecord::getDataSourceId, dataSourceId)
                .orderByDesc(BackupRecord::getCreateTime).orderByDesc(BackupRecord::getId));
    }

    @Override
    public BackupRecord createBackup(Long dataSourceId, String databaseName, String name, String backupType,
                                     boolean includeData, boolean includeStructure, boolean compressed) {
        // Synchronous call with a no-op listener, which never throws, so this path cannot be
        // cancelled partway through.
        return runBackup(dataSourceId, databaseName, name, backupType, includeData, includeStructure, compressed,
                (done, total, step) -> { });
    }

    private BackupRecord runBackup(Long dataSourceId, String databaseName, String name, String backupType,
                                   boolean includeData, boolean includeStructure, boolean compressed,
                                   ProgressListener listener) {
        DataSource ds = requireDataSource(dataSourceId);
        if (databaseName == null || databaseName.isBlank()) {
            throw new BusinessException("数据库名不能为空");
        }
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        // The 8-character UUID prefix keeps two backups of the same database started in the same
        // second from sharing a file name.
        String fileName = "backup_" + safeName(databaseName) + "_" + stamp + "_"
                + UUID.randomUUID().toString().substring(0, 8) + (compressed ? ".sql.gz" : ".sql");
        Path file = backupDir().resolve(fileName);

        BackupRecord record = new BackupRecord();
        record.setDataSourceId(dataSourceId);
        record.setDatabaseName(databaseName);
        // The default name is the database name plus the same timestamp used in the file name.
        record.setName(name != null && !name.isBlank() ? name : databaseName + "_" + stamp);
        record.setBackupType(backupType != null ? backupType : "full");
        record.setFilePath(file.toString());
        record.setCreateTime(LocalDateTime.now());
        try {
            // Done inside the try, so a failure to create the directory becomes a failed record
            // instead of an exception to the caller.
            Files.createDirectories(file.getParent());
            long[] counts = dump(ds, databaseName, includeStructure, includeData, file, compressed, listener);
            record.setTableCount((int) counts[0]);
            record.setRowCount(counts[1]);
            record.setFileSize(Files.size(file));
            record.setStatus("success");
        } catch (CancellationException e) {
            deleteQuietly(file);
            throw e;
        } catch (Exception e) {
            log.error("[backup] dump failed dataSourceId={} db={}", dataSourceId, databaseName, e);
            deleteQuietly(file);
            record.setFilePath(null);
            record.setStatus("failed");
            record.setErrorMsg(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        backupRecordMapper.insert(record);
        return record;
    }

    @Override
    public Path downloadBackup(Long id) {
        BackupRecord record = backupRecordMapper.selectById(id);
        // Checks both the stored path and the file on disk, so a record whose file is gone yields
        // 404.
        if (record == null || record.getFilePath() == null || !Files.isRegularFile(Paths.get(record.getFilePath()))) {
            throw new BusinessException(404, "备份文件不存在");
        }
        return Paths.get(record.getFilePath());
    }

    @Override
    public void deleteBackup(Long id) {
        BackupRecord record = backupRecordMapper.selectById(id);
        if (record == null) {
            throw new BusinessException(404, "备份不存在");
        }
        if (record.getFilePath() != null) {
            // Errors deleting the file are only logged, so the record is removed even if the file
            // remains.
            deleteQuietly(Paths.get(record.getFilePath()));
        }
        backupRecordMapper.deleteById(id);
    }

    // ------------------------------------------------------------------ tasks

    @Override
    public BackupTaskVO createTask(BackupTaskCreateDTO request) {
        // A null type defaults to BACKUP; for example, " restore " is trimmed and upper-cased to
        // RESTORE.
        String type = request.getTaskType() == null ? "BACKUP" : request.getTaskType().trim().toUpperCase(Locale.ROOT);
        if (!"BACKUP".equals(type) && !"RESTORE".equals(type)) {
            throw new BusinessException("不支持的任务类型: " + request.getTaskType());
        }
        requireDataSource(request.getDataSourceId());
        if (request.getDatabaseName() == null || request.getDatabaseName().isBlank()) {
            throw new BusinessException("数据库名不能为空");
        }
        BackupTask task = new BackupTask();
        task.setTaskId(UUID.randomUUID().toString().replace("-", ""));
        task.setTaskType(type);
        task.setDataSourceId(request.getDataSourceId());
        task.setDatabaseName(request.getDatabaseName());
        if ("RESTORE".equals(type)) {
            BackupRecord backup = request.getBackupId() == null ? null : backupRecordMapper.selectById(request.getBackupId());
            // A restore needs a successful backup whose file exists when the task is created;
            // runTask reads the record again before restoring.
            if (backup == null || !"success".equalsIgnoreCase(backup.getStatus())
                    || backup.getFilePath() == null || !Files.isRegularFile(Paths.get(backup.getFilePath()))) {
                throw new BusinessException(404, "备份不存在或不可用");
            }
            task.setBackupId(backup.getId());
            task.setTitle("恢复 " + backup.getName() + " 到 " + request.getDatabaseName());
        } else {
            task.setTitle("备份 " + request.getDatabaseName());
        }
        task.setStatus("PENDING");
        task.setProgress(0);
        task.setCurrentStep("等待执行");
        task.setCompletedUnits(0L);
        task.setSuccessUnits(0L);
        task.setFailedUnits(0L);
        task.setCancelable(true);
        LocalDateTime now = LocalDateTime.now();
        task.setCreatedAt(now);
        task.setUpdatedAt(now);
        // The row is inserted before the task is submitted, so the worker's selectById finds it.
        backupTaskMapper.insert(task);
        // The worker gets its own copy of the request, so later changes to the caller's DTO object
        // do not reach the running task.
        BackupTaskCreateDTO copy = new BackupTaskCreateDTO();
        BeanUtils.copyProperties(request, copy);
        // Returns at once with the PENDING view; runTask does the work on an executor thread.
        executor.submit(() -> runTask(task.getTaskId(), copy));
        return toVO(task);
    }

    @Override
    public BackupTaskVO getTask(String taskId) {
        return toVO(requireTask(taskId));
    }

    @Override
    public List<BackupTaskVO> listTasks(Long dataSourceId, int limit) {
        // Out-of-range limits fall back to 20; for example, 0 or 500 gives 20 and 50 stays 50.
        // Since resolved is an int, only digits reach the LIMIT clause.
        int resolved = limit < 1 || limit > 100 ? 20 : limit;
        return backupTaskMapper.selectList(new LambdaQueryWrapper<BackupTask>()
                        .eq(dataSourceId != null, BackupTask::getDataSourceId, dataSourceId)
                        .orderByDesc(BackupTask::getCreatedAt)
                        .last("LIMIT " + resolved))
                .stream().map(this::toVO).toList();
    }

    @Override
    public BackupTaskVO cancelTask(String taskId) {
        BackupTask task = requireTask(taskId);
        // Only PENDING and RUNNING tasks change; any other status is returned as it is.
        if ("PENDING".equals(task.getStatus()) || "RUNNING".equals(task.getStatus())) {
            boolean pending = "PENDING".equals(task.getStatus());
            // A pending task ends at once as CANCELED, while a running task moves to CANCELING and
            // its worker ends it through the listener and finish.
            task.setStatus(pending ? "CANCELED" : "CANCELING");
            task.setCurrentStep(pending ? "已取消" : "正在取消");
            task.setCancelable(false);
            task.setUpdatedAt(LocalDateTime.now());
            if (pending) {
                task.setFinishedAt(LocalDateTime.now());
            }
            // The in-memory flag is set only when this update succeeds for a running task, so the
            // worker stops at its next progress call.
            if (backupTaskMapper.updateById(task) > 0 && !pending) {
                cancelRequested.add(taskId);
            }
            // Reloads the row so the caller sees the stored state, including when a concurrent
            // worker write made this update fail.
            task = requireTask(taskId);
        }
        return toVO(task);
    }

    @Override
    public void deleteTask(String taskId) {
        BackupTask task = requireTask(taskId);
        // Only tasks in a final status can be deleted, so no worker is still writing the row.
        if (!TERMINAL.contains(task.getStatus())) {
            throw new BusinessException(409, "任务仍在运行，不能删除");
        }
        backupTaskMapper.deleteById(taskId);
    }

    private void runTask(String taskId, BackupTaskCreateDTO request) {
        // Reads the current row, so a cancel made while the task waited in the queue is seen by
        // the update below.
        BackupTask task = backupTaskMapper.selectById(taskId);
        if (task == null) {
            return;
        }
        task.setStatus("RUNNING");
        task.setStartedAt(LocalDateTime.now());
        task.setCurrentStep("准备执行");
        task.setUpdatedAt(LocalDateTime.now());
        if (backupTaskMapper.updateById(task) == 0) {
            return; // 启动前已被取消
        }
        // dump and restore call this. Each call writes progress to the row, and a cancel flag or a
        // rejected write ends the task through CancellationException. Progress is capped at 99
        // until finish sets 100; for example, 3 of 4 tables gives 75 and 4 of 4 gives 99.
        ProgressListener listener = (done, total, step) -> {
            task.setCompletedUnits(done);
            task.setSuccessUnits(done);
            task.setTotalUnits(total);
            task.setProgress(total > 0 ? (int) Math.min(99, done * 100 / total) : 0);
            task.setCurrentStep(step);
            task.setUpdatedAt(LocalDateTime.now());
            if (cancelRequested.contains(taskId) || backupTaskMapper.updateById(task) == 0) {
                throw new CancellationException("任务已取消");
            }
        };
        try {
            if ("RESTORE".equals(task.getTaskType())) {
                BackupRecord backup = backupRecordMapper.selectById(task.getBackupId());
                if (backup == null || backup.getFilePath() == null) {
                    throw new BusinessException(404, "备份不存在");
                }
                restore(requireDataSource(task.getDataSourceId()), task.getDatabaseName(),
                        Paths.get(backup.getFilePath()), listener, taskId);
                task.setResultReference(String.valueOf(backup.getId()));
            } else {
                // Include flags that are not set default to true, and compression defaults to
                // false.
                BackupRecord record = runBackup(task.getDataSourceId(), task.getDatabaseName(), request.getName(),
                        request.getBackupType(), !Boolean.FALSE.equals(request.getIncludeData()),
                        !Boolean.FALSE.equals(request.getIncludeStructure()),
                        Boolean.TRUE.equals(request.getCompressed()), listener);
                // runBackup records failures instead of throwing, so the failure is rethrown here
                // to mark the task FAILED.
                if ("failed".equalsIgnoreCase(record.getStatus())) {
                    throw new IllegalStateException(record.getErrorMsg());
                }
                task.setBackupId(record.getId());
                task.setResultReference(String.valueOf(record.getId()));
            }
            finish(task, "COMPLETED", 100, "完成", null);
        } catch (CancellationException e) {
            task.setStatus("CANCELING");
            // A cancelled task keeps the last reported progress instead of 100.
            finish(task, "CANCELED", task.getProgress() == null ? 0 : task.getProgress(), "已取消", null);
        } catch (Exception e) {
            log.error("[backup-task] task failed taskId={}", taskId, e);
            task.setFailedUnits(1L);
            finish(task, "FAILED", task.getProgress() == null ? 0 : task.getProgress(), "失败",
                    e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs however the task ended, so the flag set does not keep entries for finished
            // tasks.
            cancelRequested.remove(taskId);
        }
    }

    private void finish(BackupTask task, String status, int progress, String step, String error) {
        task.setStatus(status);
        task.setProgress(progress);
        task.setCurrentStep(step);
        task.setErrorMessage(error);
        task.setCancelable(false);
        task.setFinishedAt(LocalDateTime.now());
        task.setUpdatedAt(LocalDateTime.now());
        // A rejected write means the row changed in the meantime; unless the task was already
        // ending as CANCELED, it is then ended as CANCELED with a second update.
        if (backupTaskMapper.updateById(task) == 0 && !"CANCELED".equals(status)) {
            // 运行中被请求取消：以取消结束
            task.setStatus("CANCELED");
            task.setCurrentStep("已取消");
            backupTaskMapper.updateById(task);
        }
    }

    // ------------------------------------------------------------------ dump

    @FunctionalInterface
    interface ProgressListener {
        /**
         * done and total count tables for a backup and SQL statements for a restore.
         */
        void onProgress(long done, long total, String step);
    }

    /** 生成转储文件，返回 {表数, 行数}。 */
    private long[] dump(DataSource ds, String database, boolean includeStructure, boolean includeData,
                        Path file, boolean compressed, ProgressListener listener) throws Exception {
        Long dsId = ds.getId();
        String dbType = ds.getDbType();
        // 先取得目标库连接：库不存在或不可达时备份直接失败，而不是得到一个空备份
        try (Connection conn = DynamicDataSource.getDataSource(decrypted(ds), database).getConnection()) {
            conn.setAutoCommit(false); // PostgreSQL 仅在事务内按 fetchSize 游标读取
            try {
                return dump(conn, dsId, dbType, database, includeStructure, includeData, file, compressed, listener);
            } finally {
                // Nothing is written through this connection, so rolling back only ends the read
                // transaction; autocommit is then restored before the connection closes.
                conn.rollback();
                conn.setAutoCommit(true);
            }
        }
    }

    private long[] dump(Connection conn, Long dsId, String dbType, String database, boolean includeStructure,
                        boolean includeData, Path file, boolean compressed, ProgressListener listener) throws Exception {
        // The table list and table details come from metadataService by dsId, not from conn.
        List<String> tables = metadataService.getTables(dsId, database, null);
        Map<String, Set<String>> deps = new LinkedHashMap<>();
        Map<String, TableVO> details = new LinkedHashMap<>();
        for (String table : tables) {
            Set<String> refs = new LinkedHashSet<>();
            TableVO detail = metadataService.getTableDetail(dsId, database, null, table);
            details.put(table, detail);
            if (detail != null && detail.getForeignKeys() != null) {
                for (TableVO.ForeignKeyVO fk : detail.getForeignKeys()) {
                    // Only the referenced table name is kept; repeated references collapse in the
                    // set.
                    if (fk.getReferencedTableName() != null) {
                        refs.add(fk.getReferencedTableName());
                    }
                }
            }
            deps.put(table, refs);
        }
        // Referenced tables come first, so replaying the file creates and fills parent tables
        // before the tables that point to them.
        List<String> ordered = orderByDependencies(tables, deps);
        long total = ordered.size();
        long rows = 0;
        // Opened outside the try-with-resources; closing the writer also closes the gzip and file
        // streams beneath it.
        OutputStream out = Files.newOutputStream(file);
        if (compressed) {
            out = new GZIPOutputStream(out);
        }
        try (Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            w.write("-- Database backup: " + database + " (" + dbType + ")\n");
            w.write("-- Created: " + LocalDateTime.now() + "\n\n");
            // The first progress call comes before any table is written, so a cancel that has
            // already been requested stops the dump here.
            listener.onProgress(0, total, "导出结构");
            if (includeStructure) {
                for (String table : ordered) {
                    String ddl = ddlExportService.exportTableDdl(dsId, database, null, table, true, true);
                    if (ddl == null || ddl.isBlank() || ddl.startsWith("-- Failed") || ddl.startsWith("-- DDL not found")) {
                        // DdlExportService 以注释返回失败，备份不能缺表结构
                        throw new IllegalStateException(ddl == null || ddl.isBlank() ? "无法导出表结构: " + table : ddl);
                    }
                    w.write("-- Structure: " + table + "\n");
                    w.write(ddl.strip());
                    // Every structure block ends with a semicolon, because nextStatement splits
                    // the file on semicolons during a restore.
                    if (!ddl.strip().endsWith(";")) {
                        w.write(";");
                    }
                    w.write("\n\n");
                }
            }
            // done counts tables whether or not data is included, so progress reaches total either
            // way.
            long done = 0;
            for (String table : ordered) {
                if (includeData) {
                    // Copied into effectively final locals so the row callback below can use them.
                    long current = done;
                    String step = "导出数据 " + table;
                    w.write("-- Data: " + table + "\n");
                    // The row callback repeats the last table-level progress, so cancellation is
                    // also checked every ROW_CHECK_INTERVAL rows inside a large table.
                    rows += dumpTableData(conn, dbType, table, w, () -> listener.onProgress(current, total, step));
                    writeSequenceResets(w, dbType, table, details.get(table));
                    w.write("\n");
                }
                done++;
                listener.onProgress(done, total, "已导出表 " + table);
            }
        }
        return new long[]{ordered.size(), rows};
    }

    private long dumpTableData(Connection conn, String dbType, String table, Writer w, Runnable rowCheck)
            throws Exception {
        // The table name and, below, every column label are quoted by the dialect helper.
        String quoted = SqlDialectHelper.q(table, dbType);
        long count = 0;
        try (Statement stmt = conn.createStatement()) {
            // With a fetch size the driver can read rows in batches instead of the whole table;
            // the caller turns off autocommit for this reason.
            stmt.setFetchSize(ROW_CHECK_INTERVAL);
            try (ResultSet rs = stmt.executeQuery("SELECT * FROM " + quoted)) {
                ResultSetMetaData meta = rs.getMetaData();
                // The INSERT head is built once per table and copied for each row.
                StringBuilder head = new StringBuilder("INSERT INTO ").append(quoted).append(" (");
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    head.append(i > 1 ? ", " : "").append(SqlDialectHelper.q(meta.getColumnLabel(i), dbType));
                }
                head.append(") VALUES (");
                while (rs.next()) {
                    StringBuilder sb = new StringBuilder(head);
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        sb.append(i > 1 ? ", " : "").append(sqlLiteral(rs.getObject(i), dbType));
                    }
                    w.write(sb.append(");\n").toString());
                    // The callback runs at rows 1000, 2000 and so on; a 999-row table never
                    // triggers it.
                    if (++count % ROW_CHECK_INTERVAL == 0) {
                        rowCheck.run();
                    }
                }
            }
        }
        return count;
    }

    /** PostgreSQL 系：数据写入后把自增列的序列推到当前最大值，恢复后的新插入不会撞主键。 */
    private static void writeSequenceResets(Writer w, String dbType, String table, TableVO detail) throws IOException {
        // Does nothing for other dialects, or when the table detail or its column list is missing.
        if (!SqlDialectHelper.isPGFamily(dbType) || detail == null || detail.getColumns() == null) {
            return;
        }
        for (TableVO.ColumnVO col : detail.getColumns()) {
            if (Boolean.TRUE.equals(col.getAutoIncrement())) {
                String c = SqlDialectHelper.q(col.getColumnName(), dbType);
                // Writes one setval per auto-increment column; HAVING makes the SELECT return no
                // row, and so call nothing, when the table is empty.
                w.write("SELECT setval(pg_get_serial_sequence(" + sqlLiteral(SqlDialectHelper.q(table, dbType), dbType)
                        + ", " + sqlLiteral(col.getColumnName(), dbType) + "), MAX(" + c + ")) FROM "
                        + SqlDialectHelper.q(table, dbType) + " HAVING MAX(" + c + ") IS NOT NULL;\n");
            }
        }
    }

    /**
     * 按外键依赖排序：被引用的表在前；自引用忽略，循环依赖的表按原顺序追加在最后。
     */
    static List<String> orderByDependencies(List<String> tables, Map<String, Set<String>> deps) {
        List<String> ordered = new ArrayList<>();
        Set<String> placed = new LinkedHashSet<>();
        Map<String, String> byLower = new LinkedHashMap<>();
        // References match by lower-cased name; a reference to a table outside the list finds no
        // entry and is ignored.
        tables.forEach(t -> byLower.put(t.toLowerCase(Locale.ROOT), t));
        boolean progress = true;
        // Passes repeat until one places nothing; for example, tables [a, b, c] with a→b and b→c
        // place c in pass one, b in pass two and a in pass three, giving [c, b, a].
        while (progress && ordered.size() < tables.size()) {
            progress = false;
            for (String table : tables) {
                if (placed.contains(table)) {
                    continue;
                }
                boolean ready = true;
                for (String ref : deps.getOrDefault(table, Set.of())) {
                    String target = byLower.get(ref.toLowerCase(Locale.ROOT));
                    if (target != null && !target.equals(table) && !placed.contains(target)) {
                        ready = false;
                        break;
                    }
                }
                if (ready) {
                    ordered.add(table);
                    placed.add(table);
                    progress = true;
                }
            }
        }
        // Tables caught in a cycle, such as a→b with b→a, are appended in input order.
        for (String table : tables) {
            if (!placed.contains(table)) {
                ordered.add(table);
            }
        }
        return ordered;
    }

    /** 把 JDBC 取出的值写成对应方言的 SQL 字面量。 */
    static String sqlLiteral(Object value, String dbType) {
        if (value == null) {
            return "NULL";
        }
        boolean mysql = SqlDialectHelper.isMySQLFamily(dbType);
        if (value instanceof Boolean b) {
            // MySQL-family databases get 1 or 0, others TRUE or FALSE.
            return mysql ? (b ? "1" : "0") : (b ? "TRUE" : "FALSE");
        }
        if (value instanceof Number) {
            String text = value.toString();
            // Non-finite floating values are written as quoted text, such as 'NaN' or '-Infinity'.
            if (text.equals("NaN") || text.contains("Infinity")) {
                return "'" + text + "'";
            }
            return text;
        }
        if (value instanceof byte[] bytes) {
            String hex = HexFormat.of().formatHex(bytes);
            // For example, bytes 0x01 0xAB become X'01ab' for MySQL and '\x01ab' elsewhere.
            return mysql ? "X'" + hex + "'" : "'\\x" + hex + "'";
        }
        String text;
        // A java.sql.Array is turned into text through toString, falling back to String.valueOf if
        // that throws.
        if (value instanceof java.sql.Array array) {
            try {
                text = array.toString();
            } catch (Exception e) {
                text = String.valueOf(value);
            }
        } else {
            text = value.toString();
        }
        // Single quotes are doubled for every dialect and backslashes only for MySQL; for example,
        // it's becomes 'it''s'.
        text = text.replace("'", "''");
        if (mysql) {
            text = text.replace("\\", "\\\\");
        }
        return "'" + text + "'";
    }

    // ------------------------------------------------------------------ restore

    private void restore(DataSource ds, String database, Path file, ProgressListener listener, String taskId)
            throws Exception {
        // The same flag tells nextStatement whether backslash escapes apply inside quotes,
        // matching how sqlLiteral wrote the file.
        boolean mysql = SqlDialectHelper.isMySQLFamily(ds.getDbType());
        long total;
        // The first pass only counts statements so progress has a total; the file is read twice.
        try (Reader reader = openDump(file)) {
            total = 0;
            while (nextStatement(reader, mysql) != null) {
                total++;
            }
        }
        javax.sql.DataSource target = DynamicDataSource.getDataSource(decrypted(ds), database);
        long done = 0;
        // The first failing statement stops the restore, and its number and up to 200 characters
        // of its SQL go into the error.
        try (Reader reader = openDump(file); Connection conn = target.getConnection();
             Statement stmt = conn.createStatement()) {
            listener.onProgress(0, total, "恢复中");
            String sql;
            while ((sql = nextStatement(reader, mysql)) != null) {
                try {
                    stmt.execute(sql);
                } catch (Exception e) {
                    String head = sql.length() > 200 ? sql.substring(0, 200) + "..." : sql;
                    throw new IllegalStateException("执行第 " + (done + 1) + " 条语句失败: " + e.getMessage()
                            + " SQL: " + head, e);
                }
                done++;
                // The full progress call, which writes the task row and checks cancellation, runs
                // every 100 statements and at the last one; between those only the in-memory flag
                // is checked.
                if (done % 100 == 0 || done == total) {
                    listener.onProgress(done, total, "已执行 " + done + "/" + total + " 条语句");
                } else if (cancelRequested.contains(taskId)) {
                    throw new CancellationException("任务已取消");
                }
            }
        }
    }

    private Reader openDump(Path file) throws IOException {
        InputStream in = Files.newInputStream(file);
        // Compression is detected by the .gz ending, the same suffix runBackup gives compressed
        // files.
        if (file.getFileName().toString().endsWith(".gz")) {
            in = new GZIPInputStream(in);
        }
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * 读出下一条语句（不含结尾分号），跳过注释；引号内的分号与注释符不断句。返回 null 表示结束。
     */
    static String nextStatement(Reader reader, boolean backslashEscapes) throws IOException {
        // For example, "INSERT INTO t VALUES ('a;b'); -- note\nSELECT 1;" yields INSERT INTO t
        // VALUES ('a;b') on the first call and SELECT 1 on the second, then null.
        StringBuilder sb = new StringBuilder();
        int c;
        char quote = 0;
        while ((c = reader.read()) != -1) {
            char ch = (char) c;
            if (quote != 0) {
                sb.append(ch);
                // With backslash escapes on, the character after a backslash inside single quotes
                // is copied without ending the quote, so 'a\'b' stays one literal.
                if (ch == '\\' && backslashEscapes && quote == '\'') {
                    int n = reader.read();
                    if (n != -1) {
                        sb.append((char) n);
                    }
                } else if (ch == quote) {
                    quote = 0; // 双写引号会再次进入引号状态，结果相同
                }
                continue;
            }
            if (ch == '\'' || ch == '"' || ch == '`') {
                quote = ch;
                sb.append(ch);
            } else if (ch == '-' && sb.length() > 0 && sb.charAt(sb.length() - 1) == '-') {
                sb.setLength(sb.length() - 1);
                while ((c = reader.read()) != -1 && c != '\n') {
                    // 行注释
                }
                sb.append('\n');
            } else if (ch == '*' && sb.length() > 0 && sb.charAt(sb.length() - 1) == '/') {
                sb.setLength(sb.length() - 1);
                int prev = 0;
                while ((c = reader.read()) != -1 && !(prev == '*' && c == '/')) {
                    prev = c;
                }
            } else if (ch == ';') {
                // Empty statements, such as the one between ";;", are skipped instead of returned.
                if (!sb.toString().isBlank()) {
                    return sb.toString().strip();
                }
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        // Trailing text without a semicolon is still returned as the last statement.
        return sb.toString().isBlank() ? null : sb.toString().strip();
    }

    // ------------------------------------------------------------------ helpers

    private DataSource requireDataSource(Long dataSourceId) {
        DataSource ds = dataSourceId == null ? null : dataSourceMapper.selectById(dataSourceId);
        if (ds == null) {
            throw new BusinessException("数据源不存在");
        }
        return ds;
    }

    /**
     * Works on a copy, so the decrypted password is not set on the entity that was passed in.
     */
    private DataSource decrypted(DataSource ds) {
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(ds, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(ds.getPassword()));
        return copy;
    }

    private BackupTask requireTask(String taskId) {
        BackupTask task = backupTaskMapper.selectById(taskId);
        if (task == null) {
            throw new BusinessException(404, "备份任务不存在");
        }
        return task;
    }

    private Path backupDir() {
        // A relative output-dir resolves against the process working directory.
        return Paths.get(outputDir).toAbsolutePath().normalize();
    }

    private static String safeName(String name) {
        // For example, my-db.v2 stays as it is and shop/db 1 becomes shop_db_1.
        return name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.warn("[backup] delete file failed path={}", file, e);
        }
    }

    private BackupTaskVO toVO(BackupTask task) {
        return BackupTaskVO.builder()
                .taskId(task.getTaskId())
                .taskType(task.getTaskType())
                .title(task.getTitle())
                .dataSourceId(task.getDataSourceId())
                .databaseName(task.getDatabaseName())
                .backupId(task.getBackupId())
                .status(task.getStatus())
                .progress(task.getProgress())
                .currentStep(task.getCurrentStep())
                .completedUnits(task.getCompletedUnits())
                .totalUnits(task.getTotalUnits())
                .successUnits(task.getSuccessUnits())
                .failedUnits(task.getFailedUnits())
                .resultReference(task.getResultReference())
                .errorMessage(task.getErrorMessage())
                .cancelable(task.getCancelable())
                .createdAt(task.getCreatedAt())
                .startedAt(task.getStartedAt())
                .finishedAt(task.getFinishedAt())
                .updatedAt(task.getUpdatedAt())
                .build();
    }
}
