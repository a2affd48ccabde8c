/*
 * Declares the migration wizard's validation step, which turns a MigrationValidationDTO into a
 * MigrationValidationResultVO.
 */
package com.elravik.service;

import com.elravik.dto.MigrationValidationDTO;
import com.elravik.vo.MigrationValidationResultVO;

/**
 * 迁移向导的校验服务接口，返回 {@link MigrationValidationResultVO}。
 */
public interface MigrationValidationService {
	MigrationValidationResultVO validate(MigrationValidationDTO dto);
}
