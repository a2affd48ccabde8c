/*
 * Lombok data holder for an AI reading of a query plan: bottlenecks, join cost, suggested indexes
 * and rewrites.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

@Data
public class AiExplainPlanResultVO {
    private List<String> bottlenecks;
    private String joinCost;
    private List<String> indexSuggestions;
    private List<String> rewriteSuggestions;
    private String rawResponse;
}
