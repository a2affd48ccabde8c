/*
 * Save request for one AI provider's settings: endpoint, model, sampling limits, timeout, default
 * and enabled flags, region and ordering. The flag and number fields use wrapper types, so an
 * omitted value stays null.
 */
package com.elravik.dto;

import lombok.Data;

/**
 * AI 提供商配置保存 DTO
 */
@Data
public class AiProviderConfigDTO {

    private Long id;
    private String providerKey;
    private String providerName;
    private String providerType;
    private String baseUrl;
    private String completionsPath;
    private String model;
    /** 明文 API Key（为空时保留原值） */
    private String apiKey;
    private Double temperature;
    private Integer maxTokens;
    private Integer timeoutSeconds;
    private Boolean isDefault;
    private Boolean enabled;
    private String region;
    private Integer sortOrder;
}
