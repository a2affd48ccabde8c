/*
 * Lombok-generated accessors hold one AI data analysis, split into text sections, alongside its
 * raw reply.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class AiAnalyzeResultVO {
    private String overview;
    private String findings;
    private String anomalies;
    private String visualizationSuggestions;
    private String rawResponse;
}
