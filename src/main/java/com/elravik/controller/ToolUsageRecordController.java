/*
 * Exposes stored tool usage records under /api/tool-records for paged and filtered listing, single
 * lookup, single delete and bulk delete. Each call goes straight to ToolUsageRecordService, and
 * its result is wrapped in Result. The controller only binds and logs request parameters and
 * forwards them unchanged.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.entity.ToolUsageRecord;
import com.elravik.service.ToolUsageRecordService;
import com.elravik.vo.PageResult;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/tool-records")
@RequiredArgsConstructor
public class ToolUsageRecordController {

    private static final Logger log = LoggerFactory.getLogger(ToolUsageRecordController.class);

    private final ToolUsageRecordService service;

    @GetMapping
    public Result<PageResult<ToolUsageRecord>> listRecords(
            @RequestParam(required = false) String toolType,
            @RequestParam(required = false) Long dataSourceId,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") LocalDateTime startTime,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") LocalDateTime endTime,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int pageSize) {
        // The time filters bind only from yyyy-MM-dd HH:mm:ss text on a 24-hour clock. Like
        // toolType, dataSourceId and status, they arrive as null when omitted. page defaults to 1
        // and pageSize to 20, and both go to the service unchecked.
        log.info("[tool-record] listRecords toolType={} dataSourceId={} page={}", toolType, dataSourceId, page);
        PageResult<ToolUsageRecord> result = service.listRecords(toolType, dataSourceId, status, startTime, endTime, page, pageSize);
        // A null page result is logged with a total of 0.
        log.info("[tool-record] listRecords success total={}", result != null ? result.getTotal() : 0L);
        return Result.success(result);
    }

    /**
     * The id has no digit constraint, so GET /api/tool-records/batch lands here and is rejected
     * when "batch" cannot convert to Long.
     */
    @GetMapping("/{id}")
    public Result<ToolUsageRecord> getRecord(@PathVariable Long id) {
        log.info("[tool-record] getRecord id={}", id);
        ToolUsageRecord result = service.getRecord(id);
        log.info("[tool-record] getRecord success");
        return Result.success(result);
    }

    @DeleteMapping("/{id}")
    public Result<Void> deleteRecord(@PathVariable Long id) {
        log.info("[tool-record] deleteRecord id={}", id);
        service.deleteRecord(id);
        log.info("[tool-record] deleteRecord success");
        return Result.success();
    }

    /**
     * Spring ranks this literal path above the {id} pattern, so DELETE /batch reaches this method
     * rather than deleteRecord. Both filters are optional, and before uses the same date-time
     * format as the list filters. The Integer returned is the count the service reports.
     */
    @DeleteMapping("/batch")
    public Result<Integer> deleteRecordsByType(
            @RequestParam(required = false) String toolType,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") LocalDateTime before) {
        log.info("[tool-record] deleteRecordsByType toolType={} before={}", toolType, before);
        Integer result = service.deleteRecordsByType(toolType, before);
        log.info("[tool-record] deleteRecordsByType success deleted={}", result);
        return Result.success(result);
    }
}
