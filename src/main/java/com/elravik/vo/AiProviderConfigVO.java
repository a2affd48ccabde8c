/*
 * Display form of an AI provider's connection and model settings. The key itself has no field
 * here; hasApiKey only reports whether one is stored.
 */
package com.elravik.vo;

import lombok.Data;

/**
 * AI 提供商配置（不含 API Key）
 */
@Data
public class AiProviderConfigVO {
    private Long id;
    private String providerKey;
    private String providerName;
    private String providerType;
    private String baseUrl;
    private String completionsPath;
    private String model;
    private Boolean hasApiKey;
    private Double temperature;
    private Integer maxTokens;
    private Integer timeoutSeconds;
    private Boolean isDefault;
    private Boolean isBuiltin;
    private Boolean enabled;
    private String region;
    private Integer sortOrder;
}
