/*
 * Serves /api/data-transfer by handing a DataTransferDTO to DataTransferService for one of three
 * things: a migration precheck, a preview, or an asynchronous run. A fourth handler looks up
 * progress by task id. The task id returned from execute is the key that the progress endpoint
 * takes. None of these bodies carries @Valid, so bean validation is not triggered in this
 * controller.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.DataTransferDTO;
import com.elravik.service.DataTransferService;
import com.elravik.service.ToolUsageRecordService;
import com.elravik.vo.DataMigrationPrecheckVO;
import com.elravik.vo.DataTransferPreviewVO;
import com.elravik.vo.DataTransferProgressVO;
import com.elravik.vo.DataTransferResultVO;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据传输控制器
 * 
 * <p>提供跨数据源的数据传输服务：
 * <ul>
 *   <li>数据迁移预检：提示跨数据库迁移的风险</li>
 *   <li>传输预览</li>
 *   <li>执行传输：异步执行并返回任务 ID</li>
 *   <li>进度跟踪：按任务 ID 获取传输进度</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/data-transfer")
@RequiredArgsConstructor
public class DataTransferController {

    private static final Logger log = LoggerFactory.getLogger(DataTransferController.class);
    private final DataTransferService dataTransferService;
    private final ToolUsageRecordService toolUsageRecordService;

    // ==================== 传输操作 ====================

    /**
     * 数据迁移预检
     *
     * <p>返回预检状态以及是否阻断执行。
     */
    @PostMapping("/migration-precheck")
    public Result<DataMigrationPrecheckVO> migrationPrecheck(@RequestBody DataTransferDTO dto) {
        log.info("[data-transfer] migrationPrecheck sourceDs={} targetDs={}",
                dto.getSourceDataSourceId(), dto.getTargetDataSourceId());
        // The result carries a status and a blocked flag, and this handler only logs and returns
        // it. execute does not consult it, so acting on blocked is left to the caller.
        DataMigrationPrecheckVO result = dataTransferService.precheckMigration(dto);
        log.info("[data-transfer] migrationPrecheck success status={} blocked={}",
                result.getStatus(), result.isBlocked());
        return Result.success(result);
    }

    /**
     * 预览数据传输
     *
     * @param dto 传输配置
     * @return 传输预览信息
     * @apiNote POST /api/data-transfer/preview
     */
    @PostMapping("/preview")
    public Result<DataTransferPreviewVO> preview(@RequestBody DataTransferDTO dto) {
        // The table count is null-safe for logging, so a request without a tables list logs
        // tableCount=0.
        log.info("[data-transfer] preview sourceDs={} sourceDb={} tableCount={}",
                dto.getSourceDataSourceId(), dto.getSourceDatabaseName(),
                dto.getTables() != null ? dto.getTables().size() : 0);
        DataTransferPreviewVO result = dataTransferService.previewTransfer(dto);
        log.info("[data-transfer] preview success");
        return Result.success(result);
    }

    /**
     * 执行数据传输
     *
     * <p>异步启动传输任务，立即返回任务 ID 和表数量。
     *
     * @param dto 传输配置
     * @return 传输任务信息（包含任务 ID）
     * @apiNote POST /api/data-transfer/execute
     */
    @PostMapping("/execute")
    public Result<DataTransferResultVO> execute(@RequestBody DataTransferDTO dto) {
        log.info("[data-transfer] execute sourceDs={} tableCount={}",
                dto.getSourceDataSourceId(), dto.getTables() != null ? dto.getTables().size() : 0);
        String taskId = dataTransferService.executeTransferAsync(dto);

        // Only taskId and totalTables are set here; every other field of DataTransferResultVO
        // keeps its default in this response.
        DataTransferResultVO result = new DataTransferResultVO();
        result.setTaskId(taskId);
        // totalTables is taken from the request, not the service, so it counts the tables asked
        // for: five listed tables give 5, and a null list gives 0.
        result.setTotalTables(dto.getTables() != null ? dto.getTables().size() : 0);

        log.info("[data-transfer] execute success taskId={}", taskId);
        return Result.success(result);
    }

    /**
     * 获取传输进度
     *
     * @param taskId 任务 ID
     * @return 传输进度信息
     * @apiNote GET /api/data-transfer/progress/{taskId}
     */
    @GetMapping("/progress/{taskId}")
    public Result<DataTransferProgressVO> getProgress(@PathVariable String taskId) {
        log.info("[data-transfer] getProgress taskId={}", taskId);
        DataTransferProgressVO result = dataTransferService.getProgress(taskId);
        // A null progress object is tolerated by the log line and is returned to the client as a
        // null payload.
        log.info("[data-transfer] getProgress success status={}", result != null ? result.getStatus() : null);
        return Result.success(result);
    }
}
