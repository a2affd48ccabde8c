/*
 * Binds ai.model.* configuration into a Spring bean. It holds top-level defaults (a default
 * provider key, the /v1/chat/completions path and a 60-second timeout) plus a providers map of
 * per-provider overrides, kept in configuration order.
 */
package com.elravik.config;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * AI 模型默认配置（数据库中的提供商配置为空时的兜底值）
 */
@Data
@Component
@ConfigurationProperties(prefix = "ai.model")
public class AiModelProperties {

    /** 默认提供商 */
    private String defaultProvider = "deepseek";
    private String baseUrl;
    private String completionsPath = "/v1/chat/completions";
    private String model;
    private String apiKey;
    private Double temperature;
    private Integer maxTokens;
    /** 请求超时(秒) */
    private Integer timeoutSeconds = 60;
    /** 按提供商覆盖的配置 */
    private Map<String, ProviderConfig> providers = new LinkedHashMap<>();

    /**
     * ProviderConfig declares no defaults, so any field a provider leaves out stays null.
     */
    @Data
    public static class ProviderConfig {
        private String baseUrl;
        private String completionsPath;
        private String model;
        private String apiKey;
        private Double temperature;
        private Integer maxTokens;
        private Integer timeoutSeconds;
    }
}
