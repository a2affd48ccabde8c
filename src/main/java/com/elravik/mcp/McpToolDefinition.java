/*
 * Describes one MCP tool: name, description, JSON input schema and read or write access.
 */
package com.elravik.mcp;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * MCP 工具定义。
 */
public record McpToolDefinition(String name, String description, JsonNode inputSchema, McpToolAccess access) {

    public boolean isWrite() {
        return access == McpToolAccess.WRITE;
    }
}
