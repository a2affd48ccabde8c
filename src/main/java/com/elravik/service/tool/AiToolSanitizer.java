/*
 * Masks secrets in free text and flags sensitive field names. sanitize applies four regex
 * replacements in a fixed order, and sanitizeText adds a length cap on top of that. Each
 * replacement keeps the visible prefix, such as the scheme and user, the key name, "Bearer " or
 * "sk-", and swaps only the secret for MASK.
 */
package com.elravik.service.tool;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 脱敏工具：在日志、事件与模型上下文中屏蔽密钥、口令和连接串中的凭据。
 */
public final class AiToolSanitizer {

    private static final String MASK = "******";

    private static final Pattern BEARER = Pattern.compile("(?i)(bearer\\s+)[A-Za-z0-9._~+/=-]+");
    private static final Pattern SK_KEY = Pattern.compile("\\bsk-[A-Za-z0-9_-]{6,}");
    private static final Pattern KEY_VALUE = Pattern.compile(
            "(?i)(\"?(?:password|passwd|pwd|secret|token|api[_-]?key|access[_-]?key|private[_-]?key|credential)\"?\\s*[=:]\\s*\"?)([^\\s\"&;,}]+)");
    private static final Pattern URL_CREDENTIALS = Pattern.compile("(?i)([a-z][a-z0-9+.-]*://)([^/@\\s:]+):([^/@\\s]+)@");

    private static final String[] SENSITIVE_NAMES = {
            "password", "passwd", "pwd", "secret", "token", "apikey", "api_key", "accesskey", "access_key",
            "credential", "privatekey", "private_key", "authorization"
    };

    private AiToolSanitizer() {
    }

    public static String sanitize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Group 1 keeps the caller's own spelling, so "bearer abc.def" becomes "bearer ******".
        String result = BEARER.matcher(text).replaceAll("$1" + MASK);
        // The replacement "sk-******" has no run of six key characters after "sk-", so it is not
        // matched a second time.
        result = SK_KEY.matcher(result).replaceAll("sk-" + MASK);
        result = URL_CREDENTIALS.matcher(result).replaceAll("$1$2:" + MASK + "@");
        // The key, separator and any opening quote are kept, so "password=abc&u=1" becomes
        // "password=******&u=1".
        result = KEY_VALUE.matcher(result).replaceAll("$1" + MASK);
        return result;
    }

    public static String sanitizeText(String text, int maxChars) {
        if (text == null) {
            return null;
        }
        String sanitized = sanitize(text);
        // Masking runs before the cut, so a secret split by truncation is still matched whole.
        // With maxChars 4 and 10 sanitized chars, the result is 4 chars plus "...". A maxChars of
        // 0 or less means no limit.
        if (maxChars > 0 && sanitized.length() > maxChars) {
            return sanitized.substring(0, maxChars) + "...";
        }
        return sanitized;
    }

    public static boolean isSensitiveName(String fieldName) {
        if (fieldName == null) {
            return false;
        }
        // Hyphens become underscores, and compact also drops them, so "X-Api-Key" checks both
        // "x_api_key" and "xapikey".
        String normalized = fieldName.toLowerCase(Locale.ROOT).replace("-", "_");
        String compact = normalized.replace("_", "");
        for (String name : SENSITIVE_NAMES) {
            if (normalized.contains(name) || compact.contains(name)) {
                return true;
            }
        }
        return false;
    }
}
