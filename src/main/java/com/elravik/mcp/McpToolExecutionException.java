/*
 * Unchecked failure of a tool run that carries an error code alongside the message.
 */
package com.elravik.mcp;

/**
 * MCP 工具执行失败（带错误码）。
 */
public class McpToolExecutionException extends RuntimeException {

    private final String code;

    public McpToolExecutionException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
