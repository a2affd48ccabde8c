/*
 * Exposes structure synchronisation under /api/sync: comparing a source and a target database,
 * generating sync scripts, and executing scripts, all through SyncService. Compare and execute
 * also fill in a ToolUsageRecord of type DATA_SYNC as the call runs. That record is marked success
 * or failed, timed, and saved in a finally block whatever the outcome. Script generation writes no
 * usage record.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.SyncCompareDTO;
import com.elravik.dto.SyncExecuteDTO;
import com.elravik.dto.SyncScriptDTO;
import com.elravik.entity.ToolUsageRecord;
import com.elravik.service.SyncService;
import com.elravik.service.ToolUsageRecordService;
import com.elravik.vo.SyncCompareResultVO;
import com.elravik.vo.SyncExecuteResultVO;
import com.elravik.vo.SyncScriptResultVO;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/api/sync"})
@RequiredArgsConstructor
public class SyncController {
    private final SyncService syncService;
    private final ToolUsageRecordService toolUsageRecordService;

    private static final Logger log = LoggerFactory.getLogger(SyncController.class);

    @PostMapping({"/compare"})
    public Result<SyncCompareResultVO> compare(@Valid @RequestBody SyncCompareDTO dto) throws Exception {
        log.info("[sync] compare sourceDs={} sourceDb={}", dto.getSourceDataSourceId(), dto.getSourceDatabaseName());
        // The start time is taken before the record is built, so the saved duration covers the
        // whole handler, including the service call.
        long start = System.currentTimeMillis();
        ToolUsageRecord record = new ToolUsageRecord();
        record.setToolType("DATA_SYNC");
        record.setDataSourceId(dto.getSourceDataSourceId());
        record.setDatabaseName(dto.getSourceDatabaseName());
        record.setTargetDataSourceId(dto.getTargetDataSourceId());
        record.setTargetDatabaseName(dto.getTargetDatabaseName());
        // The parameters and resultSummary fields hold hand-built JSON strings.
        record.setParameters("{\"action\":\"compare\"}");
        try {
            SyncCompareResultVO result = this.syncService.compareStructure(dto);
            record.setStatus("success");
            // The diff count sums the tables to add, modify and drop; for example, 3 + 2 + 1 gives
            // {"diffs":6}. A null summary counts as 0.
            int total = result.getSummary() != null ? result.getSummary().getTablesToAdd() + result.getSummary().getTablesToModify() + result.getSummary().getTablesToDrop() : 0;
            record.setResultSummary("{\"diffs\":" + total + "}");
            log.info("[sync] compare success diffs={}", Integer.valueOf(total));
            return Result.success(result);
        } catch (Exception e) {
            // The exception message, which may be null, is recorded and the exception is rethrown,
            // so the client gets the original error while the record is still saved in finally.
            record.setStatus("failed");
            record.setErrorMessage(e.getMessage());
            log.error("[sync] compare failed", e);
            throw e;
        } finally {
            // The finally block runs after the return value or exception is ready but before it
            // leaves the method. A failed save is swallowed so it cannot replace the real result
            // or exception.
            record.setDuration(System.currentTimeMillis() - start);
            try {
                this.toolUsageRecordService.saveRecord(record);
            } catch (Exception ignored) {
                // a failed usage record must not affect the response
            }
        }
    }

    @PostMapping({"/scripts"})
    public Result<SyncScriptResultVO> generateScripts(@Valid @RequestBody SyncScriptDTO dto) throws Exception {
        log.info("[sync] generateScripts");
        SyncScriptResultVO result = this.syncService.generateSyncScripts(dto);
        log.info("[sync] generateScripts success");
        return Result.success(result);
    }

    @PostMapping({"/execute"})
    public Result<SyncExecuteResultVO> execute(@Valid @RequestBody SyncExecuteDTO dto) {
        log.info("[sync] execute scriptCount={}", Integer.valueOf(dto.getScripts() != null ? dto.getScripts().size() : 0));
        long start = System.currentTimeMillis();
        ToolUsageRecord record = new ToolUsageRecord();
        record.setToolType("DATA_SYNC");
        // Only the script count is recorded; for example, four scripts give
        // {"action":"execute","scriptCount":4}. Unlike compare, this record gets no data source or
        // database fields.
        record.setParameters("{\"action\":\"execute\",\"scriptCount\":" + (dto.getScripts() != null ? dto.getScripts().size() : 0) + "}");
        try {
            SyncExecuteResultVO result = this.syncService.executeSyncScripts(dto);
            // Status is success whenever the service returns, even if its failed count is above
            // zero; the counts are kept in resultSummary.
            record.setStatus("success");
            record.setResultSummary("{\"success\":" + result.getSuccess() + ",\"failed\":" + result.getFailed() + "}");
            log.info("[sync] execute success success={} failed={}", Integer.valueOf(result.getSuccess()), Integer.valueOf(result.getFailed()));
            return Result.success(result);
        } catch (Exception e) {
            record.setStatus("failed");
            record.setErrorMessage(e.getMessage());
            log.error("[sync] execute failed", e);
            throw e;
        } finally {
            // Same rule as compare: the duration is set and the record saved even when execution
            // threw.
            record.setDuration(System.currentTimeMillis() - start);
            try {
                this.toolUsageRecordService.saveRecord(record);
            } catch (Exception ignored) {
                // a failed usage record must not affect the response
            }
        }
    }
}
