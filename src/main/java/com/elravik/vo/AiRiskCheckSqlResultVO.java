/*
 * Result of an AI risk check on SQL: risk level, reasons, preview, recommendations and raw
 * response.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

@Data
public class AiRiskCheckSqlResultVO {

    private String riskLevel;

    private List<String> reasons;

    private String preview;

    private List<String> recommendations;

    private String rawResponse;
}
