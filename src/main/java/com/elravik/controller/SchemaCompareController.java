/*
 * Runs a schema comparison between a source and a target database and records each run as a
 * ToolUsageRecord. The record is built in stages: inputs before the call, then status plus summary
 * or error after it, then duration and the save in the finally block. A record is therefore
 * attempted on both success and failure.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.SchemaCompareDTO;
import com.elravik.entity.ToolUsageRecord;
import com.elravik.service.SchemaCompareService;
import com.elravik.service.ToolUsageRecordService;
import com.elravik.vo.SchemaCompareResultVO;

import jakarta.validation.Valid;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/schema-compare")
@RequiredArgsConstructor
public class SchemaCompareController {

    private final SchemaCompareService schemaCompareService;
    private final ToolUsageRecordService toolUsageRecordService;

    @PostMapping
    public Result<SchemaCompareResultVO> compare(@Valid @RequestBody SchemaCompareDTO dto) throws SQLException {
        Long srcDsId = dto.getSourceDataSourceId();
        String srcDb = dto.getSourceDatabaseName();
        String srcSchema = dto.getSourceSchemaName();
        Long tgtDsId = dto.getTargetDataSourceId();
        String tgtDb = dto.getTargetDatabaseName();
        String tgtSchema = dto.getTargetSchemaName();
        log.info("[schema-compare] compare sourceDs={} sourceDb={} sourceSchema={} targetDs={} targetDb={} targetSchema={}", srcDsId, srcDb, srcSchema, tgtDsId, tgtDb, tgtSchema);

        // t0 is taken before the record is built, so the duration covers record setup, the
        // comparison and the summary.
        long t0 = System.currentTimeMillis();
        ToolUsageRecord record = new ToolUsageRecord();
        record.setToolType("SCHEMA_COMPARE");
        // Only data source ids and database names are recorded; the schema names are not stored on
        // the record.
        record.setDataSourceId(srcDsId);
        record.setDatabaseName(srcDb);
        record.setTargetDataSourceId(tgtDsId);
        record.setTargetDatabaseName(tgtDb);
        record.setParameters("{\"action\":\"compare\"}");

        try {
            SchemaCompareResultVO result = schemaCompareService.compare(
                    srcDsId, srcDb, srcSchema,
                    tgtDsId, tgtDb, tgtSchema);
            record.setStatus("success");
            int diffs = result.getTableDiffs() != null ? result.getTableDiffs().size() : 0;
            // The summary counts table diffs only, so three differing tables give
            // {"differences":3}; a null list counts as 0.
            record.setResultSummary("{\"differences\":" + diffs + "}");
            log.info("[schema-compare] compare success differences={}", diffs);
            return Result.success(result);
        } catch (Exception e) {
            record.setStatus("failed");
            record.setErrorMessage(e.getMessage());
            log.error("[schema-compare] compare failed", e);
            // Rethrowing the caught Exception compiles with only throws SQLException because
            // Java's precise rethrow limits it to the checked exceptions the try block can throw.
            throw e;
        } finally {
            record.setDuration(System.currentTimeMillis() - t0);
            // A failure to save the record is swallowed so it cannot replace the comparison result
            // or the exception already being thrown.
            try {
                toolUsageRecordService.saveRecord(record);
            } catch (Exception e) {
                // ignore save failure
            }
        }
    }
}
