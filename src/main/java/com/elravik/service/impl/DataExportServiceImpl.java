/*
 * Runs database exports as background jobs. A request is validated and turned into an
 * ExportContext with a JdbcTemplate, database type and query text. A COUNT over that query sizes
 * the job, and a task row is inserted before the work goes to a two-thread pool. The worker
 * streams the ResultSet into CSV, JSONL, INSERT statements or XLSX, optionally as numbered entries
 * of one zip, while an in-memory RunningExportTask holds live progress that is written to the task
 * table about once per 1000 rows or second. Reads prefer that live state and fall back to the
 * table.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.elravik.common.BusinessException;
import com.elravik.common.DbContextSwitcher;
import com.elravik.common.SqlDialectHelper;
import com.elravik.config.DataExportSchemaInitializer;
import com.elravik.config.DynamicDataSource;
import com.elravik.config.SqlSafetyConfig;
import com.elravik.dto.DataExportRequest;
import com.elravik.entity.DataExportTask;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.mapper.DataExportTaskMapper;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataExportService;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.SqlSafetyGuardService;
import com.elravik.utils.SqlIdentifierUtils;
import com.elravik.utils.TemporalFormatter;
import com.elravik.vo.DataExportEstimateVO;
import com.elravik.vo.DataExportTaskVO;
import com.elravik.vo.PageResult;
import com.elravik.vo.SqlSafetyCheckVO;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** 数据导出服务：估算行数、创建异步导出任务并管理导出文件。 */
@Slf4j
@Lazy(false)
@Service
public class DataExportServiceImpl implements DataExportService {

