/*
 * Records one AI call: its function, provider, database type, timing, and error details on
 * failure.
 */
package com.elravik.vo;

import lombok.Data;

/**
 * 单次 AI 调用记录
 */
@Data
public class AiCallRecordVO {
    private String function;
    private String provider;
    private String dbType;
    private long startTime;
    private long elapsedMs;
    private boolean success;
    private String errorType;
    private String errorMessage;
}
