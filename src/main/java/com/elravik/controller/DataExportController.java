/*
 * Serves the REST endpoints under /api/data-export. They estimate, create, list, fetch and delete
 * export tasks, and download a finished task's file. Most endpoints only wrap DataExportService
 * results in Result. Download returns a raw ResponseEntity instead, so it can carry either the
 * file stream or a structured error body from DownloadErrorResponse. Download looks up the task
 * and its file path, measures the file, and then streams a FileSystemResource with an encoded file
 * name.
 */
package com.elravik.controller;

import com.elravik.common.BusinessException;
import com.elravik.common.DownloadErrorResponse;
import com.elravik.common.Result;
import com.elravik.dto.DataExportRequest;
import com.elravik.service.DataExportService;
import com.elravik.vo.DataExportEstimateVO;
import com.elravik.vo.DataExportTaskVO;
import com.elravik.vo.PageResult;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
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

@RestController
@RequestMapping("/api/data-export")
public class DataExportController {

    private static final Logger log = LoggerFactory.getLogger(DataExportController.class);

    private final DataExportService dataExportService;

    @PostMapping("/estimate")
    public Result<DataExportEstimateVO> estimate(@RequestBody DataExportRequest request) {
        log.info("[data-export] estimate dataSourceId={} sourceType={} format={}",
                request.getDataSourceId(), request.getSourceType(), request.getFormat());
        return Result.success(dataExportService.estimate(request));
    }

    @PostMapping("/tasks")
    public Result<DataExportTaskVO> createTask(@RequestBody DataExportRequest request) {
        log.info("[data-export] createTask dataSourceId={} sourceType={} channel={} format={}",
                request.getDataSourceId(), request.getSourceType(), request.getChannel(), request.getFormat());
        return Result.success(dataExportService.createTask(request));
    }

    /**
     * Page and pageSize default to 1 and 20. The status, dataSourceId and keyword filters are
     * optional and reach the service as null when they are absent.
     */
    @GetMapping("/tasks")
    public Result<PageResult<DataExportTaskVO>> listTasks(
            @RequestParam(required = false) String status,
            @RequestParam(required = false) Long dataSourceId,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int pageSize) {
        return Result.success(dataExportService.listTasks(status, dataSourceId, keyword, page, pageSize));
    }

    @GetMapping("/tasks/{taskId}")
    public Result<DataExportTaskVO> getTask(@PathVariable String taskId) {
        return Result.success(dataExportService.getTask(taskId));
    }

    @DeleteMapping("/tasks/{taskId}")
    public Result<Void> deleteTask(@PathVariable String taskId) {
        dataExportService.deleteTask(taskId);
        return Result.success();
    }

    /**
     * 以二进制流返回导出任务的文件。
     */
    @GetMapping("/download/{taskId}")
    public ResponseEntity<?> download(@PathVariable String taskId) {
        log.info("[data-export] download taskId={}", taskId);

        // 业务校验放在 try 里，把 BusinessException 转成结构化错误响应返回。
        DataExportTaskVO task;
        Path file;
        try {
            // Both lookups sit inside the try, so a BusinessException from either becomes an error
            // response with its own code and message. Any other exception propagates normally.
            task = dataExportService.getTask(taskId);
            file = dataExportService.getTaskFile(taskId);
        } catch (BusinessException e) {
            log.warn("[data-export] download rejected taskId={} code={} msg={}",
                    taskId, e.getCode(), e.getMessage());
            return DownloadErrorResponse.of(e);
        }

        long size;
        try {
            // Measuring the size before streaming also catches a missing or unreadable file. An
            // IOException here becomes a 500-coded error body carrying the I/O message, instead of
            // a broken stream.
            size = Files.size(file);
        } catch (IOException e) {
            log.error("[data-export] download read failed taskId={} path={}", taskId, file, e);
            return DownloadErrorResponse.of(HttpStatus.INTERNAL_SERVER_ERROR.value(), "读取导出文件失败: " + e.getMessage());
        }

        // The resource is only wrapped here. The file contents are read later, when Spring writes
        // the response body.
        FileSystemResource resource = new FileSystemResource(file);
        // 优先用任务记录的文件名；为空时回退到磁盘上的文件名。
        String rawName = (task.getFileName() != null && !task.getFileName().isBlank())
                ? task.getFileName()
                : file.getFileName().toString();
        // URLEncoder uses form encoding, which writes spaces as plus signs, so those are rewritten
        // to %20 for the header. For example, "report 1.csv" becomes report%201.csv. Non-ASCII
        // characters become percent-escaped UTF-8 bytes.
        String encoded = URLEncoder.encode(rawName, StandardCharsets.UTF_8).replace("+", "%20");

        log.info("[data-export] download success taskId={} path={} size={}", taskId, file, size);
        // The Content-Length header uses the size measured earlier. If the file changes between
        // measuring and streaming, the header and the body can disagree.
        return ResponseEntity.ok()
                // 统一用 application/octet-stream 返回。
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                // 用 filename*（RFC 6266）传 UTF-8 编码的文件名，支持中文。
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename*=UTF-8''" + encoded)
                .contentLength(size)
                .body(resource);
    }

    /**
     * The single service dependency is injected through the constructor.
     */
    public DataExportController(final DataExportService dataExportService) {
        this.dataExportService = dataExportService;
    }
}
