/*
 * String constants for the errorCode of a failed AiToolResult. renderForModel copies the code to
 * the model unchanged, so these exact strings are what the model sees.
 */
package com.elravik.service.tool;

public final class AiToolErrorCode {

    public static final String INVALID_REQUEST = "INVALID_REQUEST";
    public static final String TOOL_NOT_FOUND = "TOOL_NOT_FOUND";
    public static final String TOOL_ARGUMENT_INVALID = "TOOL_ARGUMENT_INVALID";
    public static final String TOOL_EXECUTION_FAILED = "TOOL_EXECUTION_FAILED";
    public static final String TOOL_UNSUPPORTED = "TOOL_UNSUPPORTED";
    public static final String RUN_CANCELLED = "RUN_CANCELLED";

    private AiToolErrorCode() {
    }
}
