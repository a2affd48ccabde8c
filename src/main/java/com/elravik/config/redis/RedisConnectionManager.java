/*
 * Hands out synchronous Redis command objects for a data source in standalone, sentinel or cluster
 * mode, chosen by the mode property of its properties JSON. Standalone and sentinel keep one
 * RedisClient per data source id and one connection per id and database number, so selecting a
 * database on one connection does not affect callers using another. Cluster keeps one client and
 * one connection per id. It wraps its commands in a dynamic proxy so every caller gets the same
 * RedisCommands type. All clients share one ClientResources, and removeConnection closes
 * everything held for an id.
 */
package com.elravik.config.redis;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.entity.DataSource;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.sync.RedisAdvancedClusterCommands;
import io.lettuce.core.resource.ClientResources;
import io.lettuce.core.resource.DefaultClientResources;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Redis 连接管理器
 *
 * <p>按 dataSourceId:db 缓存 Lettuce 连接，线程安全。</p>
 * <p>每个 database 独立连接，避免 select() 影响同连接的其他请求。</p>
 * <p>支持三种模式：standalone、cluster、sentinel</p>
 */
@Component
public class RedisConnectionManager {

    private static final Logger log = LoggerFactory.getLogger(RedisConnectionManager.class);

    /** clients: key = dataSourceId；connections: key = dataSourceId:db（standalone / sentinel 模式） */
    private final ConcurrentHashMap<String, RedisClient> clients = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, StatefulRedisConnection<String, String>> connections = new ConcurrentHashMap<>();

    /** Cluster 模式专用（按 dataSourceId 缓存，不含 db） */
    private final ConcurrentHashMap<String, RedisClusterClient> clusterClients = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, StatefulRedisClusterConnection<String, String>> clusterConnections = new ConcurrentHashMap<>();

    /**
     * One set of resources is shared by every standalone, sentinel and cluster client created
     * here, including the temporary clients in testConnection.
     */
    private final ClientResources clientResources = DefaultClientResources.create();
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 获取或创建 RedisCommands 连接
     */
    public RedisCommands<String, String> getCommands(DataSource config, int db) {
        // The mode is read again from the properties on every call. In cluster mode the db
        // argument is ignored, and every call returns commands for the same per-id cluster
        // connection.
        String mode = getMode(config);
        if ("cluster".equals(mode)) {
            return getClusterCommands(config);
        }
        // standalone / sentinel
        StatefulRedisConnection<String, String> conn = getConnection(config, db);
        return conn.sync();
    }

    /**
     * 按 dataSourceId 获取已缓存的 RedisCommands
     */
    public RedisCommands<String, String> getCommands(Long dataSourceId) {
        String key = String.valueOf(dataSourceId);
        // 尝试单连接（standalone / sentinel 按 dataSourceId:db 缓存，取该数据源任一打开的连接）
        StatefulRedisConnection<String, String> conn = connections.entrySet().stream()
                .filter(e -> e.getKey().startsWith(key + ":") && e.getValue().isOpen())
                .map(Map.Entry::getValue).findFirst().orElse(null);
        if (conn != null) {
            return conn.sync();
        }
        // 尝试 cluster 连接
        StatefulRedisClusterConnection<String, String> clusterConn = clusterConnections.get(key);
        // getClusterCommands stores cluster connections under the bare id, so this finds a
        // connection that call opened. A closed connection counts as absent and leads to the
        // exception below.
        if (clusterConn != null && clusterConn.isOpen()) {
            return createClusterProxy(clusterConn.sync());
        }
        throw new IllegalStateException("Redis connection not found for dataSourceId: " + dataSourceId);
    }

