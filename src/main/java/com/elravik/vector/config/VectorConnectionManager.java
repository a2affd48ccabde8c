/*
 * Prepares HTTP requests for Qdrant, Milvus, Weaviate and Chroma servers, and the DbTypeEnum
 * argument picks the default port, the authentication header and the error-message label. In
 * request, settings checks the config and type, parses the JSON properties, and builds the base
 * URI and timeout. The path is then checked and resolved, the type's auth header is added, and the
 * body is attached. Any other type throws IllegalArgumentException from defaultPort. Clients are
 * cached by data source id regardless of dbType, so one id shares one client whatever type is
 * passed.
 */
package com.elravik.vector.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;

import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Shared connection helper for HTTP-based vector databases.
 *
 * <p>This class owns endpoint resolution, timeout validation, authentication headers and
 * per-datasource HTTP client caching.
 */
@Component
public class VectorConnectionManager {
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    static final int DEFAULT_QUERY_TIMEOUT_MS = 10_000;
    static final int MIN_TIMEOUT_MS = 1_000;
    static final int MAX_TIMEOUT_MS = 120_000;

    private final ObjectMapper objectMapper;
    /**
     * Clients are keyed only by DataSource id and created through computeIfAbsent, so concurrent
     * callers for the same id share a single client.
     */
    private final Map<Long, HttpClient> savedClients = new ConcurrentHashMap<>();

