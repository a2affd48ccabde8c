/*
 * Mutable Lombok data holder for an AI answer to a data question, with the tables, columns, row
 * counts and timing behind it.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

@Data
public class AiAskDataResultVO {
    private String answer;
    private String rawResponse;
    private List<String> usedTables;
    private List<String> usedColumns;
    /**
     * Boxed Integer and Long default to null, unlike primitives, so an unset count or time stays
     * distinct from zero.
     */
    private Integer rowCount;
    private Integer sampleRowCount;
    private String sampleRange;
    private Long elapsedMs;
    private String confidence;
    private List<String> followUps;
    private String chartSuggestion;
}
