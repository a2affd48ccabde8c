/*
 * Builds HTTP requests to a Qdrant server from a DataSource record. Each request call rebuilds
 * Settings: it parses the record's JSON properties text, forms a base URI from host, port and an
 * ssl flag, and checks the timeout bounds. It then joins a checked path onto that base and adds an
 * api-key header taken from the password. HttpClient instances are cached in a concurrent map
 * keyed by data source id, so callers pair client(config) with request(...). removeConnection
 * drops one cached client, and close empties the map at shutdown.
 */
package com.elravik.vector.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.entity.DataSource;

import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class QdrantConnectionManager {
    static final int DEFAULT_PORT = 6333;
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    static final int DEFAULT_QUERY_TIMEOUT_MS = 10_000;
    static final int MIN_TIMEOUT_MS = 1_000;
    static final int MAX_TIMEOUT_MS = 120_000;

    private final ObjectMapper objectMapper;
    /**
     * Every cached client is built the same way, so the id key only decides sharing and lifetime,
     * never client settings; computeIfAbsent yields one client per id even under concurrent calls.
     */
    private final Map<Long, HttpClient> savedClients = new ConcurrentHashMap<>();

    public QdrantConnectionManager(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * A config that is null or has no id gets a new, uncached client on every call, so nothing is
     * stored for unsaved records.
     */
    public HttpClient client(DataSource config) {
        if (config == null || config.getId() == null) {
            return newClient();
        }
        return savedClients.computeIfAbsent(config.getId(), ignored -> newClient());
    }

    public HttpRequest request(DataSource config, String method, String path, String body) {
        Settings settings = settings(config);
        // safePath runs before resolve, so a rejected path throws before any URI is built.
        URI uri = resolve(settings.baseUri(), safePath(path));
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
                .timeout(settings.timeout())
                .header("Accept", "application/json");
        apiKeyHeader(config).ifPresent(value -> builder.header("api-key", value));
        // A null body sends no body and no Content-Type, while any non-null string, even an empty
        // one, is sent as UTF-8 JSON.
        if (body == null) {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            builder.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        }
        return builder.build();
    }

    public Settings settings(DataSource config) {
        if (config == null) {
            throw new BusinessException("Qdrant 连接配置不能为空");
        }
        JsonNode properties = properties(config);
        URI baseUri = baseUri(config, properties);
        return new Settings(baseUri, Duration.ofMillis(integer(properties, "requestTimeoutMs", DEFAULT_QUERY_TIMEOUT_MS, MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)));
    }

    public void removeConnection(Long dataSourceId) {
        if (dataSourceId != null) {
            savedClients.remove(dataSourceId);
        }
    }

    @PreDestroy
    public void close() {
        savedClients.clear();
    }

    private HttpClient newClient() {
        return HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
    }

    static Optional<String> apiKeyHeader(DataSource config) {
        String apiKey = config.getPassword();
        return apiKey == null || apiKey.isBlank() ? Optional.empty() : Optional.of(apiKey);
    }

    static String safePath(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            throw new BusinessException("Qdrant 请求路径不能为空");
        }
        String trimmed = rawPath.trim();
        if (!trimmed.startsWith("/") || trimmed.startsWith("//") || trimmed.contains("://")) {
            throw new BusinessException("Qdrant 请求路径必须是相对 base URL 的绝对路径（以 / 开头）");
        }
        return trimmed;
    }

    private JsonNode properties(DataSource config) {
        String raw = config.getProperties();
        if (raw == null || raw.isBlank()) {
            return objectMapper.createObjectNode();
        }
        try {
            JsonNode value = objectMapper.readTree(raw);
            if (!value.isObject()) {
                throw new BusinessException("Qdrant properties 必须是 JSON 对象");
            }
            return value;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException("Qdrant properties 必须是合法 JSON", e);
        }
    }

    private URI baseUri(DataSource config, JsonNode properties) {
        String host = config.getHost() == null ? "" : config.getHost().trim();
        if (host.isBlank()) {
            throw new BusinessException("Qdrant host 不能为空");
        }
        // A null, zero or negative port falls back to 6333; a missing ssl property reads as false,
        // giving plain http.
        int port = config.getPort() == null || config.getPort() <= 0 ? DEFAULT_PORT : config.getPort();
        boolean ssl = properties.path("ssl").asBoolean(false);
        try {
            return new URI((ssl ? "https" : "http") + "://" + host + ":" + port);
        } catch (URISyntaxException e) {
            throw new BusinessException("Qdrant 连接地址无效: " + host, e);
        }
    }

    private int integer(JsonNode properties, String key, int fallback, int min, int max) {
        JsonNode node = properties.path(key);
        if (node.isMissingNode() || node.isNull()) {
            return fallback;
        }
        // Text such as "abc" fails canConvertToInt, and 500 or 200000 fall outside 1000..120000;
        // these values are rejected rather than clamped, while JSON null counts as missing.
        if (!node.canConvertToInt() || node.intValue() < min || node.intValue() > max) {
            throw new BusinessException("Qdrant property " + key + " 必须在 " + min + " 到 " + max + " 之间");
        }
        return node.intValue();
    }

    private URI resolve(URI baseUri, String path) {
        // Split off the query so the multi-argument URI constructor can encode path and query separately
        String rawPath = path;
        String query = null;
        int queryIndex = rawPath.indexOf('?');
        // Only the first '?' splits: "/collections/a/points?wait=true" becomes path
        // "/collections/a/points" and query "wait=true".
        if (queryIndex >= 0) {
            query = rawPath.substring(queryIndex + 1);
            rawPath = rawPath.substring(0, queryIndex);
        }
        try {
            // Scheme, host and port come from the base, and the constructor quotes characters that
            // are illegal in a path or query, so a space becomes %20 instead of failing.
            return new URI(baseUri.getScheme(), null, baseUri.getHost(), baseUri.getPort(), rawPath, query, null);
        } catch (URISyntaxException e) {
            throw new BusinessException("Qdrant 请求 URL 无效: " + path, e);
        }
    }

    public record Settings(URI baseUri, Duration timeout) {
    }
}
