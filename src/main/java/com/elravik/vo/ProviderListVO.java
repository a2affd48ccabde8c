/*
 * Lombok @Data bean for a provider's id, key, name and region.
 */
package com.elravik.vo;

import lombok.Data;

/**
 * 提供商模板
 */
@Data
public class ProviderListVO {
    private Long id;
    private String providerKey;
    private String providerName;
    private String region;
}
