/*
 * Keeps call statistics only in this instance's memory. record() normalizes its inputs, bumps the
 * atomic counters and per-key tallies, stores the latency and appends a capped record.
 * getMetrics() copies everything into a VO and derives average and percentile latencies from a
 * sorted copy. reset() clears all of the state together.
 */
package com.elravik.service.impl;

import com.elravik.service.AiMetricsService;
import com.elravik.vo.AiCallMetricsVO;
import com.elravik.vo.AiCallRecordVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Service;

/**
 * Collects AI call metrics in memory: counters, latencies, distributions
 * and the most recent call records.
 */
@Service
public class AiMetricsServiceImpl implements AiMetricsService {

    private final AtomicLong totalCalls = new AtomicLong(0);
    private final AtomicLong successCalls = new AtomicLong(0);
    private final AtomicLong failedCalls = new AtomicLong(0);

    /**
     * Holds every latency since the last reset, not just the last MAX_RECENT calls, so average and
     * percentiles cover all recorded calls.
     */
    private final List<Long> latencies = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicLong> errorTypes = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> functionCounts = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> providerCounts = new ConcurrentHashMap<>();
    private final List<AiCallRecordVO> recentRecords = new CopyOnWriteArrayList<>();

    private static final int MAX_RECENT = 200;

    @Override
    public void record(String function, String provider, String dbType, long elapsedMs, boolean success, String errorType, String errorMessage) {
        String normalizedFunction = normalize(function, "unknown");
        String normalizedProvider = normalize(provider, "default");
        String normalizedDbType = normalize(dbType, null);
        // Error types are tallied only for failures; a failure with a blank type is counted under
        // UnknownError.
        String normalizedErrorType = success ? null : normalize(errorType, "UnknownError");
        // Negative durations are clamped to 0 so they cannot skew the latency figures or the
        // derived start time.
        long safeElapsedMs = Math.max(0, elapsedMs);

        totalCalls.incrementAndGet();
        if (success) {
            successCalls.incrementAndGet();
        } else {
            failedCalls.incrementAndGet();
        }

        latencies.add(safeElapsedMs);
        if (normalizedErrorType != null) {
            errorTypes.computeIfAbsent(normalizedErrorType, k -> new AtomicLong(0)).incrementAndGet();
        }
        functionCounts.computeIfAbsent(normalizedFunction, k -> new AtomicLong(0)).incrementAndGet();
        providerCounts.computeIfAbsent(normalizedProvider, k -> new AtomicLong(0)).incrementAndGet();

        AiCallRecordVO record = new AiCallRecordVO();
        record.setFunction(normalizedFunction);
        record.setProvider(normalizedProvider);
        record.setDbType(normalizedDbType);
        // The start time is inferred backwards from now: a call finishing at 10,000 ms after 250
        // ms gives 9,750.
        record.setStartTime(System.currentTimeMillis() - safeElapsedMs);
        record.setElapsedMs(safeElapsedMs);
        record.setSuccess(success);
        record.setErrorType(normalizedErrorType);
        record.setErrorMessage(errorMessage);

        recentRecords.add(record);
        // Drops the oldest entries until at most MAX_RECENT remain; looping rather than removing
        // once also trims any excess left by concurrent adds.
        while (recentRecords.size() > MAX_RECENT) {
            recentRecords.remove(0);
        }
    }

    @Override
    public AiCallMetricsVO getMetrics() {
        AiCallMetricsVO vo = new AiCallMetricsVO();
        vo.setTotalCalls(totalCalls.get());
        vo.setSuccessCalls(successCalls.get());
        vo.setFailedCalls(failedCalls.get());

        // Sorting a copy leaves the stored latencies in arrival order.
        List<Long> sorted = new ArrayList<>(latencies);
        Collections.sort(sorted);

        // With no calls recorded, the latency fields are left unset on the VO.
        if (!sorted.isEmpty()) {
            vo.setAvgLatencyMs(sorted.stream().mapToLong(Long::longValue).average().orElse(0));
            vo.setP95LatencyMs(percentile(sorted, 0.95));
            vo.setP99LatencyMs(percentile(sorted, 0.99));
        }

        vo.setErrorTypeDistribution(toMap(errorTypes));
        vo.setFunctionDistribution(toMap(functionCounts));
        vo.setProviderDistribution(toMap(providerCounts));
        vo.setRecentRecords(new ArrayList<>(recentRecords));

        return vo;
    }

    private double percentile(List<Long> sorted, double p) {
        if (sorted.isEmpty()) {
            return 0;
        }
        // Uses the nearest-rank index: with 20 values and p = 0.95, ceil(19) - 1 = 18, which is
        // the 19th smallest value. The clamps keep very small lists within bounds.
        int index = (int) Math.ceil(p * sorted.size()) - 1;
        if (index < 0) {
            index = 0;
        }
        if (index >= sorted.size()) {
            index = sorted.size() - 1;
        }
        return sorted.get(index);
    }

    private Map<String, Long> toMap(Map<String, AtomicLong> map) {
        Map<String, Long> result = new LinkedHashMap<>();
        // Copies each counter's current value, so the returned map no longer changes with later
        // calls.
        map.forEach((k, v) -> result.put(k, v.get()));
        return result;
    }

    @Override
    public void reset() {
        totalCalls.set(0);
        successCalls.set(0);
        failedCalls.set(0);
        latencies.clear();
        errorTypes.clear();
        functionCounts.clear();
        providerCounts.clear();
        recentRecords.clear();
    }

    private String normalize(String value, String defaultValue) {
        // Whitespace-only values count as missing. dbType passes null as its default, so a missing
        // dbType stays null.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return value.trim();
    }
}
