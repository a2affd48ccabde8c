package com.elravik.service;

import com.elravik.dto.MigrationExecuteDTO;
import com.elravik.vo.MigrationExecuteResultVO;

/**
 * 迁移向导的执行服务接口。
 */
public interface MigrationExecuteService {
	/**
	 * 执行迁移。
	 */
	MigrationExecuteResultVO execute(MigrationExecuteDTO dto);
}
