/*
 * Caches one Druid connection pool and one JdbcTemplate per logical data source and target
 * database, keyed "id:database", and creates each pool lazily under a class-wide lock. Pool
 * creation resolves the JDBC URL by building it from host and port or taking the custom URL,
 * pointing it at an SSH tunnel when one is enabled, and adding dialect path and SSL parameters. It
 * then applies proxy properties and validation settings and initializes the pool. A read/write
 * gate per driver key lets a driver switch reject new lookups and connection borrowing, close
 * every pool registered under that key and evict the related metadata caches. The static
 * collaborators are injected through setters; while one is unset, its step is skipped or a default
 * is used.
 */
package com.elravik.config;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.pool.ValidConnectionChecker;
import com.alibaba.druid.pool.vendor.NullExceptionSorter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.common.DbContextSwitcher;
import com.elravik.enums.DbTypeEnum;
import com.elravik.service.DriverRuntimeService;
import com.elravik.service.SshConfigResolver;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Dynamic data source pool manager.
 * Maintains a cache of DruidDataSource + JdbcTemplate per logical data source + target database.
 */
@Slf4j
public class DynamicDataSource {

    /** Cache key: "dataSourceId:database" */
    private static final Map<String, DataSource> dataSourceMap = new ConcurrentHashMap<>();
    /**
     * One JdbcTemplate per pool key, registered and removed together with the matching
     * dataSourceMap entry, so getJdbcTemplate can reuse it instead of wrapping the pool again.
     */
    private static final Map<String, JdbcTemplate> jdbcTemplateMap = new ConcurrentHashMap<>();
    /**
     * Normalized driver key for each pool key, recorded only when that key is non-blank; a drain
     * finds its pools only through this map, so a pool with no entry here is never closed by a
     * drain.
     */
    private static final Map<String, String> poolDriverKeyMap = new ConcurrentHashMap<>();
    /**
     * One gate per normalized driver key, created on first lookup and kept for the life of the
     * class; only the test reset clears it.
     */
    private static final Map<String, DriverDrainGate> driverDrainGates = new ConcurrentHashMap<>();

    /**
     * Stays null until setCacheManager runs; until then evictCacheForDataSource returns without
     * evicting anything.
     */
    private static CacheManager cacheManager;
    /**
     * Pool sizing and timeout values are copied into each pool at creation, so replacing this
     * config affects only pools created afterwards.
     */
    private static DruidPoolConfig poolConfig = new DruidPoolConfig();
    /**
     * When null, no driver-center ClassLoader is looked up, and Druid loads the driver class by
     * its own default means.
     */
    private static DriverRuntimeService driverRuntimeService;

    /**
     * Matches the parameter name only right after '?', '&' or ';' and only when '=', another
     * separator or the end follows it, so "?allowPublicKeyRetrieval=false" counts as present and
     * the caller's value is kept.
     */
    private static final Pattern MYSQL_ALLOW_PUBLIC_KEY_RETRIEVAL_PARAM = Pattern.compile(
            "(?i)(?:[?&;])allowPublicKeyRetrieval(?:=|[&;]|$)");
    private static final Pattern JDBC_URL_AUTHORITY = Pattern.compile("(//)([^/?;\\s]+)");
    private static final Pattern ORACLE_THIN_HOST_PORT = Pattern.compile("@([\\w.\\-]+):(\\d+)");

    /**
     * Druid calls this checker whenever it validates a connection; it hands the pool's validation
     * query and timeout to isConnectionValid, so pooled and test connections are checked the same
     * way.
     */
    private static final ValidConnectionChecker GENERIC_VALID_CONNECTION_CHECKER =
            new ValidConnectionChecker() {
                @Override
                public boolean isValidConnection(Connection connection, String validationQuery,
                                                  int validationQueryTimeout) throws Exception {
                    return isConnectionValid(connection, validationQuery, validationQueryTimeout);
                }

                @Override
                public void configFromProperties(Properties properties) {
                // Fixed generic validation behavior.
                }
            };

    /** Build cache key from dataSource id + target database */
    private static String dsKey(com.elravik.entity.DataSource ds) {
        // Keys the pool by the stored database name alone, e.g. id 7 with databaseName "sales"
        // gives "7:sales".
        return dsKey(ds, null);
    }

    /**
     * A normalized target overrides the stored name, and an empty result leaves the part after ':'
     * empty. E.g. id 7 with stored "sales" and target "hr" gives "7:hr" on a type that keeps
     * targets, "7:sales" on a FLAT type, and "7:" when neither name is set.
     */
    private static String dsKey(com.elravik.entity.DataSource ds, String targetDatabase) {
        String dbName = normalizeTargetDatabase(ds, targetDatabase);
        if (dbName == null || dbName.isEmpty()) {
            dbName = ds.getDatabaseName();
        }
        return ds.getId() + ":" + (dbName != null && !dbName.isEmpty() ? dbName : "");
    }

    /**
     * Returns null, meaning "use the default pool", for H2, IOTDB and any FLAT or SCHEMA_ONLY
     * strategy, so on those types every target shares one pool; for other types and for a dbType
     * that fromName rejects, the requested name is kept.
     */
    static String normalizeTargetDatabase(com.elravik.entity.DataSource ds, String targetDatabase) {
        if (targetDatabase == null || targetDatabase.isEmpty()) {
            return null;
        }
        try {
            DbTypeEnum type = DbTypeEnum.fromName(ds.getDbType());
            DbTypeEnum.SchemaStrategy strategy = type.getSchemaStrategy();
            if (type == DbTypeEnum.H2
                    || type == DbTypeEnum.IOTDB
                    || strategy == DbTypeEnum.SchemaStrategy.FLAT
                    || strategy == DbTypeEnum.SchemaStrategy.SCHEMA_ONLY) {
                return null;
            }
        } catch (IllegalArgumentException ignored) {
            // Unknown types keep the requested database.
        }
        return targetDatabase;
    }

    /** Metadata caches holding data scoped to a logical data source */
    private static final String[] CACHE_NAMES = {
            "meta-databases", "meta-schemas", "meta-tables", "meta-table-detail",
            "meta-views", "meta-functions", "meta-procedures", "meta-triggers",
            "meta-objects", "meta-routine-parameters", "meta-package-members"
    };

    public static void setCacheManager(CacheManager cm) {
        cacheManager = cm;
    }

    public static void setPoolConfig(DruidPoolConfig config) {
        poolConfig = config;
    }

    public static void setDriverRuntimeService(DriverRuntimeService service) {
        driverRuntimeService = service;
    }

