/*
 * Runs database-backed import tasks on a small in-process worker pool. A task comes either from a
 * request that already holds the SQL batches (createTask, retryFailedBatches) or from an uploaded
 * CSV/JSON file that a worker stages on disk, parses into batches and stores before running
 * (uploadTask). Each task row holds the status and counters, and each batch row holds its SQL, so
 * runTask can reread them, run the optional prelude SQL and then each batch in turn, and record
 * progress after every step. Cancellation is a flag in the task row that the worker polls at batch
 * boundaries, plus a best-effort cancel of the SQL statement that is running. All terminal writes
 * go through finishTask, which only writes when the status is still the one it just read, and
 * which turns an ordinary finish into CANCELED when a cancel was requested.
 */
package com.elravik.importtask.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.elravik.common.BusinessException;
import com.elravik.dto.SqlExecuteDTO;
import com.elravik.importtask.dto.ImportTaskBatchDTO;
import com.elravik.importtask.dto.ImportTaskCreateDTO;
import com.elravik.importtask.dto.ImportTaskUploadDTO;
import com.elravik.importtask.entity.ImportTaskBatchEntity;
import com.elravik.importtask.entity.ImportTaskEntity;
import com.elravik.importtask.mapper.ImportTaskBatchMapper;
import com.elravik.importtask.mapper.ImportTaskMapper;
import com.elravik.importtask.schema.ImportTaskSchemaInitializer;
import com.elravik.importtask.service.ImportTaskService;
import com.elravik.importtask.vo.ImportTaskBatchVO;
import com.elravik.importtask.vo.ImportTaskVO;
import com.elravik.service.SqlExecutorService;
import com.elravik.vo.SqlBatchItemVO;
import com.elravik.vo.SqlResultVO;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 导入任务持久服务。
 *
 * <p>任务和批次写入数据库，由后台线程逐批执行。</p>
 */
@Service
public class ImportTaskServiceImpl implements ImportTaskService {

    private static final Logger log = LoggerFactory.getLogger(ImportTaskServiceImpl.class);

    /**
     * The only transaction mode this service accepts; both kinds of request are rejected unless
     * they carry this exact value, and every task and retry is stored with it.
     */
    private static final String TRANSACTION_MODE = "PER_BATCH_BEST_EFFORT";

    /**
     * Upper bound on batches per task, checked up front for created tasks and checked while
     * parsing for uploads.
     */
    private static final int MAX_BATCHES = 20_000;

    /**
     * Stored error messages are cut to this many characters, plus an ellipsis, by truncate.
     */
    private static final int MAX_ERROR_LENGTH = 2_000;

    /**
     * Staging directory under the JVM temp directory; staged files are named "<taskId>.upload" so
     * cleanupOrphanedUploads can find them by pattern.
     */
    private static final Path UPLOAD_TEMP_DIRECTORY = Path.of(System.getProperty("java.io.tmpdir"), "magicdb-import-upload");

    private final ImportTaskMapper taskMapper;

    private final ImportTaskBatchMapper batchMapper;

    private final ImportTaskSchemaInitializer schemaInitializer;

    private final SqlExecutorService sqlExecutorService;

    private final ImportTaskUploadParser uploadParser;

    /**
     * Maps taskId to the execution id of the SQL call that is running for it, so cancelTask can
     * pass that id to the SQL executor; executeSql adds and removes entries around each call.
     */
    private final ConcurrentHashMap<String, String> activeExecutionIds = new ConcurrentHashMap<>();

    /**
     * One core thread, at most two, and a queue of 24. A second thread is only created once the
     * queue is full, so tasks normally run one at a time; with 2 running and 24 queued, the 27th
     * submission is rejected by AbortPolicy and the schedule methods mark that task FAILED.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
        1,
        2,
        30L,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(24),
        new ImportTaskThreadFactory(),
        new ThreadPoolExecutor.AbortPolicy()
    );

    public ImportTaskServiceImpl(ImportTaskMapper taskMapper, ImportTaskBatchMapper batchMapper,
                                 ImportTaskSchemaInitializer schemaInitializer,
                                 SqlExecutorService sqlExecutorService,
                                 ImportTaskUploadParser uploadParser) {
        this.taskMapper = taskMapper;
        this.batchMapper = batchMapper;
        this.schemaInitializer = schemaInitializer;
        this.sqlExecutorService = sqlExecutorService;
        this.uploadParser = uploadParser;
    }

    /**
     * Runs once at startup, in order: the schema is created first so the following updates have
     * tables to work on; then rows left running by a previous process, whose worker threads are
     * gone, are closed (batches failed, canceling tasks canceled, other active tasks failed); then
     * leftover staged files are deleted, since no worker will ever read them.
     */
    @PostConstruct
    public void initialize() {
        schemaInitializer.initialize();
        batchMapper.markInterruptedBatchesFailed();
        taskMapper.markInterruptedCancelingTasksCanceled();
        int interrupted = taskMapper.markInterruptedTasksFailed();
        cleanupOrphanedUploads();
        if (interrupted > 0) {
            log.warn("[import-task] marked {} interrupted tasks as failed", interrupted);
        }
    }

