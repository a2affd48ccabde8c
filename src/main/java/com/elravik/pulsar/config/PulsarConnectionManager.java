/*
 * Builds the JDK HTTP client and requests for a Pulsar cluster's admin REST API from a DataSource:
 * base URI http(s)://host:port (admin port, default 8080), properties ssl and requestTimeoutMs, and
 * an optional token (the password) sent as a Bearer header. One client per saved data source id.
 */
package com.elravik.pulsar.config;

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
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class PulsarConnectionManager {
    static final int DEFAULT_PORT = 8080;
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    /**
     * Used when requestTimeoutMs is absent or null; an out-of-range value is rejected, not
     * clamped.
     */
    static final int DEFAULT_REQUEST_TIMEOUT_MS = 10_000;
    static final int MIN_TIMEOUT_MS = 1_000;
    static final int MAX_TIMEOUT_MS = 120_000;

    private final ObjectMapper objectMapper;
    /**
     * Clients cached per saved data source id; a config without an id gets a new, uncached client
     * on each call.
     */
    private final Map<Long, HttpClient> savedClients = new ConcurrentHashMap<>();

    public PulsarConnectionManager(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Returns the cached client of a saved data source, creating it on first use; computeIfAbsent
     * keeps one client per id even under concurrent calls. Configs without an id get a new client
     * every time.
     */
    public HttpClient client(DataSource config) {
        if (config == null || config.getId() == null) {
            return newClient();
        }
        return savedClients.computeIfAbsent(config.getId(), ignored -> newClient());
    }

    /**
     * Builds one admin API request. The path is appended to the base URI as given, so it must
     * start with a slash. Throws BusinessException when the config is null, the host is blank,
     * properties are not a JSON object, or requestTimeoutMs lies outside 1000 to 120000 ms.
     */
    public HttpRequest request(DataSource config, String method, String path, String body) {
        if (config == null) {
            throw new BusinessException("Pulsar connection config is required");
        }
        JsonNode properties = properties(config);
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUri(config, properties) + path))
                .timeout(Duration.ofMillis(integer(properties, "requestTimeoutMs", DEFAULT_REQUEST_TIMEOUT_MS)))
                .header("Accept", "application/json");
        // The data source password serves as the token; a null or blank password means no
        // Authorization header.
        String token = config.getPassword();
        if (token != null && !token.isBlank()) {
            builder.header("Authorization", "Bearer " + token);
        }
        // A null body sends no body and no Content-Type; any string body is sent as UTF-8 JSON.
        if (body == null) {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            builder.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        }
        return builder.build();
    }

    /**
     * Only the map entry is removed, so the next client call for that id builds a new client.
     */
    public void removeConnection(Long dataSourceId) {
        if (dataSourceId != null) {
            savedClients.remove(dataSourceId);
        }
    }

    /**
     * Empties the cache on shutdown; the clients are dropped, not closed explicitly.
     */
    @PreDestroy
    public void close() {
        savedClients.clear();
    }

    /**
     * Redirects are never followed, so a 3xx reply reaches the caller as is; the connect timeout
     * is 5 seconds.
     */
    private HttpClient newClient() {
        return HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
    }

    /**
     * Missing or blank properties become an empty object, so every property takes its default;
     * non-object JSON and unparseable text both raise BusinessException.
     */
    private JsonNode properties(DataSource config) {
        String raw = config.getProperties();
        if (raw == null || raw.isBlank()) {
            return objectMapper.createObjectNode();
        }
        try {
            JsonNode value = objectMapper.readTree(raw);
            if (!value.isObject()) {
                throw new BusinessException("Pulsar properties must be a JSON object");
            }
            return value;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException("Pulsar properties must be valid JSON", e);
        }
    }

    private String baseUri(DataSource config, JsonNode properties) {
        String host = config.getHost() == null ? "" : config.getHost().trim();
        if (host.isBlank()) {
            throw new BusinessException("Pulsar host is required");
        }
        int port = config.getPort() == null || config.getPort() <= 0 ? DEFAULT_PORT : config.getPort();
        boolean ssl = properties.path("ssl").asBoolean(false);
        try {
            // Building a URI checks the host, so a host with illegal characters surfaces as an
            // invalid Pulsar address.
            return new URI((ssl ? "https" : "http") + "://" + host + ":" + port).toString();
        } catch (URISyntaxException e) {
            throw new BusinessException("Invalid Pulsar address: " + host, e);
        }
    }

    /**
     * Reads an int property, giving the fallback when it is missing or null; the range check uses
     * the timeout bounds, e.g. 30000 passes while 500 or 200000 throws, as does a non-numeric
     * value.
     */
    private int integer(JsonNode properties, String key, int fallback) {
        JsonNode node = properties.path(key);
        if (node.isMissingNode() || node.isNull()) {
            return fallback;
        }
        if (!node.canConvertToInt() || node.intValue() < MIN_TIMEOUT_MS || node.intValue() > MAX_TIMEOUT_MS) {
            throw new BusinessException("Pulsar property " + key + " must be between " + MIN_TIMEOUT_MS
                    + " and " + MAX_TIMEOUT_MS);
        }
        return node.intValue();
    }
}
