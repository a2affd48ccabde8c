package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * AI 索引建议结果。
 *
 * <p>结构：{@code [{ddl, applicableSql, expectedBenefit, writeCost}]}。</p>
 */
@Data
public class AiGenerateIndexResultVO {
    private List<IndexSuggestion> suggestions;
    private String rawResponse;

    @Data
    public static class IndexSuggestion {
        private String ddl;           // CREATE INDEX idx_xxx ON table(col, col2);
        private String applicableSql; // 该索引能加速的原 SQL
        private String expectedBenefit; // e.g. "predicate scan-to-seek"
        private String writeCost;
    }
}
