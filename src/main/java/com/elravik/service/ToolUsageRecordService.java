/*
 * Declares saving, filtered paged listing, single lookup and deletion of tool usage records.
 */
package com.elravik.service;

import com.elravik.entity.ToolUsageRecord;
import com.elravik.vo.PageResult;

import java.time.LocalDateTime;

public interface ToolUsageRecordService {

    ToolUsageRecord saveRecord(ToolUsageRecord record);

    /**
     * Filters on tool type, data source, operation type and a start and end time; pageNum and
     * pageSize are primitives, so they are always given.
     */
    PageResult<ToolUsageRecord> listRecords(String toolType, Long dataSourceId, String operationType,
                                            LocalDateTime startTime, LocalDateTime endTime,
                                            int pageNum, int pageSize);

    ToolUsageRecord getRecord(Long id);

    void deleteRecord(Long id);

    /**
     * Deletes by tool type and endTime and returns the number of deleted records as an int.
     */
    int deleteRecordsByType(String toolType, LocalDateTime endTime);
}
