/*
 * Stores and searches audit log entries with MyBatis-Plus. Query and count share one filter
 * builder: the query adds newest-first ordering and paging, and the count skips the ordering.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.elravik.dto.AuditLogQueryDTO;
import com.elravik.entity.AuditLog;
import com.elravik.mapper.AuditLogMapper;
import com.elravik.service.AuditLogService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class AuditLogServiceImpl implements AuditLogService {

    private final AuditLogMapper auditLogMapper;

    @Override
    public void save(AuditLog auditLog) {
        auditLogMapper.insert(auditLog);
    }

    @Override
    public List<AuditLog> query(AuditLogQueryDTO dto) {
        // The Page takes the requested page number and size; selectPage fills its records in
        // place, and those records are then returned.
        Page<AuditLog> page = new Page<>(dto.getPageNum(), dto.getPageSize());
        auditLogMapper.selectPage(page, buildWrapper(dto));
        return page.getRecords();
    }

    @Override
    public long count(AuditLogQueryDTO dto) {
        // Ordering is left out because it cannot change a row count.
        return auditLogMapper.selectCount(buildWrapper(dto, false));
    }

    @Override
    public void batchDelete(List<Long> ids) {
        // Null or empty id lists return without touching the mapper.
        if (ids == null || ids.isEmpty()) return;
        auditLogMapper.deleteBatchIds(ids);
    }

    private LambdaQueryWrapper<AuditLog> buildWrapper(AuditLogQueryDTO dto) {
        return buildWrapper(dto, true);
    }

    /**
     * Each filter is added only when its field is set. String filters must contain non-whitespace
     * text, so blank values match every row. The time range is inclusive at both ends.
     */
    private LambdaQueryWrapper<AuditLog> buildWrapper(AuditLogQueryDTO dto, boolean putOrderBy) {
        LambdaQueryWrapper<AuditLog> qw = new LambdaQueryWrapper<>();
        if (dto.getUserId() != null) qw.eq(AuditLog::getUserId, dto.getUserId());
        if (StringUtils.hasText(dto.getOperation())) qw.eq(AuditLog::getOperation, dto.getOperation());
        if (StringUtils.hasText(dto.getResourceType())) qw.eq(AuditLog::getResourceType, dto.getResourceType());
        if (StringUtils.hasText(dto.getStatus())) qw.eq(AuditLog::getStatus, dto.getStatus());
        if (dto.getStartTime() != null) qw.ge(AuditLog::getCreateTime, dto.getStartTime());
        if (dto.getEndTime() != null) qw.le(AuditLog::getCreateTime, dto.getEndTime());
        // Orders by create time, newest entries first.
        if (putOrderBy) qw.orderByDesc(AuditLog::getCreateTime);
        return qw;
    }
}
