/*
 * Decides whether an Origin header value may reach the MCP endpoint, reading switches and a list
 * from McpProperties on every call. Checks run in a fixed order: policy off, header missing or
 * blank, the literal null, loopback host, then exact match against configured origins. The first
 * check that applies decides, and an origin that reaches the end unmatched is refused.
 */
package com.elravik.mcp;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class McpOriginPolicy {

    /**
     * Both IPv6 spellings are listed because URI.getHost returns IPv6 literals in brackets, such
     * as "[::1]".
     */
    private static final List<String> LOOPBACK_HOSTS = List.of("localhost", "127.0.0.1", "::1", "[::1]");

    private final McpProperties properties;

    /** {@code true} when the Origin header is acceptable for the MCP endpoint. */
    public boolean isAllowed(String originHeader) {
        if (!properties.isOriginCheckEnabled()) {
            return true;
        }
        // A request without an Origin header passes.
        if (originHeader == null || originHeader.isBlank()) {
            return true;
        }
        String origin = originHeader.trim();
        if ("null".equalsIgnoreCase(origin)) {
            return properties.isAllowNullOrigin();
        }
        String host = hostOf(origin);
        if (host == null) {
            return false;
        }
        if (properties.isAllowLocalhostOrigins() && LOOPBACK_HOSTS.contains(host)) {
            return true;
        }
        List<String> allowed = properties.getAllowedOrigins();
        if (allowed == null || allowed.isEmpty()) {
            return false;
        }
        for (String entry : allowed) {
            if (entry != null && entry.trim().equalsIgnoreCase(origin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when URI.create rejects the text or no host is present, for example
     * "localhost:3000", where "localhost" is read as a scheme. isAllowed then refuses the origin.
     */
    private String hostOf(String origin) {
        try {
            URI uri = URI.create(origin);
            String host = uri.getHost();
            if (host == null || host.isBlank()) {
                return null;
            }
            return host.toLowerCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public McpOriginPolicy(final McpProperties properties) {
        this.properties = properties;
    }
}