    /**
     * 关闭指定数据源的所有连接并从缓存中移除
     */
    public void removeConnection(Long dataSourceId) {
        String key = String.valueOf(dataSourceId);
        // 关闭所有 db 的连接
        String connPrefix = key + ":";
        // Matches the bare id and every "id:db" key. The prefix includes the colon, so removing id
        // 1 leaves "12:0" alone. Each matched connection is closed inside the predicate before
        // removeIf drops its entry.
        connections.keySet().removeIf(k -> {
            if (k.equals(key) || k.startsWith(connPrefix)) {
                StatefulRedisConnection<String, String> c = connections.get(k);
                if (c != null) {
                    try { c.close(); } catch (Exception e) { log.warn("Error closing Redis connection for key: {}", k, e); }
                }
                return true;
            }
            return false;
        });

        // Standalone clients are shut down only after their connections are closed. Both the
        // standalone maps and the cluster maps are cleared whatever the current mode is, so the
        // call works for an id that has either kind of connection or none.
        RedisClient client = clients.remove(key);
        if (client != null) {
            try { client.shutdown(); } catch (Exception e) { log.warn("Error shutting down Redis client for dataSourceId: {}", dataSourceId, e); }
        }

        // 关闭 cluster 连接
        StatefulRedisClusterConnection<String, String> clusterConn = clusterConnections.remove(key);
        if (clusterConn != null) {
            try { clusterConn.close(); } catch (Exception e) { log.warn("Error closing Redis cluster connection for dataSourceId: {}", dataSourceId, e); }
        }
        RedisClusterClient clusterClient = clusterClients.remove(key);
        if (clusterClient != null) {
            try { clusterClient.shutdown(); } catch (Exception e) { log.warn("Error shutting down Redis cluster client for dataSourceId: {}", dataSourceId, e); }
        }

        log.info("Closed Redis connection for dataSourceId: {}", dataSourceId);
    }

    /**
     * 测试连接是否可用（创建临时连接，ping 后立即关闭）
     */
    public boolean testConnection(DataSource config) {
        try {
            String mode = getMode(config);

            if ("cluster".equals(mode)) {
                RedisClusterClient testClient = createClusterClient(config);
                // Test clients are built fresh and never cached. try-with-resources closes the
                // connection first, and then the finally block shuts the client down, whether the
                // ping passed or failed.
                try (StatefulRedisClusterConnection<String, String> conn = testClient.connect()) {
                    conn.sync().ping();
                    return true;
                } finally {
                    testClient.shutdown();
                }
            }

            // standalone 或 sentinel
            RedisClient testClient = createStandaloneOrSentinelClient(config);
            try (StatefulRedisConnection<String, String> conn = testClient.connect()) {
                conn.sync().ping();
                return true;
            } finally {
                testClient.shutdown();
            }
        } catch (Exception e) {
            // Connection failures, ping timeouts and config errors such as a non-numeric port all
            // end here and return false.
            log.warn("Redis test connection failed: {}", e.getMessage());
            return false;
        }
    }

    // ==================== Standalone / Sentinel ====================

    private StatefulRedisConnection<String, String> getConnection(DataSource config, int db) {
        // Example key: data source 7 with database 2 gives "7:2". A cached connection that has
        // been closed fails this check and falls through to the lock.
        String key = buildKey(config) + ":" + db;
        StatefulRedisConnection<String, String> conn = connections.get(key);
        if (conn != null && conn.isOpen()) {
            return conn;
        }
        // Locks the whole manager, the same lock getClusterCommands uses, so the two creation
        // paths never run at the same time. The second lookup stops a thread that waited from
        // opening a duplicate connection.
        synchronized (this) {
            conn = connections.get(key);
            if (conn != null && conn.isOpen()) {
                return conn;
            }
            // A cached but closed connection is closed again, ignoring errors, and evicted before
            // it is replaced.
            if (conn != null) {
                try { conn.close(); } catch (Exception ignored) {}
                connections.remove(key);
            }
            // getOrCreateClient has no lock of its own. It is called only from inside this
            // synchronized block, which keeps one client per id.
            RedisClient client = getOrCreateClient(config);
            conn = client.connect();
            // A new connection starts on database 0, so select is sent only for other numbers.
            // select applies to the whole connection, which is why each db gets its own cached
            // entry.
            if (db != 0) {
                try {
                    conn.sync().select(db);
                } catch (RuntimeException e) {
                    conn.close();
                    throw e;
                }
            }
            connections.put(key, conn);
            return conn;
        }
    }

    // ==================== Cluster ====================

