/*
 * Lombok @Data bean for one plugin market entry: descriptive metadata, entry type and reference,
 * download URL with its SHA-256 checksum, and local install state.
 */
package com.elravik.vo;

import lombok.Data;

/**
 * 插件市场条目
 */
@Data
public class PluginMarketItemVO {
    private String pluginKey;
    private String name;
    private String version;
    private String description;
    private String author;
    private String category;
    private String iconName;
    private String entryType;
    private String entryRef;
    private String downloadUrl;
    private String checksumSha256;
    private Boolean installed;
    private Long installedPluginId;
    private String installedStatus;
}
