/*
 * Stores and queries tool usage records through a MyBatis-Plus mapper. Records get a creation time
 * on save. They are listed newest first with optional filters and LIMIT/OFFSET paging, and deleted
 * singly or in bulk by type and cutoff time.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.elravik.entity.ToolUsageRecord;
import com.elravik.mapper.ToolUsageRecordMapper;
import com.elravik.service.ToolUsageRecordService;
import com.elravik.vo.PageResult;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ToolUsageRecordServiceImpl implements ToolUsageRecordService {

    private static final Logger log = LoggerFactory.getLogger(ToolUsageRecordServiceImpl.class);
    private final ToolUsageRecordMapper mapper;

    @Override
    public ToolUsageRecord saveRecord(ToolUsageRecord record) {
        // Overwrites any creation time the caller set.
        record.setCreateTime(LocalDateTime.now());
        mapper.insert(record);
        return record;
    }

    @Override
    public PageResult<ToolUsageRecord> listRecords(String toolType, Long dataSourceId, String status,
                                                    LocalDateTime startTime, LocalDateTime endTime,
                                                    int page, int pageSize) {
        // Validate pagination params
        if (page < 1) page = 1;
        // Out-of-range sizes fall back to 20 rather than the nearest bound, so 500 becomes 20, not
        // 100.
        if (pageSize < 1 || pageSize > 100) pageSize = 20;

        LambdaQueryWrapper<ToolUsageRecord> wrapper = new LambdaQueryWrapper<>();

        // Null or empty filters are left out of the query, and both time bounds are inclusive.
        if (toolType != null && !toolType.isEmpty()) {
            wrapper.eq(ToolUsageRecord::getToolType, toolType);
        }
        if (dataSourceId != null) {
            wrapper.eq(ToolUsageRecord::getDataSourceId, dataSourceId);
        }
        if (status != null && !status.isEmpty()) {
            wrapper.eq(ToolUsageRecord::getStatus, status);
        }
        if (startTime != null) {
            wrapper.ge(ToolUsageRecord::getCreateTime, startTime);
        }
        if (endTime != null) {
            wrapper.le(ToolUsageRecord::getCreateTime, endTime);
        }

        // Count total
        Long total = mapper.selectCount(wrapper);

        // Order by create_time desc and paginate
        wrapper.orderByDesc(ToolUsageRecord::getCreateTime);

        // The count above runs before ordering and the LIMIT clause are added, so total covers
        // every match. For example, page 3 with size 20 gives offset 40, which is rows 41 to 60.
        int offset = (page - 1) * pageSize;
        wrapper.last("LIMIT " + pageSize + " OFFSET " + offset);

        List<ToolUsageRecord> records = mapper.selectList(wrapper);
        return PageResult.of(records, total, page, pageSize);
    }

    @Override
    public ToolUsageRecord getRecord(Long id) {
        return mapper.selectById(id);
    }

    @Override
    public void deleteRecord(Long id) {
        mapper.deleteById(id);
    }

    @Override
    public int deleteRecordsByType(String toolType, LocalDateTime before) {
        // With toolType empty and before null the wrapper has no condition, so every record
        // matches. The cutoff is inclusive, and the return value is the number of rows deleted.
        LambdaQueryWrapper<ToolUsageRecord> wrapper = new LambdaQueryWrapper<>();

        if (toolType != null && !toolType.isEmpty()) {
            wrapper.eq(ToolUsageRecord::getToolType, toolType);
        }
        if (before != null) {
            wrapper.le(ToolUsageRecord::getCreateTime, before);
        }

        return mapper.delete(wrapper);
    }
}
