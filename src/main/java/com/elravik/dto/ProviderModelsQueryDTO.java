package com.elravik.dto;

import lombok.Data;

/**
 * 查询提供商模型列表 DTO
 */
@Data
public class ProviderModelsQueryDTO {

    private Long id;
    private String providerKey;
    private String baseUrl;
    private String apiKey;
}