    /**
     * Only the start of the cleaned SQL is checked, so text passes when its first word is SELECT,
     * WITH, VALUES or TABLE in any case; the \b keeps a word such as SELECTED from matching.
     */
    private static final Pattern READONLY_QUERY_PATTERN = Pattern.compile(
            "^\\s*(SELECT|WITH|VALUES|TABLE)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * One less than the 1,048,576 rows an Excel sheet holds, leaving room for the header row;
     * resolveSplitRows caps XLSX parts to this value.
     */
    private static final int XLSX_SHEET_DATA_ROW_LIMIT = 1_048_575;
    /**
     * Progress is written to the task table once this many rows have passed since the last write,
     * or once PROGRESS_UPDATE_MS_INTERVAL milliseconds have passed, whichever comes first.
     */
    private static final long PROGRESS_UPDATE_ROW_INTERVAL = 1000L;
    private static final long PROGRESS_UPDATE_MS_INTERVAL = 1000L;

    private final DataExportSchemaInitializer schemaInitializer;
    private final DataExportTaskMapper dataExportTaskMapper;
    private final DataSourceMapper dataSourceMapper;
    private final DataSourcePasswordCrypto passwordCrypto;
    private final SqlSafetyGuardService sqlSafetyGuardService;
    private final SqlSafetyConfig sqlSafetyConfig;
    /**
     * Live tasks keyed by task id; worker threads remove entries while request threads read them,
     * hence the concurrent map. An entry exists only from createTask until runExport finishes.
     */
    private final Map<String, RunningExportTask> tasks = new ConcurrentHashMap<>();
    /**
     * At most two exports run at the same time; further submissions wait in the pool's queue while
     * their rows stay PENDING.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Inclusive row limit for the STANDARD channel, and the point above which estimate recommends
     * BIG_DATA.
     */
    @Value("${data.export.ordinary-threshold-rows:100000}")
    private long ordinaryThresholdRows;

    /**
     * Inclusive row limit for the BIG_DATA channel, checked against the effective row count rather
     * than the raw estimate.
     */
    @Value("${data.export.big-max-rows:5000000}")
    private long bigMaxRows;

    /**
     * Created on demand by createTaskFile and resolved to an absolute, normalized path there.
     */
    @Value("${data.export.output-dir:./data/exports}")
    private String outputDir;

    /**
     * Only used by toVO to compute retainedUntil; zero or less leaves that value null.
     */
    @Value("${data.export.retention-days:7}")
    private int retentionDays;

    @PostConstruct
    public void initialize() {
        schemaInitializer.initialize();
        // Any row still PENDING or RUNNING belongs to a worker and in-memory entry that no longer
        // exist, so it is closed as FAILED with a finish time; otherwise it would look busy
        // forever and deleteTask would refuse it.
        DataExportTask update = new DataExportTask();
        update.setStatus("FAILED");
        update.setMessage("服务重启，导出任务已中断");
        update.setFinishTime(LocalDateTime.now());
        update.setUpdateTime(LocalDateTime.now());
        dataExportTaskMapper.update(update, new LambdaUpdateWrapper<DataExportTask>()
                .in(DataExportTask::getStatus, List.of("PENDING", "RUNNING")));
    }

    @Override
    /** 估算导出行数并给出导出通道建议。 */
    public DataExportEstimateVO estimate(DataExportRequest request) {
        ExportContext ctx = buildContext(request);
        // Runs the same COUNT wrapper that createTask uses. The comparisons are inclusive: with
        // the default threshold, 100,000 rows gives STANDARD and 100,001 gives BIG_DATA.
        long rows = ctx.jdbcTemplate.queryForObject(buildCountSql(ctx), Long.class);
        return DataExportEstimateVO.builder()
                .estimatedRows(rows)
                .ordinaryThresholdRows(ordinaryThresholdRows)
                .ordinaryExportSupported(rows <= ordinaryThresholdRows)
                .channelRecommendation(rows <= ordinaryThresholdRows ? "STANDARD" : "BIG_DATA")
                .message(rows <= ordinaryThresholdRows
                        ? "Rows are within the ordinary export threshold."
                        : "Rows exceed the ordinary export threshold. Use big data export.")
                .build();
    }

    @Override
    /** 创建导出任务记录并提交异步执行。 */
    public DataExportTaskVO createTask(DataExportRequest request) {
        ExportContext ctx = buildContext(request);
        // The count runs on the request thread, so errors from buildContext or the COUNT reach the
        // caller before any task row is inserted.
        long estimatedRows = ctx.jdbcTemplate.queryForObject(buildCountSql(ctx), Long.class);
        // maxRows only lowers the target: an estimate of 1,200 with maxRows 500 gives 500, and the
        // worker stops after that many rows.
        long effectiveRows = resolveEffectiveRows(request, estimatedRows);
        String channel = normalizeChannel(request.getChannel());
        // Limits are checked against the effective count, so a large table can still use STANDARD
        // when maxRows brings it under the threshold.
        if ("STANDARD".equals(channel) && effectiveRows > ordinaryThresholdRows) {
            throw new BusinessException("Standard export supports up to " + ordinaryThresholdRows
                    + " rows. Please use big data export.");
        }
        if ("BIG_DATA".equals(channel) && effectiveRows > bigMaxRows) {
            throw new BusinessException("Big data export supports up to " + bigMaxRows
                    + " rows. Please narrow the SQL range or adjust data.export.big-max-rows.");
        }

        // A 32-character hex id with the dashes removed; it also prefixes the output file name.
        String taskId = UUID.randomUUID().toString().replace("-", "");
        DataExportTask record = buildTaskRecord(taskId, request, ctx, channel, effectiveRows);
        // Inserted before submission so getTask and listTasks can find the row even if the worker
        // has not started yet.
        dataExportTaskMapper.insert(record);
        RunningExportTask task = new RunningExportTask();
        // The request is copied so the worker does not see later changes to the caller's object.
        task.request = copyRequest(request);
        task.context = ctx;
        task.record = record;
        task.vo = toVO(record);
        // Registered before submit: runExport removes the entry in its finally block, and putting
        // it afterwards could leave a stale entry if a short export finished first.
        tasks.put(taskId, task);
        executor.submit(() -> runExport(taskId, task));
        return task.vo;
    }

    @Override
    /** 分页列出导出任务。 */
    public PageResult<DataExportTaskVO> listTasks(String status, Long dataSourceId, String keyword, int page, int pageSize) {
        // Out-of-range paging falls back to page 1 and 20 rows per page.
        if (page < 1) page = 1;
        if (pageSize < 1 || pageSize > 100) pageSize = 20;

        LambdaQueryWrapper<DataExportTask> wrapper = new LambdaQueryWrapper<>();
        if (status != null && !status.isBlank()) {
            // The status filter is case-insensitive through upper-casing, matching the upper-case
            // values this class writes.
            wrapper.eq(DataExportTask::getStatus, status.trim().toUpperCase(Locale.ROOT));
        }
        if (dataSourceId != null) {
            wrapper.eq(DataExportTask::getDataSourceId, dataSourceId);
        }
        if (keyword != null && !keyword.isBlank()) {
            String q = keyword.trim();
            // The keyword matches file name, table name or SQL preview; grouping it inside and()
            // keeps the OR chain from widening the status and data-source filters.
            wrapper.and(w -> w.like(DataExportTask::getFileName, q)
                    .or().like(DataExportTask::getTableName, q)
                    .or().like(DataExportTask::getSqlPreview, q));
        }

        // Counted before the order and LIMIT are added, so total covers all matches rather than
        // one page.
        Long total = dataExportTaskMapper.selectCount(wrapper);
        wrapper.orderByDesc(DataExportTask::getCreateTime);

        // Example: page 3 with pageSize 20 gives LIMIT 20 OFFSET 40.
        int offset = (page - 1) * pageSize;
        wrapper.last("LIMIT " + pageSize + " OFFSET " + offset);
        List<DataExportTaskVO> records = dataExportTaskMapper.selectList(wrapper)
                .stream().map(this::toVO).toList();
        return PageResult.of(records, total, page, pageSize);
    }

    @Override
    /** 读取导出任务，优先返回运行中的任务状态。 */
    public DataExportTaskVO getTask(String taskId) {
        // The in-memory view is preferred because the table is only updated about every 1000 rows
        // or second during a run; once the worker finishes the entry is gone and the stored row is
        // current.
        RunningExportTask task = tasks.get(taskId);
        if (task != null) return task.vo;
        DataExportTask record = dataExportTaskMapper.selectById(taskId);
        if (record == null) {
            throw new BusinessException(404, "导出任务不存在: " + taskId);
        }
        return toVO(record);
    }

    @Override
    /** 读取已完成导出任务的文件路径。 */
    public Path getTaskFile(String taskId) {
        // Always reads the table, and requires SUCCESS, a stored path and a file still on disk;
        // any miss gives the same 404.
        DataExportTask record = dataExportTaskMapper.selectById(taskId);
        if (record == null) {
            throw new BusinessException(404, "导出任务不存在: " + taskId);
        }
        Path file = record.getFilePath() == null ? null : Paths.get(record.getFilePath());
        if (!"SUCCESS".equals(record.getStatus()) || file == null || !Files.exists(file)) {
            throw new BusinessException(404, "导出文件尚未生成完成");
        }
        return file;
    }

    @Override
    /** 删除未在运行的导出任务及其文件。 */
    public void deleteTask(String taskId) {
        // For a live task the in-memory record is checked, since its status may be ahead of the
        // stored row.
        RunningExportTask running = tasks.get(taskId);
        DataExportTask record = running != null ? running.record : dataExportTaskMapper.selectById(taskId);
        if (record == null) {
            throw new BusinessException(404, "导出任务不存在: " + taskId);
        }
        // PENDING and RUNNING tasks are refused with 409 because the worker still owns the file
        // and keeps updating the row.
        if ("PENDING".equals(record.getStatus()) || "RUNNING".equals(record.getStatus())) {
            throw new BusinessException(409, "正在运行的导出任务不能删除");
        }
        // A failed file delete is only logged; the row is still deleted afterwards.
        if (record.getFilePath() != null && !record.getFilePath().isBlank()) {
            try {
                Files.deleteIfExists(Paths.get(record.getFilePath()));
            } catch (IOException e) {
                log.warn("[data-export] delete file failed taskId={} path={}", taskId, record.getFilePath(), e);
            }
        }
        dataExportTaskMapper.deleteById(taskId);
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts running workers and drops queued ones; rows they leave as PENDING or RUNNING
        // are marked FAILED by initialize on the next start.
        executor.shutdownNow();
    }

    /**
     * Worker body: moves the task to RUNNING, decides format, part size and zip mode, creates the
     * output file, streams rows through exportQuery, then records SUCCESS or FAILED. Both outcomes
     * copy the vo onto the record and persist it, and the finally block always removes the live
     * entry so later reads go to the table.
     */
    private void runExport(String taskId, RunningExportTask task) {
        try {
            task.vo.setStatus("RUNNING");
            task.record.setStatus("RUNNING");
            task.record.setUpdateTime(LocalDateTime.now());
            dataExportTaskMapper.updateById(task.record);
            task.vo.setMessage("正在导出");
            task.record.setMessage(task.vo.getMessage());
            dataExportTaskMapper.updateById(task.record);
            // Format, split size and zip choice are recomputed with the same helpers as
            // buildTaskRecord, using the stored effective row count, so they agree with the file
            // name chosen at creation.
            String format = normalizeFormat(task.request.getFormat());
            long totalRows = task.vo.getTotalRows();
            int splitRows = resolveSplitRows(task.request, format);
            boolean zip = shouldZip(task.request, format, totalRows, splitRows);
            String baseName = safeFileBaseName(task.request.getFileName(), task.context);
            String extension = zip ? ".zip" : "." + extensionFor(format);
            // buildTaskRecord already set a file name, so this only fills one in when that name is
            // blank.
            if (task.vo.getFileName() == null || task.vo.getFileName().isBlank()) {
                task.vo.setFileName(baseName + extension);
                task.record.setFileName(task.vo.getFileName());
            }
            // The path is stored before rows are written so a failed run still records where its
            // partial file is.
            task.file = createTaskFile(taskId, task.vo.getFileName());
            task.record.setFilePath(task.file.toString());
            dataExportTaskMapper.updateById(task.record);

            exportQuery(task, format, splitRows, zip, baseName);

            // Size is read after exportQuery returns, when every writer has closed. Progress jumps
            // to 100 only here; markRow never goes above 99.
            task.vo.setFileSize(Files.size(task.file));
            task.vo.setProgress(100);
            task.vo.setStatus("SUCCESS");
            task.vo.setMessage("导出完成");
            task.vo.setDownloadUrl("/api/data-export/download/" + taskId);
            task.vo.setFinishTime(LocalDateTime.now());
            syncRecordFromVo(task);
            dataExportTaskMapper.updateById(task.record);
        } catch (Exception e) {
            log.error("[data-export] task failed taskId={}", taskId, e);
            task.vo.setStatus("FAILED");
            // The exception message is shown to users, with a generic text when it has none. A
            // partly written file is left in place.
            task.vo.setMessage(e.getMessage() != null ? e.getMessage() : "导出失败");
            task.vo.setFinishTime(LocalDateTime.now());
            syncRecordFromVo(task);
            dataExportTaskMapper.updateById(task.record);
        } finally {
            tasks.remove(taskId);
        }
    }

    /**
     * Runs the export query on one connection from the context's JdbcTemplate and hands the
     * ResultSet to the writer for the format; the default branch writes CSV.
     */
    private void exportQuery(RunningExportTask task, String format, int splitRows, boolean zip, String baseName) {
        task.context.jdbcTemplate.execute((Connection con) -> {
            // PostgreSQL-style drivers only honor the fetch size inside a transaction, so
            // auto-commit is turned off for them and restored in the finally block before the
            // connection is released.
            boolean oldAutoCommit = con.getAutoCommit();
            if (isCursorFriendly(task.context.dbType)) {
                con.setAutoCommit(false);
            }
            // Forward-only and read-only so the driver can stream rows instead of holding the
            // whole result.
            try (Statement stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                configureStatement(stmt, task.request, task.context.dbType);
                try (ResultSet rs = stmt.executeQuery(task.context.querySql)) {
                    try {
                        switch (format) {
                            case "XLSX" -> exportXlsx(rs, task, splitRows, zip, baseName);
                            case "JSONL" -> exportJsonl(rs, task, splitRows, zip, baseName);
                            case "INSERT_SQL" -> exportInsertSql(rs, task, splitRows, zip, baseName);
                            default -> exportCsv(rs, task, splitRows, zip, baseName);
                        }
                    } catch (Exception e) {
                        // The writers throw checked Exception, which the ConnectionCallback cannot
                        // declare, so they are wrapped; the wrapper's message is the cause's
                        // toString, so runExport records a message that starts with the cause's
                        // class name.
                        throw new IllegalStateException(e);
                    }
                }
            } finally {
                if (isCursorFriendly(task.context.dbType)) {
                    con.setAutoCommit(oldAutoCommit);
                }
            }
            return null;
        });
    }

    /**
     * Writes CSV either to one plain file or, in zip mode, to entries of splitRows rows each named
     * baseName_N.csv; every entry repeats the header when headers are on.
     */
    private void exportCsv(ResultSet rs, RunningExportTask task, int splitRows, boolean zip, String baseName) throws Exception {
        List<String> columns = columns(rs.getMetaData());
        if (zip) {
            try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(task.file), StandardCharsets.UTF_8)) {
                CsvZipPart part = null;
                long rowsInPart = 0;
                int partNo = 0;
                // rs.next() runs before the row cap check, so after totalRows rows one more row is
                // fetched and dropped. The cap also ends the export at maxRows, or at the count
                // taken at creation if the table has since grown.
                while (rs.next() && canExportMore(task)) {
                    // A new entry opens on the first row and whenever the current one is full:
                    // 250,000 rows with splitRows 100,000 give _1 and _2 with 100,000 each and _3
                    // with 50,000.
                    if (part == null || rowsInPart >= splitRows) {
                        if (part != null) part.closeEntry();
                        partNo++;
                        part = new CsvZipPart(zos, baseName + "_" + partNo + ".csv");
                        rowsInPart = 0;
                        if (includeHeader(task.request)) part.writeLine(columns);
                    }
                    part.writeLine(rowValues(rs, columns.size()));
                    rowsInPart++;
                    markRow(task);
                }
                // An empty result still yields one entry, holding only the header if enabled, so
                // the zip is never empty.
                if (part == null) {
                    part = new CsvZipPart(zos, baseName + "_1.csv");
                    if (includeHeader(task.request)) part.writeLine(columns);
                }
                part.closeEntry();
            }
            return;
        }

