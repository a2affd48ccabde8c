/*
 * Takes a MigrationAssessmentDTO and returns the report as a MigrationAssessmentReportVO, without
 * declaring checked exceptions.
 */
package com.elravik.service;

import com.elravik.dto.MigrationAssessmentDTO;
import com.elravik.vo.MigrationAssessmentReportVO;

/**
 * 迁移评估服务，产出迁移评估报告。
 */
public interface MigrationAssessmentService {

    MigrationAssessmentReportVO assess(MigrationAssessmentDTO dto);
}
