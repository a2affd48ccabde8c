/*
 * Turns a model provider's HTTP failure into a user-facing hint in Chinese. describe picks a fixed
 * message by status code, then appends the provider's own error text when extractProviderMessage
 * finds any. That extractor sanitizes the body and prefers a JSON error.message or a top-level
 * message. Otherwise it falls back to the whole sanitized body, and truncate flattens either
 * result to one short line.
 */
package com.elravik.service.tool;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 大模型供应商 HTTP 错误转成用户可读提示，引导用户先确认 Key 与接口。
 */
public final class ProviderErrorDescriber {

    /**
     * Shared stateless Jackson mapper, used only for readTree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Character cap on the appended provider detail, applied before the ellipsis is added.
     */
    private static final int MAX_MESSAGE_LENGTH = 300;

    private ProviderErrorDescriber() {
    }

    public static String describe(int status, String responseBody) {
        // For example, 503 gives the generic provider-outage hint with the code embedded, while
        // 400 gives the bare "HTTP 400".
        String hint = switch (status) {
            case 401 -> "API Key 无效或已失效（401），请在设置页重新填写";
            case 403 -> "API Key 无权访问该模型（403），请检查账号权限或实名认证";
            case 404 -> "接口或模型不存在（404），请检查 Base URL 与模型名";
            case 429 -> "触发限流或余额不足（429），请检查账户余额与调用频率";
            default -> status >= 500
                    ? "供应商服务异常（HTTP " + status + "），可稍后重试"
                    : "HTTP " + status;
        };
        String detail = extractProviderMessage(responseBody);
        return detail == null ? hint : hint + "；供应商返回：" + detail;
    }

    /** 从响应体里提取供应商 error.message，抽不到则返回脱敏后的原文片段。 */
    private static String extractProviderMessage(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) {
            return null;
        }
        // Sanitizing before parsing means both the JSON message and the raw fallback come from the
        // sanitized text.
        String sanitized = AiToolSanitizer.sanitize(responseBody);
        try {
            JsonNode root = MAPPER.readTree(sanitized);
            JsonNode error = root.get("error");
            // When an error object exists, only error.message is consulted. A body like
            // {"error":{"code":1}} therefore does not fall back to the root message; it falls
            // through to the raw text below.
            JsonNode message = error != null ? error.get("message") : root.get("message");
            if (message != null && message.isTextual() && !message.asText().isBlank()) {
                return truncate(message.asText());
            }
        } catch (Exception ignored) {
            // not json, fall through to raw text
        }
        return truncate(sanitized);
    }

    private static String truncate(String text) {
        // Collapses every whitespace run, newlines included, to one space so the detail stays on
        // one line. A 450-character body becomes its first 300 characters plus "…".
        String oneLine = text.replaceAll("\\s+", " ").trim();
        return oneLine.length() <= MAX_MESSAGE_LENGTH
                ? oneLine
                : oneLine.substring(0, MAX_MESSAGE_LENGTH) + "…";
    }
}
