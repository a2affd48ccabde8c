/*
 * Outcome of one tool call: either ok with data and an optional summary, or failed with errorCode
 * and errorMessage. The truncation fields start at false and 0, and only withTruncation changes
 * them, copying every other component unchanged.
 */
package com.elravik.service.tool;

import java.util.Map;

public record AiToolResult(
        boolean ok,
        Map<String, Object> data,
        String summary,
        boolean truncated,
        int originalChars,
        int returnedChars,
        String errorCode,
        String errorMessage
) {

    public static AiToolResult ok(Map<String, Object> data, String summary) {
        return new AiToolResult(true, data, summary, false, 0, 0, null, null);
    }

    public static AiToolResult error(String errorCode, String errorMessage) {
        return new AiToolResult(false, null, null, false, 0, 0, errorCode, errorMessage);
    }

    public AiToolResult withTruncation(boolean truncatedFlag, int original, int returned) {
        return new AiToolResult(ok, data, summary, truncatedFlag, original, returned, errorCode, errorMessage);
    }
}