    /**
     * Replaceable hook that opens a tunnel for a data source and returns its local port;
     * resolveJdbcUrl reaches it through openTunnel, and same-package code can swap the static
     * field below.
     */
    @FunctionalInterface
    interface SshTunnelOpener {
        int open(com.elravik.entity.DataSource config) throws Exception;
    }

    @FunctionalInterface
    interface PoolCloseObserver {
        void beforeClose(DruidDataSource pool);
    }

    static SshTunnelOpener sshTunnelOpener = SshTunnel::open;
    static PoolCloseObserver poolCloseObserver = pool -> {
    };

    public static DataSource getDataSource(com.elravik.entity.DataSource ds) throws SQLException {
        return getDataSource(ds, null);
    }

    /**
     * When the data source has a non-blank driver key or dbType, lookup and creation run under
     * that gate's read lock. While a drain is active, the call fails with SQLException, and a
     * drain waits for any creation already in progress.
     */
    public static DataSource getDataSource(com.elravik.entity.DataSource ds, String targetDatabase) throws SQLException {
        DriverDrainGate gate = gateFor(effectiveDriverKey(ds));
        if (gate == null) {
            return getOrCreateDataSource(ds, targetDatabase, null);
        }
        return gate.withRead(() -> getOrCreateDataSource(ds, targetDatabase, gate));
    }

    /**
     * Double-checked creation: a lock-free map read serves the common case, and the synchronized
     * recheck ensures only one pool is built per key when callers race; creation for different
     * keys is also serialized by the class lock.
     */
    private static DataSource getOrCreateDataSource(
            com.elravik.entity.DataSource ds,
            String targetDatabase,
            DriverDrainGate gate) throws SQLException {
        String resolvedTarget = normalizeTargetDatabase(ds, targetDatabase);
        String key = dsKey(ds, resolvedTarget);
        DataSource dataSource = dataSourceMap.get(key);
        if (dataSource == null) {
            synchronized (DynamicDataSource.class) {
                key = dsKey(ds, resolvedTarget);
                dataSource = dataSourceMap.get(key);
                if (dataSource == null) {
                    // Override databaseName when requesting a specific database
                    com.elravik.entity.DataSource target = ds;
                    // Builds a copy with the URL cleared when the target differs from the stored
                    // name, or when it equals the stored name but the custom URL does not open on
                    // it. E.g. stored "sales", URL ".../sales" and target "sales" keep the
                    // original and its custom URL.
                    if (resolvedTarget != null && !resolvedTarget.isEmpty()
                            && (!resolvedTarget.equals(ds.getDatabaseName()) || !urlTargetsDatabase(ds, resolvedTarget))) {
                        target = copyWithDatabase(ds, resolvedTarget);
                    }
                    // If creation throws, nothing is put in any map, so the next call tries again
                    // from scratch.
                    dataSource = createDataSource(target, gate);
                    dataSourceMap.put(key, dataSource);
                    jdbcTemplateMap.put(key, new JdbcTemplate(dataSource));
                    // Computed from the original data source; the copy carries the same driverKey
                    // and dbType, so the result is the same.
                    String driverKey = effectiveDriverKey(ds);
                    if (!driverKey.isBlank()) {
                        poolDriverKeyMap.put(key, driverKey);
                    }
                }
            }
        }
        return dataSource;
    }

    public static JdbcTemplate getJdbcTemplate(com.elravik.entity.DataSource ds) throws SQLException {
        return getJdbcTemplate(ds, null);
    }

    /**
     * dsKey normalizes the target the same way getOrCreateDataSource does, so both use one key. If
     * the entry was removed between the two lookups, an uncached template around the returned pool
     * is handed out.
     */
    public static JdbcTemplate getJdbcTemplate(com.elravik.entity.DataSource ds, String targetDatabase) throws SQLException {
        String key = dsKey(ds, targetDatabase);
        DataSource dataSource = getDataSource(ds, targetDatabase); // ensure exists
        JdbcTemplate template = jdbcTemplateMap.get(key);
        return template != null ? template : new JdbcTemplate(dataSource);
    }

    /** Remove all cached pools for a data source (all databases) */
    public static void removeDataSource(Long dataSourceId) {
        // Always disconnect the SSH tunnel, even when the pool creation never
        // registered a database-specific pool.
        SshTunnel.close(dataSourceId);
        // Metadata entries are evicted before the pools close, so later lookups reload from
        // whatever pool is created next.
        evictCacheForDataSource(dataSourceId);
        // The trailing ':' keeps id 1 from matching keys of id 12, such as "12:sales".
        String prefix = dataSourceId + ":";
        List<DruidDataSource> poolsToClose = new ArrayList<>();
        dataSourceMap.forEach((key, dataSource) -> {
            // remove(key, value) succeeds only while the key still maps to this same pool, so a
            // pool recreated under that key is left alone and only one caller closes a given pool.
            if (!key.startsWith(prefix) || !dataSourceMap.remove(key, dataSource)) {
                return;
            }
            jdbcTemplateMap.remove(key);
            poolDriverKeyMap.remove(key);
            if (dataSource instanceof DruidDataSource druid) {
                poolsToClose.add(druid);
            }
        });
        // Pools are closed after the map walk, so closing (and the observer) never runs during the
        // traversal.
        poolsToClose.forEach(DynamicDataSource::closeQuietly);
        log.info("Removed data source: {} (all databases)", dataSourceId);
    }

    /**
     * Rejects a blank key, then blocks until every in-flight read on the gate has finished. The
     * returned handle keeps the write lock, so it must be closed, ideally with try-with-resources,
     * by the same thread that opened it.
     */
    public static DriverDrain beginDriverDrain(String driverKey) {
        String key = normalizeDriverKey(driverKey);
        if (key.isBlank()) {
            throw new BusinessException("驱动标识不能为空");
        }
        DriverDrainGate gate = driverDrainGates.computeIfAbsent(key, DriverDrainGate::new);
        gate.beginDrain();
        return new DriverDrain(key, gate);
    }

    /** Handle for a runtime driver switch involving every JDBC pool using one driver. */
    public static final class DriverDrain implements AutoCloseable {
        private final String driverKey;
        private final DriverDrainGate gate;
        /**
         * Makes close idempotent; without it a second close would unlock a write lock the thread
         * no longer holds, which ReentrantReadWriteLock rejects with IllegalMonitorStateException.
         */
        private boolean closed;

        private DriverDrain(String driverKey, DriverDrainGate gate) {
            this.driverKey = driverKey;
            this.gate = gate;
        }

