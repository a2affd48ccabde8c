/*
 * Lombok @Data bean listing a provider's model names with their source and a message.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * 提供商模型列表
 */
@Data
public class ProviderModelsVO {
    private String providerKey;
    private List<String> models;
    /** remote / fallback */
    private String source;
    private String message;
}
