/*
 * Static readers for typed fields in a tool's JSON arguments. They throw AiToolArgumentException,
 * with a message naming the field, when a value has the wrong type or is out of range. A null
 * arguments tree is treated the same as a missing field.
 */
package com.elravik.service.tool;

import com.fasterxml.jackson.databind.JsonNode;

public final class AiToolArguments {

    private AiToolArguments() {
    }

    /**
     * Rejects a missing field, JSON null, a non-string and a whitespace-only string; "  users "
     * comes back as "users".
     */
    public static String requiredString(JsonNode arguments, String field) {
        JsonNode node = arguments == null ? null : arguments.get(field);
        if (node == null || node.isNull()) {
            throw new AiToolArgumentException("缺少必填参数 " + field);
        }
        if (!node.isTextual()) {
            throw new AiToolArgumentException("参数 " + field + " 必须是字符串");
        }
        String value = node.asText();
        if (value.isBlank()) {
            throw new AiToolArgumentException("参数 " + field + " 不能为空");
        }
        return value.trim();
    }

    public static String optionalString(JsonNode arguments, String field, String defaultValue) {
        JsonNode node = arguments == null ? null : arguments.get(field);
        if (node == null || node.isNull()) {
            return defaultValue;
        }
        if (!node.isTextual()) {
            throw new AiToolArgumentException("参数 " + field + " 必须是字符串");
        }
        // Unlike requiredString, a value that is blank after trimming falls back to defaultValue
        // instead of failing.
        String value = node.asText().trim();
        return value.isEmpty() ? defaultValue : value;
    }

    public static int optionalInt(JsonNode arguments, String field, int defaultValue, int min, int max) {
        JsonNode node = arguments == null ? null : arguments.get(field);
        if (node == null || node.isNull()) {
            return defaultValue;
        }
        // Only JSON integers pass; 3.0 and "3" are both rejected.
        if (!node.isIntegralNumber()) {
            throw new AiToolArgumentException("参数 " + field + " 必须是整数");
        }
        long value = node.asLong();
        if (value < min) {
            throw new AiToolArgumentException("参数 " + field + " 不能小于 " + min);
        }
        // Values below min fail, but values above max are clamped silently: with max 100, an input
        // of 5000 returns 100. Comparing as a long keeps an input such as 10000000000 from
        // wrapping before the clamp.
        return (int) Math.min(value, max);
    }
}
