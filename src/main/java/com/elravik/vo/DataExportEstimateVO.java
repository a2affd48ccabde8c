/*
 * Holds an estimated export row count beside a threshold, a support flag and advice text, built
 * through Lombok's builder.
 */
package com.elravik.vo;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DataExportEstimateVO {

    private long estimatedRows;

    private long ordinaryThresholdRows;

    private boolean ordinaryExportSupported;

    private String channelRecommendation;

    private String message;
}
