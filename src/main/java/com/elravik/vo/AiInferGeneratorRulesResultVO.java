/*
 * Holds the raw model response and one ColumnRule per column, giving the rule type, its parameters
 * as text, and a reason.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * AI 推断字段生成规则结果
 */
@Data
public class AiInferGeneratorRulesResultVO {
    private String rawResponse;
    private List<ColumnRule> rules;

    @Data
    public static class ColumnRule {
        private String columnName;
        private String ruleType;
        private String params;
        private String reason;
    }
}
