/*
 * REST endpoints under /api/import/tasks create, upload, list, fetch, cancel and retry import
 * tasks. Each one hands its input to ImportTaskService and wraps what comes back in
 * Result.success. The JSON create path validates its body, including every nested batch. The
 * upload path takes a multipart form: a file part plus a "request" part holding JSON, which it
 * parses here. A JSON parse failure is rethrown as a BusinessException with code 400.
 */
package com.elravik.importtask.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.common.Result;
import com.elravik.importtask.dto.ImportTaskCreateDTO;
import com.elravik.importtask.dto.ImportTaskUploadDTO;
import com.elravik.importtask.service.ImportTaskService;
import com.elravik.importtask.vo.ImportTaskVO;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/import/tasks")
public class ImportTaskController {
    private final ImportTaskService importTaskService;
    private final ObjectMapper objectMapper;

    @PostMapping
    public Result<ImportTaskVO> createTask(@Valid @RequestBody ImportTaskCreateDTO request) {
        // @Valid runs bean validation before this line, so a request with missing required fields
        // or an invalid batch never reaches the service.
        return Result.success(importTaskService.createTask(request));
    }

    /**
     * The "request" part arrives as a raw String and is parsed by hand. This lets bad JSON surface
     * as the module's own 400 error, but no bean validation is applied to ImportTaskUploadDTO on
     * this path.
     */
    @PostMapping(path = "/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Result<ImportTaskVO> uploadTask(@RequestPart("file") MultipartFile file,
                                           @RequestPart("request") String requestJson) {
        try {
            ImportTaskUploadDTO request = objectMapper.readValue(requestJson, ImportTaskUploadDTO.class);
            return Result.success(importTaskService.uploadTask(file, request));
        } catch (JsonProcessingException error) {
            throw new BusinessException(400, "上传导入请求 JSON 格式错误");
        }
    }

    /**
     * Both parameters are optional. A missing dataSourceId reaches the service as null, and a
     * missing limit becomes 20. No bound on limit is enforced here.
     */
    @GetMapping
    public Result<List<ImportTaskVO>> listTasks(
            @RequestParam(required = false) Long dataSourceId,
            @RequestParam(required = false, defaultValue = "20") Integer limit) {
        return Result.success(importTaskService.listTasks(dataSourceId, limit));
    }

    @GetMapping("/{taskId}")
    public Result<ImportTaskVO> getTask(@PathVariable String taskId) {
        return Result.success(importTaskService.getTask(taskId));
    }

    /**
     * Cancel and retry-failed take only the path id and return the task's resulting state as given
     * by the service.
     */
    @PostMapping("/{taskId}/cancel")
    public Result<ImportTaskVO> cancelTask(@PathVariable String taskId) {
        return Result.success(importTaskService.cancelTask(taskId));
    }

    @PostMapping("/{taskId}/retry-failed")
    public Result<ImportTaskVO> retryFailedBatches(@PathVariable String taskId) {
        return Result.success(importTaskService.retryFailedBatches(taskId));
    }

    /**
     * Constructor injection supplies the service and the ObjectMapper used by uploadTask.
     */
    public ImportTaskController(final ImportTaskService importTaskService, final ObjectMapper objectMapper) {
        this.importTaskService = importTaskService;
        this.objectMapper = objectMapper;
    }
}