    /**
     * shutdownNow interrupts the workers and drops queued tasks; those rows stay active until the
     * next startup's initialize closes them.
     */
    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }

    @Override
    public ImportTaskVO createTask(ImportTaskCreateDTO request) {
        validateCreateRequest(request);
        return createAndSchedule(request, null);
    }

    @Override
    public ImportTaskVO uploadTask(MultipartFile file, ImportTaskUploadDTO request) {
        validateUploadRequest(file, request);
        // A random UUID without dashes, 32 hex characters, used both as the primary key and as the
        // staged file name.
        String taskId = UUID.randomUUID().toString().replace("-", "");
        // The upload is copied to disk before the task row exists, so the worker can read it after
        // the request has returned.
        Path stagedFile = stageUpload(taskId, file);
        LocalDateTime now = LocalDateTime.now();

        ImportTaskEntity task = new ImportTaskEntity();
        task.setTaskId(taskId);
        task.setTaskType("IMPORT");
        task.setTitle("导入 " + request.getFileName().trim());
        task.setDataSourceId(request.getDataSourceId());
        task.setDatabaseName(blankToNull(request.getDatabaseName()));
        task.setSchemaName(blankToNull(request.getSchemaName()));
        task.setTableName(request.getTableName().trim());
        task.setFileName(request.getFileName().trim());
        task.setImportType(request.getImportType().trim().toUpperCase(Locale.ROOT));
        task.setTransactionMode(TRANSACTION_MODE);
        task.setPreludeSql(blankToNull(request.getPreludeSql()));
        task.setStatus("PENDING");
        task.setProgress(0);
        task.setCurrentStep("正在解析上传文件");
        task.setCompletedUnits(0);
        // Total units stay 0 here because the batch count is only known after parsing; markParsed
        // sets it later.
        task.setTotalUnits(0);
        task.setSuccessUnits(0);
        task.setFailedUnits(0);
        task.setSuccessRows(0);
        task.setFailedRows(0);
        task.setCancelRequested(false);
        task.setCancelable(true);
        task.setCreatedAt(now);
        task.setUpdatedAt(now);
        try {
            taskMapper.insert(task);
        } catch (RuntimeException persistError) {
            deleteStagedUpload(stagedFile);
            throw persistError;
        }

        // Parsing and execution both happen on the worker; the request returns while the task is
        // still PENDING.
        scheduleUploadedTask(taskId, stagedFile, request);
        return getTask(taskId);
    }

    @Override
    public List<ImportTaskVO> listTasks(Long dataSourceId, Integer limit) {
        // A null limit means 20; anything outside 1..100 is rejected, so the value appended to the
        // SQL is always a bounded integer.
        int resolvedLimit = limit == null ? 20 : limit;
        if (dataSourceId != null && dataSourceId <= 0) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "数据源 ID 必须大于 0");
        }
        if (resolvedLimit < 1 || resolvedLimit > 100) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "任务列表 limit 必须在 1 到 100 之间");
        }
        QueryWrapper<ImportTaskEntity> query = new QueryWrapper<>();
        // The data source filter is added only when an id is given; PENDING, RUNNING and CANCELING
        // tasks sort first, then newest first.
        query.eq(dataSourceId != null, "data_source_id", dataSourceId)
            .last("ORDER BY CASE WHEN status IN ('PENDING','RUNNING','CANCELING') THEN 0 ELSE 1 END, created_at DESC LIMIT " + resolvedLimit);
        return taskMapper.selectList(query).stream().map(this::toVO).toList();
    }

    @Override
    public ImportTaskVO getTask(String taskId) {
        ImportTaskEntity task = requireTask(taskId);
        return toVO(task);
    }

    @Override
    public ImportTaskVO cancelTask(String taskId) {
        ImportTaskEntity task = requireTask(taskId);
        // A task that has already finished is returned unchanged, so repeated cancel calls do not
        // fail.
        if (isTerminal(task.getStatus())) {
            return toVO(task);
        }
        // The flag is set first so that the worker sees it at its next check even if the SQL
        // cancel below is not possible.
        taskMapper.requestCancel(taskId);
        // Only set while executeSql is inside a call; between batches there is nothing to cancel
        // at the SQL level.
        String executionId = activeExecutionIds.get(taskId);
        if (executionId != null) {
            cancelExecutionIfSupported(taskId, executionId);
        }
        return toVO(requireTask(taskId));
    }

    @Override
    public ImportTaskVO retryFailedBatches(String taskId) {
        ImportTaskEntity original = requireTask(taskId);
        // Retrying is only allowed once the task has reached a terminal status, so two workers
        // never run the same task's batches at once.
        if (!isTerminal(original.getStatus())) {
            throw new BusinessException(HttpStatus.CONFLICT.value(), "任务尚未结束，不能重试失败批次");
        }
        // Same query toVO uses for failedBatches, so the retry runs exactly the batches the client
        // was shown.
        List<ImportTaskBatchEntity> failed = batchMapper.selectRetryableFailed(taskId);
        if (failed.isEmpty()) {
            throw new BusinessException(HttpStatus.CONFLICT.value(), "没有可重试的失败批次");
        }

        ImportTaskCreateDTO retry = new ImportTaskCreateDTO();
        retry.setDataSourceId(original.getDataSourceId());
        retry.setDatabaseName(original.getDatabaseName());
        retry.setSchemaName(original.getSchemaName());
        retry.setTableName(original.getTableName());
        retry.setFileName(original.getFileName());
        retry.setImportType(original.getImportType());
        retry.setTransactionMode(TRANSACTION_MODE);
        // The retry copies target, file name, type and failed batch SQL from the original; the
        // prelude SQL is not copied, so the new task runs only these batches.
        retry.setBatches(failed.stream().map(this::toRetryDTO).toList());
        return createAndSchedule(retry, taskId);
    }

    /**
     * Shared by createTask and retryFailedBatches: stores the task and all batches, then queues
     * the task; retryOfTaskId is null for a new import.
     */
    private ImportTaskVO createAndSchedule(ImportTaskCreateDTO request, String retryOfTaskId) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        LocalDateTime now = LocalDateTime.now();
        ImportTaskEntity task = new ImportTaskEntity();
        task.setTaskId(taskId);
        task.setTaskType("IMPORT");
        task.setTitle((retryOfTaskId == null ? "导入 " : "重试导入 ") + request.getFileName());
        task.setDataSourceId(request.getDataSourceId());
        task.setDatabaseName(blankToNull(request.getDatabaseName()));
        task.setSchemaName(blankToNull(request.getSchemaName()));
        task.setTableName(blankToNull(request.getTableName()));
        task.setFileName(request.getFileName());
        task.setImportType(request.getImportType().toUpperCase());
        task.setTransactionMode(TRANSACTION_MODE);
        task.setPreludeSql(blankToNull(request.getPreludeSql()));
        task.setRetryOfTaskId(retryOfTaskId);
        task.setStatus("PENDING");
        task.setProgress(0);
        task.setCurrentStep("等待执行");
        task.setCompletedUnits(0);
        // For example, a request with 40 batches starts at 0/40 completed.
        task.setTotalUnits(request.getBatches().size());
        task.setSuccessUnits(0);
        task.setFailedUnits(0);
        task.setSuccessRows(0);
        task.setFailedRows(0);
        task.setCancelRequested(false);
        task.setCancelable(true);
        task.setCreatedAt(now);
        task.setUpdatedAt(now);
        try {
            taskMapper.insert(task);
            for (ImportTaskBatchDTO batch : request.getBatches()) {
                persistBatch(taskId, batch);
            }
        } catch (RuntimeException persistError) {
            // On any storage error the partial batches and the task row are removed so no task
            // without batches is left behind.
            batchMapper.deleteByTaskId(taskId);
            taskMapper.deleteById(taskId);
            throw persistError;
        }

        // Only positive row counts are summed; this total is used only as failedRows when the
        // queue rejects the task.
        int totalRows = request.getBatches().stream()
            .map(ImportTaskBatchDTO::getRowCount)
            .filter(rowCount -> rowCount != null && rowCount > 0)
            .mapToInt(Integer::intValue)
            .sum();
        scheduleTask(taskId, request.getBatches().size(), totalRows);
        return getTask(taskId);
    }

    /**
     * Every batch starts as PENDING with 0 affected rows; runTask later moves it to running,
     * completed or failed.
     */
    private void persistBatch(String taskId, ImportTaskBatchDTO batch) {
        ImportTaskBatchEntity entity = new ImportTaskBatchEntity();
        entity.setTaskId(taskId);
        entity.setBatchIndex(batch.getIndex());
        entity.setSourceStartRow(batch.getSourceStartRow());
        entity.setSourceEndRow(batch.getSourceEndRow());
        entity.setRowCount(batch.getRowCount());
        entity.setSqlText(batch.getSql());
        entity.setStatus("PENDING");
        entity.setAffectedRows(0);
        batchMapper.insert(entity);
    }

    private void scheduleUploadedTask(String taskId, Path stagedFile, ImportTaskUploadDTO request) {
        try {
            executor.execute(() -> parseAndRunUploadedTask(taskId, stagedFile, request));
        } catch (RejectedExecutionException rejected) {
            deleteStagedUpload(stagedFile);
            finishTask(taskId, "FAILED", 0, "后台队列已满", 0, 0, 0, 0, 0, "后台导入任务过多，请稍后重试");
        }
    }

    private void parseAndRunUploadedTask(String taskId, Path stagedFile, ImportTaskUploadDTO request) {
        // One-element array so the parser callback can increment the count; a plain local would
        // not be assignable inside the lambda.
        int[] batchCount = {0};
        try {
            // The parser gets a cancel check it can poll, and the callback stores each batch as it
            // is produced, so a large file is never held in memory as a whole.
            uploadParser.streamBatches(stagedFile, request, () -> isCancelRequested(taskId), batch -> {
                // Throwing from the callback stops parsing; the catch block below then deletes the
                // batches stored so far and fails the task.
                if (batchCount[0] >= MAX_BATCHES) {
                    throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "导入批次数超过上限 " + MAX_BATCHES);
                }
                persistBatch(taskId, batch);
                batchCount[0]++;
            });
            // A cancel during parsing drops every stored batch and ends the task as CANCELED with
            // zero counters.
            if (isCancelRequested(taskId)) {
                batchMapper.deleteByTaskId(taskId);
                finishCanceled(taskId, 0, 0, 0, 0, 0);
                return;
            }
            if (batchCount[0] == 0) {
                throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "上传文件没有可导入的数据行");
            }
            // markParsed returning 0 means no row was changed; a cancel that arrived meanwhile is
            // treated as cancel, anything else as an error.
            if (taskMapper.markParsed(taskId, batchCount[0]) == 0) {
                if (isCancelRequested(taskId)) {
                    batchMapper.deleteByTaskId(taskId);
                    finishCanceled(taskId, 0, 0, 0, 0, 0);
                    return;
                }
                throw new BusinessException("更新上传导入任务失败");
            }
            // Runs on the same worker thread, so the staged file is only deleted after the whole
            // task has finished.
            runTask(taskId);
        } catch (RuntimeException parseError) {
            // Batches are deleted for every runtime error caught here, then the task is written as
            // CANCELED if a cancel was requested, otherwise as FAILED with the root-cause message.
            batchMapper.deleteByTaskId(taskId);
            if (isCancelRequested(taskId)) {
                finishCanceled(taskId, 0, 0, 0, 0, 0);
                return;
            }
            log.error("[import-task] uploaded file parsing failed taskId={}", taskId, parseError);
            finishTask(taskId, "FAILED", 0, "解析上传文件失败", 0, 0, 0, 0, 0, safeMessage(parseError));
        } finally {
            deleteStagedUpload(stagedFile);
        }
    }

    private void scheduleTask(String taskId, int totalUnits, int totalRows) {
        try {
            executor.execute(() -> runTask(taskId));
        } catch (RejectedExecutionException rejected) {
            String message = "后台导入任务过多，请稍后重试";
            // Pending batch rows are marked failed first, so they match the FAILED task and
            // retryFailedBatches can pick them up.
            batchMapper.markPendingFailedByTaskId(taskId, message);
            finishTask(taskId, "FAILED", 0, "后台队列已满", 0, 0, totalUnits, 0, totalRows, message);
        }
    }

    /** 在工作线程中逐批执行导入任务。 */
    private void runTask(String taskId) {
        ImportTaskEntity task = requireTask(taskId);
        // A cancel that arrived while the task was queued ends it before anything runs.
        if (Boolean.TRUE.equals(task.getCancelRequested())) {
            finishCanceled(taskId, 0, 0, 0, 0, 0);
            return;
        }
        // markRunning returning 0 means the row was not moved to RUNNING; the worker then does
        // nothing, unless a cancel is the reason, in which case it records CANCELED.
        if (taskMapper.markRunning(taskId) == 0) {
            if (Boolean.TRUE.equals(taskMapper.isCancelRequested(taskId))) {
                finishCanceled(taskId, 0, 0, 0, 0, 0);
            }
            return;
        }

        int completed = 0;
        int successUnits = 0;
        int failedUnits = 0;
        int successRows = 0;
        int failedRows = 0;
        String firstError = null;

        try {
            // The prelude runs once, before any batch, under the execution id "<taskId>:prelude"
            // so it can be canceled like a batch.
            String preludeSql = blankToNull(task.getPreludeSql());
            if (preludeSql != null) {
                if (isCancelRequested(taskId)) {
                    finishCanceled(taskId, completed, successUnits, failedUnits, successRows, failedRows);
                    return;
                }
                SqlResultVO preludeResult = executeSql(task, preludeSql, taskId + ":prelude");
                if (!isSuccessful(preludeResult)) {
                    String message = resultMessage(preludeResult, "覆盖导入的清理步骤失败");
                    // A failed prelude fails the whole task with zero counters and no batch is
                    // run.
                    finishTask(taskId, "FAILED", 0, "准备阶段失败", 0, 0, 0, 0, 0, message);
                    return;
                }
            }

            // Batches are read back from storage, so a retry task and an uploaded task follow the
            // same path as a created one.
            List<ImportTaskBatchEntity> batches = batchMapper.selectByTaskId(taskId);
            int total = batches.size();
            for (ImportTaskBatchEntity batch : batches) {
                // The cancel flag is checked before each batch, so a batch that has started always
                // runs to the end unless its SQL is canceled.
                if (isCancelRequested(taskId)) {
                    finishCanceled(taskId, completed, successUnits, failedUnits, successRows, failedRows);
                    return;
                }
                batchMapper.markRunning(batch.getId());
                String currentStep = "执行批次 " + (completed + 1) + "/" + total + "（源行 "
                    + batch.getSourceStartRow() + "-" + batch.getSourceEndRow() + "）";
                taskMapper.updateProgress(taskId, progress(completed, total), currentStep,
                    completed, successUnits, failedUnits, successRows, failedRows);

                // Execution id "<taskId>:batch:<index>", for example "ab12…:batch:7", names the
                // SQL call for cancelExecution.
                String executionId = taskId + ":batch:" + batch.getBatchIndex();
                SqlResultVO result;
                try {
                    result = executeSql(task, batch.getSqlText(), executionId);
                } catch (RuntimeException sqlError) {
                    boolean canceled = isCancelRequested(taskId);
                    String message = canceled ? "批次执行已取消，可重试" : safeMessage(sqlError);
                    batchMapper.markFailed(batch.getId(), message);
                    failedUnits++;
                    failedRows += safeRowCount(batch);
                    completed++;
                    taskMapper.updateProgress(taskId, progress(completed, total), currentStep,
                        completed, successUnits, failedUnits, successRows, failedRows);
                    if (canceled) {
                        finishCanceled(taskId, completed, successUnits, failedUnits, successRows, failedRows);
                        return;
                    }
                    throw sqlError;
                }

                // A cancel noticed after the SQL has returned counts the batch as failed whatever
                // the result was, with a message saying it can be retried, and stops the task.
                if (isCancelRequested(taskId)) {
                    batchMapper.markFailed(batch.getId(), "批次执行已取消，可重试");
                    failedUnits++;
                    failedRows += safeRowCount(batch);
                    completed++;
                    finishCanceled(taskId, completed, successUnits, failedUnits, successRows, failedRows);
                    return;
                }

                // A failed result does not stop the loop; remaining batches still run and only the
                // first failure message is kept for the task.
                if (isSuccessful(result)) {
                    int affected = affectedRows(result);
                    batchMapper.markCompleted(batch.getId(), affected);
                    successUnits++;
                    successRows += affected;
                } else {
                    String message = resultMessage(result, "批次执行失败");
                    batchMapper.markFailed(batch.getId(), message);
                    failedUnits++;
                    failedRows += safeRowCount(batch);
                    if (firstError == null) {
                        firstError = message;
                    }
                }
                completed++;
                taskMapper.updateProgress(taskId, progress(completed, total), currentStep,
                    completed, successUnits, failedUnits, successRows, failedRows);
            }

            // For example, 10 batches with 2 failures end as COMPLETED_WITH_ERRORS at progress
            // 100.
            String status = failedUnits > 0 ? "COMPLETED_WITH_ERRORS" : "COMPLETED";
            String step = failedUnits > 0 ? "导入完成，部分批次失败" : "导入完成";
            finishTask(taskId, status, 100, step, completed, successUnits, failedUnits, successRows, failedRows, firstError);
        } catch (RuntimeException error) {
            String message = safeMessage(error);
            log.error("[import-task] task failed taskId={}", taskId, error);
            // max(1, …) avoids dividing by zero when total units is 0; progress stays at most 99
            // for a failed task.
            finishTask(taskId, "FAILED", progress(completed, Math.max(1, task.getTotalUnits())),
                "导入失败", completed, successUnits, failedUnits, successRows, failedRows, message);
        } finally {
            // Clears the entry even when the task left the loop through a return or an exception.
            activeExecutionIds.remove(taskId);
        }
    }

    /**
     * Every statement runs with stop-on-error set and without a wrapping transaction; the
     * execution id is registered only for the duration of the call.
     */
    private SqlResultVO executeSql(ImportTaskEntity task, String sql, String executionId) {
        SqlExecuteDTO dto = new SqlExecuteDTO();
        dto.setDataSourceId(task.getDataSourceId());
        dto.setDatabaseName(task.getDatabaseName());
        dto.setSchemaName(task.getSchemaName());
        dto.setSql(sql);
        dto.setStopOnError(true);
        dto.setTransactional(false);
        setExecutionIdIfSupported(dto, executionId);
        activeExecutionIds.put(task.getTaskId(), executionId);
        try {
            return sqlExecutorService.executeImport(dto);
        } finally {
            // The two-argument remove drops the entry only while it still maps to this execution
            // id.
            activeExecutionIds.remove(task.getTaskId(), executionId);
        }
    }

    /**
     * Looked up by reflection, so the call is skipped with a debug log when the executor has no
     * cancelExecution(String) method; other reflection failures are only logged, and the cancel
     * flag still stops the task at the next batch boundary.
     */
    private void cancelExecutionIfSupported(String taskId, String executionId) {
        try {
            Method method = sqlExecutorService.getClass().getMethod("cancelExecution", String.class);
            method.invoke(sqlExecutorService, executionId);
        } catch (NoSuchMethodException ignored) {
            log.debug("[import-task] SQL cancellation is unavailable taskId={}", taskId);
        } catch (ReflectiveOperationException cancelError) {
            log.warn("[import-task] cancel SQL failed taskId={} executionId={}", taskId, executionId, cancelError);
        }
    }

    /**
     * Reflection lets this code work whether or not SqlExecuteDTO has setExecutionId(String);
     * without it, SQL-level cancel cannot find the call.
     */
    private static void setExecutionIdIfSupported(SqlExecuteDTO dto, String executionId) {
        try {
            Method method = dto.getClass().getMethod("setExecutionId", String.class);
            method.invoke(dto, executionId);
        } catch (NoSuchMethodException ignored) {
            // SQL 请求对象不支持 executionId 时直接跳过。
        } catch (ReflectiveOperationException reflectionError) {
            log.warn("[import-task] failed to attach SQL execution id={}", executionId, reflectionError);
        }
    }

    private void finishCanceled(String taskId, int completed, int successUnits, int failedUnits,
                                int successRows, int failedRows) {
        // Progress is computed from the stored total units, so a cancel after 3 of 8 batches is
        // written at 37 (300/8 = 37.5, floored).
        finishTask(taskId, "CANCELED", progress(completed, Math.max(1, requireTask(taskId).getTotalUnits())),
            "已在批次边界安全停止", completed, successUnits, failedUnits, successRows, failedRows, null);
    }

    /** 以当前状态为条件写入终态；任务已请求取消时改为写入 CANCELED。 */
    private ImportTaskEntity finishTask(String taskId, String status, int progress, String currentStep,
                                        int completedUnits, int successUnits, int failedUnits,
                                        int successRows, int failedRows, String errorMessage) {
        // The status read here is both the terminal check and the expected value for the
        // conditional write below.
        ImportTaskEntity current = requireTask(taskId);
        if (isTerminal(current.getStatus())) {
            return current;
        }
        // Any non-cancel finish on a task whose cancel flag is set, or which is CANCELING or
        // CANCELED, becomes a CANCELED finish instead.
        if (!"CANCELED".equals(status) && isCancellationState(current)) {
            return finishCanceledWithCas(taskId, progress, completedUnits, successUnits,
                failedUnits, successRows, failedRows);
        }
        // Only writes if the stored status still equals current.getStatus(); 0 means another write
        // changed it first.
        int updated = taskMapper.finish(taskId, current.getStatus(), status, progress, currentStep,
            completedUnits, successUnits, failedUnits, successRows, failedRows, errorMessage);
        if (updated > 0) {
            return requireTask(taskId);
        }
        // After a lost race the row is read again; if a cancel arrived in between, the cancel path
        // is tried, otherwise the other writer's result is returned as is.
        ImportTaskEntity actual = requireTask(taskId);
        if (!"CANCELED".equals(status) && isCancellationState(actual)) {
            return finishCanceledWithCas(taskId, progress, completedUnits, successUnits,
                failedUnits, successRows, failedRows);
        }
        return actual;
    }

    /** 最多尝试 3 次，以当前状态为条件将任务写为 CANCELED。 */
    private ImportTaskEntity finishCanceledWithCas(String taskId, int progress, int completedUnits,
                                                   int successUnits, int failedUnits, int successRows,
                                                   int failedRows) {
        // Each attempt rereads the status and writes CANCELED only if it is still unchanged, so a
        // parallel status change forces another attempt instead of being overwritten.
        for (int attempt = 0; attempt < 3; attempt++) {
            ImportTaskEntity current = requireTask(taskId);
            if ("CANCELED".equals(current.getStatus()) || isTerminal(current.getStatus())) {
                return current;
            }
            // Only PENDING, RUNNING and CANCELING can be changed to CANCELED; any other status is
            // returned untouched.
            if (!isActiveStatus(current.getStatus())) {
                return current;
            }
            int updated = taskMapper.finish(taskId, current.getStatus(), "CANCELED", progress,
                "已在终态提交前取消", completedUnits, successUnits, failedUnits, successRows,
                failedRows, null);
            if (updated > 0) {
                return requireTask(taskId);
            }
        }
        // After three lost writes the current row is returned; a task still in CANCELING is logged
        // because no terminal status was written.
        ImportTaskEntity actual = requireTask(taskId);
        if ("CANCELING".equals(actual.getStatus())) {
            log.warn("[import-task] cancel terminal CAS did not converge taskId={}", taskId);
        }
        return actual;
    }

    /**
     * Reads the flag from storage on every call, so a cancel made by another request thread is
     * seen at the next check.
     */
    private boolean isCancelRequested(String taskId) {
        return Boolean.TRUE.equals(taskMapper.isCancelRequested(taskId));
    }

    /**
     * True when a cancel is requested or already in progress or done, whether or not the status
     * has caught up with the flag.
     */
    private static boolean isCancellationState(ImportTaskEntity task) {
        return Boolean.TRUE.equals(task.getCancelRequested())
            || "CANCELING".equals(task.getStatus())
            || "CANCELED".equals(task.getStatus());
    }

    /**
     * The statuses from which a task can still be moved to CANCELED.
     */
    private static boolean isActiveStatus(String status) {
        return "PENDING".equals(status) || "RUNNING".equals(status) || "CANCELING".equals(status);
    }

    /**
     * Package-visible so code in this package can find the staged file for a task id.
     */
    static Path stagedUploadPath(String taskId) {
        return UPLOAD_TEMP_DIRECTORY.resolve(taskId + ".upload");
    }

    private static Path stageUpload(String taskId, MultipartFile file) {
        Path stagedFile = stagedUploadPath(taskId);
        try {
            // The directory is created on demand, as startup cleanup may have found none.
            Files.createDirectories(UPLOAD_TEMP_DIRECTORY);
            try (InputStream input = file.getInputStream()) {
                // Copies the whole upload to disk; on an IO error the partial file is deleted and
                // the error is wrapped as a BusinessException.
                Files.copy(input, stagedFile);
            }
            return stagedFile;
        } catch (IOException error) {
            deleteStagedUpload(stagedFile);
            throw new BusinessException("暂存上传导入文件失败", error);
        }
    }

    /**
     * Deletes every "*.upload" file; called at startup only, when no worker can still be using
     * one.
     */
    private static void cleanupOrphanedUploads() {
        if (!Files.isDirectory(UPLOAD_TEMP_DIRECTORY)) {
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(UPLOAD_TEMP_DIRECTORY, "*.upload")) {
            for (Path file : files) {
                deleteStagedUpload(file);
            }
        } catch (IOException error) {
            log.warn("[import-task] failed to clean orphaned uploads directory={}", UPLOAD_TEMP_DIRECTORY, error);
        }
    }

    /**
     * Deletion errors are logged and swallowed so cleanup never hides the error that started it.
     */
    private static void deleteStagedUpload(Path stagedFile) {
        try {
            Files.deleteIfExists(stagedFile);
        } catch (IOException error) {
            log.warn("[import-task] failed to delete staged upload file={}", stagedFile, error);
        }
    }

    /**
     * Checks file, data source, table, file name, type (CSV or JSON, any case) and mode in that
     * order and throws on the first failure.
     */
    private void validateUploadRequest(MultipartFile file, ImportTaskUploadDTO request) {
        if (file == null || file.isEmpty()) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "上传文件不能为空");
        }
        if (request == null || request.getDataSourceId() == null || request.getDataSourceId() <= 0) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "数据源 ID 不能为空且必须大于 0");
        }
        if (request.getTableName() == null || request.getTableName().isBlank()) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "目标表名不能为空");
        }
        if (request.getFileName() == null || request.getFileName().isBlank()) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "文件名不能为空");
        }
        if (request.getImportType() == null
            || (!"CSV".equalsIgnoreCase(request.getImportType()) && !"JSON".equalsIgnoreCase(request.getImportType()))) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "直传导入仅支持 CSV 或 JSON 文件");
        }
        if (!TRANSACTION_MODE.equals(request.getTransactionMode())) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "后台导入仅支持逐批事务尽力执行模式");
        }
        // A missing batch size becomes 500 and the result is written back to the request, so the
        // parser always receives a value between 1 and 1000.
        int batchSize = request.getBatchSize() == null ? 500 : request.getBatchSize();
        if (batchSize < 1 || batchSize > 1_000) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "上传导入批大小必须在 1 到 1000 之间");
        }
        request.setBatchSize(batchSize);
    }

    /**
     * Unlike uploads, the batch list must be present here, have at most MAX_BATCHES entries and
     * have unique indexes.
     */
    private void validateCreateRequest(ImportTaskCreateDTO request) {
        if (!TRANSACTION_MODE.equals(request.getTransactionMode())) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "后台导入仅支持逐批事务尽力执行模式");
        }
        if (request.getBatches() == null || request.getBatches().isEmpty()) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "没有可执行的导入批次");
        }
        if (request.getBatches().size() > MAX_BATCHES) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "导入批次数过多，请调大批大小后重试");
        }
        // For example, indexes [0, 1, 1] give 2 distinct values against 3 batches and are
        // rejected; two null indexes count as one duplicate value too.
        long distinctIndexes = request.getBatches().stream()
            .map(ImportTaskBatchDTO::getIndex)
            .distinct()
            .count();
        if (distinctIndexes != request.getBatches().size()) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "导入批次索引重复");
        }
    }

    /**
     * Every lookup goes through here, so an unknown id always becomes a 404 BusinessException
     * instead of a null.
     */
    private ImportTaskEntity requireTask(String taskId) {
        ImportTaskEntity task = taskMapper.selectById(taskId);
        if (task == null) {
            throw new BusinessException(HttpStatus.NOT_FOUND.value(), "导入任务不存在");
        }
        return task;
    }

    private ImportTaskVO toVO(ImportTaskEntity task) {
        List<ImportTaskBatchVO> failedBatches = List.of();
        // Failed batch details are only loaded for finished tasks with failures, so listing active
        // tasks costs no batch query.
        if (isTerminal(task.getStatus()) && task.getFailedUnits() != null && task.getFailedUnits() > 0) {
            failedBatches = batchMapper.selectRetryableFailed(task.getTaskId()).stream()
                .map(this::toBatchVO)
                .collect(Collectors.toList());
        }
        return ImportTaskVO.builder()
            .taskId(task.getTaskId())
            .taskType(task.getTaskType())
            .title(task.getTitle())
            .dataSourceId(task.getDataSourceId())
            .databaseName(task.getDatabaseName())
            .schemaName(task.getSchemaName())
            .tableName(task.getTableName())
            .fileName(task.getFileName())
            .importType(task.getImportType())
            .transactionMode(task.getTransactionMode())
            .retryOfTaskId(task.getRetryOfTaskId())
            .status(task.getStatus())
            .progress(task.getProgress())
            .currentStep(task.getCurrentStep())
            .completedUnits(task.getCompletedUnits())
            .totalUnits(task.getTotalUnits())
            .successUnits(task.getSuccessUnits())
            .failedUnits(task.getFailedUnits())
            .successRows(task.getSuccessRows())
            .failedRows(task.getFailedRows())
            .errorMessage(task.getErrorMessage())
            .cancelable(task.getCancelable())
            .createdAt(task.getCreatedAt())
            .startedAt(task.getStartedAt())
            .finishedAt(task.getFinishedAt())
            .updatedAt(task.getUpdatedAt())
            .failedBatches(failedBatches)
            .build();
    }

    /**
     * Copies only the batch's position, counts, status and error; the SQL text stays out of the
     * view.
     */
    private ImportTaskBatchVO toBatchVO(ImportTaskBatchEntity batch) {
        return ImportTaskBatchVO.builder()
            .index(batch.getBatchIndex())
            .sourceStartRow(batch.getSourceStartRow())
            .sourceEndRow(batch.getSourceEndRow())
            .rowCount(batch.getRowCount())
            .status(batch.getStatus())
            .affectedRows(batch.getAffectedRows())
            .errorMessage(batch.getErrorMessage())
            .build();
    }

    /**
     * Keeps the original batch index and source rows, so the retry task reports the same positions
     * as the failed task.
     */
    private ImportTaskBatchDTO toRetryDTO(ImportTaskBatchEntity batch) {
        ImportTaskBatchDTO dto = new ImportTaskBatchDTO();
        dto.setIndex(batch.getBatchIndex());
        dto.setSourceStartRow(batch.getSourceStartRow());
        dto.setSourceEndRow(batch.getSourceEndRow());
        dto.setRowCount(batch.getRowCount());
        dto.setSql(batch.getSqlText());
        return dto;
    }

    /**
     * The four statuses after which a task is never run or finished again.
     */
    private static boolean isTerminal(String status) {
        return "COMPLETED".equals(status)
            || "COMPLETED_WITH_ERRORS".equals(status)
            || "FAILED".equals(status)
            || "CANCELED".equals(status);
    }

    /**
     * A null result, success not TRUE, or hasErrors TRUE all count as failure.
     */
    private static boolean isSuccessful(SqlResultVO result) {
        return result != null && Boolean.TRUE.equals(result.getSuccess()) && !Boolean.TRUE.equals(result.getHasErrors());
    }

    /**
     * Uses the first source that gives a count: a non-negative update count, else the summed
     * positive counts of successful batch items, else the row count floored at 0. For example,
     * update count -1 with item counts [3, -1, 5] from successful items gives 8.
     */
    private static int affectedRows(SqlResultVO result) {
        if (result.getUpdateCount() != null && result.getUpdateCount() >= 0) {
            return result.getUpdateCount();
        }
        if (result.getBatchItems() != null) {
            return result.getBatchItems().stream()
                .filter(item -> Boolean.TRUE.equals(item.getSuccess()))
                .map(SqlBatchItemVO::getUpdateCount)
                .filter(count -> count != null && count > 0)
                .mapToInt(Integer::intValue)
                .sum();
        }
        return Math.max(0, result.getRowCount() == null ? 0 : result.getRowCount());
    }

    /**
     * Floors the percentage and caps it at 99, so only a completed finish writes 100; 3 of 7 gives
     * 42 (300/7 = 42.86), and 7 of 7 gives 99.
     */
    private static int progress(int completed, int total) {
        if (total <= 0) {
            return 0;
        }
        return Math.min(99, Math.max(0, (int) Math.floor(completed * 100.0 / total)));
    }

    /**
     * Null or negative row counts add nothing to failedRows.
     */
    private static int safeRowCount(ImportTaskBatchEntity batch) {
        return batch.getRowCount() == null ? 0 : Math.max(0, batch.getRowCount());
    }

    /**
     * Prefers the first non-blank message of a failed batch item, then the result's own message,
     * then the given fallback.
     */
    private static String resultMessage(SqlResultVO result, String fallback) {
        if (result == null) {
            return fallback;
        }
        if (result.getBatchItems() != null) {
            String detail = result.getBatchItems().stream()
                .filter(item -> !Boolean.TRUE.equals(item.getSuccess()))
                .map(SqlBatchItemVO::getMessage)
                .filter(message -> message != null && !message.isBlank())
                .findFirst()
                .orElse(null);
            if (detail != null) {
                return truncate(detail);
            }
        }
        return result.getMessage() == null || result.getMessage().isBlank() ? fallback : truncate(result.getMessage());
    }

    /**
     * Follows the cause chain to the deepest cause and stops on a self-referencing cause; with no
     * message there, the outer exception's simple class name is used.
     */
    private static String safeMessage(Throwable error) {
        Throwable cursor = error;
        while (cursor.getCause() != null && cursor.getCause() != cursor) {
            cursor = cursor.getCause();
        }
        String message = cursor.getMessage();
        return truncate(message == null || message.isBlank() ? error.getClass().getSimpleName() : message);
    }

    /**
     * A 2500-character message becomes its first 2000 characters plus "…"; expects a non-null
     * message.
     */
    private static String truncate(String message) {
        return message.length() <= MAX_ERROR_LENGTH
            ? message
            : message.substring(0, MAX_ERROR_LENGTH) + "…";
    }

    /**
     * Empty and whitespace-only strings are stored as null, so optional fields are never saved as
     * blanks.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Names workers import-task-1, import-task-2 and so on, and makes them daemon threads so they
     * do not keep the JVM alive at shutdown.
     */
    private static final class ImportTaskThreadFactory implements ThreadFactory {
        /**
         * Only changed inside the synchronized newThread, so two threads are never given the same
         * number.
         */
        private int sequence;

        @Override
        public synchronized Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "import-task-" + (++sequence));
            thread.setDaemon(true);
            return thread;
        }
    }
}
