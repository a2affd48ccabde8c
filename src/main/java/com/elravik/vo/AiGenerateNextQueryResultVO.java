package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * AI 补全接口返回体。
 */
@Data
public class AiGenerateNextQueryResultVO {
    /** 候选 SQL 列表 */
    private List<Candidate> candidates;
    /** AI 原始响应 */
    private String rawResponse;

    @Data
    public static class Candidate {
        /** 候选 SQL */
        private String sql;
        /** 简短说明（为什么这么写） */
        private String explanation;
    }
}