        /**
         * Sums Druid's active count over this id's pools registered under the drained driver key,
         * e.g. pools "7:a" with 2 active and "7:b" with 1 give 3; a null id gives 0.
         */
        public int activeConnections(Long dataSourceId) {
            if (dataSourceId == null) {
                return 0;
            }
            String prefix = dataSourceId + ":";
            int count = 0;
            for (Map.Entry<String, DataSource> entry : dataSourceMap.entrySet()) {
                if (entry.getKey().startsWith(prefix)
                        && driverKey.equals(poolDriverKeyMap.get(entry.getKey()))
                        && entry.getValue() instanceof DruidDataSource druid) {
                    count += druid.getActiveCount();
                }
            }
            return count;
        }

        /**
         * Starts from the caller's ids with nulls dropped, then removes every pool mapped to this
         * driver key and adds the id parsed from each pool key. Caches are then evicted for that
         * union, so bound data sources with no open pool are covered too.
         */
        public void closePoolsAndEvictCaches(Collection<Long> boundDataSourceIds) {
            Set<Long> dataSourceIds = new HashSet<>();
            if (boundDataSourceIds != null) {
                boundDataSourceIds.stream().filter(Objects::nonNull).forEach(dataSourceIds::add);
            }
            List<DruidDataSource> poolsToClose = new ArrayList<>();
            poolDriverKeyMap.forEach((key, poolDriver) -> {
                if (!driverKey.equals(poolDriver)) {
                    return;
                }
                DataSource removed = dataSourceMap.remove(key);
                jdbcTemplateMap.remove(key);
                // Conditional removal keeps an entry that was already remapped to another driver
                // key.
                poolDriverKeyMap.remove(key, poolDriver);
                Long dsId = dataSourceIdFromPoolKey(key);
                if (dsId != null) {
                    dataSourceIds.add(dsId);
                }
                if (removed instanceof DruidDataSource druid) {
                    poolsToClose.add(druid);
                }
            });
            // Closing happens after the map walk ends, and cache eviction after the closes, so no
            // evicted metadata is reloaded through a pool that is about to close.
            poolsToClose.forEach(DynamicDataSource::closeQuietly);
            dataSourceIds.forEach(DynamicDataSource::evictCacheForDataSource);
            log.info("Drained {} JDBC pools for driverKey={}", poolsToClose.size(), driverKey);
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            gate.endDrain();
        }
    }

    /**
     * Lets withRead wrap actions that throw the checked SQLException, which a plain Supplier
     * cannot.
     */
    @FunctionalInterface
    private interface SqlSupplier<T> {
        T get() throws SQLException;
    }

    /**
     * The atomic flag rejects callers at once without blocking. The fair lock queues new readers
     * behind a waiting writer, so a drain is not starved by a steady stream of readers.
     */
    private static final class DriverDrainGate {
        private final String driverKey;
        private final AtomicBoolean draining = new AtomicBoolean();
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

        private DriverDrainGate(String driverKey) {
            this.driverKey = driverKey;
        }