        // In the plain-file path the header is written even when there are no rows.
        try (BufferedWriter writer = Files.newBufferedWriter(task.file, StandardCharsets.UTF_8)) {
            if (includeHeader(task.request)) writeCsvLine(writer, columns);
            while (rs.next() && canExportMore(task)) {
                writeCsvLine(writer, rowValues(rs, columns.size()));
                markRow(task);
            }
        }
    }

    /**
     * Same part rotation as exportCsv, one JSON object per line and no header; an empty result
     * gives an empty _1.jsonl entry.
     */
    private void exportJsonl(ResultSet rs, RunningExportTask task, int splitRows, boolean zip, String baseName) throws Exception {
        List<String> columns = columns(rs.getMetaData());
        if (zip) {
            try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(task.file), StandardCharsets.UTF_8)) {
                JsonZipPart part = null;
                long rowsInPart = 0;
                int partNo = 0;
                while (rs.next() && canExportMore(task)) {
                    if (part == null || rowsInPart >= splitRows) {
                        if (part != null) part.closeEntry();
                        partNo++;
                        part = new JsonZipPart(zos, baseName + "_" + partNo + ".jsonl");
                        rowsInPart = 0;
                    }
                    part.writeLine(buildJsonLine(columns, rowValues(rs, columns.size())));
                    rowsInPart++;
                    markRow(task);
                }
                if (part == null) part = new JsonZipPart(zos, baseName + "_1.jsonl");
                part.closeEntry();
            }
            return;
        }

        try (BufferedWriter writer = Files.newBufferedWriter(task.file, StandardCharsets.UTF_8)) {
            while (rs.next() && canExportMore(task)) {
                writer.write(buildJsonLine(columns, rowValues(rs, columns.size())));
                writer.newLine();
                markRow(task);
            }
        }
    }

    /**
     * Emits one INSERT statement per row. The target is the request's table name, or export_result
     * for SQL-sourced exports, quoted for the dialect; the schema is not included.
     */
    private void exportInsertSql(ResultSet rs, RunningExportTask task, int splitRows, boolean zip, String baseName) throws Exception {
        List<String> columns = columns(rs.getMetaData());
        String table = SqlIdentifierUtils.quoteId(
                task.request.getTableName() != null && !task.request.getTableName().isBlank()
                        ? task.request.getTableName()
                        : "export_result",
                task.context.dbType);
        if (zip) {
            try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(task.file), StandardCharsets.UTF_8)) {
                // JsonZipPart just writes lines, so it carries the .sql entries too.
                JsonZipPart part = null;
                long rowsInPart = 0;
                int partNo = 0;
                while (rs.next() && canExportMore(task)) {
                    if (part == null || rowsInPart >= splitRows) {
                        if (part != null) part.closeEntry();
                        partNo++;
                        part = new JsonZipPart(zos, baseName + "_" + partNo + ".sql");
                        rowsInPart = 0;
                    }
                    part.writeLine(buildInsertLine(table, columns, rowValues(rs, columns.size()), task.context.dbType));
                    rowsInPart++;
                    markRow(task);
                }
                if (part == null) part = new JsonZipPart(zos, baseName + "_1.sql");
                part.closeEntry();
            }
            return;
        }

        try (BufferedWriter writer = Files.newBufferedWriter(task.file, StandardCharsets.UTF_8)) {
            while (rs.next() && canExportMore(task)) {
                writer.write(buildInsertLine(table, columns, rowValues(rs, columns.size()), task.context.dbType));
                writer.newLine();
                markRow(task);
            }
        }
    }

    /**
     * Fills SXSSF workbooks. In zip mode each part becomes one .xlsx entry, written only when the
     * next part starts or the rows end; without zip a single workbook is filled and then written
     * to task.file.
     */
    private void exportXlsx(ResultSet rs, RunningExportTask task, int splitRows, boolean zip, String baseName) throws Exception {
        List<String> columns = columns(rs.getMetaData());
        if (zip) {
            try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(task.file), StandardCharsets.UTF_8)) {
                XlsxPart part = null;
                long rowsInPart = 0;
                int partNo = 0;
                while (rs.next() && canExportMore(task)) {
                    if (part == null || rowsInPart >= splitRows) {
                        // The previous workbook is written and disposed before the next one
                        // starts, so at most one workbook is open at a time.
                        if (part != null) part.writeToZip(zos);
                        partNo++;
                        part = new XlsxPart(baseName + "_" + partNo + ".xlsx", columns, includeHeader(task.request));
                        rowsInPart = 0;
                    }
                    part.writeRow(rowValues(rs, columns.size()));
                    rowsInPart++;
                    markRow(task);
                }
                if (part == null) part = new XlsxPart(baseName + "_1.xlsx", columns, includeHeader(task.request));
                part.writeToZip(zos);
            }
            return;
        }

        // Reached only when shouldZip said no, meaning totalRows fits in splitRows, which for XLSX
        // is at most XLSX_SHEET_DATA_ROW_LIMIT, so header plus data fit one sheet.
        XlsxPart part = new XlsxPart(baseName + ".xlsx", columns, includeHeader(task.request));
        while (rs.next() && canExportMore(task)) {
            part.writeRow(rowValues(rs, columns.size()));
            markRow(task);
        }
        part.writeToFile(task.file);
    }

    /**
     * Validates the request, loads the data source and opens a JdbcTemplate for it; the result
     * serves both the count and the export.
     */
    private ExportContext buildContext(DataExportRequest request) {
        validateRequest(request);
        DataSource ds = dataSourceMapper.selectById(request.getDataSourceId());
        if (ds == null) throw new BusinessException("数据源不存在");
        DbTypeEnum dbEnum = DbTypeEnum.fromName(ds.getDbType());
        if (dbEnum.isNoSql()) {
            throw new BusinessException("当前导出功能暂不支持 NoSQL 数据源");
        }
        // The password is decrypted into a copy so the loaded entity keeps its stored value.
        DataSource decrypted = new DataSource();
        BeanUtils.copyProperties(ds, decrypted);
        decrypted.setPassword(passwordCrypto.decryptIfPresent(ds.getPassword()));
        // A database name is passed on only when the type's schema strategy is not FLAT; for
        // CATALOG_THEN_SCHEMA it is also dropped when it equals the schema name.
        String targetDb = request.getDatabaseName() != null && !request.getDatabaseName().isBlank()
                && dbEnum.getSchemaStrategy() != DbTypeEnum.SchemaStrategy.FLAT
                ? request.getDatabaseName()
                : null;
        if (targetDb != null
                && dbEnum.getSchemaStrategy() == DbTypeEnum.SchemaStrategy.CATALOG_THEN_SCHEMA
                && targetDb.equals(request.getSchemaName())) {
            targetDb = null;
        }
        // Connection and SQL building failures are all reported as one
        // BusinessException carrying the cause's message.
        try {
            JdbcTemplate jdbcTemplate = DbContextSwitcher.onContext(DynamicDataSource.getJdbcTemplate(decrypted, targetDb),
                    ds.getDbType(), null, request.getSchemaName());
            String querySql = buildQuerySql(request, ds.getDbType());
            return new ExportContext(jdbcTemplate, ds.getDbType(), querySql);
        } catch (Exception e) {
            throw new BusinessException("创建导出连接失败: " + e.getMessage(), e);
        }
    }

    /**
     * Checks run in order: data source id, then a table name for TABLE or SQL text otherwise, then
     * the read-only prefix, then the SQL guard when enabled. TABLE requests skip the SQL checks
     * because their query is built from the name.
     */
    private void validateRequest(DataExportRequest request) {
        if (request == null || request.getDataSourceId() == null) {
            throw new BusinessException("请选择数据源");
        }
        // Anything other than TABLE, including null, is treated as SQL.
        String sourceType = normalizeSourceType(request.getSourceType());
        if ("TABLE".equals(sourceType)) {
            if (request.getTableName() == null || request.getTableName().isBlank()) {
                throw new BusinessException("请选择导出表");
            }
            return;
        }
        if (request.getSql() == null || request.getSql().isBlank()) {
            throw new BusinessException("请输入导出 SQL");
        }
        String sql = cleanSql(request.getSql());
        if (!READONLY_QUERY_PATTERN.matcher(sql).find()) {
            throw new BusinessException("全量导出只允许只读查询 SQL");
        }
        // The guard takes the database type, so the data source is looked up here too; a missing
        // one passes a null type. A rejection is a 403 carrying the guard's reason.
        if (sqlSafetyConfig.isGuardEnabled()) {
            DataSource ds = dataSourceMapper.selectById(request.getDataSourceId());
            String dbType = ds != null ? ds.getDbType() : null;
            SqlSafetyCheckVO safety = sqlSafetyGuardService.inspect(sql, dbType);
            if (!safety.isSafe()) {
                throw new BusinessException(403, "[安全守卫] " + safety.getReason());
            }
        }
    }

    private String buildQuerySql(DataExportRequest request, String dbType) {
        // TABLE exports read every column of the qualified table; SQL exports run the cleaned text
        // as given.
        if ("TABLE".equals(normalizeSourceType(request.getSourceType()))) {
            return "SELECT * FROM " + qualifiedTableName(request, dbType);
        }
        return cleanSql(request.getSql());
    }

    /** 把导出查询包装为计数 SQL。 */
    private String buildCountSql(ExportContext ctx) {
        String inner = ctx.querySql;
        // Example: SELECT a FROM t ORDER BY a; becomes SELECT COUNT(*) FROM (SELECT a FROM t)
        // export_count on SQL Server; other types keep the ORDER BY inside the subquery.
        if (ctx.dbType != null && ctx.dbType.toUpperCase(Locale.ROOT).contains("SQLSERVER")) {
            inner = stripTrailingOrderBy(inner);
        }
        return "SELECT COUNT(*) FROM (" + inner + ") export_count";
    }

    /** 去掉末尾的 ORDER BY 子句，避免 SQL Server 计数子查询执行失败。 */
    private String stripTrailingOrderBy(String sql) {
        // The trailing semicolon is removed first so both patterns can anchor at the end.
        String trimmed = sql == null ? "" : sql.trim();
        if (trimmed.endsWith(";")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
        }
        // First case: ORDER BY right after a closing parenthesis with no parentheses after it; the
        // cut keeps that parenthesis, so (SELECT a FROM t) ORDER BY a becomes (SELECT a FROM t).
        Matcher m = Pattern.compile("\\)\\s*ORDER\\s+BY\\s+[^()]+$", Pattern.CASE_INSENSITIVE).matcher(trimmed);
        if (m.find()) {
            return trimmed.substring(0, m.start() + 1);
        }
        // Second case: a plain trailing ORDER BY of names, commas, dots and quotes. m.start() > 0
        // keeps text that begins with ORDER BY intact, and an ORDER BY with a call such as
        // LOWER(a) matches neither pattern and stays.
        m = Pattern.compile("(^|[\\s)])ORDER\\s+BY\\s+[\\w\\s,.`\"\\[\\]]+$", Pattern.CASE_INSENSITIVE).matcher(trimmed);
        if (m.find() && m.start() > 0) {
            return trimmed.substring(0, m.start());
        }
        return trimmed;
    }

    /** 返回导出请求对应的全限定表名。 */
    private String qualifiedTableName(DataExportRequest request, String dbType) {
        // Without a schema the table name stands alone; the database name is never part of it.
        List<String> parts = new ArrayList<>();
        if (request.getSchemaName() != null && !request.getSchemaName().isBlank()) {
            parts.add(SqlIdentifierUtils.quoteId(request.getSchemaName(), dbType));
        }
        parts.add(SqlIdentifierUtils.quoteId(request.getTableName(), dbType));
        return String.join(".", parts);
    }

    private void configureStatement(Statement stmt, DataExportRequest request, String dbType) throws SQLException {
        // Requests without a positive fetch size use 1000 rows.
        int fetchSize = request.getFetchSize() != null && request.getFetchSize() > 0
                ? request.getFetchSize()
                : 1000;
        String upper = dbType == null ? "" : dbType.toUpperCase(Locale.ROOT);
        if (upper.contains("MYSQL") || "TIDB".equals(upper)) {
            // MySQL's driver streams row by row only when the fetch size is Integer.MIN_VALUE.
            // MYSQL is matched as a substring, TIDB exactly. MariaDB Connector/J 3.x rejects
            // Integer.MIN_VALUE ("invalid fetch size") and streams with a positive fetch size.
            stmt.setFetchSize(Integer.MIN_VALUE);
        } else {
            stmt.setFetchSize(fetchSize);
        }
    }

    private boolean isCursorFriendly(String dbType) {
        String upper = dbType == null ? "" : dbType.toUpperCase(Locale.ROOT);
        // Substring match, so type names that contain these words also get the auto-commit change
        // in exportQuery.
        return upper.contains("POSTGRES") || upper.contains("GAUSS") || upper.contains("KINGBASE");
    }

    private boolean canExportMore(RunningExportTask task) {
        // totalRows holds the effective count fixed at creation, so this check also enforces
        // maxRows.
        return task.vo.getExportedRows() < task.vo.getTotalRows();
    }

    /**
     * Progress is integer percent capped at 99 until runExport marks success, and a totalRows of 0
     * is divided as 1. Example: 250 of 1,000 rows gives 25.
     */
    private void markRow(RunningExportTask task) {
        long exported = task.vo.getExportedRows() + 1;
        task.vo.setExportedRows(exported);
        long total = Math.max(task.vo.getTotalRows(), 1L);
        task.vo.setProgress((int) Math.min(99L, exported * 100L / total));
        maybePersistProgress(task, false);
    }

    /** 按行数或时间间隔把导出进度写回数据库。 */
    private void maybePersistProgress(RunningExportTask task, boolean force) {
        long now = System.currentTimeMillis();
        long exported = task.vo.getExportedRows();
        // lastPersistRows and lastPersistTime start at 0, so the first row always persists by the
        // time rule; after that writes happen about once per 1000 rows or second. force skips both
        // checks.
        boolean rowDue = exported - task.lastPersistRows >= PROGRESS_UPDATE_ROW_INTERVAL;
        boolean timeDue = now - task.lastPersistTime >= PROGRESS_UPDATE_MS_INTERVAL;
        if (!force && !rowDue && !timeDue) {
            return;
        }
        syncRecordFromVo(task);
        dataExportTaskMapper.updateById(task.record);
        task.lastPersistRows = exported;
        task.lastPersistTime = now;
    }

    /**
     * The vo is the source of truth during a run; this copies it onto the record before each
     * update, keeping the stored path while no file exists yet.
     */
    private void syncRecordFromVo(RunningExportTask task) {
        task.record.setStatus(task.vo.getStatus());
        task.record.setFileName(task.vo.getFileName());
        task.record.setFilePath(task.file == null ? task.record.getFilePath() : task.file.toString());
        task.record.setTotalRows(task.vo.getTotalRows());
        task.record.setExportedRows(task.vo.getExportedRows());
        task.record.setFileSize(task.vo.getFileSize());
        task.record.setProgress(task.vo.getProgress());
        task.record.setMessage(task.vo.getMessage());
        task.record.setFinishTime(task.vo.getFinishTime());
        task.record.setUpdateTime(LocalDateTime.now());
    }

    private List<String> columns(ResultSetMetaData meta) throws Exception {
        // Column keys come from SqlExecutorServiceImpl.buildColumnKeys; their count sets how many
        // values rowValues reads per row.
        return SqlExecutorServiceImpl.buildColumnKeys(meta);
    }

    private List<Object> rowValues(ResultSet rs, int count) throws Exception {
        List<Object> values = new ArrayList<>(count);
        // JDBC column indexes start at 1.
        for (int i = 1; i <= count; i++) {
            values.add(safeValue(rs, i));
        }
        return values;
    }

    /**
     * Turns one JDBC value into what the writers print: bytes as Base64 text, SQL arrays as the
     * driver's text for them, dates and times as text, anything else unchanged. If getObject fails
     * getString is tried, and if that fails too the value becomes null rather than ending the export.
     */
    private Object safeValue(ResultSet rs, int index) {
        try {
            Object value = rs.getObject(index);
            if (value instanceof byte[] bytes) {
                return Base64.getEncoder().encodeToString(bytes);
            }
            if (value instanceof Array) {
                return rs.getString(index);
            }
            if (value instanceof Timestamp ts) {
                try {
                    // For a timezone-aware column the value is re-read as OffsetDateTime so the
                    // offset is kept; any failure falls through to plain Timestamp formatting.
                    if (rs.getMetaData().getColumnType(index) == Types.TIMESTAMP_WITH_TIMEZONE) {
                        OffsetDateTime offset = rs.getObject(index, OffsetDateTime.class);
                        if (offset != null) return TemporalFormatter.format(offset);
                    }
                } catch (Exception ignored) {
                }
                return TemporalFormatter.formatTimestamp(ts);
            }
            if (value instanceof Date d) {
                // Dates become ISO yyyy-MM-dd text.
                return d.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
            }
            if (value instanceof Time t) {
                try {
                    // Time values try OffsetTime for TIME WITH TIME ZONE columns, then LocalTime,
                    // and only then the java.sql.Time itself.
                    if (rs.getMetaData().getColumnType(index) == Types.TIME_WITH_TIMEZONE) {
                        OffsetTime offset = rs.getObject(index, OffsetTime.class);
                        if (offset != null) return TemporalFormatter.format(offset);
                    }
                    LocalTime local = rs.getObject(index, LocalTime.class);
                    if (local != null) return TemporalFormatter.format(local);
                } catch (Exception ignored) {
                }
                return TemporalFormatter.format(t.toLocalTime());
            }
            if (value instanceof TemporalAccessor temporal) {
                return TemporalFormatter.format(temporal);
            }
            return value;
        } catch (Exception e) {
            try {
                return rs.getString(index);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    private void writeCsvLine(BufferedWriter writer, List<?> values) throws Exception {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) writer.write(',');
            writer.write(csvValue(values.get(i)));
        }
        writer.newLine();
    }

    private String csvValue(Object value) {
        if (value == null) return "";
        // BigDecimal uses toPlainString, so 1E+3 is written as 1000.
        String s = value instanceof BigDecimal decimal ? decimal.toPlainString() : String.valueOf(value);
        // Quoting happens only when the text contains a quote, comma, CR or LF; inner quotes are
        // doubled, so a"b becomes "a""b".
        return s.matches("(?s).*[\",\\r\\n].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    /**
     * Builds one JSON object per row keyed by column name, in column order. BigDecimal values and
     * integers beyond ±9007199254740991 (2^53 − 1) are written as strings because readers that
     * parse numbers into doubles cannot hold them exactly; other numbers and booleans are written
     * bare, everything else as an escaped string.
     */
    private String buildJsonLine(List<String> columns, List<Object> values) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(jsonEscape(columns.get(i))).append("\":");
            Object value = values.get(i);
            if (value == null) {
                sb.append("null");
            } else if (value instanceof BigDecimal decimal) {
                sb.append('"').append(decimal.toPlainString()).append('"');
            } else if (value instanceof BigInteger
                    || (value instanceof Long l
                        && (l > 9007199254740991L || l < -9007199254740991L))) {
                sb.append('"').append(value).append('"');
            } else if (value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else {
                sb.append('"').append(jsonEscape(String.valueOf(value))).append('"');
            }
        }
        return sb.append('}').toString();
    }

    private String jsonEscape(String value) {
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled. Only these five characters are escaped.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\t", "\\t");
    }

    /**
     * Column names are quoted per dialect like the table, giving one line per row such as INSERT
     * INTO t (a, b) VALUES (1, 'x');
     */
    private String buildInsertLine(String table, List<String> columns, List<Object> values, String dbType) {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(table).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(SqlIdentifierUtils.quoteId(columns.get(i), dbType));
        }
        sb.append(") VALUES (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(sqlValue(values.get(i), dbType));
        }
        return sb.append(");").toString();
    }

    private String sqlValue(Object value, String dbType) {
        if (value == null) return "NULL";
        if (value instanceof BigDecimal decimal) return decimal.toPlainString();
        if (value instanceof Number) return String.valueOf(value);
        if (value instanceof Boolean b) {
            // PG family databases take TRUE/FALSE; all others get 1/0.
            return SqlDialectHelper.isPGFamily(dbType)
                    ? (b ? "TRUE" : "FALSE")
                    : (b ? "1" : "0");
        }
        // Everything else, including formatted dates and Base64 text, becomes a single-quoted
        // literal with quotes doubled, so it's becomes 'it''s'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private long resolveEffectiveRows(DataExportRequest request, long estimatedRows) {
        // A maxRows of null, zero or less means no cap.
        if (request.getMaxRows() != null && request.getMaxRows() > 0) {
            return Math.min(estimatedRows, request.getMaxRows());
        }
        return estimatedRows;
    }

    private int resolveSplitRows(DataExportRequest request, String format) {
        // The default part size is 100,000 rows; XLSX is capped by the sheet limit, so 2,000,000
        // becomes 1,048,575.
        int requested = request.getSplitRows() != null && request.getSplitRows() > 0
                ? request.getSplitRows()
                : 100_000;
        if ("XLSX".equals(format)) {
            return Math.max(1, Math.min(requested, XLSX_SHEET_DATA_ROW_LIMIT));
        }
        return Math.max(1, requested);
    }

    private boolean shouldZip(DataExportRequest request, String format, long totalRows, int splitRows) {
        // Zip is forced by the compressed flag or the BIG_DATA channel; otherwise it is used only
        // when the rows need more than one part, e.g. 250,000 rows with splitRows 100,000.
        if (Boolean.TRUE.equals(request.getCompressed())) return true;
        if ("BIG_DATA".equals(normalizeChannel(request.getChannel()))) return true;
        return totalRows > splitRows || ("XLSX".equals(format) && totalRows > XLSX_SHEET_DATA_ROW_LIMIT);
    }

    private boolean includeHeader(DataExportRequest request) {
        // A missing flag counts as true, so headers are on unless explicitly turned off.
        return request.getIncludeHeader() == null || Boolean.TRUE.equals(request.getIncludeHeader());
    }

    private String cleanSql(String sql) {
        String cleaned = sql == null ? "" : sql.trim();
        // Loops so several trailing semicolons, with spaces between them, are all removed: SELECT
        // 1 ; ; gives SELECT 1.
        while (cleaned.endsWith(";")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }
        return cleaned;
    }

    private String normalizeSourceType(String sourceType) {
        return "TABLE".equalsIgnoreCase(sourceType) ? "TABLE" : "SQL";
    }

    private String normalizeChannel(String channel) {
        return "BIG_DATA".equalsIgnoreCase(channel) ? "BIG_DATA" : "STANDARD";
    }

    private String normalizeFormat(String format) {
        // Null or unrecognized formats fall back to XLSX; input is trimmed and upper-cased first,
        // so csv is accepted.
        String value = format == null ? "XLSX" : format.trim().toUpperCase(Locale.ROOT);
        return switch (value) {
            case "CSV", "XLSX", "JSONL", "INSERT_SQL" -> value;
            default -> "XLSX";
        };
    }

    private String extensionFor(String format) {
        return switch (format) {
            case "CSV" -> "csv";
            case "JSONL" -> "jsonl";
            case "INSERT_SQL" -> "sql";
            default -> "xlsx";
        };
    }

    private String safeFileBaseName(String requested, ExportContext ctx) {
        String raw = requested != null && !requested.isBlank() ? requested : "data_export";
        // Only the last extension is removed: report.xlsx gives report, a.tar.gz gives a.tar.
        raw = raw.replaceAll("\\.[A-Za-z0-9]+$", "");
        // Runs of path separators, Windows-reserved characters and whitespace each collapse to one
        // underscore: my report/v1 gives my_report_v1.
        String safe = raw.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        return safe.isBlank() ? "data_export" : safe;
    }

    /**
     * Builds the PENDING row. The file name is derived with the same steps runExport uses, so the
     * name shown before the run matches the file produced; totalRows is the effective count that
     * later caps the export.
     */
    private DataExportTask buildTaskRecord(String taskId, DataExportRequest request, ExportContext ctx,
            String channel, long totalRows) {
        String format = normalizeFormat(request.getFormat());
        int splitRows = resolveSplitRows(request, format);
        boolean zip = shouldZip(request, format, totalRows, splitRows);
        String baseName = safeFileBaseName(request.getFileName(), ctx);
        String extension = zip ? ".zip" : "." + extensionFor(format);
        LocalDateTime now = LocalDateTime.now();
        DataExportTask record = new DataExportTask();
        record.setTaskId(taskId);
        record.setDataSourceId(request.getDataSourceId());
        record.setDatabaseName(request.getDatabaseName());
        record.setSchemaName(request.getSchemaName());
        record.setSourceType(normalizeSourceType(request.getSourceType()));
        record.setTableName(request.getTableName());
        // Stores the final query, including the SELECT * built for TABLE requests, as a
        // whitespace-collapsed preview.
        record.setSqlPreview(previewSql(ctx.querySql));
        record.setFormat(format);
        record.setChannel(channel);
        record.setStatus("PENDING");
        record.setFileName(baseName + extension);
        record.setTotalRows(totalRows);
        record.setExportedRows(0L);
        record.setFileSize(0L);
        record.setProgress(0);
        record.setMessage("等待导出");
        record.setDeleted(0);
        record.setCreateTime(now);
        record.setUpdateTime(now);
        return record;
    }

    private DataExportTaskVO toVO(DataExportTask record) {
        // creation time plus retentionDays, or null when the creation time is missing or the days
        // are zero or less.
        LocalDateTime retainedUntil = record.getCreateTime() == null || retentionDays <= 0
                ? null
                : record.getCreateTime().plusDays(retentionDays);
        return DataExportTaskVO.builder()
                .taskId(record.getTaskId())
                .dataSourceId(record.getDataSourceId())
                .databaseName(record.getDatabaseName())
                .schemaName(record.getSchemaName())
                .sourceType(record.getSourceType())
                .tableName(record.getTableName())
                .sqlPreview(record.getSqlPreview())
                .format(record.getFormat())
                .channel(record.getChannel())
                .status(record.getStatus())
                .fileName(record.getFileName())
                .downloadUrl("SUCCESS".equals(record.getStatus())
                        ? "/api/data-export/download/" + record.getTaskId()
                        : null)
                .totalRows(record.getTotalRows() == null ? 0L : record.getTotalRows())
                .exportedRows(record.getExportedRows() == null ? 0L : record.getExportedRows())
                .fileSize(record.getFileSize() == null ? 0L : record.getFileSize())
                .progress(record.getProgress() == null ? 0 : record.getProgress())
                .message(record.getMessage())
                .createTime(record.getCreateTime())
                .finishTime(record.getFinishTime())
                .retainedUntil(retainedUntil)
                .build();
    }

    private Path createTaskFile(String taskId, String fileName) throws IOException {
        // Relative output directories resolve against the process working directory.
        Path dir = Paths.get(outputDir).toAbsolutePath().normalize();
        Files.createDirectories(dir);
        // Prefixing the task id keeps two tasks with the same file name from sharing a path.
        return dir.resolve(taskId + "_" + safeOutputFileName(fileName)).normalize();
    }

    private String safeOutputFileName(String fileName) {
        String raw = fileName != null && !fileName.isBlank() ? fileName : "data_export.xlsx";
        // Same character replacement as safeFileBaseName, but the extension is kept.
        String safe = raw.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        return safe.isBlank() ? "data_export.xlsx" : safe;
    }

    private String previewSql(String sql) {
        // Whitespace runs become single spaces before the cut, so a 5,000-character query keeps
        // its first 1000 characters.
        String value = sql == null ? "" : sql.replaceAll("\\s+", " ").trim();
        return value.length() <= 1000 ? value : value.substring(0, 1000);
    }

    private DataExportRequest copyRequest(DataExportRequest request) {
        DataExportRequest copy = new DataExportRequest();
        // BeanUtils copies properties by reference, so this is a shallow copy.
        BeanUtils.copyProperties(request, copy);
        return copy;
    }

    /** 构造器：注入当前 Service 依赖的 Mapper、外部客户端或配置组件。 */
    public DataExportServiceImpl(
            final DataExportSchemaInitializer schemaInitializer,
            final DataExportTaskMapper dataExportTaskMapper,
            final DataSourceMapper dataSourceMapper,
            final DataSourcePasswordCrypto passwordCrypto,
            final SqlSafetyGuardService sqlSafetyGuardService,
            final SqlSafetyConfig sqlSafetyConfig) {
        this.schemaInitializer = schemaInitializer;
        this.dataExportTaskMapper = dataExportTaskMapper;
        this.dataSourceMapper = dataSourceMapper;
        this.passwordCrypto = passwordCrypto;
        this.sqlSafetyGuardService = sqlSafetyGuardService;
        this.sqlSafetyConfig = sqlSafetyConfig;
    }

    /** 记录 buildContext 的执行结果。 */
    private record ExportContext(JdbcTemplate jdbcTemplate, String dbType, String querySql) {
    }

    /**
     * Mutable state for one live task, shared by the request thread that creates it, the worker
     * that fills it and readers in getTask and deleteTask. vo holds live progress and record
     * mirrors it for persistence; file is set once the output path exists.
     */
    private static class RunningExportTask {
        DataExportRequest request;
        ExportContext context;
        DataExportTask record;
        DataExportTaskVO vo;
        Path file;
        /**
         * Row count and time of the last progress write, used by maybePersistProgress; both start
         * at 0.
         */
        long lastPersistRows;
        long lastPersistTime;
    }

    /**
     * Wraps one zip entry with a UTF-8 writer. The writer is never closed, since closing it would
     * close the shared ZipOutputStream; closeEntry flushes it first so buffered text lands in this
     * entry and not the next.
     */
    private class CsvZipPart {
        private final ZipOutputStream zos;
        private final BufferedWriter writer;

        CsvZipPart(ZipOutputStream zos, String entryName) throws Exception {
            this.zos = zos;
            zos.putNextEntry(new ZipEntry(entryName));
            this.writer = new BufferedWriter(new OutputStreamWriter(zos, StandardCharsets.UTF_8));
        }

        /** 向当前 zip 条目写入一行 CSV。 */
        void writeLine(List<?> values) throws Exception {
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) writer.write(',');
                writer.write(csvValue(values.get(i)));
            }
            writer.newLine();
        }

        /** 刷新缓冲并结束当前 zip 条目。 */
        void closeEntry() throws Exception {
            writer.flush();
            zos.closeEntry();
        }
    }

    /**
     * Same entry handling as CsvZipPart but writes preformatted lines, so it serves both JSONL and
     * INSERT SQL parts.
     */
    private class JsonZipPart {
        private final ZipOutputStream zos;
        private final BufferedWriter writer;

        JsonZipPart(ZipOutputStream zos, String entryName) throws Exception {
            this.zos = zos;
            zos.putNextEntry(new ZipEntry(entryName));
            this.writer = new BufferedWriter(new OutputStreamWriter(zos, StandardCharsets.UTF_8));
        }

        /** 向当前 zip 条目写入一行文本。 */
        void writeLine(String line) throws Exception {
            writer.write(line);
            writer.newLine();
        }

        /** 刷新缓冲并结束当前 zip 条目。 */
        void closeEntry() throws Exception {
            writer.flush();
            zos.closeEntry();
        }
    }

    /**
     * One workbook with a single sheet named Result. SXSSFWorkbook(100) keeps only the last 100
     * rows in memory and flushes older ones to temporary files, which dispose removes after
     * writing.
     */
    private static class XlsxPart {
        private final String entryName;
        private final SXSSFWorkbook workbook;
        private final Sheet sheet;
        /**
         * Next row index; the header, when present, takes row 0.
         */
        private int rowIndex = 0;

        XlsxPart(String entryName, List<String> columns, boolean includeHeader) {
            this.entryName = entryName;
            this.workbook = new SXSSFWorkbook(100);
            this.sheet = workbook.createSheet("Result");
            if (includeHeader) {
                Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < columns.size(); i++) {
                    row.createCell(i).setCellValue(columns.get(i));
                }
            }
        }

        /** 向工作表追加一行数据。 */
        void writeRow(List<Object> values) {
            Row row = sheet.createRow(rowIndex++);
            for (int i = 0; i < values.size(); i++) {
                writeCell(row.createCell(i), values.get(i));
            }
        }

        /** 把工作簿作为一个条目写入 zip 并释放资源。 */
        void writeToZip(ZipOutputStream zos) throws Exception {
            zos.putNextEntry(new ZipEntry(entryName));
            workbook.write(zos);
            zos.closeEntry();
            workbook.dispose();
            workbook.close();
        }

        /** 把工作簿写入文件并释放资源。 */
        void writeToFile(Path file) throws Exception {
            try (OutputStream out = Files.newOutputStream(file)) {
                workbook.write(out);
            } finally {
                workbook.dispose();
                workbook.close();
            }
        }

        /**
         * BigDecimal is stored as text to keep every digit; other numbers below the 2^53 − 1 bound
         * become doubles, and booleans become boolean cells.
         */
        private void writeCell(Cell cell, Object value) {
            if (value == null) {
                cell.setBlank();
            } else if (value instanceof BigDecimal decimal) {
                cell.setCellValue(decimal.toPlainString());
            } else if (value instanceof BigInteger
                    || (value instanceof Long l
                        && (l > 9007199254740991L || l < -9007199254740991L))) {
                // Excel numeric cells are double-based; keep high-precision integers as text.
                cell.setCellValue(String.valueOf(value));
            } else if (value instanceof Number n) {
                cell.setCellValue(n.doubleValue());
            } else if (value instanceof Boolean b) {
                cell.setCellValue(b);
            } else {
                cell.setCellValue(String.valueOf(value));
            }
        }
    }
}
