/*
 * Immutable per-datasource count of active connections and executions.
 */
package com.elravik.vo;

public record DriverUsageDetailVO(
    Long dataSourceId,
    String name,
    int activeConnections,
    int activeExecutions
) {}
