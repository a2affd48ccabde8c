/*
 * Runs a migration assessment of a source connection and database against a target database type.
 * The analysis is delegated to MigrationAssessmentService, and its report is returned.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.MigrationAssessmentDTO;
import com.elravik.service.MigrationAssessmentService;
import com.elravik.vo.MigrationAssessmentReportVO;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/migration")
@RequiredArgsConstructor
public class MigrationAssessmentController {

    private static final Logger log = LoggerFactory.getLogger(MigrationAssessmentController.class);

    private final MigrationAssessmentService migrationAssessmentService;

    @PostMapping("/assess")
    public Result<MigrationAssessmentReportVO> assess(@Valid @RequestBody MigrationAssessmentDTO request) {
        // @Valid checks the request's Default-group constraints before this line, so an invalid
        // request never reaches the log or the service.
        log.info("收到迁移评估请求: sourceConnectionId={}, sourceDatabase={}, targetDbType={}",
                request.getSourceConnectionId(),
                request.getSourceDatabase(),
                request.getTargetDbType());

        MigrationAssessmentReportVO report = migrationAssessmentService.assess(request);
        // Overall risk, estimated effort and total object count are read from the report only for
        // logging; the report itself is returned unchanged.
        log.info("评估完成: overallRisk={}, estimatedEffort={}, totalObjects={}",
                report.getOverallRisk(),
                report.getEstimatedEffort(),
                report.getTotalObjects());
        return Result.success(report);
    }
}
