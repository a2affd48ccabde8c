/*
 * Audit log filter with paging. pageNum and pageSize are primitive longs defaulting to 1 and 20,
 * so they are never null.
 */
package com.elravik.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class AuditLogQueryDTO {

    private Long userId;
    private String operation;
    private String resourceType;
    private String status;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private long pageNum = 1;
    private long pageSize = 20;
}
