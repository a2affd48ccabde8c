/*
 * Declares audit log storage: save one entry, query and count by a filter, delete by ids.
 */
package com.elravik.service;

import com.elravik.dto.AuditLogQueryDTO;
import com.elravik.entity.AuditLog;

import java.util.List;

/**
 * 审计日志服务接口
 */
public interface AuditLogService {

    void save(AuditLog auditLog);

    List<AuditLog> query(AuditLogQueryDTO dto);

    long count(AuditLogQueryDTO dto);

    void batchDelete(List<Long> ids);
}
