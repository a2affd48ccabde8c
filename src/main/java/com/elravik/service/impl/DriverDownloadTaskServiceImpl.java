/*
 * Runs driver library downloads as persisted background tasks, one per locked artifact set, and
 * tracks their status in the task table. Creating or retrying a task first derives a stable
 * install key and fingerprint from the curated registry, then reuses any task still active for
 * that key, and otherwise inserts a PENDING row and submits it to a small worker pool. The worker
 * hands a progress listener to the runtime service, whose stage and telemetry callbacks become
 * conditional row updates. The task then ends in a completed, canceled or failed row. Two
 * in-memory maps link install keys to task ids and task ids to live workers, and the maps and the
 * row state must agree for deduplication and cancellation to work.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.config.DriverDownloadTaskSchemaInitializer;
import com.elravik.driver.DriverKeyPolicy;
import com.elravik.driver.registry.ArtifactSet;
import com.elravik.driver.registry.DriverRegistryChangedException;
import com.elravik.driver.registry.DriverRegistryService;
import com.elravik.driver.registry.LockedArtifact;
import com.elravik.driver.registry.RegistryDriver;
import com.elravik.driver.resolver.DriverTelemetrySanitizer;
import com.elravik.dto.DriverDownloadTelemetry;
import com.elravik.entity.DriverDescriptor;
import com.elravik.entity.DriverDownloadTask;
import com.elravik.entity.DriverLibrary;
import com.elravik.mapper.DriverDescriptorMapper;
import com.elravik.mapper.DriverDownloadTaskMapper;
import com.elravik.mapper.DriverLibraryMapper;
import com.elravik.service.DriverDownloadTaskProgressListener;
import com.elravik.service.DriverDownloadTaskService;
import com.elravik.service.DriverRuntimeService;
import com.elravik.vo.DriverDownloadTaskVO;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Eager creation makes the startup recovery in initialize run when the context starts, not on
 * first use.
 */
@Lazy(false)
@Slf4j
@Service
@RequiredArgsConstructor
public class DriverDownloadTaskServiceImpl implements DriverDownloadTaskService {

    /**
     * Statuses that count as occupying an install key; used for deduplication, startup recovery
     * and the final cancel write.
     */
    private static final List<String> ACTIVE_STATUSES = List.of("PENDING", "RUNNING", "CANCELING");
    /**
     * Only rows in these statuses accept progress, telemetry, failure or cancel-request writes, so
     * a row that has moved on rejects late worker updates.
     */
    private static final List<String> CANCELABLE_STATUSES = List.of("PENDING", "RUNNING");
    /**
     * End states; a task may be retried only from one of these.
     */
    private static final List<String> TERMINAL_STATUSES =
            List.of("COMPLETED", "COMPLETED_WITH_ERRORS", "FAILED", "CANCELED");
    /**
     * Upper bound applied to the caller's list limit.
     */
    private static final int MAX_LIST_LIMIT = 100;

    private final DriverDownloadTaskSchemaInitializer schemaInitializer;
    private final DriverDownloadTaskMapper taskMapper;
    private final DriverDescriptorMapper descriptorMapper;
    private final DriverLibraryMapper libraryMapper;
    private final DriverRuntimeService driverRuntimeService;
    private final DriverRegistryService driverRegistryService;
    private final ObjectMapper objectMapper;

    /**
     * Live workers keyed by task id; cancelTask looks here to signal a running worker.
     */
    private final Map<String, RunningTask> runningTasks = new ConcurrentHashMap<>();
    /**
     * Maps install key to the id of the task that currently owns it. It also serves as the lock
     * that serializes task creation.
     */
    private final Map<String, String> activeTaskIds = new ConcurrentHashMap<>();
    /**
     * One core thread and at most two. The extra thread is only started once the 32-slot queue is
     * full, and any submission beyond that is rejected with a RuntimeException, which createTask
     * turns into a failed task.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32),
            new DriverDownloadThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * After a restart both in-memory maps are empty, so no worker owns any row still marked
     * active. Every such row is turned into a recoverable FAILED/INTERRUPTED task and its active
     * install key is cleared, so new tasks for that key are not blocked.
     */
    @PostConstruct
    public void initialize() {
        // The table must exist before the recovery update below runs.
        schemaInitializer.initialize();
        LocalDateTime now = LocalDateTime.now();
        DriverDownloadTask interrupted = new DriverDownloadTask();
        interrupted.setStatus("FAILED");
        interrupted.setCurrentStep("INTERRUPTED");
        interrupted.setMessage("服务重启，驱动下载任务已中断，可重新发起下载");
        interrupted.setErrorMessage("服务重启导致任务中断");
        interrupted.setVerificationStatus("NOT_COMPLETED");
        interrupted.setFailureCode("INTERRUPTED");
        interrupted.setRecoverable(1);
        interrupted.setCancelable(0);
        interrupted.setFinishTime(now);
        interrupted.setUpdateTime(now);
        taskMapper.update(interrupted, new LambdaUpdateWrapper<DriverDownloadTask>()
                .in(DriverDownloadTask::getStatus, ACTIVE_STATUSES)
                .set(DriverDownloadTask::getActiveInstallKey, null));
    }

