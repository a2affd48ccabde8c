/*
 * Logs one INFO line per request with method, path, sanitized query, duration, status, request
 * body and MDC traceId, plus a DEBUG line with the response body. Bodies come from Spring's
 * caching wrappers and pass through sanitizeForLog and then truncateForLog. Streaming endpoints
 * get no response wrapper, and two path prefixes have their bodies replaced by a placeholder.
 */
package com.elravik.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

@Component
@Order(2)
public class RequestLoggingFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger("REQUEST");
    private static final int MAX_BODY_LOG = 2000;
    private static final String REDACTED = "***REDACTED***";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Compared by isSensitiveKey against the end of a key lowered and stripped to letters and
     * digits: user_Password becomes userpassword and matches, X-Api-Key becomes xapikey and
     * matches, tokenType is kept.
     */
    private static final Set<String> SENSITIVE_KEY_SUFFIXES = Set.of(
        "password", "passwd", "pwd", "apikey", "token", "secret", "authorization", "credential", "passphrase"
    );
    /**
     * Fallback for non-JSON bodies: group 1 keeps the key and its colon or equals sign, group 2 is
     * a quoted or bare value, so password=abc&x=1 becomes password="***REDACTED***"&x=1.
     */
    private static final Pattern FLAT_SENSITIVE_VALUE = Pattern.compile(
        "(?i)(\\\"?(?:password|passwd|pwd|passphrase|api[_-]?key|access[_-]?token|refresh[_-]?token|token|secret|client[_-]?secret|authorization|credential)\\\"?\\s*[:=]\\s*)(\\\"[^\\\"]*\\\"|'[^']*'|[^,&\\s}]+)"
    );

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        String path = request.getRequestURI();
        String method = request.getMethod();
        // Route matching uses this form with the context path and trailing slashes removed,
        // keeping a lone slash: with context /app, /app/api/kafka/consume/ becomes
        // /api/kafka/consume. Log lines print the raw URI.
        String normalizedPath = path;
        String contextPath = request.getContextPath();
        if (contextPath != null && !contextPath.isEmpty() && normalizedPath.startsWith(contextPath)) {
            normalizedPath = normalizedPath.substring(contextPath.length());
        }
        while (normalizedPath.length() > 1 && normalizedPath.endsWith("/")) {
            normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
        }

        // SSE 端点只记录请求，不缓存响应流
        boolean isSse = path.contains("/stream")
            || "/api/kafka/consume".equals(normalizedPath)
            || "POST".equalsIgnoreCase(method) && "/api/ai/agent/runs".equals(normalizedPath);

        // This wrapper caches only bytes that downstream code actually reads, so the logged
        // request body is whatever the handler consumed.
        ContentCachingRequestWrapper wrappedReq = new ContentCachingRequestWrapper(request);
        // Streaming responses bypass this wrapper, which would hold all output in memory until
        // copyBodyToResponse runs.
        ContentCachingResponseWrapper wrappedRes = isSse
                ? null
                : new ContentCachingResponseWrapper(response);

        long start = System.currentTimeMillis();
        // Logging sits in finally, so a request whose handler throws is still logged before the
        // exception propagates.
        try {
            chain.doFilter(wrappedReq, isSse ? response : wrappedRes);
        } finally {
            long ms = System.currentTimeMillis() - start;
            String sanitizedQuery = sanitizeQueryString(request.getQueryString());
            String query = sanitizedQuery.isEmpty() ? "" : "?" + sanitizedQuery;

            String reqBody = shouldSuppressRequestBody(normalizedPath, method)
                ? "{\"body\":\"" + REDACTED + "\"}"
                : truncateForLog(sanitizeForLog(new String(
                    wrappedReq.getContentAsByteArray(), StandardCharsets.UTF_8).trim()));

            String resBody = "";
            int status = response.getStatus();
            if (!isSse && wrappedRes != null) {
                byte[] bytes = wrappedRes.getContentAsByteArray();
                resBody = shouldSuppressResponseBody(normalizedPath)
                    ? "{\"body\":\"" + REDACTED + "\"}"
                    : truncateForLog(sanitizeForLog(new String(bytes, StandardCharsets.UTF_8)));
                // Must run for each buffered response after its bytes are read, or the client
                // would receive an empty body.
                wrappedRes.copyBodyToResponse();
                status = wrappedRes.getStatus();
            }

            String traceId = MDC.get("traceId");
            String traceIdPart = traceId != null && !traceId.isEmpty() ? " | traceId=" + traceId : "";

            if (reqBody.isEmpty()) {
                log.info(">>> {} {}{} | {}ms | status={}{}",
                        method, path, query, ms, status, traceIdPart);
            } else {
                log.info(">>> {} {}{} | {}ms | status={} | req={}{}",
                        method, path, query, ms, status, reqBody, traceIdPart);
            }

            if (!resBody.isEmpty()) {
                log.debug("<<< {} {} | res={}{}", method, path, resBody, traceIdPart);
            }
        }
    }

    /**
     * True only for non-GET calls on the suppressed prefixes; a null method gives false, so that
     * body is logged.
     */
    static boolean shouldSuppressRequestBody(String path, String method) {
        return shouldSuppressResponseBody(path) && method != null && !"GET".equalsIgnoreCase(method);
    }

    static boolean shouldSuppressResponseBody(String path) {
        return path != null
            && (path.startsWith("/api/metadata/routine-source")
                || path.startsWith("/api/datasource/backup"));
    }

    /**
     * Parseable JSON is redacted as a tree and re-serialized, which compacts its whitespace;
     * anything failing to parse goes through FLAT_SENSITIVE_VALUE.
     */
    static String sanitizeForLog(String content) {
        if (content == null || content.isBlank()) {
            return "";
        }

        String trimmed = content.trim();
        try {
            JsonNode root = OBJECT_MAPPER.readTree(trimmed);
            if (root != null) {
                redactJson(root);
                return OBJECT_MAPPER.writeValueAsString(root);
            }
        } catch (Exception ignored) {
            // 非 JSON 内容走轻量降级脱敏，不影响原始日志量控制。
        }

        Matcher matcher = FLAT_SENSITIVE_VALUE.matcher(trimmed);
        return matcher.replaceAll("$1\"" + REDACTED + "\"");
    }

    /**
     * Splitting with limit -1 keeps empty segments, so they rejoin unchanged. Keys are URL-decoded
     * only for matching, with the raw key used on malformed escapes; api%5Fkey=x becomes
     * api%5Fkey=***REDACTED***, and a bare token becomes token=***REDACTED***.
     */
    static String sanitizeQueryString(String queryString) {
        if (queryString == null || queryString.isBlank()) {
            return "";
        }
        return Stream.of(queryString.split("&", -1))
            .map(part -> {
                int separator = part.indexOf('=');
                String rawKey = separator >= 0 ? part.substring(0, separator) : part;
                String decodedKey;
                try {
                    decodedKey = URLDecoder.decode(rawKey, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException ignored) {
                    decodedKey = rawKey;
                }
                if (!isSensitiveKey(decodedKey)) {
                    return part;
                }
                return rawKey + "=" + REDACTED;
            })
            .collect(Collectors.joining("&"));
    }

    /**
     * A 2500-character string keeps its first 2000 characters plus ...[truncated]; shorter ones
     * pass through.
     */
    static String truncateForLog(String content) {
        if (content == null || content.isEmpty()) {
            return "";
        }
        return content.length() > MAX_BODY_LOG
            ? content.substring(0, MAX_BODY_LOG) + "...[truncated]"
            : content;
    }

    /**
     * Works in place: a sensitive key has its whole value replaced by the placeholder, even an
     * object or array, without descending into it; other values and array elements are visited
     * recursively.
     */
    private static void redactJson(JsonNode node) {
        if (node instanceof ObjectNode objectNode) {
            Iterator<Map.Entry<String, JsonNode>> fields = objectNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (isSensitiveKey(field.getKey())) {
                    objectNode.put(field.getKey(), REDACTED);
                } else {
                    redactJson(field.getValue());
                }
            }
            return;
        }
        if (node.isArray()) {
            node.forEach(RequestLoggingFilter::redactJson);
        }
    }

    private static boolean isSensitiveKey(String key) {
        if (key == null) {
            return false;
        }
        String normalized = key.toLowerCase().replaceAll("[^a-z0-9]", "");
        return SENSITIVE_KEY_SUFFIXES.stream().anyMatch(normalized::endsWith);
    }
}
