/*
 * Serves the REST endpoints under /api/data-compare. They compare table data between a source and
 * a target data source, report compare progress, generate sync scripts and execute them. The three
 * compare endpoints share one flow. Each builds a DATA_COMPARE ToolUsageRecord before calling
 * DataCompareService and fills in its status and summary on success or failure. Then, in finally,
 * it stamps the elapsed time and saves the record, ignoring any save error. Progress, script
 * generation and execution delegate directly and write no usage record.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.DataCompareDTO;
import com.elravik.dto.DataCompareRowsDTO;
import com.elravik.dto.DataCompareScriptDTO;
import com.elravik.dto.SyncExecuteDTO;
import com.elravik.entity.ToolUsageRecord;
import com.elravik.service.DataCompareService;
import com.elravik.service.SyncService;
import com.elravik.service.ToolUsageRecordService;
import com.elravik.vo.CompareProgressVO;
import com.elravik.vo.DataCompareResultVO;
import com.elravik.vo.MultiTableDataCompareResultVO;
import com.elravik.vo.SyncExecuteResultVO;
import com.elravik.vo.SyncScriptResultVO;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/data-compare")
public class DataCompareController {
    private static final Logger log = LoggerFactory.getLogger(DataCompareController.class);
    private final DataCompareService dataCompareService;
    private final SyncService syncService;
    /**
     * Used only to persist the audit records of the compare endpoints. Its failures are swallowed
     * in every finally block, so auditing never changes the HTTP result.
     */
    private final ToolUsageRecordService toolUsageRecordService;

    /**
     * 数据比较
     */
    @PostMapping("/compare")
    public Result<DataCompareResultVO> compare(@Valid @RequestBody DataCompareDTO dto) throws Exception {
        log.info("[data-compare] compare sourceDs={} sourceDb={} table={}",
                dto.getSourceDataSourceId(), dto.getSourceDatabaseName(), dto.getTableName());
        // Captured before the record is built, so the stored duration covers the service call plus
        // the summary building.
        long start = System.currentTimeMillis();
        ToolUsageRecord record = new ToolUsageRecord();
        record.setToolType("DATA_COMPARE");
        record.setDataSourceId(dto.getSourceDataSourceId());
        record.setDatabaseName(dto.getSourceDatabaseName());
        record.setTargetDataSourceId(dto.getTargetDataSourceId());
        record.setTargetDatabaseName(dto.getTargetDatabaseName());
        // Jackson's JsonStringEncoder escapes the table name for the hand-built JSON, so a name
        // like a"b becomes a\"b and the document stays well formed. String.valueOf turns a null
        // name into the text null inside quotes.
        record.setParameters("{\"action\":\"compare\",\"table\":\"" + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(dto.getTableName()))) + "\"}");
        try {
            DataCompareResultVO result = dataCompareService.compareData(dto);
            record.setStatus("success");
            // When the summary is null, both counts fall back to 0. Matched counts only unchanged
            // rows and mismatched only modified rows, so any other kinds of difference in the
            // summary are not reflected in this record.
            int matched = result.getSummary() != null ? result.getSummary().getUnchangedRows() : 0;
            int mismatched = result.getSummary() != null ? result.getSummary().getModifiedRows() : 0;
            record.setResultSummary("{\"matched\":" + matched + ",\"mismatched\":" + mismatched + "}");
            log.info("[data-compare] compare success matched={} mismatched={}", matched, mismatched);
            return Result.success(result);
        } catch (Exception e) {
            record.setStatus("failed");
            record.setErrorMessage(e.getMessage());
            log.error("[data-compare] compare failed", e);
            // The original exception is rethrown after the record is marked failed, so the caller
            // sees the real error. The finally block still saves the record.
            throw e;
        } finally {
            record.setDuration(System.currentTimeMillis() - start);
            // A failure to save the record is swallowed. Otherwise it would replace the compare
            // result or the original exception.
            try { toolUsageRecordService.saveRecord(record); } catch (Exception ignored) {}
        }
    }

    /**
     * 选定主键数据比较
     */
    @PostMapping("/compare-rows")
    public Result<DataCompareResultVO> compareRows(@Valid @RequestBody DataCompareRowsDTO dto) throws Exception {
        // A null key list is logged as 0 keys.
        log.info("[data-compare] compareRows sourceDs={} sourceDb={} table={} keys={}",
                dto.getSourceDataSourceId(), dto.getSourceDatabaseName(), dto.getTableName(),
                dto.getKeys() != null ? dto.getKeys().size() : 0);
        long start = System.currentTimeMillis();
        ToolUsageRecord record = new ToolUsageRecord();
        record.setToolType("DATA_COMPARE");
        record.setDataSourceId(dto.getSourceDataSourceId());
        record.setDatabaseName(dto.getSourceDatabaseName());
        record.setTargetDataSourceId(dto.getTargetDataSourceId());
        record.setTargetDatabaseName(dto.getTargetDatabaseName());
        // Only the number of keys is stored, never the key values. For example, three keys give
        // "keys":3, and a null list gives "keys":0.
        record.setParameters("{\"action\":\"compare-rows\",\"table\":\"" + new String(JsonStringEncoder.getInstance().quoteAsString(dto.getTableName())) + "\",\"keys\":" +
                (dto.getKeys() != null ? dto.getKeys().size() : 0) + "}");
        try {
            DataCompareResultVO result = dataCompareService.compareRows(dto);
            record.setStatus("success");
            // Same summary mapping as the single-table compare, with 0 when the summary is null.
            int matched = result.getSummary() != null ? result.getSummary().getUnchangedRows() : 0;
            int mismatched = result.getSummary() != null ? result.getSummary().getModifiedRows() : 0;
            record.setResultSummary("{\"matched\":" + matched + ",\"mismatched\":" + mismatched + "}");
            log.info("[data-compare] compareRows success matched={} mismatched={}", matched, mismatched);
            return Result.success(result);
        } catch (Exception e) {
            record.setStatus("failed");
            record.setErrorMessage(e.getMessage());
            log.error("[data-compare] compareRows failed", e);
            throw e;
        } finally {
            record.setDuration(System.currentTimeMillis() - start);
            try { toolUsageRecordService.saveRecord(record); } catch (Exception ignored) {}
        }
    }

    /**
     * 多表数据比较
     */
    @PostMapping("/compare-batch")
    public Result<MultiTableDataCompareResultVO> compareBatch(@RequestBody DataCompareDTO dto) throws Exception {
        log.info("[data-compare] compareBatch sourceDs={} tablesCount={}",
                dto.getSourceDataSourceId(), dto.getTableNames() != null ? dto.getTableNames().size() : 0);
        long start = System.currentTimeMillis();
        ToolUsageRecord record = new ToolUsageRecord();
        record.setToolType("DATA_COMPARE");
        record.setDataSourceId(dto.getSourceDataSourceId());
        record.setDatabaseName(dto.getSourceDatabaseName());
        record.setTargetDataSourceId(dto.getTargetDataSourceId());
        record.setTargetDatabaseName(dto.getTargetDatabaseName());
        // Only the count of requested table names is stored. A null list is recorded as 0.
        record.setParameters("{\"action\":\"compare-batch\",\"tables\":" +
                (dto.getTableNames() != null ? dto.getTableNames().size() : 0) + "}");
        try {
            MultiTableDataCompareResultVO result = dataCompareService.compareMultipleTables(dto);
            record.setStatus("success");
            // The summary counts the per-table result entries that came back, not the names
            // requested. A null result list gives 0.
            record.setResultSummary("{\"tables\":" + (result.getResults() != null ? result.getResults().size() : 0) + "}");
            log.info("[data-compare] compareBatch success tableResults={}",
                    result.getResults() != null ? result.getResults().size() : 0);
            return Result.success(result);
        } catch (Exception e) {
            record.setStatus("failed");
            record.setErrorMessage(e.getMessage());
            log.error("[data-compare] compareBatch failed", e);
            throw e;
        } finally {
            record.setDuration(System.currentTimeMillis() - start);
            try { toolUsageRecordService.saveRecord(record); } catch (Exception ignored) {}
        }
    }

    /**
     * 获取比较进度
     */
    @GetMapping("/progress/{taskId}")
    public Result<CompareProgressVO> getProgress(@PathVariable String taskId) {
        log.info("[data-compare] getProgress taskId={}", taskId);
        CompareProgressVO result = dataCompareService.getProgress(taskId);
        // A null progress result is tolerated for logging, shown as status null and processedRows
        // 0. It is still returned to the caller inside Result.success.
        log.info("[data-compare] getProgress success status={} processedRows={}",
                result != null ? result.getStatus() : null,
                result != null ? result.getProcessedRows() : 0L);
        return Result.success(result);
    }

    /**
     * 生成数据同步脚本
     */
    @PostMapping("/scripts")
    public Result<SyncScriptResultVO> generateScripts(@Valid @RequestBody DataCompareScriptDTO dto) throws Exception {
        log.info("[data-compare] generateScripts");
        SyncScriptResultVO result = dataCompareService.generateDataSyncScripts(dto);
        log.info("[data-compare] generateScripts success");
        return Result.success(result);
    }

    /**
     * 执行同步脚本
     */
    @PostMapping("/execute")
    public Result<SyncExecuteResultVO> execute(@Valid @RequestBody SyncExecuteDTO dto) {
        // A null script list is logged as 0 scripts.
        log.info("[data-compare] execute scriptCount={}", dto.getScripts() != null ? dto.getScripts().size() : 0);
        SyncExecuteResultVO result = syncService.executeSyncScripts(dto);
        // The success log reports the success and failed figures returned by SyncService. The
        // endpoint itself always returns a success Result when the call does not throw.
        log.info("[data-compare] execute success success={} failed={}", result.getSuccess(), result.getFailed());
        return Result.success(result);
    }

    /**
     * All three collaborators arrive through constructor injection and are stored in final fields.
     */
    public DataCompareController(final DataCompareService dataCompareService, final SyncService syncService,
            final ToolUsageRecordService toolUsageRecordService) {
        this.dataCompareService = dataCompareService;
        this.syncService = syncService;
        this.toolUsageRecordService = toolUsageRecordService;
    }
}
