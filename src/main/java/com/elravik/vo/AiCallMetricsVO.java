/*
 * Lombok data holder for aggregate AI call statistics: counts, latency figures, per-category
 * tallies and recent call records.
 */
package com.elravik.vo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class AiCallMetricsVO {
    private long totalCalls;
    private long successCalls;
    private long failedCalls;
    private double avgLatencyMs;
    private double p95LatencyMs;
    private double p99LatencyMs;
    /**
     * LinkedHashMap keeps keys in insertion order, and these maps start empty rather than null;
     * recentRecords has no initializer and starts null.
     */
    private Map<String, Long> errorTypeDistribution = new LinkedHashMap<>();
    private Map<String, Long> functionDistribution = new LinkedHashMap<>();
    private Map<String, Long> providerDistribution = new LinkedHashMap<>();
    private List<AiCallRecordVO> recentRecords;
}