    public VectorConnectionManager(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public HttpClient client(DataSource config) {
        if (config == null || config.getId() == null) {
            return newClient();
        }
        return savedClients.computeIfAbsent(config.getId(), ignored -> newClient());
    }

    public HttpRequest request(DataSource config,
                               DbTypeEnum dbType,
                               String method,
                               String path,
                               String body) {
        // settings runs first, so a non-vector type is rejected before the authentication switch
        // is reached.
        Settings settings = settings(config, dbType);
        URI uri = resolve(settings.baseUri(), safePath(path, dbType));
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
                .timeout(settings.timeout())
                .header("Accept", "application/json");
        applyAuthentication(builder, config, dbType);
        // A null body sends no Content-Type, while any non-null string, including an empty one,
        // goes out as UTF-8 JSON.
        if (body == null) {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            builder.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        }
        return builder.build();
    }

    public Settings settings(DataSource config, DbTypeEnum dbType) {
        if (config == null) {
            // Config is checked before the type, and label tolerates null, so a null config with a
            // null dbType still yields a BusinessException.
            throw new BusinessException(label(dbType) + " 连接配置不能为空");
        }
        // A null dbType reaches the switch in defaultPort, and Java throws NullPointerException
        // when it switches on a null enum.
        requireVectorType(dbType);
        JsonNode properties = properties(config, dbType);
        URI baseUri = baseUri(config, dbType, properties);
        return new Settings(baseUri, Duration.ofMillis(integer(
                properties,
                "requestTimeoutMs",
                DEFAULT_QUERY_TIMEOUT_MS,
                MIN_TIMEOUT_MS,
                MAX_TIMEOUT_MS,
                dbType)));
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

    static void applyAuthentication(HttpRequest.Builder builder, DataSource config, DbTypeEnum dbType) {
        // Username is trimmed but password is used verbatim, so a password with surrounding spaces
        // is sent as is.
        String username = config.getUsername() == null ? "" : config.getUsername().trim();
        String password = config.getPassword() == null ? "" : config.getPassword();
        switch (dbType) {
            case QDRANT -> {
                if (!password.isBlank()) {
                    builder.header("api-key", password);
                }
            }
            case MILVUS -> {
                // Milvus depends on the username: user "root" with password "pw" sends "Bearer
                // root:pw", an empty password sends "Bearer root:", and a blank username sends no
                // header even when a password is set.
                if (!username.isBlank()) {
                    builder.header("Authorization", "Bearer " + username + ":" + password);
                }
            }
            case WEAVIATE -> {
                if (!password.isBlank()) {
                    builder.header("Authorization", "Bearer " + password);
                }
            }
            case CHROMA -> {
                if (!password.isBlank()) {
                    builder.header("X-Chroma-Token", password);
                }
            }
            // Through request this branch is unreachable because settings has already validated
            // the type; only direct calls to this static method can hit it.
            default -> throw new IllegalArgumentException("不是向量数据库类型: " + dbType);
        }
    }

    static String safePath(String rawPath, DbTypeEnum dbType) {
        if (rawPath == null || rawPath.isBlank()) {
            throw new BusinessException(label(dbType) + " 请求路径不能为空");
        }
        String trimmed = rawPath.trim();
        // This rejects paths without a leading slash, protocol-relative "//x", and any text
        // containing "://", so the base URL's scheme and host stay fixed.
        if (!trimmed.startsWith("/") || trimmed.startsWith("//") || trimmed.contains("://")) {
            throw new BusinessException(label(dbType) + " 请求路径必须是相对 base URL 的绝对路径（以 / 开头）");
        }
        return trimmed;
    }

    private JsonNode properties(DataSource config, DbTypeEnum dbType) {
        String raw = config.getProperties();
        if (raw == null || raw.isBlank()) {
            return objectMapper.createObjectNode();
        }
        try {
            JsonNode value = objectMapper.readTree(raw);
            if (!value.isObject()) {
                throw new BusinessException(label(dbType) + " properties 必须是 JSON 对象");
            }
            return value;
        } catch (BusinessException e) {
            // The rethrow stops the not-an-object error from being rewrapped as an invalid-JSON
            // error by the generic catch below.
            throw e;
        } catch (Exception e) {
            throw new BusinessException(label(dbType) + " properties 必须是合法 JSON", e);
        }
    }

    private URI baseUri(DataSource config, DbTypeEnum dbType, JsonNode properties) {
        String host = config.getHost() == null ? "" : config.getHost().trim();
        if (host.isBlank()) {
            throw new BusinessException(label(dbType) + " host 不能为空");
        }
        // A missing or non-positive port uses the type's default, so Milvus with a null port
        // connects to 19530.
        int port = config.getPort() == null || config.getPort() <= 0 ? defaultPort(dbType) : config.getPort();
        boolean ssl = properties.path("ssl").asBoolean(false);
        try {
            return new URI((ssl ? "https" : "http") + "://" + host + ":" + port);
        } catch (URISyntaxException e) {
            throw new BusinessException(label(dbType) + " 连接地址无效: " + host, e);
        }
    }

    private int integer(JsonNode properties, String key, int fallback, int min, int max, DbTypeEnum dbType) {
        JsonNode node = properties.path(key);
        if (node.isMissingNode() || node.isNull()) {
            return fallback;
        }
        // Values outside 1000..120000 or non-numeric text are rejected rather than clamped; a
        // missing key or JSON null gives 10000.
        if (!node.canConvertToInt() || node.intValue() < min || node.intValue() > max) {
            throw new BusinessException(label(dbType) + " property " + key + " 必须在 "
                    + min + " 到 " + max + " 之间");
        }
        return node.intValue();
    }

    private URI resolve(URI baseUri, String path) {
        try {
            return baseUri.resolve(path);
        } catch (IllegalArgumentException e) {
            throw new BusinessException("向量数据库请求 URL 无效: " + path, e);
        }
    }

    private static int defaultPort(DbTypeEnum dbType) {
        return switch (dbType) {
            case QDRANT -> 6333;
            case MILVUS -> 19530;
            case WEAVIATE -> 8080;
            case CHROMA -> 8000;
            default -> throw new IllegalArgumentException("不是向量数据库类型: " + dbType);
        };
    }

    // defaultPort rejects every non-vector type, so it doubles as the type check
    private static void requireVectorType(DbTypeEnum dbType) {
        defaultPort(dbType);
    }

    private static String label(DbTypeEnum dbType) {
        // Null maps to a generic label so messages can be built before the type has been
        // validated.
        return dbType == null ? "向量数据库" : dbType.getDisplayName();
    }

    /**
     * Holds the base URI and the per-request timeout; the connect timeout is set on the client
     * separately.
     */
    public record Settings(URI baseUri, Duration timeout) {
    }
}
