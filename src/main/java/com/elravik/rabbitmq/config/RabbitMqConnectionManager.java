/*
 * Resolves a DataSource into AMQP 0-9-1 connection settings (host, port default 5672, username,
 * password, and the properties virtualHost, tls and connectionTimeoutMs) and keeps one open
 * connection per saved data source id. Each cached connection is stored with a fingerprint of its
 * settings, so changed settings close the old connection and open a new one. Connection tests
 * open a throwaway connection.
 */
package com.elravik.rabbitmq.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.entity.DataSource;
import com.elravik.utils.PropertiesJson;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import jakarta.annotation.PreDestroy;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Component;

@Component
public class RabbitMqConnectionManager {

    /**
     * Default AMQP port, and the default for both connection and handshake timeout when
     * connectionTimeoutMs is absent.
     */
    static final int DEFAULT_PORT = 5672;
    static final int DEFAULT_TIMEOUT_MS = 10_000;

    private final ObjectMapper objectMapper;
    /**
     * Per saved data source id, the connection together with the settings fingerprint it was
     * opened with.
     */
    private final ConcurrentMap<Long, CachedConnection> savedConnections = new ConcurrentHashMap<>();

    public RabbitMqConnectionManager(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Returns the open cached connection of a saved data source, opening a new one when there is
     * none, it was closed, or the settings changed.
     */
    public Connection getConnection(DataSource config) {
        // Unsaved configs cannot be cached and are refused here; testConnection handles them.
        if (config == null || config.getId() == null) {
            throw new BusinessException("Saved RabbitMQ connection requires dataSourceId");
        }
        ConnectionFactory factory = factory(config);
        // Joins host, port, vhost, username, password, TLS flag and timeout with '|', so editing
        // any of them makes the cached connection stale.
        String fingerprint = String.join("|", factory.getHost(), String.valueOf(factory.getPort()),
                factory.getVirtualHost(), factory.getUsername(), factory.getPassword(),
                String.valueOf(factory.isSSL()), String.valueOf(factory.getConnectionTimeout()));
        // compute runs atomically per id, so concurrent callers for one data source never open two
        // connections. If opening throws, the exception propagates and the old entry stays,
        // already closed, so the next call tries again.
        return savedConnections.compute(config.getId(), (id, current) -> {
            if (current != null && current.connection().isOpen()
                    && Objects.equals(current.fingerprint(), fingerprint)) {
                return current;
            }
            // A stale or dropped connection is closed before it is replaced, so the broker does
            // not keep it.
            closeQuietly(current == null ? null : current.connection());
            return new CachedConnection(fingerprint, open(factory));
        }).connection();
    }

    /**
     * Opens a throwaway connection and closes it again; any failure gives false.
     */
    public boolean testConnection(DataSource config) {
        // Uses a separate connection that never enters the cache and is closed by
        // try-with-resources; any exception, including invalid settings, yields false.
        try (Connection connection = factory(config).newConnection("magic-rabbitmq-test")) {
            return connection.isOpen();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes and closes the cached connection of a data source; a null or unknown id does
     * nothing.
     */
    public void removeConnection(Long dataSourceId) {
        if (dataSourceId == null) {
            return;
        }
        CachedConnection removed = savedConnections.remove(dataSourceId);
        closeQuietly(removed == null ? null : removed.connection());
    }

    /**
     * Closes every cached connection on shutdown, then empties the cache.
     */
    @PreDestroy
    public void close() {
        savedConnections.values().forEach(value -> closeQuietly(value.connection()));
        savedConnections.clear();
    }

    /**
     * Any open failure, such as a refused connection or rejected credentials, is wrapped as a
     * BusinessException carrying the client's message.
     */
    private Connection open(ConnectionFactory factory) {
        try {
            return factory.newConnection("magic-rabbitmq-browser");
        } catch (Exception e) {
            throw new BusinessException("RabbitMQ 连接失败: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a new factory from the data source on every call; throws on a null config or blank
     * host.
     */
    private ConnectionFactory factory(DataSource config) {
        if (config == null) {
            throw new BusinessException("RabbitMQ 连接配置不能为空");
        }
        String host = config.getHost() == null ? "" : config.getHost().trim();
        if (host.isBlank()) {
            throw new BusinessException("RabbitMQ host 不能为空");
        }
        JsonNode properties = PropertiesJson.parseObject(objectMapper, config.getProperties(), "RabbitMQ");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(config.getPort() == null || config.getPort() <= 0 ? DEFAULT_PORT : config.getPort());
        String virtualHost = properties.path("virtualHost").asText("");
        // A blank or absent virtualHost means the default vhost /.
        factory.setVirtualHost(virtualHost.isBlank() ? "/" : virtualHost);
        // The username is trimmed and a blank one keeps the factory default; the password is used
        // untrimmed and only when non-empty.
        if (config.getUsername() != null && !config.getUsername().isBlank()) {
            factory.setUsername(config.getUsername().trim());
        }
        if (config.getPassword() != null && !config.getPassword().isEmpty()) {
            factory.setPassword(config.getPassword());
        }
        // One value drives both TCP connect and AMQP handshake timeouts; a missing or non-numeric
        // value gives 10000.
        int timeout = properties.path("connectionTimeoutMs").asInt(DEFAULT_TIMEOUT_MS);
        factory.setConnectionTimeout(timeout);
        factory.setHandshakeTimeout(timeout);
        // Recovery is off, so a dropped connection stays closed and getConnection replaces it on
        // the next call instead of the client reconnecting behind the cache.
        factory.setAutomaticRecoveryEnabled(false);
        if (properties.path("tls").asBoolean(false)) {
            try {
                factory.useSslProtocol();
            } catch (Exception e) {
                throw new BusinessException("RabbitMQ TLS 初始化失败: " + e.getMessage(), e);
            }
        }
        return factory;
    }

    /**
     * Closes only open connections and swallows errors, so cleanup never hides the caller's own
     * outcome.
     */
    private void closeQuietly(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            if (connection.isOpen()) {
                connection.close();
            }
        } catch (Exception ignored) {
            // 关闭失败忽略
        }
    }

    /**
     * Pairs a connection with the fingerprint of the settings it was opened with.
     */
    private record CachedConnection(String fingerprint, Connection connection) {
    }
}
