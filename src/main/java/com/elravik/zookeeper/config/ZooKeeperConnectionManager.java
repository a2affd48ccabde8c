/*
 * Resolves a DataSource into ZooKeeper client settings (the connectString property, else host:port
 * with port 2181 by default; sessionTimeoutMs and connectTimeoutMs properties; digest auth from
 * username and password) and keeps one connected client per saved data source id. A cached client
 * whose settings changed, or whose session is no longer alive, is closed and replaced. Connection
 * tests use a throwaway client.
 */
package com.elravik.zookeeper.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.entity.DataSource;
import com.elravik.utils.PropertiesJson;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.springframework.stereotype.Component;

@Component
public class ZooKeeperConnectionManager {

    /**
     * Used only when no connectString property is given and the port is null or not positive.
     */
    static final int DEFAULT_PORT = 2181;
    /**
     * Session timeout passed to the ZooKeeper constructor when the sessionTimeoutMs property is
     * absent.
     */
    static final int DEFAULT_SESSION_TIMEOUT_MS = 30_000;
    /**
     * Longest wait in connect for the first SyncConnected event when the connectTimeoutMs property
     * is absent.
     */
    static final int DEFAULT_CONNECT_TIMEOUT_MS = 10_000;

    /**
     * Parses the JSON properties text in settings.
     */
    private final ObjectMapper objectMapper;
    /**
     * One cached client per saved data source id; compute on this map serializes connect and
     * replace for each id.
     */
    private final ConcurrentMap<Long, CachedClient> savedClients = new ConcurrentHashMap<>();

    public ZooKeeperConnectionManager(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Returns the connected client of a saved data source.
     */
    public ZooKeeper getClient(DataSource config) {
        // The cache is keyed by id, so unsaved configurations can only be checked through
        // testConnection.
        if (config == null || config.getId() == null) {
            throw new BusinessException("Saved ZooKeeper connection requires dataSourceId");
        }
        // Resolved before compute, so a bad configuration throws without touching the cached
        // entry.
        Settings settings = settings(config);
        // compute blocks other callers for the same id while connect runs, up to connectTimeoutMs,
        // so two clients are not opened for one id at once. If connect throws, the old entry stays
        // mapped but already closed, and the next call finds it not alive and retries.
        return savedClients.compute(config.getId(), (id, current) -> {
            // Reuse needs equal Settings (record equality over all five components, password
            // included) and a live session; when host and port build the connect string, changing
            // port 2181 to 2182 alters it and forces a new client.
            if (current != null && current.settings().equals(settings) && current.client().getState().isAlive()) {
                return current;
            }
            // The previous client is closed before its replacement connects.
            closeQuietly(current == null ? null : current.client());
            return new CachedClient(settings, connect(settings));
        }).client();
    }

    /**
     * Connects a throwaway client and reads the root node; any failure gives false.
     */
    public boolean testConnection(DataSource config) {
        ZooKeeper client = null;
        try {
            // Settings errors, connect timeouts and a missing root all end as false, and the
            // client is closed in finally either way.
            client = connect(settings(config));
            return client.exists("/", false) != null;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(client);
        }
    }

    /**
     * Null ids are ignored; a removed client is closed after it leaves the map.
     */
    public void removeConnection(Long dataSourceId) {
        if (dataSourceId == null) {
            return;
        }
        CachedClient removed = savedClients.remove(dataSourceId);
        closeQuietly(removed == null ? null : removed.client());
    }

    /**
     * Closes every cached client on bean shutdown and empties the map.
     */
    @PreDestroy
    public void close() {
        savedClients.values().forEach(value -> closeQuietly(value.client()));
        savedClients.clear();
    }

    /**
     * Example: with no connectString, host " zk1 " and port null give "zk1:2181"; a connectString
     * property wins over host and port. Missing timeout properties fall back to the defaults, the
     * username is trimmed and the password kept as is.
     */
    public Settings settings(DataSource config) {
        if (config == null) {
            throw new BusinessException("ZooKeeper 连接配置不能为空");
        }
        JsonNode properties = PropertiesJson.parseObject(objectMapper, config.getProperties(), "ZooKeeper");
        String connectString = properties.path("connectString").asText("").trim();
        if (connectString.isBlank()) {
            String host = config.getHost() == null ? "" : config.getHost().trim();
            if (host.isBlank()) {
                throw new BusinessException("ZooKeeper host 或 connectString 不能为空");
            }
            int port = config.getPort() == null || config.getPort() <= 0 ? DEFAULT_PORT : config.getPort();
            connectString = host + ":" + port;
        }
        String username = config.getUsername() == null ? "" : config.getUsername().trim();
        String password = config.getPassword() == null ? "" : config.getPassword();
        return new Settings(connectString,
                properties.path("sessionTimeoutMs").asInt(DEFAULT_SESSION_TIMEOUT_MS),
                properties.path("connectTimeoutMs").asInt(DEFAULT_CONNECT_TIMEOUT_MS),
                username, password);
    }

    /**
     * The constructor returns before the session is up, so the watcher counts the latch down on
     * SyncConnected and the wait is bounded by connectTimeoutMs; every failure path closes the
     * half-built client.
     */
    private ZooKeeper connect(Settings settings) {
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper client = null;
        try {
            client = new ZooKeeper(settings.connectString(), settings.sessionTimeoutMs(), event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            if (!connected.await(settings.connectTimeoutMs(), TimeUnit.MILLISECONDS)) {
                throw new BusinessException("ZooKeeper 连接超时: " + settings.connectString());
            }
            // Digest credentials "user:password" in UTF-8 are added after connecting, and only for
            // a non-blank username.
            if (!settings.username().isBlank()) {
                client.addAuthInfo("digest",
                        (settings.username() + ":" + settings.password()).getBytes(StandardCharsets.UTF_8));
            }
            return client;
        } catch (BusinessException e) {
            closeQuietly(client);
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before closing and reporting.
            Thread.currentThread().interrupt();
            closeQuietly(client);
            throw new BusinessException("ZooKeeper 连接被中断", e);
        } catch (Exception e) {
            closeQuietly(client);
            throw new BusinessException("ZooKeeper 连接失败: " + e.getMessage(), e);
        }
    }

    /**
     * Null-safe; close can throw InterruptedException, whose flag is restored, and other close
     * errors are dropped.
     */
    private void closeQuietly(ZooKeeper client) {
        if (client == null) {
            return;
        }
        try {
            client.close();
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Keeps the settings a client was built from so getClient can notice a changed configuration.
     */
    private record CachedClient(Settings settings, ZooKeeper client) {
    }

    /**
     * Also serves as the reuse test in getClient; the compact constructor rejects a null
     * connectString with NullPointerException.
     */
    public record Settings(String connectString, int sessionTimeoutMs, int connectTimeoutMs,
                           String username, String password) {
        public Settings {
            Objects.requireNonNull(connectString, "connectString");
        }
    }
}