        private <T> T withRead(SqlSupplier<T> action) throws SQLException {
            // This first check fails fast instead of queueing behind the drain's pending write
            // lock.
            if (draining.get()) {
                throw drainingException();
            }
            lock.readLock().lock();
            try {
                // Checked again after locking, because a drain may have set the flag between the
                // first check and getting the read lock.
                if (draining.get()) {
                    throw drainingException();
                }
                // The action runs while the read lock is held, so a drain's write lock cannot be
                // granted until it returns.
                return action.get();
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * compareAndSet makes a second drain of the same key fail at once instead of waiting.
         * Setting the flag before locking makes new readers fail while the write lock waits for
         * the current readers to finish.
         */
        private void beginDrain() {
            if (!draining.compareAndSet(false, true)) {
                throw new BusinessException("驱动正在进行运行时切换: " + driverKey);
            }
            // If lock() ends abruptly, the flag is reset so the gate does not stay in draining
            // state forever.
            boolean acquired = false;
            try {
                lock.writeLock().lock();
                acquired = true;
            } finally {
                if (!acquired) {
                    draining.set(false);
                }
            }
        }

        /**
         * The write lock belongs to the thread that called beginDrain, so only that thread can end
         * the drain; the flag is cleared before readers are let back in.
         */
        private void endDrain() {
            draining.set(false);
            lock.writeLock().unlock();
        }

        /**
         * Returned rather than thrown, so each caller throws it at its own check.
         */
        private SQLException drainingException() {
            return new SQLException("驱动正在切换，暂时不能创建或借用连接: " + driverKey);
        }
    }

    /**
     * Pool whose connection borrowing is gated by the driver drain gate.
     */
    private static final class DriverAwareDruidDataSource extends DruidDataSource {
        /**
         * The gate also covers borrowing from pools that already exist, not only their creation,
         * so an open pool refuses getConnection during a drain.
         */
        private final DriverDrainGate gate;

        private DriverAwareDruidDataSource(DriverDrainGate gate) {
            this.gate = gate;
        }

        @Override
        public DruidPooledConnection getConnection() throws SQLException {
            return gate.withRead(super::getConnection);
        }

        @Override
        public Connection getConnection(String username, String password) throws SQLException {
            return gate.withRead(() -> super.getConnection(username, password));
        }

    }

    /**
     * Returns null only for a blank key; otherwise it creates the gate on first use, so
     * getDataSource and createDataSource share one gate per normalized key.
     */
    private static DriverDrainGate gateFor(String driverKey) {
        String normalized = normalizeDriverKey(driverKey);
        return normalized.isBlank()
                ? null
                : driverDrainGates.computeIfAbsent(normalized, DriverDrainGate::new);
    }

    /**
     * E.g. " My_Driver " becomes "my-driver", and null becomes "".
     */
    private static String normalizeDriverKey(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * An explicit driverKey wins; otherwise the normalized dbType is used, e.g. dbType "ABC_X"
     * with no driverKey gives "abc-x"; a null data source gives "".
     */
    private static String effectiveDriverKey(com.elravik.entity.DataSource dataSource) {
        if (dataSource == null) {
            return "";
        }
        String explicit = normalizeDriverKey(dataSource.getDriverKey());
        if (!explicit.isBlank()) {
            return explicit;
        }
        return normalizeDriverKey(dataSource.getDbType());
    }

    /**
     * Parses the id in front of the first ':', e.g. "7:sales" gives 7, while ":sales", "x:1" and a
     * key without ':' give null.
     */
    private static Long dataSourceIdFromPoolKey(String key) {
        if (key == null) {
            return null;
        }
        int separator = key.indexOf(':');
        if (separator <= 0) {
            return null;
        }
        try {
            return Long.valueOf(key.substring(0, separator));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Installs a pool directly, bypassing URL resolution, the gate and init, so drain behavior can
     * be driven with a known pool.
     */
    static void registerPoolForTest(String key, String driverKey, DruidDataSource dataSource) {
        dataSourceMap.put(key, dataSource);
        jdbcTemplateMap.put(key, new JdbcTemplate(dataSource));
        poolDriverKeyMap.put(key, normalizeDriverKey(driverKey));
    }

    /**
     * Closes every Druid pool through closeQuietly, so the current observer still sees each close
     * before it is replaced. Then it empties all maps, including the gates.
     */
    static void resetDriverLifecycleForTest() {
        dataSourceMap.values().stream()
                .filter(DruidDataSource.class::isInstance)
                .map(DruidDataSource.class::cast)
                .forEach(DynamicDataSource::closeQuietly);
        dataSourceMap.clear();
        jdbcTemplateMap.clear();
        poolDriverKeyMap.clear();
        driverDrainGates.clear();
        poolCloseObserver = pool -> { };
    }

    /**
     * Invalidate metadata caches tied to a data source. Entries are removed key by key
     * instead of clearing whole caches.
     */
    public static void evictCacheForDataSource(Long dataSourceId) {
        if (cacheManager == null) return;
        String keyPrefix = dataSourceId + ":";
        // Matches trigger-cache keys scoped to tables, e.g. "tbl:7:orders" for id 7.
        String tableTriggerPrefix = "tbl:" + keyPrefix;
        for (String name : CACHE_NAMES) {
            Cache cache = cacheManager.getCache(name);
            if (cache == null) {
                continue;
            }
            // This cache may be keyed by the bare Long id, which the string prefixes below would
            // not catch through evict.
            if ("meta-databases".equals(name)) {
                cache.evict(dataSourceId);
            }
            Object rawCache = cache.getNativeCache();
            // Entries are removed key by key only when the cache is backed by Caffeine. E.g. for
            // id 7, keys 7L, "7:public" and "tbl:7:orders" go, while "17:public" stays; other
            // cache types get only the evict above.
            if (rawCache instanceof com.github.benmanes.caffeine.cache.Cache<?, ?> caffeine) {
                caffeine.asMap().keySet().removeIf(key -> {
                    if (key == null) {
                        return false;
                    }
                    String text = key.toString();
                    return key.equals(dataSourceId)
                            || text.startsWith(keyPrefix)
                            || text.startsWith(tableTriggerPrefix);
                });
            }
        }
        log.debug("Evicted metadata cache for data source: {}", dataSourceId);
    }

    /**
     * Builds an uncached pool from an id-less copy and checks one connection with a 5-second
     * timeout, then always closes the pool and the unsaved tunnel. Returns the validity result,
     * and turns any failure into a BusinessException carrying the root cause's message.
     */
    public static boolean testConnection(com.elravik.entity.DataSource ds) {
        DruidDataSource tempDs = null;
        // 连接测试不带 id，使用自己的 SSH 会话并在结束时断开，不影响该数据源连接池在用的隧道
        com.elravik.entity.DataSource probe = new com.elravik.entity.DataSource();
        // Leaving id out makes any tunnel opened here belong to an unsaved session, so the pool of
        // the saved data source keeps its own tunnel.
        BeanUtils.copyProperties(ds, probe, "id");
        try {
            // Goes through the driver gate too, so a test during a drain of the same driver fails
            // when it borrows the connection.
            tempDs = createDataSource(probe);
            try (Connection conn = tempDs.getConnection()) {
                DbTypeEnum type = DbTypeEnum.fromName(ds.getDbType());
                String validationQuery = getValidationQuery(type);
                return isConnectionValid(conn, validationQuery, 5);
            }
        } catch (Throwable e) {
            log.error("Connection test failed", e);
            Throwable root = e;
            // Follows the cause chain to its last link and stops at a self-cause, e.g.
            // BusinessException → SQLException → ConnectException yields the ConnectException
            // message.
            while (root.getCause() != null && root.getCause() != root) {
                root = root.getCause();
            }
            String msg = root.getMessage() != null ? root.getMessage() : e.getMessage();
            throw new BusinessException("连接测试失败: " + msg, e);
        } finally {
            closeQuietly(tempDs);
            SshTunnel.closeUnsaved();
        }
    }

    /**
     * A null pool is ignored, and any failure in the observer or in close is only logged, so
     * cleanup loops keep going over the remaining pools.
     */
    private static void closeQuietly(DruidDataSource dataSource) {
        if (dataSource == null) {
            return;
        }
        try {
            poolCloseObserver.beforeClose(dataSource);
            dataSource.close();
        } catch (Throwable e) {
            log.warn("Failed to close data source cleanly: {}", e.getMessage());
        }
    }

    private static DruidDataSource createDataSource(com.elravik.entity.DataSource ds) throws SQLException {
        return createDataSource(ds, gateFor(effectiveDriverKey(ds)));
    }

    private static DruidDataSource createDataSource(
            com.elravik.entity.DataSource ds,
            DriverDrainGate gate) throws SQLException {
        // The gate-aware subclass is used whenever a driver key exists, so borrowing from this
        // pool obeys drains.
        DruidDataSource dataSource = gate == null
                ? new DruidDataSource()
                : new DriverAwareDruidDataSource(gate);
        DbTypeEnum type = DbTypeEnum.fromName(ds.getDbType());
        if (type.isNative()) {
            throw new BusinessException(type.getDisplayName() + " 不支持 JDBC 连接，请使用对应的 NoSQL/Kafka 专用能力");
        }
        String driverClass = ds.getDriverClass() != null ? ds.getDriverClass() : type.getDriverClass();
        if (driverClass == null || driverClass.isBlank()) {
            throw new BusinessException(type.getDisplayName() + " 未配置 JDBC 驱动，无法使用关系型数据库工具");
        }

        // The driver class itself is always set below; the ClassLoader only changes where Druid
        // resolves that class.
        ClassLoader driverClassLoader = driverRuntimeService == null ? null
                : driverRuntimeService.getDriverClassLoader(effectiveDriverKey(ds), ds.getDbType(), driverClass);
        if (driverClassLoader != null) {
            // Let Druid load the configured driver class through the driver-center ClassLoader.
            dataSource.setDriverClassLoader(driverClassLoader);
            log.info("Using driver-center ClassLoader for {} ({})", ds.getName(), driverClass);
        }
        dataSource.setDriverClassName(driverClass);

        // URL resolution may open an SSH tunnel, so it comes before the pool is configured with
        // the final URL.
        String url = resolveJdbcUrl(ds, type);
        if (url == null || url.isBlank()) {
            throw new BusinessException(type.getDisplayName() + " 未配置 JDBC URL，无法使用关系型数据库工具");
        }
        // The allowPublicKeyRetrieval default is added after SSL parameters, so the separator it
        // picks reflects the URL's final query.
        url = normalizeJdbcUrl(url, type);
        dataSource.setUrl(url);
        dataSource.setUsername(ds.getUsername());
        dataSource.setPassword(ds.getPassword());
        // Throws BusinessException for unusable proxy settings before the pool is initialized.
        applyProxyProperties(dataSource, ds, type);
        dataSource.setInitialSize(poolConfig.getInitialSize());
        dataSource.setMinIdle(poolConfig.getMinIdle());
        dataSource.setMaxActive(poolConfig.getMaxActive());
        dataSource.setMaxWait(poolConfig.getMaxWait());

        String validationQuery = getValidationQuery(type);
        dataSource.setValidationQuery(validationQuery);
        dataSource.setValidationQueryTimeout(poolConfig.getValidationQueryTimeout());
        // Testing on borrow runs the checker each time a connection is taken out, which is where
        // an idle connection that has gone stale is caught.
        dataSource.setTestWhileIdle(true);
        dataSource.setTestOnBorrow(true);
        dataSource.setTestOnReturn(false);
        // No SQL error is treated as fatal for the pooled connection
        dataSource.setExceptionSorter(NullExceptionSorter.getInstance());
        // Prefer JDBC4 isValid() where available; use a bounded validation query only
        // for older drivers that do not implement it.
        dataSource.setValidConnectionChecker(GENERIC_VALID_CONNECTION_CHECKER);
        // Together with breakAfterAcquireFailure and failFast, Druid stops creating after the
        // configured attempts and fails pending borrows, so callers get an error instead of
        // waiting out maxWait.
        dataSource.setConnectionErrorRetryAttempts(poolConfig.getConnectionErrorRetryAttempts());
        dataSource.setBreakAfterAcquireFailure(true);
        dataSource.setTimeBetweenConnectErrorMillis(poolConfig.getTimeBetweenConnectErrorMillis());
        dataSource.setFailFast(true);

        // Only the SPARK type gets init SQL, a context switch to the stored database run on each
        // new physical connection.
        List<String> connectionInitSqls = buildConnectionInitSqls(ds, type);
        if (!connectionInitSqls.isEmpty()) {
            dataSource.setConnectionInitSqls(connectionInitSqls);
        }

        try {
            // On failure the half-built pool is closed, with the observer notified, before the
            // original exception is rethrown.
            dataSource.init();
        } catch (SQLException | RuntimeException e) {
            closeQuietly(dataSource);
            throw e;
        }
        log.info("Created data source: {} ({}, {})", ds.getName(), type.getDisplayName(), url);
        return dataSource;
    }

    static List<String> buildConnectionInitSqls(com.elravik.entity.DataSource ds, DbTypeEnum type) {
        if (type != DbTypeEnum.SPARK) {
            return List.of();
        }
        // A null result from the switcher means no init SQL is added.
        String catalogSql = DbContextSwitcher.buildContextSwitchSql(ds.getDbType(), ds.getDatabaseName(), null);
        return catalogSql == null ? List.of() : List.of(catalogSql);
    }

    /**
     * 解析最终的 JDBC URL。
     * 未填写自定义 URL 时按 dbType 与 host/port/database 拼装，启用 SSH 时指向本地隧道端口；
     * 自定义 URL 仅对 P1 类型与 Hive 追加 SSL 参数，其余原样使用。
     */
    static String resolveJdbcUrl(com.elravik.entity.DataSource ds, DbTypeEnum type) throws SQLException {
        String url = ds.getUrl();
        boolean hasCustomUrl = url != null && !url.isEmpty();
        boolean useSsh = SshConfigResolver.isSshEnabled(ds);

        if (!hasCustomUrl) {
            // 规范连接：按 dbType 与 host/port/database 拼装 URL。
            String targetHost = ds.getHost();
            // A null port is passed as 0 to buildUrl.
            int targetPort = ds.getPort() != null ? ds.getPort() : 0;
            if (useSsh) {
                int localPort = openTunnel(ds);
                targetHost = "127.0.0.1";
                targetPort = localPort;
            }
            url = type.buildUrl(targetHost, targetPort, ds.getDatabaseName(),
                    ds.getProperties());
        } else {
            // 自定义 URL：原样使用，仅在需要时重写目标 host:port 指向 SSH 隧道。
            if (useSsh) {
                int localPort = openTunnel(ds);
                url = rewriteUrlToTunnel(url, ds, localPort);
            }
        }
        // Dialect completion applies to standard and custom URLs alike.
        url = completeDialectUrl(url, ds, type);
        // Custom URLs are used as-is except for P1 types and Hive.
        if (hasCustomUrl && !isP1Database(type) && type != DbTypeEnum.HIVE) {
            return url;
        }
        return appendSslParams(url, type, ds.getProperties());
    }

    static String completeDialectUrl(String url, com.elravik.entity.DataSource ds, DbTypeEnum type) {
        if (type != DbTypeEnum.TRINO) {
            return url;
        }
        String catalog = ds.getDatabaseName();
        String schema = propertyText(ds.getProperties(), "schema");
        if (schema == null || schema.isBlank() || catalog == null || catalog.isBlank()) {
            return url;
        }
        int queryIndex = url.indexOf('?');
        String base = queryIndex >= 0 ? url.substring(0, queryIndex) : url;
        String query = queryIndex >= 0 ? url.substring(queryIndex) : "";
        int slash = base.indexOf("//");
        int pathSlash = slash >= 0 ? base.indexOf('/', slash + 2) : -1;
        String correctPath = catalog.trim() + "/" + schema.trim();
        // No path after the authority, or only a trailing '/', so the whole "catalog/schema" path
        // is added.
        if (pathSlash < 0 || pathSlash == base.length() - 1) {
            return base + (base.endsWith("/") ? "" : "/") + correctPath + query;
        }
        String existingPath = base.substring(pathSlash + 1);
        if (existingPath.equals(catalog.trim())) {
            return base + "/" + schema.trim() + query;
        }
        return url;
    }

    /**
     * Reads one top-level field of the properties JSON; blank input, invalid JSON, a missing field
     * or a JSON null all give null, and other values come back as their text.
     */
    private static String propertyText(String properties, String key) {
        if (properties == null || properties.isBlank()) return null;
        try {
            JsonNode node = new ObjectMapper().readTree(properties).path(key);
            return node.isMissingNode() || node.isNull() ? null : node.asText(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** 使用自定义 URL 时仍需追加 SSL 参数的 P1 类型。 */
    private static boolean isP1Database(DbTypeEnum type) {
        return switch (type) {
            case IOTDB, CLOUDBERRY, SELECTDB, KWDB, GOLDENDB, TDSQL, POLARDB, GREATSQL,
                 QUESTDB, MANTICORE, TRINO, SPARK, YUGABYTEDB, ALLOYDB, SINGLESTORE, SNOWFLAKE,
                 FIREBIRD, SYBASE, SAP_HANA, VERTICA, TERADATA, EXASOL, HIGHGO, VASTBASE,
                 NEO4J, ORIENTDB -> true;
            default -> false;
        };
    }

    /** 通过 sshTunnelOpener 打开 SSH 隧道；BusinessException 原样抛出，其余异常包装为 SQLException。 */
    private static int openTunnel(com.elravik.entity.DataSource ds) throws SQLException {
        // BusinessException passes through unchanged; any other failure, such as a failed SSH
        // connection, is wrapped as SQLException.
        try {
            return sshTunnelOpener.open(ds);
        } catch (BusinessException e) {
            // Business errors pass through unchanged.
            throw e;
        } catch (Exception e) {
            throw new SQLException("SSH tunnel failed: " + e.getMessage(), e);
        }
    }

    /**
     * 把 JDBC URL 中指向目标 host:port 的部分替换为 SSH 隧道本地监听 (127.0.0.1:localPort)。
     * - 规范连接（host + port 独立字段）：通过字符串替换 "host:port" 命中即可改写。
     * - 否则按 URL authority（//host:port）或 Oracle thin 的 @host:port 结构改写。
     */
    static String rewriteUrlToTunnel(String url, com.elravik.entity.DataSource ds, int localPort) {
        String newEndpoint = "127.0.0.1:" + localPort;
        String dsHost = ds.getHost();
        Integer dsPort = ds.getPort();
        if (dsHost != null && !dsHost.isBlank() && dsPort != null && dsPort > 0) {
            String oldEndpoint = dsHost + ":" + dsPort;
            int idx = url.indexOf(oldEndpoint);
            if (idx >= 0) {
                // Only the first occurrence of the endpoint is replaced.
                return url.substring(0, idx) + newEndpoint + url.substring(idx + oldEndpoint.length());
            }
        }

        Matcher m = JDBC_URL_AUTHORITY.matcher(url);
        if (m.find()) {
            return m.replaceFirst(Matcher.quoteReplacement(m.group(1) + newEndpoint));
        }
        m = ORACLE_THIN_HOST_PORT.matcher(url);
        if (m.find()) {
            return m.replaceFirst(Matcher.quoteReplacement("@" + newEndpoint));
        }
        throw new BusinessException("SSH 隧道已建立，但无法在自定义 JDBC URL 中定位目标 host:port 进行重写，"
                + "请改用主机/端口方式配置连接");
    }

    /**
     * 为 MySQL 驱动族的 jdbc:mysql: URL 自动补 {@code allowPublicKeyRetrieval=true}。
     *
     * <ul>
     *   <li>非 MySQL 驱动族或非 jdbc:mysql: URL 直接原样返回；</li>
     *   <li>URL 已包含 {@code allowPublicKeyRetrieval} 配置时尊重其值；</li>
     *   <li>否则按 {@code &} 或 {@code ?} 衔接正确追加。</li>
     * </ul>
     */
    static String normalizeJdbcUrl(String url, DbTypeEnum dbType) {
        // Applies only to the MYSQL driver family when the URL starts with the "jdbc:mysql:"
        // prefix in any case. A URL without '?' gets "?allowPublicKeyRetrieval=true", one with a
        // query gets "&…", and one ending in '?' or '&' gets no separator.
        if (url == null || url.isBlank()
                || dbType.getDriverFamily() != DbTypeEnum.DriverFamily.MYSQL
                || !url.regionMatches(true, 0, "jdbc:mysql:", 0, "jdbc:mysql:".length())) {
            return url;
        }
        if (MYSQL_ALLOW_PUBLIC_KEY_RETRIEVAL_PARAM.matcher(url).find()) {
            return url;
        }
        String separator = url.endsWith("?") || url.endsWith("&") ? ""
                : url.contains("?") ? "&" : "?";
        return url + separator + "allowPublicKeyRetrieval=true";
    }

    /**
     * Tries JDBC4 isValid first and falls back when the driver lacks that method
     * (AbstractMethodError) or declines it. The fallback returns true once the query runs without
     * throwing and lets a query SQLException propagate; with no query it only checks that the
     * connection is open.
     */
    static boolean isConnectionValid(Connection conn, String validationQuery,
                                     int validationQueryTimeout) throws Exception {
        if (conn == null) {
            return false;
        }

        try {
            return conn.isValid(validationQueryTimeout);
        } catch (AbstractMethodError | SQLFeatureNotSupportedException ignored) {
            // Legacy drivers do not implement JDBC4 validity probes.
        }

        if (validationQuery != null && !validationQuery.isBlank()) {
            try (Statement statement = conn.createStatement()) {
                // A timeout of 0 or less leaves the statement's default.
                if (validationQueryTimeout > 0) {
                    statement.setQueryTimeout(validationQueryTimeout);
                }
                statement.execute(validationQuery);
                return true;
            }
        }

        return !conn.isClosed();
    }

    static String getValidationQuery(DbTypeEnum type) {
        return switch (type) {
            case ORACLE -> "SELECT 1 FROM DUAL";
            case FIREBIRD -> "SELECT 1 FROM RDB$DATABASE";
            case INFORMIX, GBASE8S -> "SELECT FIRST 1 1 FROM systables";
            case SAP_HANA -> "SELECT 1 FROM DUMMY";
            case NEO4J -> "RETURN 1";
            default -> "SELECT 1";
        };
    }

    /**
     * Create a shallow copy of the data source with a different database name.
     */
    private static com.elravik.entity.DataSource copyWithDatabase(com.elravik.entity.DataSource original, String database) {
        // Copies every readable property through Spring's BeanUtils, so referenced objects are
        // shared with the original rather than duplicated.
        com.elravik.entity.DataSource copy = new com.elravik.entity.DataSource();
        BeanUtils.copyProperties(original, copy);
        copy.setDatabaseName(database);
        // Force URL to be rebuilt with the new database name instead of using the stored
        // original URL (which may point to a different default database).
        copy.setUrl(null);
        return copy;
    }

    /**
     * Whether the stored JDBC URL already opens the connection on the requested
     * database.
     */
    static boolean urlTargetsDatabase(com.elravik.entity.DataSource ds, String database) {
        String url = ds.getUrl();
        if (url == null || url.isBlank()) {
            // Standard URLs are rebuilt for the selected target database.
            return true;
        }
        int authoritiesAt = url.indexOf("//");
        if (authoritiesAt < 0) {
            return true;
        }
        String afterScheme = url.substring(authoritiesAt + 2);
        int queryAt = afterScheme.indexOf('?');
        if (queryAt >= 0) {
            afterScheme = afterScheme.substring(0, queryAt);
        }
        int parameterAt = afterScheme.indexOf(';');
        int databaseSeparatorAt = afterScheme.indexOf('/');
        // ';'-style parameters before any path: the stored URL is treated as targeting the database.
        if (parameterAt >= 0 && (databaseSeparatorAt < 0 || parameterAt < databaseSeparatorAt)) {
            return true;
        }
        if (databaseSeparatorAt < 0) {
            return false;
        }
        // Session parameters after the path are cut off, e.g. "sales;ssl=true" compares as
        // "sales".
        String urlDatabase = afterScheme.substring(databaseSeparatorAt + 1);
        int semicolonAt = urlDatabase.indexOf(';');
        if (semicolonAt >= 0) {
            urlDatabase = urlDatabase.substring(0, semicolonAt);
        }
        if (urlDatabase.isEmpty()) {
            return false;
        }
        try {
            DbTypeEnum type = DbTypeEnum.fromName(ds.getDbType());
            // E.g. "//h:8080/cat/sch" compares "cat" with the requested database.
            if (type == DbTypeEnum.TRINO || type == DbTypeEnum.PRESTO) {
                // Trino/Presto URLs may end with "/catalog/schema". Only the catalog is
                // comparable with a requested database.
                int catalogAt = urlDatabase.indexOf('/');
                if (catalogAt >= 0) {
                    urlDatabase = urlDatabase.substring(0, catalogAt);
                }
            }
        } catch (IllegalArgumentException ignored) {
            // Unknown driver keys fall back to the generic database URL comparison.
        }
        return urlDatabase.equalsIgnoreCase(database);
    }

    /**
     * 根据 properties JSON 中的 ssl / sslSkipVerify 字段，
     * 按数据库类型追加对应的 SSL 连接参数到 JDBC URL 中。
     *
     * <p>部分数据库 SSL 参数对照表：
     * <ul>
     *   <li>MySQL/MariaDB: useSSL=true [&verifyServerCertificate=false]</li>
     *   <li>PostgreSQL/OpenGauss/GaussDB/CockroachDB:
     *       ssl=true [&sslfactory=org.postgresql.ssl.NonValidatingFactory]</li>
     *   <li>SelectDB/GoldenDB/TDSQL/POLARDB/GreatSQL/Manticore/SingleStore:
     *       useSSL=true [&verifyServerCertificate=false]</li>
     *   <li>KWDB: ssl=true</li>
     *   <li>IoTDB: useSSL=true</li>
     *   <li>Trino: SSL=true [&SSLVerification=NONE]</li>
     *   <li>Spark/Hive: ;ssl=true</li>
     *   <li>SQL Server: ;encrypt=true [;trustServerCertificate=true]</li>
     * </ul>
     */
    static String appendSslParams(String url, DbTypeEnum dbType, String propertiesJson) {
        // Blank properties leave the URL unchanged. The CLOUDBERRY currentSchema parameter is set
        // before the ssl check, so it applies even when ssl is off. Invalid JSON logs a warning
        // and returns the original URL, and BusinessException is rethrown so the generic catch
        // does not swallow it.
        if (propertiesJson == null || propertiesJson.isBlank()) return url;
        try {
            JsonNode props = new ObjectMapper().readTree(propertiesJson);
            String adjustedUrl = url;
            if (dbType == DbTypeEnum.CLOUDBERRY) {
                String schema = props.path("schema").asText(null);
                if (schema != null && !schema.isBlank()) {
                    adjustedUrl = setQueryParameter(adjustedUrl, "currentSchema", schema.trim());
                }
            }
            // Missing or non-boolean fields read as false, so SSL is opt-in.
            boolean ssl = props.path("ssl").asBoolean(false);
            boolean skipVerify = props.path("sslSkipVerify").asBoolean(false);

            if (dbType == DbTypeEnum.QUESTDB && ssl) {
                throw new BusinessException("QuestDB JDBC/PGWire 连接不支持当前 SSL 配置，请关闭 SSL");
            }
            if (!ssl) return adjustedUrl;
            // Used only by the first three cases, which concatenate their parameters; the other
            // cases go through setQueryParameter or setSessionParameter, which replace an existing
            // value instead.
            String sep = adjustedUrl.contains("?") ? "&" : "?";

            return switch (dbType) {
                case MYSQL, MARIADB ->
                        adjustedUrl + sep + "useSSL=true"
                                + (skipVerify ? "&verifyServerCertificate=false" : "");
                case POSTGRESQL, OPENGAUSS, GAUSSDB, COCKROACHDB ->
                        adjustedUrl + sep + "ssl=true"
                                + (skipVerify ? "&sslfactory=org.postgresql.ssl.NonValidatingFactory" : "");
                case SQLSERVER ->
                        adjustedUrl
                                + (adjustedUrl.contains(";encrypt=") ? "" : ";encrypt=true")
                                + (skipVerify ? ";trustServerCertificate=true" : "");
                     case SELECTDB, GOLDENDB, TDSQL, POLARDB, GREATSQL, MANTICORE, SINGLESTORE -> {
                        // MySQL 协议体系：统一走 useSSL=true（KWDB 例外，用 ssl=true）
                        String secured = setQueryParameter(adjustedUrl, "useSSL", "true");
                        yield skipVerify ? setQueryParameter(secured, "verifyServerCertificate", "false") : secured;
                }
                case CLOUDBERRY -> {
                        String secured = setQueryParameter(adjustedUrl, "ssl", "true");
                        yield skipVerify ? setQueryParameter(secured, "sslfactory", "org.postgresql.ssl.NonValidatingFactory") : secured;
                }
                // KWDB 使用 ssl=true 而非 useSSL=true
                case KWDB -> setQueryParameter(adjustedUrl, "ssl", "true");
                case IOTDB ->
                        setQueryParameter(adjustedUrl, "useSSL", "true");
                case TRINO -> {
                        String secured = setQueryParameter(adjustedUrl, "SSL", "true");
                        yield skipVerify ? setQueryParameter(secured, "SSLVerification", "NONE") : secured;
                }
                case SPARK, HIVE ->
                        setSessionParameter(adjustedUrl, "ssl", "true");
                case YUGABYTEDB, ALLOYDB, HIGHGO, VASTBASE -> {
                        String secured = setQueryParameter(adjustedUrl, "ssl", "true");
                        yield skipVerify ? setQueryParameter(secured, "sslfactory", "org.postgresql.ssl.NonValidatingFactory") : secured;
                }
                case NEO4J ->
                        setQueryParameter(adjustedUrl, "sslMode",
                                skipVerify ? "require" : "verify-full");
                // SNOWFLAKE takes no SSL parameter here, so its URL stays unchanged.
                case SNOWFLAKE -> adjustedUrl;
                case SAP_HANA -> {
                        String secured = setQueryParameter(adjustedUrl, "encrypt", "true");
                        yield skipVerify ? setQueryParameter(secured, "validateCertificate", "false") : secured;
                }
                case FIREBIRD ->
                        setQueryParameter(adjustedUrl, "wireCrypt", "REQUIRED");
                case SYBASE ->
                        setSessionParameter(adjustedUrl, "ssl",
                                skipVerify ? "require" : "authenticate");
                case VERTICA ->
                        setQueryParameter(adjustedUrl, "TLSmode",
                                skipVerify ? "require" : "verify-ca");
                case TERADATA ->
                        setSessionParameter(adjustedUrl, "SSLMODE",
                                skipVerify ? "REQUIRE" : "VERIFY-CA");
                case EXASOL ->
                        skipVerify
                                ? setSessionParameter(adjustedUrl, "validateservercertificate", "0")
                                : adjustedUrl;
                default -> adjustedUrl;
            };
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.warn("Failed to parse SSL properties: {}", e.getMessage());
            return url;
        }
    }

    private static String setQueryParameter(String url, String key, String value) {
        Pattern parameter = Pattern.compile(
                "(?i)([?&])" + Pattern.quote(key) + "=[^&;]*");
        Matcher matcher = parameter.matcher(url);
        if (matcher.find()) {
            return matcher.replaceFirst(
                    Matcher.quoteReplacement(matcher.group(1) + key + "=" + value));
        }
        String separator = url.endsWith("?") || url.endsWith("&") ? ""
                : url.contains("?") ? "&" : "?";
        return url + separator + key + "=" + value;
    }

    private static String setSessionParameter(String url, String key, String value) {
        Pattern parameter = Pattern.compile(
                "(?i)(;)" + Pattern.quote(key) + "=[^;?&#]*");
        Matcher matcher = parameter.matcher(url);
        if (matcher.find()) {
            return matcher.replaceFirst(
                    Matcher.quoteReplacement(matcher.group(1) + key + "=" + value));
        }
        int suffixAt = url.indexOf('?');
        int fragmentAt = url.indexOf('#');
        if (suffixAt < 0) {
            suffixAt = fragmentAt;
        } else if (fragmentAt >= 0) {
            suffixAt = Math.min(suffixAt, fragmentAt);
        }
        String base = suffixAt >= 0 ? url.substring(0, suffixAt) : url;
        String suffix = suffixAt >= 0 ? url.substring(suffixAt) : "";
        return base + (base.endsWith(";") ? "" : ";") + key + "=" + value + suffix;
    }

    /**
     * 在 DruidDataSource 上构造期就应用代理连接属性（connection-level），
     * 使代理覆盖该连接池创建的所有连接。
     *
     * <p>各 JDBC 数据库代理支持：
     * <ul>
     *   <li>MySQL 驱动族 — {@code socksProxyHost} + {@code socksProxyPort}（仅 SOCKS4/SOCKS5，
     *       不支持 HTTP 代理，不支持带认证的代理）</li>
     *   <li>ClickHouse — 驱动自带 {@code proxy_type} / {@code proxy_host} /
     *       {@code proxy_port}（支持 HTTP + SOCKS，无认证）</li>
     *   <li>其余驱动 — 不支持连接级代理，改用 SSH 隧道达到同等效果</li>
     * </ul>
     */
    static void applyProxyProperties(DruidDataSource dataSource,
                                       com.elravik.entity.DataSource ds,
                                       DbTypeEnum dbType) {
        // Only the value 1 enables a proxy. A missing type defaults to HTTP, the port must be 1 to
        // 65535, and only HTTP, SOCKS4 and SOCKS5 are accepted.
        if (ds.getHttpProxyEnabled() == null || ds.getHttpProxyEnabled() != 1) {
            return;
        }
        String host = ds.getHttpProxyHost();
        Integer port = ds.getHttpProxyPort();
        String type = ds.getHttpProxyType() == null ? "" : ds.getHttpProxyType().trim().toUpperCase();
        if (type.isEmpty()) {
            type = "HTTP";
        }

        if (host == null || host.isBlank()) {
            throw new BusinessException("已启用代理但未填写代理主机");
        }
        if (port == null || port <= 0 || port > 65535) {
            throw new BusinessException("代理端口无效: " + port);
        }
        if (!type.equals("HTTP") && !type.equals("SOCKS4") && !type.equals("SOCKS5")) {
            throw new BusinessException("不支持的代理类型: " + type);
        }

        boolean hasAuth = ds.getHttpProxyUsername() != null && !ds.getHttpProxyUsername().isBlank();
        DbTypeEnum.DriverFamily family = dbType.getDriverFamily();

        if (family == DbTypeEnum.DriverFamily.MYSQL) {
            // MySQL 驱动族仅支持 SOCKS4/SOCKS5，不支持 HTTP 代理
            if (type.equals("HTTP")) {
                 throw new BusinessException(dbType.getDisplayName() + " 走原生 TCP 协议，JDBC 驱动不支持 HTTP 代理，请改用 SOCKS4/SOCKS5");
            }
            // The properties are added before the auth check, but the throw below still stops pool
            // creation, because createDataSource calls init only after this method returns.
            dataSource.addConnectionProperty("socksProxyHost", host);
            dataSource.addConnectionProperty("socksProxyPort", String.valueOf(port));
                 // 没有代理认证属性可设置，带认证的代理直接报错。
                 if (hasAuth) {
                     throw new BusinessException(dbType.getDisplayName() + " 的 JDBC 驱动不支持带认证的 SOCKS 代理，请使用免认证代理或改用 SSH 隧道");
                 }
        } else if (dbType == DbTypeEnum.CLICKHOUSE) {
            // ClickHouse 驱动自带代理属性；HTTP 与 SOCKS 均为无认证代理。
            dataSource.addConnectionProperty("proxy_type", type.startsWith("SOCKS") ? "SOCKS" : "HTTP");
            dataSource.addConnectionProperty("proxy_host", host);
            dataSource.addConnectionProperty("proxy_port", String.valueOf(port));
                if (hasAuth) {
                    throw new BusinessException("ClickHouse 驱动不支持带认证的代理，请使用免认证代理");
                }
        } else {
            // 其余 JDBC 驱动无连接级代理属性，recommend 改用 SSH 隧道
            throw new BusinessException(dbType.getDisplayName()
                    + " 的 JDBC 驱动不支持连接级代理。可改用 SSH 隧道（连接配置 → SSH）达到同样效果");
        }

        log.info("Applied {} proxy {}:{} to data source {} (connection-level)",
                type, host, port, ds.getName());
    }

}
