/*
 * Declares recording of one AI call outcome with timing and error details, reading a metrics
 * snapshot, and resetting it.
 */
package com.elravik.service;

import com.elravik.vo.AiCallMetricsVO;

/**
 * AI 调用指标服务（仅内存）
 */
public interface AiMetricsService {

    void record(String function, String provider, String dbType, long elapsedMs, boolean success,
                String errorType, String errorMessage);

    AiCallMetricsVO getMetrics();

    void reset();
}
