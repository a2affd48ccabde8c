/*
 * Serves the REST endpoints under /api/data-generator. They infer per-column generation rules from
 * an existing table, preview generated rows, insert generated rows directly, and manage generation
 * tasks. Preview sets the DTO's preview flag before delegating. Execute is the only endpoint that
 * writes a DATA_GENERATOR ToolUsageRecord, saving it in finally with its duration and outcome. The
 * task endpoints for create, list, get, cancel and delete pass straight through to
 * DataGeneratorService.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.DataGeneratorDTO;
import com.elravik.entity.ToolUsageRecord;
import com.elravik.service.DataGeneratorService;
import com.elravik.service.ToolUsageRecordService;
import com.elravik.vo.DataGeneratorTaskVO;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/data-generator")
public class DataGeneratorController {

    private static final Logger log = LoggerFactory.getLogger(DataGeneratorController.class);

    private final DataGeneratorService dataGeneratorService;
    private final ToolUsageRecordService toolUsageRecordService;

    public DataGeneratorController(final DataGeneratorService dataGeneratorService, final ToolUsageRecordService toolUsageRecordService) {
        this.dataGeneratorService = dataGeneratorService;
        this.toolUsageRecordService = toolUsageRecordService;
    }

    /**
     * 推断字段生成规则
     */
    @GetMapping("/infer-rules")
    public Result<List<DataGeneratorDTO.ColumnRule>> inferRules(
            @RequestParam Long dataSourceId,
            @RequestParam String tableName,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName) throws SQLException {
        log.info("[data-generator] inferRules dataSourceId={} tableName={}", dataSourceId, tableName);
        // The service takes its arguments in a different order from the request parameters: data
        // source, database, schema, then table. The optional databaseName and schemaName arrive as
        // null when they are omitted.
        List<DataGeneratorDTO.ColumnRule> result = dataGeneratorService.inferRules(dataSourceId, databaseName, schemaName, tableName);
        // A null rule list is logged as 0 rules but still returned to the caller.
        log.info("[data-generator] inferRules success rulesCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    /**
     * 预览生成数据
     */
    @PostMapping("/preview")
    public Result<List<Map<String, Object>>> preview(@RequestBody DataGeneratorDTO dto) throws SQLException {
        log.info("[data-generator] preview table={} rowCount={}", dto.getTableName(), dto.getRowCount());
        // The flag is forced to true whatever the client sent. This way the service always
        // receives the request as a preview.
        dto.setPreview(true);
        List<Map<String, Object>> result = dataGeneratorService.preview(dto);
        log.info("[data-generator] preview success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    /**
     * 执行并写入数据库
     */
    @PostMapping("/execute")
    public Result<Integer> execute(@RequestBody DataGeneratorDTO dto) throws SQLException {
        log.info("[data-generator] execute table={} rowCount={}", dto.getTableName(), dto.getRowCount());
        // The start time is captured before the record is built, so the saved duration includes
        // the whole insert.
        long start = System.currentTimeMillis();
        ToolUsageRecord record = new ToolUsageRecord();
        record.setToolType("DATA_GENERATOR");
        record.setDataSourceId(dto.getDataSourceId());
        record.setDatabaseName(dto.getDatabaseName());
        // The table name is JSON-escaped, and the row count is appended unquoted. For example,
        // table orders with 500 rows gives {"table":"orders","rowCount":500}.
        record.setParameters("{\"table\":\"" + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(dto.getTableName()))) + "\",\"rowCount\":" + dto.getRowCount() + "}");
        try {
            Integer inserted = dataGeneratorService.execute(dto);
            record.setStatus("success");
            // The inserted count is appended as is, so a null return from the service is written
            // as the JSON literal null.
            record.setResultSummary("{\"rowsInserted\":" + inserted + "}");
            log.info("[data-generator] execute success rowsInserted={}", inserted);
            return Result.success(inserted);
        } catch (Exception e) {
            record.setStatus("failed");
            record.setErrorMessage(e.getMessage());
            log.error("[data-generator] execute failed", e);
            // Java's precise rethrow lets this catch Exception yet still declare only
            // SQLException. The try block can throw no other checked exception.
            throw e;
        } finally {
            // This runs on both success and failure, so every execute call leaves a record with
            // its elapsed milliseconds unless the save itself fails.
            record.setDuration(System.currentTimeMillis() - start);
            try {
                toolUsageRecordService.saveRecord(record);
            } catch (Exception ignored) {
                // 工具调用记录写入失败时不影响主流程
            }
        }
    }

    /**
     * 创建数据生成任务
     */
    @PostMapping("/tasks")
    public Result<DataGeneratorTaskVO> createTask(@RequestBody DataGeneratorDTO dto) {
        log.info("[data-generator] createTask table={} rowCount={}", dto.getTableName(), dto.getRowCount());
        // Creating a task writes no usage record, unlike the synchronous execute endpoint.
        return Result.success(dataGeneratorService.createTask(dto));
    }

    /**
     * 获取任务列表
     */
    @GetMapping("/tasks")
    public Result<List<DataGeneratorTaskVO>> listTasks() {
        return Result.success(dataGeneratorService.listTasks());
    }

    /**
     * 获取任务详情
     */
    @GetMapping("/tasks/{taskId}")
    public Result<DataGeneratorTaskVO> getTask(@PathVariable String taskId) {
        return Result.success(dataGeneratorService.getTask(taskId));
    }

    /**
     * 取消任务
     */
    @PostMapping("/tasks/{taskId}/cancel")
    public Result<DataGeneratorTaskVO> cancelTask(@PathVariable String taskId) {
        log.info("[data-generator] cancelTask taskId={}", taskId);
        // Returns the task view the service produces after cancelling, rather than an empty
        // result.
        return Result.success(dataGeneratorService.cancelTask(taskId));
    }

    /**
     * 删除任务
     */
    @DeleteMapping("/tasks/{taskId}")
    public Result<Void> deleteTask(@PathVariable String taskId) {
        log.info("[data-generator] deleteTask taskId={}", taskId);
        // Deletion returns an empty success Result. Errors from the service propagate as
        // exceptions.
        dataGeneratorService.deleteTask(taskId);
        return Result.success();
    }
}
