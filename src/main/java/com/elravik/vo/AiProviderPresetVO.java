package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * AI 提供商预设信息（不含敏感信息）。
 */
@Data
public class AiProviderPresetVO {

    /**
     * 提供商标识 key。
     */
    private String providerKey;

    /**
     * 提供商名称。
     */
    private String providerName;

    /**
     * 提供商类型。
     */
    private String providerType;

    /**
     * 默认接口地址。
     */
    private String baseUrl;

    /**
     * 默认 completions 路径。
     */
    private String completionsPath;

    /**
     * 默认模型名称。
     */
    private String defaultModel;

    /**
     * 推荐模型列表。
     */
    private List<String> fallbackModels;

    /**
     * 是否支持远程模型列表 API。
     */
    private Boolean supportsModelListing;

    /**
     * 是否需要 API Key。
     */
    private Boolean apiKeyRequired;

    /**
     * 地区标识。
     */
    private String region;

    /**
     * 排序权重。
     */
    private Integer sortOrder;
}
