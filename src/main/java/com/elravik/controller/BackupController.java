/*
 * Handles database backups under /api/backup: one-shot creation, task-based creation with lookup,
 * cancel and delete, listing, file download and deletion. The one-shot create is the only endpoint
 * that writes a ToolUsageRecord. It fills the record as the call proceeds and saves it in a
 * finally block, so each attempt is recorded with its duration whether it succeeds, reports
 * failure or throws. Download resolves a file path through BackupService and streams it as an
 * attachment. Service rejections and file-read errors both become download error responses rather
 * than Result bodies. Task endpoints pass straight through to the service.
 */
package com.elravik.controller;

import com.elravik.common.BusinessException;
import com.elravik.common.DownloadErrorResponse;
import com.elravik.common.Result;
import com.elravik.dto.BackupTaskCreateDTO;
import com.elravik.entity.BackupRecord;
import com.elravik.entity.ToolUsageRecord;
import com.elravik.service.BackupService;
import com.elravik.service.ToolUsageRecordService;
import com.elravik.vo.BackupTaskVO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/backup")
@RequiredArgsConstructor
public class BackupController {

    private final BackupService backupService;
    /**
     * Used only by createBackup, to record each backup attempt.
     */
    private final ToolUsageRecordService toolUsageRecordService;

    @GetMapping("/list")
    public Result<List<BackupRecord>> listBackups(@RequestParam(required = false) Long dataSourceId) {
        log.info("[backup] listBackups dataSourceId={}", dataSourceId);
        List<BackupRecord> result = backupService.listBackups(dataSourceId);
        log.info("[backup] listBackups resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    /**
     * Returns ResponseEntity rather than a bare Result so failures carry HTTP 500 alongside the
     * error body. Omitted options default to a full, uncompressed backup of both structure and
     * data, and the name is optional.
     */
    @PostMapping("/create")
    public ResponseEntity<Result<BackupRecord>> createBackup(@RequestParam Long dataSourceId,
                                                             @RequestParam String databaseName,
                                                             @RequestParam(required = false) String name,
                                                             @RequestParam(required = false, defaultValue = "full") String backupType,
                                                             @RequestParam(required = false, defaultValue = "true") boolean includeData,
                                                             @RequestParam(required = false, defaultValue = "true") boolean includeStructure,
                                                             @RequestParam(required = false, defaultValue = "false") boolean compressed) {
        log.info("[backup] createBackup dataSourceId={} databaseName={} backupType={}", dataSourceId, databaseName, backupType);
        // Captured before the record is built so the duration set in finally covers the whole
        // service call.
        long start = System.currentTimeMillis();
        ToolUsageRecord record = new ToolUsageRecord();
        record.setToolType("BACKUP");
        record.setDataSourceId(dataSourceId);
        record.setDatabaseName(databaseName);
        // With all defaults this stores
        // {"backupType":"full","includeData":true,"includeStructure":true,"compressed":false}.
        record.setParameters("{\"backupType\":\"" + backupType + "\",\"includeData\":" + includeData + ",\"includeStructure\":" + includeStructure + ",\"compressed\":" + compressed + "}");
        try {
            BackupRecord result = backupService.createBackup(dataSourceId, databaseName, name, backupType, includeData, includeStructure, compressed);
            // Null counts are written as 0; for example, tableCount 3 with a null rowCount gives
            // {"tableCount":3,"rowCount":0}. The summary is set before the status check, so a
            // failed backup keeps whatever counts it reported.
            record.setResultSummary("{\"tableCount\":" + (result.getTableCount() != null ? result.getTableCount() : 0)
                    + ",\"rowCount\":" + (result.getRowCount() != null ? result.getRowCount() : 0L) + "}");
            // The service can report failure through the returned record without throwing. The
            // case-insensitive match also catches "FAILED". A null or blank error message falls
            // back to "Backup failed".
            if ("failed".equalsIgnoreCase(result.getStatus())) {
                String errorMessage = result.getErrorMsg() != null && !result.getErrorMsg().isBlank()
                        ? result.getErrorMsg() : "Backup failed";
                record.setStatus("failed");
                record.setErrorMessage(errorMessage);
                log.warn("[backup] createBackup failed recordId={} error={}", result.getId(), errorMessage);
                return ResponseEntity.internalServerError()
                        .body(Result.error(500, errorMessage));
            }
            record.setStatus("success");
            log.info("[backup] createBackup success tableCount={} rowCount={}", result.getTableCount(), result.getRowCount());
            return ResponseEntity.ok(Result.success(result));
        } catch (Exception e) {
            record.setStatus("failed");
            record.setErrorMessage(e.getMessage());
            log.error("[backup] createBackup failed", e);
            return ResponseEntity.internalServerError()
                    .body(Result.error(500, e.getMessage() != null ? e.getMessage() : "Backup failed"));
        } finally {
            // Runs after either return path or the catch, so duration and saving happen exactly
            // once per request.
            record.setDuration(System.currentTimeMillis() - start);
            // Saving is best-effort: any exception is swallowed so it cannot replace the response
            // already chosen above.
            try {
                toolUsageRecordService.saveRecord(record);
            } catch (Exception ignored) {
            }
        }
    }

    @PostMapping("/tasks")
    public Result<BackupTaskVO> createTask(@RequestBody BackupTaskCreateDTO request) {
        return Result.success(backupService.createTask(request));
    }

    @GetMapping("/tasks/{taskId}")
    public Result<BackupTaskVO> getTask(@PathVariable String taskId) {
        return Result.success(backupService.getTask(taskId));
    }

    @GetMapping("/tasks")
    public Result<List<BackupTaskVO>> listTasks(@RequestParam(required = false) Long dataSourceId,
                                                @RequestParam(required = false, defaultValue = "20") int limit) {
        return Result.success(backupService.listTasks(dataSourceId, limit));
    }

    @PostMapping("/tasks/{taskId}/cancel")
    public Result<BackupTaskVO> cancelTask(@PathVariable String taskId) {
        return Result.success(backupService.cancelTask(taskId));
    }

    @DeleteMapping("/tasks/{taskId}")
    public Result<Void> deleteTask(@PathVariable String taskId) {
        backupService.deleteTask(taskId);
        return Result.success();
    }

    @GetMapping("/download/{id}")
    public ResponseEntity<?> downloadBackup(@PathVariable Long id) {
        log.info("[backup] downloadBackup id={}", id);
        Path file;
        // Only BusinessException is converted here; any other exception from the service
        // propagates out of the method.
        try {
            file = backupService.downloadBackup(id);
        } catch (BusinessException e) {
            log.warn("[backup] downloadBackup rejected id={} code={} msg={}", id, e.getCode(), e.getMessage());
            return DownloadErrorResponse.of(e);
        }

        long size;
        try {
            // The size is read up front to set Content-Length. An IOException here, for example a
            // file that no longer exists, becomes a 500 carrying the exception message.
            size = Files.size(file);
        } catch (IOException e) {
            log.error("[backup] downloadBackup read failed id={} path={}", id, file, e);
            return DownloadErrorResponse.of(500, "读取备份文件失败: " + e.getMessage());
        }

        FileSystemResource resource = new FileSystemResource(file);
        // getFileName returns null only for a path with no name elements. The fallback is built
        // from the id, so id 7 gives backup_7.sql.
        String filename = file.getFileName() != null ? file.getFileName().toString() : "backup_" + id + ".sql";
        log.info("[backup] downloadBackup success path={} size={}", file, size);
        // The filename goes through ContentDisposition with UTF-8 so non-ASCII names are encoded
        // in the header. The body is streamed from the file as an octet stream.
        return ResponseEntity.ok()
                .header("Content-Disposition",
                        ContentDisposition.attachment().filename(filename, StandardCharsets.UTF_8).build().toString())
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .contentLength(size)
                .body(resource);
    }

    @DeleteMapping("/{id}")
    public Result<Void> deleteBackup(@PathVariable Long id) {
        log.info("[backup] deleteBackup id={}", id);
        backupService.deleteBackup(id);
        log.info("[backup] deleteBackup success");
        return Result.success();
    }
}
