package com.elravik.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理探测结果（系统代理、手动代理或直连）。
 */
@Data
@NoArgsConstructor
public class SystemProxyInfo {

    private boolean detected;

    private String host;

    private Integer port;

    private String type;

    private String source;

    private String raw;

    private boolean authConfigured;

    private String warning;

    public SystemProxyInfo(boolean detected, String host, Integer port, String type, String source, String raw) {
        this(detected, host, port, type, source, raw, false, null);
    }

    public SystemProxyInfo(boolean detected, String host, Integer port, String type, String source, String raw,
                           boolean authConfigured, String warning) {
        this.detected = detected;
        this.host = host;
        this.port = port;
        this.type = type;
        this.source = source;
        this.raw = raw;
        this.authConfigured = authConfigured;
        this.warning = warning;
    }
}
