/*
 * Keeps one pooled MongoClient per data source id and builds clients from DataSource settings.
 * getClient(DataSource) creates and caches a client on first use. getClient(Long) only looks up
 * what that call cached, so a data source must be fetched by config before it can be fetched by
 * id. removeClient closes a client and evicts it. testConnection builds a throwaway client through
 * the same createClient path and never touches the cache.
 */
package com.elravik.config.mongo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.entity.DataSource;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * MongoDB 连接管理器
 *
 * <p>按 dataSourceId 缓存 MongoClient 连接池，线程安全。</p>
 * <p>与 Redis 的 select(db) 不同，MongoDB 通过 MongoDatabase 对象选择 DB，
 * 因此缓存以 dataSourceId 为唯一键（不含 database）。</p>
 * <p>配置属性（DataSource.properties JSON）:</p>
 * <ul>
 *   <li>authDatabase / authenticationDatabase: 认证数据库（默认 "admin"）</li>
 * </ul>
 */
@Component
public class MongoConnectionManager {

    private static final Logger log = LoggerFactory.getLogger(MongoConnectionManager.class);

    /** key = dataSourceId（单连接，按 DS 隔离，不含 database） */
    private final ConcurrentHashMap<String, MongoClient> clients = new ConcurrentHashMap<>();

    /**
     * Private mapper, used only to read the properties JSON in resolveAuthDatabase.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 获取或创建 MongoClient 连接
     */
    public MongoClient getClient(DataSource config) {
        String key = buildKey(config);
        // The lock-free read serves the common case, and only a miss takes the lock. The second
        // lookup inside the lock stops two threads that both missed from each building a client
        // for the same id.
        MongoClient client = clients.get(key);
        if (client != null) {
            return client;
        }
        synchronized (this) {
            client = clients.get(key);
            if (client != null) {
                return client;
            }
            // If createClient throws, nothing is stored and the exception reaches the caller, so
            // the next call tries again.
            client = createClient(config);
            clients.put(key, client);
            return client;
        }
    }

    /**
     * 按 dataSourceId 获取已缓存的 MongoClient
     */
    public MongoClient getClient(Long dataSourceId) {
        // Keys are the id as a decimal string, matching buildKey. A null id becomes the key
        // "null".
        String key = String.valueOf(dataSourceId);
        MongoClient client = clients.get(key);
        if (client == null) {
            throw new IllegalStateException("MongoDB connection not found for dataSourceId: " + dataSourceId);
        }
        return client;
    }

    /**
     * 关闭指定数据源的 MongoClient 并从缓存中移除
     */
    public void removeClient(Long dataSourceId) {
        String key = String.valueOf(dataSourceId);
        // The entry is removed before the client is closed, so a later getClient(DataSource)
        // builds a new client instead of returning the closing one. Errors on close are logged,
        // not rethrown.
        MongoClient client = clients.remove(key);
        if (client != null) {
            try {
                client.close();
                log.info("Closed MongoClient for dataSourceId: {}", dataSourceId);
            } catch (Exception e) {
                log.warn("Error closing MongoClient for dataSourceId: {}", dataSourceId, e);
            }
        }
    }

    /**
     * 测试连接是否可用（创建临时连接，listDatabaseNames 后立即关闭）
     */
    public boolean testConnection(DataSource config) {
        try {
            try (MongoClient testClient = createClient(config)) {
                // first() forces a real server call that needs working credentials. Any exception,
                // including a malformed connection string, is caught and turns into false.
                testClient.listDatabaseNames().first();
                return true;
            }
        } catch (Exception e) {
            log.warn("MongoDB test connection failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 创建 MongoClient
     *
     * <p>格式: mongodb://[user:pass@]host:port/database?authSource=X</p>
     */
    private MongoClient createClient(DataSource config) {
        String host = config.getHost() != null ? config.getHost() : "localhost";
        int port = config.getPort() != null ? config.getPort() : 27017;
        // Null fields fall back to localhost, port 27017 and no default database.
        String database = config.getDatabaseName() != null ? config.getDatabaseName() : "";
        String username = config.getUsername();
        String password = config.getPassword();
        String authDatabase = resolveAuthDatabase(config);

        // 构建 URI: mongodb://[user:pass@]host:port/database?options
        StringBuilder uri = new StringBuilder("mongodb://");

        // 如果有用户名和密码，添加认证部分（需 URL 编码，避免 @、: 等字符破坏 URI）
        if (username != null && !username.isBlank() && password != null && !password.isBlank()) {
            uri.append(URLEncoder.encode(username, StandardCharsets.UTF_8)).append(":")
                    .append(URLEncoder.encode(password, StandardCharsets.UTF_8)).append("@");
        }

        // host:port
        uri.append(host).append(":").append(port);

        // 默认数据库
        if (database != null && !database.isBlank()) {
            uri.append("/").append(database);
        } else {
            // A bare slash is still appended, which keeps the form host:port/?authSource=... when
            // there is no database.
            uri.append("/");
        }

        // authSource 参数
        uri.append("?authSource=").append(authDatabase);

        // Each client keeps a pool of 1 to 10 connections, and each connection is replaced after
        // 30 minutes. Connecting times out after 5 s and socket reads after 30 s.
        MongoClientSettings.Builder settingsBuilder = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(uri.toString()))
                .applyToConnectionPoolSettings(poolBuilder -> poolBuilder
                        .maxSize(10)
                        .minSize(1)
                        .maxConnectionLifeTime(30, TimeUnit.MINUTES)
                )
                .applyToSocketSettings(socketBuilder -> socketBuilder
                        .connectTimeout(5000, TimeUnit.MILLISECONDS)
                        .readTimeout(30000, TimeUnit.MILLISECONDS)
                );

        return MongoClients.create(settingsBuilder.build());
    }

    /**
     * 从 DataSource.properties JSON 解析 authDatabase
     */
    String resolveAuthDatabase(DataSource config) {
        try {
            if (config.getProperties() == null || config.getProperties().isBlank()) {
                return "admin";
            }
            JsonNode props = objectMapper.readTree(config.getProperties());
            if (props.has("authDatabase")) {
                return props.get("authDatabase").asText("admin");
            }
            if (props.has("authenticationDatabase")) {
                return props.get("authenticationDatabase").asText("admin");
            }
            return "admin";
        } catch (Exception e) {
            return "admin";
        }
    }

    /**
     * 构建缓存 key — 按 dataSourceId 隔离（MongoDB database 通过 MongoDatabase 切换，不需要分连接）
     */
    private String buildKey(DataSource config) {
        // Uses the same key format as the Long lookups, so getClient(Long) and removeClient find
        // what getClient(DataSource) stored.
        return String.valueOf(config.getId());
    }
}