    private RedisCommands<String, String> getClusterCommands(DataSource config) {
        // Uses the same double-checked pattern as getConnection. A new proxy object is created on
        // every call, but all of them forward to the sync commands of the one cached connection.
        String key = buildKey(config);
        StatefulRedisClusterConnection<String, String> conn = clusterConnections.get(key);
        if (conn != null && conn.isOpen()) {
            return createClusterProxy(conn.sync());
        }
        synchronized (this) {
            conn = clusterConnections.get(key);
            if (conn != null && conn.isOpen()) {
                return createClusterProxy(conn.sync());
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception ignored) {}
                clusterConnections.remove(key);
            }
            RedisClusterClient client = getOrCreateClusterClient(config);
            conn = client.connect();
            clusterConnections.put(key, conn);
            return createClusterProxy(conn.sync());
        }
    }

    private RedisClient getOrCreateClient(DataSource config) {
        String key = buildKey(config);
        RedisClient client = clients.get(key);
        if (client != null) {
            return client;
        }
        client = createStandaloneOrSentinelClient(config);
        clients.put(key, client);
        return client;
    }

    /**
     * Like getOrCreateClient, this is called only from inside the lock in getClusterCommands.
     */
    private RedisClusterClient getOrCreateClusterClient(DataSource config) {
        String key = buildKey(config);
        RedisClusterClient client = clusterClients.get(key);
        if (client != null) {
            return client;
        }
        client = createClusterClient(config);
        clusterClients.put(key, client);
        return client;
    }

    // ==================== 客户端创建 ====================

    private RedisClient createStandaloneOrSentinelClient(DataSource config) {
        String mode = getMode(config);
        String password = config.getPassword();
        Duration timeout = Duration.ofSeconds(5);

        if ("sentinel".equals(mode)) {
            return createSentinelClient(config, password, timeout);
        }
        return createStandaloneClient(config, password, timeout);
    }

    private RedisClient createStandaloneClient(DataSource config, String password, Duration timeout) {
        String host = config.getHost() != null ? config.getHost() : "localhost";
        int port = config.getPort() != null ? config.getPort() : 6379;

        RedisURI.Builder builder = RedisURI.builder()
                .withHost(host)
                .withPort(port)
                .withTimeout(timeout);

        if (password != null && !password.isBlank()) {
            builder.withPassword(password.toCharArray());
        }

        return RedisClient.create(clientResources, builder.build());
    }

    private RedisClient createSentinelClient(DataSource config, String password, Duration timeout) {
        // The master name defaults to mymaster. Without usable sentinelNodes, the host and port
        // fields are used, with port 26379 when the port is null. A JSON parse failure is logged
        // and these defaults are kept.
        String masterName = "mymaster";
        List<String> sentinelNodes = new ArrayList<>();

        try {
            if (config.getProperties() != null && !config.getProperties().isBlank()) {
                JsonNode props = objectMapper.readTree(config.getProperties());
                if (props.has("sentinelMaster")) masterName = props.get("sentinelMaster").asText("mymaster");
                if (props.has("sentinelNodes")) {
                    String nodes = props.get("sentinelNodes").asText();
                    // sentinelNodes is one comma-separated string, and blank entries are dropped.
                    // For example, "s1:26379, ,s2" gives the two entries s1:26379 and s2.
                    for (String n : nodes.split(",")) {
                        String trimmed = n.trim();
                        if (!trimmed.isEmpty()) sentinelNodes.add(trimmed);
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Failed to parse sentinel config, using defaults", e);
        }

        if (sentinelNodes.isEmpty()) {
            String host = config.getHost() != null ? config.getHost() : "localhost";
            int port = config.getPort() != null ? config.getPort() : 26379;
            sentinelNodes.add(host + ":" + port);
        }

        RedisURI.Builder builder = RedisURI.builder()
                .withSentinelMasterId(masterName)
                .withTimeout(timeout);

        if (password != null && !password.isBlank()) {
            builder.withPassword(password.toCharArray());
        }

        for (String node : sentinelNodes) {
            // Each node is host or host:port, and a missing port defaults to 26379, so s2 becomes
            // s2:26379. A non-numeric port throws NumberFormatException out of this method, and
            // testConnection reports that as false.
            String[] parts = node.split(":");
            String h = parts[0];
            int p = parts.length > 1 ? Integer.parseInt(parts[1]) : 26379;
            builder.withSentinel(h, p);
        }

        return RedisClient.create(clientResources, builder.build());
    }

    private RedisClusterClient createClusterClient(DataSource config) {
        String host = config.getHost() != null ? config.getHost() : "localhost";
        int port = config.getPort() != null ? config.getPort() : 6379;
        String password = config.getPassword();
        Duration timeout = Duration.ofSeconds(5);

        // clusterNodes seeds the cluster topology. Without it, the host and port fields are the
        // only seed, defaulting to localhost:6379.
        List<String> clusterNodes = new ArrayList<>();
        try {
            if (config.getProperties() != null && !config.getProperties().isBlank()) {
                JsonNode props = objectMapper.readTree(config.getProperties());
                if (props.has("clusterNodes")) {
                    String nodes = props.get("clusterNodes").asText();
                    for (String n : nodes.split(",")) {
                        String trimmed = n.trim();
                        if (!trimmed.isEmpty()) clusterNodes.add(trimmed);
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Failed to parse cluster config, using defaults", e);
        }

        if (clusterNodes.isEmpty()) {
            clusterNodes.add(host + ":" + port);
        }

        List<RedisURI> uris = new ArrayList<>();
        for (String node : clusterNodes) {
            String[] parts = node.split(":");
            String h = parts[0];
            // Parses host[:port] the same way as sentinel nodes, but with 6379 as the default
            // port. Every seed URI carries the same password and 5-second timeout.
            int p = parts.length > 1 ? Integer.parseInt(parts[1]) : 6379;

            RedisURI.Builder builder = RedisURI.builder()
                    .withHost(h)
                    .withPort(p)
                    .withTimeout(timeout);

            if (password != null && !password.isBlank()) {
                builder.withPassword(password.toCharArray());
            }

            uris.add(builder.build());
        }

        return RedisClusterClient.create(clientResources, uris);
    }

    // ==================== Cluster 代理 ====================

    /**
     * 将 RedisAdvancedClusterCommands 代理为 RedisCommands 接口。
     * 按方法名与参数类型转发到 cluster 命令对象；cluster 不具备的命令（如 select）
     * 抛出 UnsupportedOperationException。
     */
    @SuppressWarnings("unchecked")
    private RedisCommands<String, String> createClusterProxy(RedisAdvancedClusterCommands<String, String> delegate) {
        // The proxy implements only RedisCommands, loaded through that interface's class loader.
        // Every call on it goes through ClusterInvocationHandler.
        return (RedisCommands<String, String>) Proxy.newProxyInstance(
                RedisCommands.class.getClassLoader(),
                new Class<?>[]{RedisCommands.class},
                new ClusterInvocationHandler(delegate)
        );
    }

    private static class ClusterInvocationHandler implements InvocationHandler {
        private final RedisAdvancedClusterCommands<String, String> delegate;

        ClusterInvocationHandler(RedisAdvancedClusterCommands<String, String> delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Looks for a public method on the delegate's runtime class with the exact name
                // and parameter types of the RedisCommands method that was called. The lookup runs
                // on every call and nothing is cached. Overloads differ by parameter types, so
                // each one resolves separately.
                Method delegateMethod = delegate.getClass().getMethod(method.getName(), method.getParameterTypes());
                return delegateMethod.invoke(delegate, args);
            } catch (NoSuchMethodException e) {
                // If the cluster commands object has no method with that exact signature, the call
                // fails with an UnsupportedOperationException naming the command, with the failed
                // lookup as its cause.
                throw new UnsupportedOperationException(
                        "Redis Cluster 不支持该命令: " + method.getName()
                                + "。Cluster 模式不支持 select、keys 等部分命令，请使用 scan 替代 keys。", e);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper, so callers see the exception the Redis command
                // itself threw instead of InvocationTargetException.
                throw e.getCause() != null ? e.getCause() : e;
            }
        }
    }

    // ==================== 工具方法 ====================

    private String getMode(DataSource config) {
        // Missing, blank or unparseable properties and a missing mode all mean standalone. The
        // value is lower-cased, so "Cluster" matches cluster. Any other string is later handled as
        // standalone.
        try {
            if (config.getProperties() == null || config.getProperties().isBlank()) return "standalone";
            JsonNode props = objectMapper.readTree(config.getProperties());
            if (!props.has("mode")) return "standalone";
            return props.get("mode").asText("standalone").toLowerCase();
        } catch (Exception e) {
            return "standalone";
        }
    }

    /**
     * The data source id as a decimal string. All four maps use it, and only connections appends
     * ":db".
     */
    private String buildKey(DataSource config) {
        return String.valueOf(config.getId());
    }
}
