/*
 * Lombok @Data bean with prompt, completion and total token counts.
 */
package com.elravik.vo;

import lombok.Data;

/**
 * 模型 Token 用量
 */
@Data
public class TokenUsageVO {
    private Integer promptTokens;
    private Integer completionTokens;
    private Integer totalTokens;
}
