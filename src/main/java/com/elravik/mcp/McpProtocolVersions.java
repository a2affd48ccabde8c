/*
 * Lists the MCP protocol versions this server accepts, newest first, and negotiates: a supported
 * requested version is kept, and anything else, including null, falls back to LATEST.
 */
package com.elravik.mcp;

import java.util.List;

/**
 * 支持的 MCP 协议版本（新版本在前）。
 */
public final class McpProtocolVersions {

    public static final String LATEST = "2025-11-25";

    public static final List<String> SUPPORTED = List.of(LATEST, "2025-06-18", "2025-03-26", "2024-11-05");

    private McpProtocolVersions() {
    }

    public static boolean isSupported(String version) {
        return version != null && SUPPORTED.contains(version);
    }

    /** 客户端请求的版本受支持则沿用，否则返回服务端最新版本。 */
    public static String negotiate(String requested) {
        return isSupported(requested) ? requested : LATEST;
    }

    /**
     * Comma-separated list in the same newest-first order.
     */
    public static String supportedForDisplay() {
        return String.join(", ", SUPPORTED);
    }
}
