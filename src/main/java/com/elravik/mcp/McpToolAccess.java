package com.elravik.mcp;

/** MCP 工具的读写级别。 */
public enum McpToolAccess {
    READ,
    WRITE
}
