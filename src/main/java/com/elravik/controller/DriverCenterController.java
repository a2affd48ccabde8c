/*
 * Exposes driver management under /api/drivers. Through DriverCenterService it lists, reads,
 * creates, updates, copies, disables, restores and resets driver definitions, and uploads or
 * removes their libraries. Through DriverDownloadTaskService it creates, reads, lists, cancels and
 * retries library download tasks. Drivers are addressed by a string driverKey, libraries by an
 * integer libraryIndex, and download tasks by the task id the service returns. Most handlers pass
 * path and query values straight to one service call; creating a download task calls both services
 * in turn.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.DriverDTO;
import com.elravik.service.DriverCenterService;
import com.elravik.service.DriverDownloadTaskService;
import com.elravik.vo.DriverDownloadTaskVO;
import com.elravik.vo.DriverLibraryVO;
import com.elravik.vo.DriverVO;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Shares the /api/drivers prefix with DriverOfflinePackageController and
 * DriverDownloadConfigController. Literal segments such as download-tasks outrank the {driverKey}
 * variable, so GET /api/drivers/download-tasks reaches listDownloadTasks, not get.
 */
@RestController
@RequestMapping("/api/drivers")
@RequiredArgsConstructor
public class DriverCenterController {

    private static final Logger log = LoggerFactory.getLogger(DriverCenterController.class);

    private final DriverCenterService driverCenterService;
    private final DriverDownloadTaskService driverDownloadTaskService;

    /**
     * When the query parameter is absent, includeDisabled defaults to false, so a plain GET passes
     * false to the service.
     */
    @GetMapping
    public Result<List<DriverVO>> list(@RequestParam(defaultValue = "false") boolean includeDisabled) {
        log.info("[driver-center] list includeDisabled={}", includeDisabled);
        return Result.success(driverCenterService.list(includeDisabled));
    }

    @GetMapping("/{driverKey}")
    public Result<DriverVO> get(@PathVariable String driverKey) {
        log.info("[driver-center] get key={}", driverKey);
        return Result.success(driverCenterService.get(driverKey));
    }

    @PostMapping
    public Result<DriverVO> create(@Valid @RequestBody DriverDTO dto) {
        log.info("[driver-center] create name={}", dto.getName());
        return Result.success(driverCenterService.create(dto));
    }

    @PutMapping("/{driverKey}")
    public Result<DriverVO> update(@PathVariable String driverKey, @Valid @RequestBody DriverDTO dto) {
        log.info("[driver-center] update key={} name={}", driverKey, dto.getName());
        return Result.success(driverCenterService.update(driverKey, dto));
    }

    @PostMapping("/{driverKey}/copy")
    public Result<DriverVO> copy(@PathVariable String driverKey) {
        log.info("[driver-center] copy key={}", driverKey);
        return Result.success(driverCenterService.copy(driverKey));
    }

    /**
     * HTTP DELETE on a driver key is served by disable, not by a removal call; the restore
     * endpoint below calls restore on the same key.
     */
    @DeleteMapping("/{driverKey}")
    public Result<Void> disable(@PathVariable String driverKey) {
        log.info("[driver-center] disable key={}", driverKey);
        driverCenterService.disable(driverKey);
        return Result.success();
    }

    @PostMapping("/{driverKey}/restore")
    public Result<Void> restore(@PathVariable String driverKey) {
        log.info("[driver-center] restore key={}", driverKey);
        driverCenterService.restore(driverKey);
        return Result.success();
    }

    /**
     * Returns the DriverVO that resetToDefault produces, so the client receives the resulting
     * definition in the same response.
     */
    @PostMapping("/{driverKey}/reset")
    public Result<DriverVO> resetToDefault(@PathVariable String driverKey) {
        log.info("[driver-center] reset key={}", driverKey);
        return Result.success(driverCenterService.resetToDefault(driverKey));
    }

    @GetMapping("/{driverKey}/classes")
    public Result<List<String>> findDriverClasses(@PathVariable String driverKey) {
        log.info("[driver-center] find classes key={}", driverKey);
        return Result.success(driverCenterService.findDriverClasses(driverKey));
    }

    /**
     * 创建驱动依赖下载任务。
     *
     * <p>先校验驱动存在性，再创建下载任务并返回任务信息。
     */
    @PostMapping("/{driverKey}/libraries/{libraryIndex}/download-tasks")
    public Result<DriverDownloadTaskVO> createDownloadTask(@PathVariable String driverKey,
                                                           @PathVariable int libraryIndex) {
        log.info("[driver-center] create download task key={} index={}", driverKey, libraryIndex);
        // The returned DriverVO is discarded. createTask runs only if get returns normally, so any
        // exception from get stops the request before a task exists.
        driverCenterService.get(driverKey);
        return Result.success(driverDownloadTaskService.createTask(driverKey, libraryIndex));
    }

    /**
     * Task reads are not logged, unlike the handlers that change drivers or tasks.
     */
    @GetMapping("/download-tasks/{taskId}")
    public Result<DriverDownloadTaskVO> getDownloadTask(@PathVariable String taskId) {
        return Result.success(driverDownloadTaskService.getTask(taskId));
    }

    /**
     * driverKey is optional, and limit falls back to 20 when omitted. Both go to listTasks
     * unchanged, so a missing driverKey arrives there as null.
     */
    @GetMapping("/download-tasks")
    public Result<List<DriverDownloadTaskVO>> listDownloadTasks(@RequestParam(required = false) String driverKey,
                                                                @RequestParam(required = false, defaultValue = "20") int limit) {
        return Result.success(driverDownloadTaskService.listTasks(driverKey, limit));
    }

    /**
     * Cancel and retry both return the task's view from the service rather than an empty result.
     */
    @PostMapping("/download-tasks/{taskId}/cancel")
    public Result<DriverDownloadTaskVO> cancelDownloadTask(@PathVariable String taskId) {
        log.info("[driver-center] cancel download task={}", taskId);
        return Result.success(driverDownloadTaskService.cancelTask(taskId));
    }

    /** 重试下载任务。 */
    @PostMapping("/download-tasks/{taskId}/retry")
    public Result<DriverDownloadTaskVO> retryDownloadTask(@PathVariable String taskId) {
        log.info("[driver-center] retry download task={}", taskId);
        return Result.success(driverDownloadTaskService.retryTask(taskId));
    }

    @PostMapping("/{driverKey}/libraries/upload")
    public Result<DriverLibraryVO> uploadLibrary(@PathVariable String driverKey,
                                                 @RequestParam("file") MultipartFile file) {
        log.info("[driver-center] upload library key={} file={}", driverKey,
                file != null ? file.getOriginalFilename() : "");
        return Result.success(driverCenterService.uploadLibrary(driverKey, file));
    }

    /**
     * libraryIndex is bound as an int, so a non-numeric segment fails Spring's type conversion
     * before removeLibrary is called; the same holds for the download-task creation path.
     */
    @DeleteMapping("/{driverKey}/libraries/{libraryIndex}")
    public Result<Void> removeLibrary(@PathVariable String driverKey, @PathVariable int libraryIndex) {
        log.info("[driver-center] remove library key={} index={}", driverKey, libraryIndex);
        driverCenterService.removeLibrary(driverKey, libraryIndex);
        return Result.success();
    }
}
