/*
 * Request body for an AI analysis of a query result. Bean validation requires sql; the column
 * statistics and sample rows describe the result.
 */
package com.elravik.dto;

import java.util.List;
import java.util.Map;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * AI 结果分析请求 DTO
 */
@Data
public class AiAnalyzeResultDTO {

    @NotBlank(message = "SQL不能为空")
    private String sql;

    private String dbType;

    /**
     * Primitive int, so an absent rowCount stays 0 rather than null.
     */
    private int rowCount;

    private String modelProvider;

    /** 结果追问（可选） */
    private String question;

    private List<ColumnStats> columns;

    private List<Map<String, Object>> sampleRows;

    @Data
    public static class ColumnStats {
        private String name;
        private String dataType;
        private Object min;
        private Object max;
        private Object avg;
        private Long nullCount;
        private Long distinctCount;
        private Object topValues;
    }
}
