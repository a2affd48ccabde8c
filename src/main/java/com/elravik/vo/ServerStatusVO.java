/*
 * Lombok @Data bean for server metrics, with typed core counters and a free-form status map.
 */
package com.elravik.vo;

import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据库服务器状态
 */
@Data
public class ServerStatusVO {
    private String dbType;
    private String version;
    /** 运行时长（秒） */
    private Long uptime;
    private Long connections;
    private Long threadsRunning;
    private Long questions;
    private Double qps;
    /**
     * Starts as an empty LinkedHashMap, so entries keep insertion order and the map is not null
     * unless a setter replaces it.
     */
    private Map<String, String> status = new LinkedHashMap<>();
}
