/*
 * Result of an AI SQL rewrite: the original and rewritten SQL, explanation, rewrite type, raw
 * response and token usage.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class AiRewriteResultVO {

    private String originalSql;

    private String rewrittenSql;

    private String explanation;

    private String rewriteType;

    private String rawResponse;

    private TokenUsageVO tokenUsage;
}
