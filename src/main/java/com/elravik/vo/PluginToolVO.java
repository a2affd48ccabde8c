/*
 * Lombok @Data bean for a tool opened from an installed plugin, carrying a launchType together
 * with route, dialogKey, embeddedKey and remoteUrl fields for reaching it.
 */
package com.elravik.vo;

import lombok.Data;

/**
 * 已安装插件对应的工具入口
 */
@Data
public class PluginToolVO {
    private String id;
    private String pluginKey;
    private String name;
    private String description;
    private String iconName;
    private String category;
    private String status;
    private String entryType;
    private String entryRef;
    private String installedStatus;
    private String launchType;
    private String route;
    private String dialogKey;
    private String embeddedKey;
    private String remoteUrl;
}