    /**
     * shutdownNow interrupts running workers, which the listener reports as a cancellation
     * request, and drops queued tasks. Rows left active this way are reset by initialize on the
     * next start.
     */
    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }

    @Override
    public DriverDownloadTaskVO createTask(String driverKey, int libraryIndex) {
        DriverDescriptor descriptor = requiredDriver(driverKey);
        requireCuratedDownload(descriptor);
        DriverLibrary library = requiredLibrary(descriptor.getId(), libraryIndex);
        StableMetadata metadata = stableMetadata(descriptor, library);
        return createTask(descriptor, library, libraryIndex, metadata, null);
    }

    /**
     * Rejects drivers without a registry entry or without a curated download. MANUAL_ONLY entries
     * are checked first so they get their own message; any other non-curated or unknown driver
     * gets the generic one.
     */
    private void requireCuratedDownload(DriverDescriptor descriptor) {
        RegistryDriver registryDriver = driverRegistryService.findDriver(descriptor.getDriverKey())
                .orElse(null);
        if (registryDriver != null && "MANUAL_ONLY".equals(registryDriver.distribution())) {
            throw new BusinessException(400, descriptor.getName() + " 暂无可用的一键下载包，请上传本地 JAR");
        }
        if (registryDriver == null || !registryDriver.isCurated()) {
            throw new BusinessException(400, descriptor.getName() + " 驱动没有可审核的一键下载包，请手动上传 JAR");
        }
    }

    /**
     * Shared by create and retry. It returns the existing active task for the same install key
     * rather than starting a second download of identical artifacts.
     */
    private DriverDownloadTaskVO createTask(DriverDescriptor descriptor, DriverLibrary library, int libraryIndex,
                                            StableMetadata metadata, String retryOfTaskId) {
        // Holding this monitor makes the check-then-insert atomic within this instance. The
        // database constraint handled below covers the case where another writer inserted first.
        synchronized (activeTaskIds) {
            DriverDownloadTaskVO existing = activeTask(metadata.installKey());
            if (existing != null) {
                return existing;
            }
            LocalDateTime now = LocalDateTime.now();
            DriverDownloadTask record = new DriverDownloadTask();
            // Task ids are random UUIDs with the dashes removed, so they are 32 hex characters.
            record.setTaskId(UUID.randomUUID().toString().replace("-", ""));
            record.setDriverKey(descriptor.getDriverKey());
            record.setDriverName(descriptor.getName());
            record.setLibraryId(library.getId());
            record.setLibraryIndex(libraryIndex);
            record.setLibraryName(library.getName());
            record.setStatus("PENDING");
            record.setCurrentStep("PENDING");
            record.setProgress(null);
            record.setCompletedUnits(0L);
            record.setTotalUnits(null);
            record.setMessage("任务已创建，等待下载线程");
            record.setRegistryRevision(metadata.registryRevision());
            record.setRootCoordinates(metadata.rootCoordinates());
            record.setArtifactSetId(metadata.artifactSetId());
            record.setInstallKey(metadata.installKey());
            record.setArtifactFingerprint(metadata.artifactFingerprint());
            // installKey stays on the row for history. activeInstallKey is cleared by every
            // terminal write, so only active rows keep it set.
            record.setActiveInstallKey(metadata.installKey());
            record.setExpectedSha256(metadata.expectedSha256());
            record.setVerificationStatus("PENDING");
            record.setRecoverable(0);
            record.setRetryOfTaskId(retryOfTaskId);
            record.setCancelable(1);
            record.setCancelRequested(0);
            record.setCreateTime(now);
            record.setUpdateTime(now);
            try {
                // If the insert breaks an integrity constraint, it is read as a concurrent task
                // for the same key. That task is returned if it is still active; otherwise the
                // original exception is rethrown.
                taskMapper.insert(record);
            } catch (DataIntegrityViolationException e) {
                DriverDownloadTaskVO concurrent = activeTask(metadata.installKey());
                if (concurrent != null) {
                    return concurrent;
                }
                throw e;
            }
            // Both maps are filled before submit so that a worker starting at once, and any cancel
            // call, can find the task.
            RunningTask running = new RunningTask(record, descriptor, library, metadata.installKey());
            runningTasks.put(record.getTaskId(), running);
            activeTaskIds.put(metadata.installKey(), record.getTaskId());
            try {
                // The future is stored only after submit returns, so for a short time it can be
                // null while the worker is already running. requestCancellation allows for this.
                Future<?> future = executor.submit(() -> runTask(running));
                running.future = future;
            } catch (RuntimeException e) {
                runningTasks.remove(record.getTaskId());
                activeTaskIds.remove(metadata.installKey(), record.getTaskId());
                fail(record, "PENDING", "驱动下载队列已满，请稍后重试", e);
            }
            return toVO(record);
        }
    }

    @Override
    public DriverDownloadTaskVO getTask(String taskId) {
        // Tasks for classpath-only drivers are reported as not found.
        return toVO(requiredManageableTask(taskId));
    }

    @Override
    public List<DriverDownloadTaskVO> listTasks(String driverKey, int limit) {
        // Clamps the limit to 1..100, e.g. 0 becomes 1 and 500 becomes 100. The clamped int is the
        // only value concatenated into the SQL below.
        int safeLimit = Math.max(1, Math.min(limit, MAX_LIST_LIMIT));
        LambdaQueryWrapper<DriverDownloadTask> wrapper = new LambdaQueryWrapper<>();
        // Leaves out rows whose key, trimmed and lowercased, is h2, matching the classpath-only
        // rule used elsewhere.
        wrapper.apply("LOWER(TRIM(driver_key)) <> 'h2'");
        if (driverKey != null && !driverKey.isBlank()) {
            wrapper.eq(DriverDownloadTask::getDriverKey, driverKey);
        }
        // Active tasks are listed first, then everything else, newest first.
        wrapper.last("ORDER BY CASE WHEN status IN ('PENDING','RUNNING','CANCELING') THEN 0 ELSE 1 END, "
                + "create_time DESC LIMIT " + safeLimit);
        return taskMapper.selectList(wrapper).stream().map(this::toVO).toList();
    }

    @Override
    public DriverDownloadTaskVO retryTask(String taskId) {
        // Uses requiredTask, not requiredManageableTask, so a classpath-only task gets the
        // explicit 400 below instead of a 404.
        DriverDownloadTask previous = requiredTask(taskId);
        if (DriverKeyPolicy.isApplicationClasspathOnly(previous.getDriverKey())) {
            throw new BusinessException(400, "H2 由应用 classpath 提供，不能重试驱动下载任务");
        }
        if (!TERMINAL_STATUSES.contains(previous.getStatus())) {
            throw new BusinessException("仅终态驱动下载任务可以重试");
        }
        if (!truthy(previous.getRecoverable())) {
            throw new BusinessException("该驱动下载任务不可重试");
        }
        DriverDescriptor descriptor = requiredDriver(previous.getDriverKey());
        requireCuratedDownload(descriptor);
        // A missing index becomes -1. That only matters when the old row also has no library id,
        // and in that case requiredLibrary rejects it.
        int libraryIndex = previous.getLibraryIndex() == null ? -1 : previous.getLibraryIndex();
        DriverLibrary library = requiredRetryLibrary(descriptor.getId(), previous, libraryIndex);
        StableMetadata current;
        // If the library is no longer curated, this is reported as a registry change rather than a
        // plain validation error.
        try {
            current = stableMetadata(descriptor, library);
        } catch (BusinessException e) {
            throw new DriverRegistryChangedException();
        }
        StableMetadata previousMetadata = metadataFrom(previous);
        // The retry must reproduce exactly the metadata stored on the old row, including the
        // registry revision. A revision bump therefore blocks the retry even if the artifacts are
        // the same. Rows written without complete metadata can never be retried.
        if (previousMetadata == null || !previousMetadata.equals(current)) {
            throw new DriverRegistryChangedException();
        }
        // The new task records which task it retries; deduplication by install key still applies.
        return createTask(descriptor, library, libraryIndex, current, previous.getTaskId());
    }

    @Override
    public DriverDownloadTaskVO cancelTask(String taskId) {
        // Terminal tasks are returned unchanged, so repeated cancel calls are harmless.
        DriverDownloadTask record = requiredManageableTask(taskId);
        if (TERMINAL_STATUSES.contains(record.getStatus())) {
            return toVO(record);
        }
        RunningTask running = runningTasks.get(taskId);
        // The row is already canceling; the in-memory signal is sent again in case the worker has
        // not seen it yet.
        if ("CANCELING".equals(record.getStatus())) {
            if (running != null) {
                requestCancellation(running);
            }
            return toVO(record);
        }
        if (!truthy(record.getCancelable())) {
            throw new BusinessException("驱动正在注册，当前阶段不可取消，请等待片刻");
        }
        // No live worker but the row looked cancelable. The row is re-read in case the worker
        // finished between the two reads.
        if (running == null) {
            DriverDownloadTask current = requiredTask(taskId);
            if (TERMINAL_STATUSES.contains(current.getStatus()) || "CANCELING".equals(current.getStatus())) {
                return toVO(current);
            }
            throw new BusinessException("任务已不在运行队列中，请刷新状态后重试");
        }
        LocalDateTime now = LocalDateTime.now();
        DriverDownloadTask canceling = new DriverDownloadTask();
        canceling.setCancelRequested(1);
        canceling.setStatus("CANCELING");
        canceling.setCancelable(0);
        canceling.setMessage("正在取消下载并清理临时文件");
        canceling.setUpdateTime(now);
        // The conditional update succeeds only if the row is still cancelable and no cancel was
        // recorded yet. This stops it from overwriting a concurrent completion or a non-cancelable
        // registration stage.
        int updated = taskMapper.update(canceling, new LambdaUpdateWrapper<DriverDownloadTask>()
                .eq(DriverDownloadTask::getTaskId, taskId)
                .in(DriverDownloadTask::getStatus, CANCELABLE_STATUSES)
                .eq(DriverDownloadTask::getCancelable, 1)
                .eq(DriverDownloadTask::getCancelRequested, 0));
        // Zero rows means the row changed after it was read. The fresh row decides the answer:
        // return it if terminal, signal again if canceling, refuse if registration started, or ask
        // the caller to refresh.
        if (updated == 0) {
            DriverDownloadTask current = requiredTask(taskId);
            if (TERMINAL_STATUSES.contains(current.getStatus())) {
                return toVO(current);
            }
            if ("CANCELING".equals(current.getStatus())) {
                requestCancellation(running);
                return toVO(current);
            }
            if (!truthy(current.getCancelable())) {
                throw new BusinessException("驱动正在注册，当前阶段不可取消，请等待片刻");
            }
            throw new BusinessException("任务状态已变化，请刷新后重试");
        }
        // The local copy mirrors the database write so the VO returned below matches the row.
        record.setCancelRequested(1);
        record.setStatus("CANCELING");
        record.setCancelable(0);
        record.setMessage(canceling.getMessage());
        record.setUpdateTime(now);
        requestCancellation(running);
        // The worker never started; future.cancel(true) keeps it from running, so no worker will
        // write the final CANCELED state or clean up. This thread does both.
        if ("PENDING".equals(running.startedStatus)) {
            cancel(record, "任务在开始下载前已取消");
            cleanup(running);
        }
        return toVO(record);
    }

    /**
     * Runs on a pool thread and owns the task until it ends. Every path ends in cleanup, so the
     * install key is released whatever the outcome.
     */
    private void runTask(RunningTask running) {
        DriverDownloadTask record = running.record;
        // Marks the task as started before the first write, so cancelTask stops finalizing it
        // itself.
        running.startedStatus = "RUNNING";
        try {
            updateStage(record, "RUNNING", "RESOLVING", "正在解析驱动和依赖信息", true, 0L, null);
            // The runtime service reports progress through this listener. Throwing
            // CancellationException from a callback is how a cancel request stops the install.
            DriverDownloadTaskProgressListener listener = new DriverDownloadTaskProgressListener() {
                @Override
                public void onStage(String stage, String message, boolean cancelable, Long completedUnits, Long totalUnits) {
                    // Cancellation is honoured only when the stage being entered is cancelable. A
                    // non-cancelable stage, e.g. registration, goes ahead even if a cancel was
                    // requested.
                    if (running.cancelRequested.get() && cancelable) {
                        throw new CancellationException("用户取消驱动下载");
                    }
                    updateStage(record, "RUNNING", stage, message, cancelable, completedUnits, totalUnits);
                }

                @Override
                public boolean isCancellationRequested() {
                    // Interruption from future.cancel(true) or executor shutdown also counts as a
                    // cancel request.
                    return running.cancelRequested.get() || Thread.currentThread().isInterrupted();
                }

                @Override
                public void onWarning(String message) {
                    if (message != null && !message.isBlank()) {
                        // Warnings are collected and, if any exist, turn the final status into
                        // COMPLETED_WITH_ERRORS.
                        running.warnings.add(safeMessage(message));
                    }
                }

                @Override
                public void onTelemetry(DriverDownloadTelemetry telemetry) {
                    if (telemetry != null) {
                        updateTelemetry(record, telemetry);
                    }
                }
            };
            DriverLibrary installed = driverRuntimeService.installLibraryForTask(
                    running.descriptor, running.library, listener);
            // A cancel that arrived after the last callback still wins, but only if the last stage
            // was cancelable.
            if (running.cancelRequested.get() && truthy(record.getCancelable())) {
                throw new CancellationException("用户取消驱动下载");
            }
            complete(record, installed, running.warnings);
        } catch (CancellationException e) {
            cancel(record, "驱动下载已取消，临时文件已清理");
        } catch (Throwable e) {
            // The step recorded at the time of failure selects the message and the failure code. A
            // cancellation written to the row meanwhile is turned into CANCELED by fail.
            fail(record, record.getCurrentStep(), failureMessage(record.getCurrentStep(), e), e);
        } finally {
            cleanup(running);
        }
    }

    /**
     * Writes a stage change plus derived progress and speed. Completed units never go backwards: a
     * smaller or null value keeps the stored count, e.g. stored 800 and reported 500 stays 800.
     */
    private void updateStage(DriverDownloadTask record, String status, String step, String message,
                             boolean cancelable, Long completedUnits, Long totalUnits) {
        long nextCompletedUnits = completedUnits == null
                ? (record.getCompletedUnits() == null ? 0L : record.getCompletedUnits())
                : Math.max(record.getCompletedUnits() == null ? 0L : record.getCompletedUnits(), completedUnits);
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime startTime = record.getStartTime() == null ? now : record.getStartTime();
        // At least 1 ms, to avoid division by zero. For example, 2,000,000 bytes after 4,000 ms
        // gives a speed of 500,000 bytes per second.
        long elapsedMillis = Math.max(1L, Duration.between(startTime, now).toMillis());
        Long speedBytesPerSecond = nextCompletedUnits > 0L
                ? Math.max(0L, nextCompletedUnits * 1000L / elapsedMillis) : null;
        String safeStageMessage = safeMessage(message);
        DriverDownloadTask update = new DriverDownloadTask();
        update.setStatus(status);
        update.setCurrentStep(step);
        update.setMessage(safeStageMessage);
        update.setCancelable(cancelable ? 1 : 0);
        update.setCompletedUnits(nextCompletedUnits);
        update.setTotalUnits(totalUnits);
        update.setProgress(calculateProgress(nextCompletedUnits, totalUnits));
        update.setSpeedBytesPerSecond(speedBytesPerSecond);
        update.setStartTime(startTime);
        update.setUpdateTime(now);
        // The write is accepted only while the row is PENDING/RUNNING with no cancel request. That
        // is how a cancel made through cancelTask reaches the worker even if no in-memory flag was
        // seen.
        int updated = taskMapper.update(update, new LambdaUpdateWrapper<DriverDownloadTask>()
                .eq(DriverDownloadTask::getTaskId, record.getTaskId())
                .in(DriverDownloadTask::getStatus, CANCELABLE_STATUSES)
                .eq(DriverDownloadTask::getCancelRequested, 0));
        // A rejected write aborts the worker: as a cancellation if the row is canceling, canceled
        // or terminal, and as an error otherwise.
        if (updated == 0) {
            DriverDownloadTask current = requiredTask(record.getTaskId());
            if (isCancellationState(current) || TERMINAL_STATUSES.contains(current.getStatus())) {
                throw new CancellationException("驱动下载任务已结束或正在取消");
            }
            throw new IllegalStateException("驱动下载任务状态已变化: " + current.getStatus());
        }
        // The local record is changed only after the database accepted the write, so it never runs
        // ahead of the row.
        record.setStatus(status);
        record.setCurrentStep(step);
        record.setMessage(safeStageMessage);
        record.setCancelable(cancelable ? 1 : 0);
        record.setCompletedUnits(nextCompletedUnits);
        record.setTotalUnits(totalUnits);
        record.setProgress(update.getProgress());
        record.setSpeedBytesPerSecond(speedBytesPerSecond);
        record.setStartTime(startTime);
        record.setUpdateTime(now);
    }

    /**
     * Stores download telemetry after passing repository ids, origins, categories and messages
     * through the sanitizers. Unlike updateStage, a rejected write is ignored, because telemetry
     * alone should not abort the worker.
     */
    private void updateTelemetry(DriverDownloadTask record, DriverDownloadTelemetry telemetry) {
        List<DriverDownloadTelemetry.RepositoryAttempt> safeAttempts = telemetry.repositoryAttempts()
                .stream()
                .map(attempt -> new DriverDownloadTelemetry.RepositoryAttempt(
                        safeMessage(attempt.repositoryId()),
                        DriverTelemetrySanitizer.safeOrigin(attempt.origin()),
                        safeMessage(attempt.category()),
                        attempt.transferredBytes(),
                        attempt.success(),
                        DriverTelemetrySanitizer.safeMessage(attempt.message())))
                .toList();
        // Transferred bytes follow the same no-regression rule as stage units. The expected total
        // is replaced only when telemetry supplies one.
        Long completedUnits = telemetry.transferredBytes() == null
                ? record.getCompletedUnits()
                : Math.max(record.getCompletedUnits() == null ? 0L : record.getCompletedUnits(),
                telemetry.transferredBytes());
        Long totalUnits = telemetry.expectedBytes() == null ? record.getTotalUnits() : telemetry.expectedBytes();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime startTime = record.getStartTime() == null ? now : record.getStartTime();
        long elapsedMillis = Math.max(1L, Duration.between(startTime, now).toMillis());
        Long speed = record.getSpeedBytesPerSecond();
        // Speed is recomputed only when this report carries a byte count; otherwise the last speed
        // is kept.
        if (telemetry.transferredBytes() != null && completedUnits != null && completedUnits > 0L) {
            speed = Math.max(0L, completedUnits * 1000L / elapsedMillis);
        }
        // Expected hashes go through the sorted writer so that their JSON matches the form stored
        // at creation.
        String expectedSha256 = telemetry.expectedSha256() == null
                ? null : writeExpectedSha256(telemetry.expectedSha256());
        String actualSha256 = telemetry.actualSha256() == null
                ? null : writeJson(telemetry.actualSha256());
        String history = safeAttempts.isEmpty() ? null : writeJson(safeAttempts);
        String actualSource = DriverTelemetrySanitizer.safeOrigin(telemetry.actualSource());
        String verification = telemetry.verification() == null ? null : telemetry.verification().name();
        String telemetryMessage = DriverTelemetrySanitizer.safeMessage(telemetry.message());
        DriverDownloadTask update = new DriverDownloadTask();
        update.setCompletedUnits(completedUnits);
        update.setTotalUnits(totalUnits);
        update.setProgress(calculateProgress(completedUnits, totalUnits));
        update.setSpeedBytesPerSecond(speed);
        update.setSourceAttemptHistory(history);
        update.setActualSource(actualSource);
        update.setExpectedSha256(expectedSha256);
        update.setActualSha256(actualSha256);
        update.setVerificationStatus(verification);
        // A blank telemetry message leaves the current stage message in place.
        if (telemetryMessage != null && !telemetryMessage.isBlank()) {
            update.setMessage(telemetryMessage);
        }
        update.setUpdateTime(now);
        int updated = taskMapper.update(update, new LambdaUpdateWrapper<DriverDownloadTask>()
                .eq(DriverDownloadTask::getTaskId, record.getTaskId())
                .in(DriverDownloadTask::getStatus, CANCELABLE_STATUSES)
                .eq(DriverDownloadTask::getCancelRequested, 0));
        if (updated == 0) {
            return;
        }
        record.setCompletedUnits(completedUnits);
        record.setTotalUnits(totalUnits);
        record.setProgress(update.getProgress());
        record.setSpeedBytesPerSecond(speed);
        // Only values this report supplied replace the in-memory copy; absent values keep what the
        // record already held.
        if (history != null) {
            record.setSourceAttemptHistory(history);
        }
        if (actualSource != null) {
            record.setActualSource(actualSource);
        }
        if (expectedSha256 != null) {
            record.setExpectedSha256(expectedSha256);
        }
        if (actualSha256 != null) {
            record.setActualSha256(actualSha256);
        }
        if (verification != null) {
            record.setVerificationStatus(verification);
        }
        if (update.getMessage() != null) {
            record.setMessage(update.getMessage());
        }
        record.setUpdateTime(now);
    }

    /**
     * Records a successful install. Any warning gives COMPLETED_WITH_ERRORS, with the warnings
     * joined as the error text. The result reference is the driver key and the installed library
     * id, e.g. key mysql and id 42 give "mysql:42".
     */
    private void complete(DriverDownloadTask record, DriverLibrary installed, List<String> warnings) {
        LocalDateTime now = LocalDateTime.now();
        boolean hasWarnings = !warnings.isEmpty();
        String completedStatus = hasWarnings ? "COMPLETED_WITH_ERRORS" : "COMPLETED";
        String completedMessage = hasWarnings
                ? "驱动已安装，但部分可选依赖未能下载：" + String.join("；", warnings)
                : "驱动下载并安装完成";
        String errorMessage = hasWarnings ? String.join("；", warnings) : null;
        String resultReference = record.getDriverKey() + ":" + installed.getId();
        DriverDownloadTask completed = new DriverDownloadTask();
        completed.setStatus(completedStatus);
        completed.setCurrentStep("COMPLETED");
        completed.setProgress(100);
        completed.setMessage(completedMessage);
        completed.setErrorMessage(errorMessage);
        completed.setResultReference(resultReference);
        completed.setVerificationStatus("PASSED");
        completed.setRecoverable(0);
        completed.setCancelable(0);
        completed.setFinishTime(now);
        completed.setUpdateTime(now);
        // Requires RUNNING with no cancel request, and clears the active install key in the same
        // statement.
        int updated = taskMapper.update(completed, new LambdaUpdateWrapper<DriverDownloadTask>()
                .eq(DriverDownloadTask::getTaskId, record.getTaskId())
                .eq(DriverDownloadTask::getStatus, "RUNNING")
                .eq(DriverDownloadTask::getCancelRequested, 0)
                .set(DriverDownloadTask::getActiveInstallKey, null));
        // If the write was rejected because of a cancel, CancellationException sends runTask to
        // its cancel path. If another writer already ended the task, nothing is done. Any other
        // state becomes an error, which runTask records as a failure.
        if (updated == 0) {
            DriverDownloadTask current = requiredTask(record.getTaskId());
            if (isCancellationState(current)) {
                throw new CancellationException("用户取消驱动下载");
            }
            if (TERMINAL_STATUSES.contains(current.getStatus())) {
                return;
            }
            throw new IllegalStateException("驱动下载任务无法写入完成状态: " + current.getStatus());
        }
        record.setStatus(completedStatus);
        record.setCurrentStep("COMPLETED");
        record.setProgress(100);
        record.setMessage(completedMessage);
        record.setErrorMessage(errorMessage);
        record.setResultReference(resultReference);
        record.setVerificationStatus("PASSED");
        record.setRecoverable(0);
        record.setActiveInstallKey(null);
        record.setCancelable(0);
        record.setFinishTime(now);
        record.setUpdateTime(now);
    }

    /**
     * Integer percentage capped at 99 so that only complete sets 100. For example, 512 of 1024
     * gives 50, and 1024 of 1024 gives 99. Returns null when the total is unknown or not positive.
     */
    private Integer calculateProgress(Long completed, Long total) {
        if (completed == null || total == null || total <= 0L) {
            return null;
        }
        return (int) Math.min(99L, Math.max(0L, completed * 100L / total));
    }

    /**
     * Ends the task as a recoverable USER_CANCELED. The update also matches CANCELING rows, and a
     * zero-row result means another path already ended the task, so it is silently skipped.
     */
    private void cancel(DriverDownloadTask record, String message) {
        LocalDateTime now = LocalDateTime.now();
        DriverDownloadTask canceled = new DriverDownloadTask();
        canceled.setStatus("CANCELED");
        canceled.setCurrentStep("CANCELED");
        canceled.setMessage(message);
        canceled.setVerificationStatus("NOT_COMPLETED");
        canceled.setFailureCode("USER_CANCELED");
        canceled.setRecoverable(1);
        canceled.setCancelable(0);
        canceled.setCancelRequested(1);
        canceled.setFinishTime(now);
        canceled.setUpdateTime(now);
        int updated = taskMapper.update(canceled, new LambdaUpdateWrapper<DriverDownloadTask>()
                .eq(DriverDownloadTask::getTaskId, record.getTaskId())
                .in(DriverDownloadTask::getStatus, ACTIVE_STATUSES)
                .set(DriverDownloadTask::getActiveInstallKey, null));
        if (updated == 0) {
            return;
        }
        record.setStatus("CANCELED");
        record.setCurrentStep("CANCELED");
        record.setMessage(message);
        record.setVerificationStatus("NOT_COMPLETED");
        record.setFailureCode("USER_CANCELED");
        record.setRecoverable(1);
        record.setActiveInstallKey(null);
        record.setCancelable(0);
        record.setCancelRequested(1);
        record.setFinishTime(now);
        record.setUpdateTime(now);
    }

    /**
     * Ends the task as FAILED with a code, recoverability and verification state derived from the
     * step. A blank or null step is recorded as FAILED.
     */
    private void fail(DriverDownloadTask record, String failedStep, String message, Throwable error) {
        LocalDateTime now = LocalDateTime.now();
        String normalizedStep = failedStep == null || failedStep.isBlank() ? "FAILED" : failedStep;
        String errorMessage = safeMessage(rootMessage(error));
        FailureDetails details = classifyFailure(normalizedStep);
        DriverDownloadTask failed = new DriverDownloadTask();
        failed.setStatus("FAILED");
        failed.setCurrentStep(normalizedStep);
        failed.setMessage(message);
        failed.setErrorMessage(errorMessage);
        failed.setVerificationStatus(details.verificationStatus());
        failed.setFailureCode(details.code());
        failed.setRecoverable(details.recoverable() ? 1 : 0);
        failed.setCancelable(0);
        failed.setFinishTime(now);
        failed.setUpdateTime(now);
        // Rejected when the row is canceling or has a cancel request. In that case the cancel is
        // completed instead, so a user cancel is never reported as a failure.
        int updated = taskMapper.update(failed, new LambdaUpdateWrapper<DriverDownloadTask>()
                .eq(DriverDownloadTask::getTaskId, record.getTaskId())
                .in(DriverDownloadTask::getStatus, CANCELABLE_STATUSES)
                .eq(DriverDownloadTask::getCancelRequested, 0)
                .set(DriverDownloadTask::getActiveInstallKey, null));
        if (updated == 0) {
            DriverDownloadTask current = taskMapper.selectById(record.getTaskId());
            if (current != null && isCancellationState(current)) {
                cancel(record, "驱动下载已取消，临时文件已清理");
            }
            return;
        }
        record.setStatus("FAILED");
        record.setCurrentStep(normalizedStep);
        record.setMessage(message);
        record.setErrorMessage(errorMessage);
        record.setVerificationStatus(details.verificationStatus());
        record.setFailureCode(details.code());
        record.setRecoverable(details.recoverable() ? 1 : 0);
        record.setActiveInstallKey(null);
        record.setCancelable(0);
        record.setFinishTime(now);
        record.setUpdateTime(now);
        log.warn("[driver-download-task] task={} failed at {}: {}",
                record.getTaskId(), record.getCurrentStep(), record.getErrorMessage());
    }

    /**
     * Sets the flag that the listener polls and interrupts the worker if its future is known. If
     * the future is still null, the flag alone stops it at the next cancelable stage or write.
     */
    private void requestCancellation(RunningTask running) {
        running.cancelRequested.set(true);
        Future<?> future = running.future;
        if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * A set cancel-request column also counts, even if the status has not yet changed.
     */
    private boolean isCancellationState(DriverDownloadTask task) {
        return task != null && ("CANCELING".equals(task.getStatus())
                || "CANCELED".equals(task.getStatus()) || truthy(task.getCancelRequested()));
    }

    /**
     * Builds the user message for a failed stage from the sanitized root cause message; unknown or
     * null steps get the generic prefix.
     */
    private String failureMessage(String step, Throwable error) {
        String detail = safeMessage(rootMessage(error));
        return switch (step == null ? "" : step) {
            case "RESOLVING" -> "解析驱动依赖失败：" + detail;
            case "DOWNLOADING" -> "下载驱动文件失败，请检查网络或 Maven 仓库：" + detail;
            case "VERIFYING" -> "驱动文件校验失败，损坏的临时文件已删除：" + detail;
            case "REGISTERING" -> "驱动文件已下载，但注册失败：" + detail;
            default -> "驱动下载任务失败：" + detail;
        };
    }

    /**
     * Failures before verification leave verification NOT_COMPLETED. A REGISTERING failure is
     * marked PASSED and not recoverable, because files had been checked before registration
     * started.
     */
    private FailureDetails classifyFailure(String step) {
        return switch (step) {
            case "PENDING" -> new FailureDetails("QUEUE_REJECTED", true, "NOT_COMPLETED");
            case "RESOLVING" -> new FailureDetails("DEPENDENCY_RESOLUTION_FAILED", true, "NOT_COMPLETED");
            case "DOWNLOADING" -> new FailureDetails("DOWNLOAD_FAILED", true, "NOT_COMPLETED");
            case "VERIFYING" -> new FailureDetails("VERIFICATION_FAILED", true, "FAILED");
            case "REGISTERING" -> new FailureDetails("REGISTRATION_FAILED", false, "PASSED");
            default -> new FailureDetails("TASK_EXECUTION_FAILED", true, "NOT_COMPLETED");
        };
    }

    /**
     * Derives the values that identify one exact set of artifacts. Sorting by normalized key makes
     * the lock text the same regardless of registry order, so equal sets give equal fingerprints
     * and install keys.
     */
    private StableMetadata stableMetadata(DriverDescriptor descriptor, DriverLibrary library) {
        String coordinates = library.getMavenCoords();
        if (coordinates == null || coordinates.isBlank()) {
            throw new BusinessException("驱动库缺少可锁定的 Maven 坐标");
        }
        DriverRegistryService.CuratedSelection selection = driverRegistryService
                .findCurated(descriptor.getDriverKey(), coordinates.trim())
                .orElseThrow(() -> new BusinessException("驱动库不在审核 registry 中，无法创建持久化下载任务"));
        ArtifactSet artifactSet = selection.artifactSet();
        List<LockedArtifact> artifacts = artifactSet.artifacts().stream()
                .sorted(Comparator.comparing(item -> item.gavec().normalizedKey()))
                .toList();
        StringBuilder lock = new StringBuilder();
        Map<String, String> expectedSha256 = new LinkedHashMap<>();
        for (LockedArtifact artifact : artifacts) {
            String canonicalKey = artifact.gavec().canonical();
            // Each artifact becomes one line of canonical coordinate, size, sha256 and source,
            // split by the U+001F unit separator; the fingerprint is the SHA-256 of all lines
            // together.
            lock.append(canonicalKey).append('\u001f')
                    .append(artifact.size())
                    .append('\u001f')
                    .append(artifact.sha256())
                    .append('\u001f')
                    .append(artifact.canonicalSource())
                    .append('\n');
            expectedSha256.put(canonicalKey, artifact.sha256());
        }
        int revision = driverRegistryService.registry().revision();
        String fingerprint = sha256(lock.toString());
        // The install key also depends on the curated driver id and the artifact set id, so
        // identical files under another set get a separate key.
        String installKey = sha256(selection.driver().id() + "\n"
                + artifactSet.id() + "\n" + fingerprint);
        return new StableMetadata(revision, artifactSet.root().normalizedKey(),
                artifactSet.id(), installKey, fingerprint, writeExpectedSha256(expectedSha256));
    }

    /**
     * Rebuilds stored metadata for the retry comparison. Returns null if any part is missing, and
     * retryTask treats that as a registry change.
     */
    private StableMetadata metadataFrom(DriverDownloadTask task) {
        if (task.getRegistryRevision() == null || task.getRootCoordinates() == null
                || task.getArtifactSetId() == null || task.getInstallKey() == null
                || task.getArtifactFingerprint() == null || task.getExpectedSha256() == null) {
            return null;
        }
        return new StableMetadata(task.getRegistryRevision(), task.getRootCoordinates(),
                task.getArtifactSetId(), task.getInstallKey(), task.getArtifactFingerprint(),
                task.getExpectedSha256());
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes; every standard JVM provides the algorithm.
     */
    private String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM 缺少 SHA-256", e);
        }
    }

    /**
     * The TreeMap sorts keys, so equal hash maps always serialize to the same string, which record
     * equality in retryTask depends on.
     */
    private String writeExpectedSha256(Map<String, String> expectedSha256) {
        return writeJson(new TreeMap<>(expectedSha256));
    }

    private String writeJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("驱动下载任务元数据序列化失败", e);
        }
    }

    /**
     * Returns the live task for an install key, or null. The in-memory id is checked against the
     * database first. A stale id is dropped from both maps, and only removed if it still holds the
     * same id. Then the database is searched for an active row keyed the same way.
     */
    private DriverDownloadTaskVO activeTask(String installKey) {
        String taskId = activeTaskIds.get(installKey);
        if (taskId != null) {
            DriverDownloadTask task = taskMapper.selectById(taskId);
            if (task != null && ACTIVE_STATUSES.contains(task.getStatus())) {
                return toVO(task);
            }
            activeTaskIds.remove(installKey, taskId);
            runningTasks.remove(taskId);
        }
        DriverDownloadTask persisted = taskMapper.selectOne(new LambdaQueryWrapper<DriverDownloadTask>()
                .eq(DriverDownloadTask::getActiveInstallKey, installKey)
                .in(DriverDownloadTask::getStatus, ACTIVE_STATUSES)
                .last("LIMIT 1"));
        if (persisted == null) {
            return null;
        }
        // putIfAbsent keeps any id another thread stored in the meantime.
        activeTaskIds.putIfAbsent(installKey, persisted.getTaskId());
        return toVO(persisted);
    }

    /**
     * The two-argument removes evict only this task's entries, so a newer task that took the same
     * install key is left in place.
     */
    private void cleanup(RunningTask running) {
        runningTasks.remove(running.record.getTaskId(), running);
        activeTaskIds.remove(running.targetKey, running.record.getTaskId());
    }

    /**
     * Looks up a driver by key and rejects classpath-only, missing or disabled drivers; disabled
     * means the flag equals 1.
     */
    private DriverDescriptor requiredDriver(String driverKey) {
        if (DriverKeyPolicy.isApplicationClasspathOnly(driverKey)) {
            throw new BusinessException(400, "H2 由应用 classpath 提供，不能创建驱动下载任务");
        }
        DriverDescriptor descriptor = descriptorMapper.selectOne(new LambdaQueryWrapper<DriverDescriptor>()
                .eq(DriverDescriptor::getDriverKey, driverKey)
                .last("LIMIT 1"));
        if (descriptor == null || Integer.valueOf(1).equals(descriptor.getDisabled())) {
            throw new BusinessException("驱动不存在或已停用: " + driverKey);
        }
        return descriptor;
    }

    /**
     * Prefers the stored library id, so a retry follows the same library even if sort order
     * changes have shifted its index. The index is used only for rows saved without an id.
     */
    private DriverLibrary requiredRetryLibrary(Long driverId, DriverDownloadTask previous, int libraryIndex) {
        if (previous.getLibraryId() == null) {
            return requiredLibrary(driverId, libraryIndex);
        }
        return libraryMapper.selectList(new LambdaQueryWrapper<DriverLibrary>()
                .eq(DriverLibrary::getDriverId, driverId)
                .orderByAsc(DriverLibrary::getSortOrder)
                .orderByAsc(DriverLibrary::getId))
                .stream()
                .filter(library -> previous.getLibraryId().equals(library.getId()))
                .findFirst()
                .orElseThrow(() -> new BusinessException("原驱动库已不存在，无法重试: " + previous.getLibraryId()));
    }

    /**
     * The index refers to the driver's libraries ordered by sort order, then id. Index 0 is the
     * lowest sort order, and any index outside the list is rejected.
     */
    private DriverLibrary requiredLibrary(Long driverId, int libraryIndex) {
        List<DriverLibrary> libraries = libraryMapper.selectList(new LambdaQueryWrapper<DriverLibrary>()
                .eq(DriverLibrary::getDriverId, driverId)
                .orderByAsc(DriverLibrary::getSortOrder)
                .orderByAsc(DriverLibrary::getId));
        if (libraryIndex < 0 || libraryIndex >= libraries.size()) {
            throw new BusinessException("驱动库索引不存在: " + libraryIndex);
        }
        return libraries.get(libraryIndex);
    }

    private DriverDownloadTask requiredTask(String taskId) {
        DriverDownloadTask task = taskMapper.selectById(taskId);
        if (task == null) {
            throw new BusinessException("驱动下载任务不存在: " + taskId);
        }
        return task;
    }

    /**
     * Tasks of classpath-only drivers answer 404, as if they did not exist.
     */
    private DriverDownloadTask requiredManageableTask(String taskId) {
        DriverDownloadTask task = requiredTask(taskId);
        if (DriverKeyPolicy.isApplicationClasspathOnly(task.getDriverKey())) {
            throw new BusinessException(404, "驱动下载任务不存在: " + taskId);
        }
        return task;
    }

    /**
     * Flattens the row for callers. JSON columns are parsed back into maps and lists, and 0/1
     * flags become booleans.
     */
    private DriverDownloadTaskVO toVO(DriverDownloadTask task) {
        return DriverDownloadTaskVO.builder()
                .taskId(task.getTaskId())
                .taskType("DRIVER_DOWNLOAD")
                .title("下载驱动 " + (task.getLibraryName() == null ? "" : task.getLibraryName()))
                .driverKey(task.getDriverKey())
                .driverName(task.getDriverName())
                .libraryId(task.getLibraryId())
                .libraryIndex(task.getLibraryIndex())
                .libraryName(task.getLibraryName())
                .status(task.getStatus())
                .currentStep(task.getCurrentStep())
                .progress(task.getProgress())
                .completedUnits(task.getCompletedUnits())
                .totalUnits(task.getTotalUnits())
                .message(task.getMessage())
                .errorMessage(task.getErrorMessage())
                .resultReference(task.getResultReference())
                .registryRevision(task.getRegistryRevision())
                .artifactSetId(task.getArtifactSetId())
                .installKey(task.getInstallKey())
                .artifactFingerprint(task.getArtifactFingerprint())
                .activeInstallKey(task.getActiveInstallKey())
                .sourceAttemptHistory(readHistory(task.getSourceAttemptHistory()))
                .actualSource(task.getActualSource())
                .verificationStatus(task.getVerificationStatus())
                .expectedSha256(readStringMap(task.getExpectedSha256()))
                .actualSha256(readStringMap(task.getActualSha256()))
                .failureCode(task.getFailureCode())
                .speedBytesPerSecond(task.getSpeedBytesPerSecond())
                .recoverable(truthy(task.getRecoverable()))
                .retryOfTaskId(task.getRetryOfTaskId())
                .cancelable(truthy(task.getCancelable()))
                .createTime(task.getCreateTime())
                .startTime(task.getStartTime())
                .finishTime(task.getFinishTime())
                .updateTime(task.getUpdateTime())
                .build();
    }

    /**
     * Malformed JSON is logged and shown as null rather than failing the request.
     */
    private Map<String, String> readStringMap(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return objectMapper.readValue(json, new TypeReference<>() {});
        } catch (JsonProcessingException e) {
            log.warn("[driver-download-task] invalid sha256 metadata JSON");
            return null;
        }
    }

    private List<Map<String, Object>> readHistory(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return objectMapper.readValue(json, new TypeReference<>() {});
        } catch (JsonProcessingException e) {
            log.warn("[driver-download-task] invalid source attempt history JSON");
            return null;
        }
    }

    /**
     * Null and 0 count as false; any other value counts as true.
     */
    private boolean truthy(Integer value) {
        return value != null && value != 0;
    }

    /**
     * Follows the cause chain to the deepest cause. If that has no message, the outer exception's
     * simple class name is used. For example, a RuntimeException wrapping an IOException with
     * message timeout yields timeout.
     */
    private String rootMessage(Throwable error) {
        Throwable cursor = error;
        while (cursor != null && cursor.getCause() != null && cursor.getCause() != cursor) {
            cursor = cursor.getCause();
        }
        String message = cursor == null ? null : cursor.getMessage();
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }

    /**
     * Adds masking on top of the shared sanitizer: secret=value pairs, matched in any case, keep
     * the name and become secret=***, e.g. a=1&Secret=xyz becomes a=1&Secret=***.
     */
    private String safeMessage(String message) {
        if (message == null) {
            return null;
        }
        return DriverTelemetrySanitizer.safeMessage(message)
                .replaceAll("(?i)(secret)=([^&\\s]+)", "$1=***");
    }

    private record FailureDetails(String code, boolean recoverable, String verificationStatus) {
    }

    /**
     * Record equality over all six fields decides whether a retry still matches the registry.
     */
    private record StableMetadata(
            int registryRevision,
            String rootCoordinates,
            String artifactSetId,
            String installKey,
            String artifactFingerprint,
            String expectedSha256) {
    }

    /**
     * In-memory state shared by the worker thread and cancel callers for one task. It holds the
     * row copy the worker updates and the install key it must release.
     */
    private static final class RunningTask {
        private final DriverDownloadTask record;
        private final DriverDescriptor descriptor;
        private final DriverLibrary library;
        private final String targetKey;
        /**
         * Set by requestCancellation and polled by the listener on the worker thread.
         */
        private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
        private final List<String> warnings = new CopyOnWriteArrayList<>();
        private volatile Future<?> future;
        /**
         * Written by the worker when it starts and read by cancelTask, which finalizes the task
         * itself only while this is still PENDING.
         */
        private volatile String startedStatus = "PENDING";

        private RunningTask(DriverDownloadTask record, DriverDescriptor descriptor,
                            DriverLibrary library, String targetKey) {
            this.record = record;
            this.descriptor = descriptor;
            this.library = library;
            this.targetKey = targetKey;
        }
    }

    /**
     * Names threads driver-download-1, -2 and so on, and makes them daemon threads so they do not
     * keep the JVM alive.
     */
    private static final class DriverDownloadThreadFactory implements ThreadFactory {
        private final AtomicInteger sequence = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "driver-download-" + sequence.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
