/*
 * Serves database metadata for stored connection records. Each public method loads a DataSource
 * row by id, rejects non-relational types, decrypts the password into a copy and gets a
 * javax.sql.DataSource or JdbcTemplate from DynamicDataSource. Listing methods branch either on
 * the DbTypeEnum schema strategy, which is mapped to a JDBC catalog/schema pair, or on substrings
 * of the driver's product name. Several engines go to dedicated support classes instead of
 * DatabaseMetaData. getTableDetail builds a TableVO from many separate queries, and schema-hint
 * methods reuse getTables and getTableDetail to summarise columns for a bounded set of tables.
 * Listings are cached by data source and arguments, renameObject evicts the table, view and detail
 * caches, and DDL runs with autocommit forced on and then restored.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.elravik.common.BusinessException;
import com.elravik.config.DynamicDataSource;
import com.elravik.dto.CreateDatabaseDTO;
import com.elravik.dto.RenameObjectDTO;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.MetadataService;
import com.elravik.service.analyzer.DruidSqlAnalyzer;
import com.elravik.support.InformationSchemaMetadataSupport;
import com.elravik.support.IoTDBMetadataSupport;
import com.elravik.support.ManticoreMetadataSupport;
import com.elravik.support.QuestDbMetadataSupport;
import com.elravik.support.SparkMetadataSupport;
import com.elravik.utils.SqlIdentifierUtils;
import com.elravik.vo.CreateDatabaseResultVO;
import com.elravik.vo.SchemaHintVO;
import com.elravik.vo.TableVO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 元数据服务实现类
 */
@Service
public class MetadataServiceImpl implements MetadataService {
    /**
     * Used only by logMetadataWarning, which logs sanitised identifiers and the error's class
     * name, never the exception message.
     */
    private static final Logger log = LoggerFactory.getLogger(MetadataServiceImpl.class);

    /**
     * Names createPostgresDatabase refuses; the requested name is lowercased before the check, so
     * 'Postgres' or 'TEMPLATE1' is refused as well.
     */
    private static final Set<String> PG_RESERVED_DB_NAMES = Set.of("postgres", "template0", "template1");
    /**
     * Schemas hidden from the SCHEMA_ONLY database list unless one equals the login user;
     * membership is tested on the uppercased schema name, so the match ignores case.
     */
    private static final Set<String> ORACLE_SYSTEM_SCHEMAS = Set.of(
            "ANONYMOUS", "APPQOSSYS", "AUDSYS", "DBSFWUSER", "DBSNMP", "DIP", "GGSYS",
            "GSMADMIN_INTERNAL", "GSMCATUSER", "GSMUSER", "ORACLE_OCM", "OUTLN", "REMOTE_SCHEDULER_AGENT",
            "SYS", "SYS$UMF", "SYSBACKUP", "SYSDG", "SYSKM", "SYSRAC", "SYSTEM", "XDB", "XS$NULL"
    );

    /**
     * Schemas dropped from getSchemas; each candidate is lowercased and must equal one entry
     * exactly.
     */
    private static final Set<String> PG_SYSTEM_SCHEMAS = Set.of(
            "pg_catalog", "information_schema", "pg_toast", "pg_temp_1", "pg_toast_temp_1"
    );

    /**
     * Type names assertRelationalMetadataSupported refuses; the normalised type is tested as is
     * and with underscores removed, so 'MongoDB Native', 'mongodb-native' and 'MONGODBNATIVE' are
     * all refused.
     */
    private static final Set<String> NON_RELATIONAL_METADATA_TYPES = Set.of(
            "MONGODB", "MONGODBNATIVE", "MONGODB_NATIVE",
            "REDIS", "KAFKA", "ELASTICSEARCH"
    );

    /**
     * Source of connection records; almost every public method looks the record up again by id
     * instead of keeping it between calls.
     */
    private final DataSourceMapper dataSourceMapper;
    /**
     * Decrypts the stored password into a copy of the record just before a connection is
     * requested, so the entity read from the mapper keeps its encrypted value.
     */
    private final DataSourcePasswordCrypto passwordCrypto;
    /**
     * Used only by getSchemaContextForSql to list the tables a SQL text references; one instance
     * is shared by all calls on this service.
     */
    private final DruidSqlAnalyzer druidSqlAnalyzer = new DruidSqlAnalyzer();

    /**
     * Returns the name of the type's schema strategy constant without opening a connection; an
     * unknown id raises BusinessException before any enum lookup.
     */
    @Override
    public String getMetadataStrategy(Long dataSourceId) {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        return DbTypeEnum.fromName(config.getDbType()).getSchemaStrategy().name();
    }

    /**
     * Opens one connection through the JdbcTemplate and reports the driver's product name and
     * version; nulls become empty strings because Map.of rejects null values.
     */
    @Override
    public java.util.Map<String, String> getDatabaseProduct(Long dataSourceId) throws SQLException {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }

        JdbcTemplate jdbcTemplate = jdbcTemplateOf(config);
        return jdbcTemplate.execute((java.sql.Connection con) -> {
            java.sql.DatabaseMetaData meta = con.getMetaData();
            return Map.of("productName", Objects.toString(meta.getDatabaseProductName(), ""),
                    "productVersion", Objects.toString(meta.getDatabaseProductVersion(), ""));
        });
    }

    /**
     * Gives a short version string whose shape depends on the configured type rather than on the
     * driver.
     */
    @Override
    public String getDatabaseVersion(Long dataSourceId) throws SQLException {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }

        JdbcTemplate jdbcTemplate = jdbcTemplateOf(config);
        // Uppercasing and stripping spaces, underscores and hyphens lets 'open_gauss', 'SQL
        // Server' or 'sql-server' reach the OPENGAUSS and SQLSERVER branches below.
        String dbType = config.getDbType().toUpperCase(java.util.Locale.ROOT).replaceAll("[\\s_-]+", "");

        return jdbcTemplate.execute((java.sql.Connection con) -> {
            java.sql.DatabaseMetaData meta = con.getMetaData();
            String productName = meta.getDatabaseProductName();
            String productVersion = meta.getDatabaseProductVersion();

            // 1. PostgreSQL / openGauss
            if ("POSTGRESQL".equals(dbType) || "OPENGAUSS".equals(dbType)) {
                // productVersion 如 "16.1"
                if (productVersion.matches("\\d+\\.\\d+.*")) {
                    // A version that starts with digits, a dot and digits keeps only its first
                    // whitespace-separated token, e.g. '15.4 (Debian 15.4-1)' gives '15.4'.
                    return productVersion.split("\\s+")[0]; // 取 "16.1"
                }
                // 尝试从 productVersion 中提取版本号（如 "24.3.1 (190)" → "24.3.1"）
                java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("(\\d+\\.\\d+(?:\\.\\d+)?)");
                java.util.regex.Matcher matcher = pattern.matcher(productVersion);
                // Otherwise the first dotted number anywhere in the text is returned; with no
                // dotted number the raw version string is returned unchanged.
                if (matcher.find()) {
                    return matcher.group(1);
                }
                return productVersion;
            }

            // 2. MySQL / MariaDB / TiDB
            if ("MYSQL".equals(dbType) || "MARIADB".equals(dbType) || "TIDB".equals(dbType)) {
                return productVersion;
            }

            // 3. SQL Server
            if ("SQLSERVER".equals(dbType)) {
                // SERVERPROPERTY gives the numeric build; if the query fails or returns no row,
                // the driver's version string is used instead.
                try (java.sql.Statement stmt = con.createStatement();
                     java.sql.ResultSet rs = stmt.executeQuery("SELECT CAST(SERVERPROPERTY('ProductVersion') AS NVARCHAR(128))")) {
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                } catch (SQLException ignored) {
                }
                return productVersion;
            }

            // 4. Oracle / Dameng
            if ("ORACLE".equals(dbType) || "DM".equals(dbType)) {
                return productVersion;
            }

            // 5. 其他数据库返回 productName + productVersion
            return productName + " " + productVersion;
        });
    }

    /**
     * Chooses the schema argument for metadata calls. An explicit non-empty schema always wins.
     * For strategies other than SCHEMA_ONLY a null or empty schema is passed back unchanged. For
     * SCHEMA_ONLY it falls back to the database name, then to the login user uppercased, e.g. user
     * 'scott' with neither name given yields 'SCOTT'. The data source record is read only in that
     * last case.
     */
    String resolveEffectiveSchema(Long dataSourceId, DbTypeEnum.SchemaStrategy strategy,
                                  String databaseName, String schemaName) {
        if (schemaName != null && !schemaName.isEmpty()) {
            return schemaName;
        }
        if (strategy != DbTypeEnum.SchemaStrategy.SCHEMA_ONLY) {
            // CATALOG_THEN_SCHEMA/CATALOG_ONLY/FLAT：JDBC 需要或允许省略 schema
            return schemaName;
        }
        // SCHEMA_ONLY：为空时退化为 databaseName，再退化为登录用户名（大写）
        if (databaseName != null && !databaseName.isEmpty()) {
            return databaseName;
        }
        // A missing record here gives null instead of the not-found exception the public methods
        // raise.
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        String username = config != null ? config.getUsername() : null;
        if (username != null && !username.isEmpty()) {
            return username.toUpperCase(java.util.Locale.ROOT);
        }
        return null;
    }

    /**
     * ScyllaDB is grouped with Cassandra: keyspaces are listed through getSchemas and then used as
     * the JDBC schema argument.
     */
    private boolean isCassandraFamily(DbTypeEnum dbType) {
        return dbType == DbTypeEnum.CASSANDRA || dbType == DbTypeEnum.SCYLLADB;
    }

    /**
     * Maps the caller's database/schema pair to JDBC catalog and schema arguments. For the
     * Cassandra family the database name is the keyspace and goes in the schema slot. Otherwise
     * CATALOG_ONLY passes only the catalog, SCHEMA_ONLY only the resolved schema,
     * CATALOG_THEN_SCHEMA both, and FLAT neither, and a null argument does not narrow
     * DatabaseMetaData searches. Example: a SCHEMA_ONLY source asked for database 'HR' with no
     * schema gets (null, 'HR').
     */
    private MetadataScope resolveMetadataScope(Long dataSourceId, DbTypeEnum dbType,
                                               String databaseName, String schemaName) {
        if (isCassandraFamily(dbType)) {
            return new MetadataScope(null, databaseName);
        }
        DbTypeEnum.SchemaStrategy strategy = dbType.getSchemaStrategy();
        String effectiveSchema = resolveEffectiveSchema(dataSourceId, strategy, databaseName, schemaName);
        return switch (strategy) {
            case CATALOG_ONLY -> new MetadataScope(databaseName, null);
            case CATALOG_THEN_SCHEMA -> new MetadataScope(databaseName, effectiveSchema);
            case SCHEMA_ONLY -> new MetadataScope(null, effectiveSchema);
            case FLAT -> new MetadataScope(null, null);
        };
    }

    /**
     * 获取数据库列表
     */
    @Override
    @Cacheable(value = "meta-databases", key = "#dataSourceId")
    public List<String> getDatabases(Long dataSourceId) throws SQLException {
        // Lists the top-level containers shown for a connection. Informix-family types and three
        // engines answer through dedicated SQL or support classes. Neo4j reports only its current
        // catalog, or else the stored database name. The Cassandra family returns keyspaces.
        // Everything else follows the strategy: catalogs for both catalog strategies, schemas for
        // SCHEMA_ONLY, and the single name 'main' for FLAT. The result is cached under the data
        // source id.
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        DbTypeEnum dbType = DbTypeEnum.fromName(config.getDbType());
        DbTypeEnum.SchemaStrategy strategy = dbType.getSchemaStrategy();
        // Login user uppercased so that a system schema the user logs in as still appears in the
        // list; an empty string when no username is stored, which matches no schema.
        String loginSchema = config.getUsername() != null ? config.getUsername().toUpperCase(java.util.Locale.ROOT) : "";

        // Fetched before the try block, so a refused non-relational type fails before any
        // connection is opened or needs closing.
        javax.sql.DataSource dataSource = getDataSource(dataSourceId, null);
        Connection conn = null;
        ResultSet rs = null;
        List<String> result = new ArrayList<>();
        try {
            // The finally block closes this connection on every path, including the early returns
            // of the dedicated branches.
            conn = dataSource.getConnection();
            if (isInformixFamily(dbType)) {
                return readInformixMetadataNames(conn, INFORMIX_DATABASES_SQL);
            } else if (dbType == DbTypeEnum.IOTDB) {
                return IoTDBMetadataSupport.listDatabases(conn);
            } else if (dbType == DbTypeEnum.SPARK) {
                return SparkMetadataSupport.listDatabases(conn);
            } else if (dbType == DbTypeEnum.QUESTDB) {
                return QuestDbMetadataSupport.listDatabases(conn);
            } else if (dbType == DbTypeEnum.NEO4J) {
                // conn.getCatalog is preferred; if blank, the stored database name is used; if
                // both are blank the list is empty.
                String catalog = conn.getCatalog();
                if (!StringUtils.hasText(catalog)) {
                    catalog = config.getDatabaseName();
                }
                if (StringUtils.hasText(catalog)) {
                    result.add(catalog);
                }
                return result;
            }
            DatabaseMetaData metaData = conn.getMetaData();
            if (isCassandraFamily(dbType)) {
                // Keyspaces are read from TABLE_SCHEM, and blank entries are skipped.
                rs = metaData.getSchemas();
                while (rs.next()) {
                    String keyspace = rs.getString("TABLE_SCHEM");
                    if (StringUtils.hasText(keyspace)) {
                        result.add(keyspace);
                    }
                }
                return result;
            }
            // Both catalog strategies list catalogs in the same way; only SCHEMA_ONLY filters
            // names.
            switch (strategy) {
                case CATALOG_ONLY -> {
                    rs = metaData.getCatalogs();
                    while (rs.next()) {
                        result.add(rs.getString("TABLE_CAT"));
                    }
                }
                case CATALOG_THEN_SCHEMA -> {
                    rs = metaData.getCatalogs();
                    while (rs.next()) {
                        result.add(rs.getString("TABLE_CAT"));
                    }
                }
                case SCHEMA_ONLY -> {
                    rs = metaData.getSchemas();
                    while (rs.next()) {
                        String schema = rs.getString("TABLE_SCHEM");
                        // Skips system schemas except the login user's own. Example: SYS, HR and
                        // SYSTEM with login 'system' yield HR and SYSTEM. The filter applies to
                        // every SCHEMA_ONLY type, not only Oracle.
                        if (isOracleSystemSchema(schema) && !schema.equalsIgnoreCase(loginSchema)) {
                            continue;
                        }
                        result.add(schema);
                    }
                }
                case FLAT -> {
                    // FLAT types have no catalog or schema level, so the list always holds the
                    // single entry 'main'.
                    result.add("main");
                }
            }
        } finally {
            closeQuietly(rs);
            closeQuietly(conn);
        }
        return result;
    }

    /**
     * 获取Schema列表（仅 CATALOG_THEN_SCHEMA 策略）
     */
    @Override
    @Cacheable(value = "meta-schemas", key = "#dataSourceId + ':' + #databaseName")
    public List<String> getSchemas(Long dataSourceId, String databaseName) throws SQLException {
        // Only CATALOG_THEN_SCHEMA types have a separate schema level; any other type gets an
        // empty mutable list without a connection being opened.
        DbTypeEnum.SchemaStrategy strategy = resolveStrategy(dataSourceId);
        if (strategy != DbTypeEnum.SchemaStrategy.CATALOG_THEN_SCHEMA) {
            return new ArrayList<>();
        }
        javax.sql.DataSource dataSource = getDataSource(dataSourceId, databaseName);
        Connection conn = null;
        ResultSet rs = null;
        List<String> schemas = new ArrayList<>();
        try {
            conn = dataSource.getConnection();
            DatabaseMetaData metaData = conn.getMetaData();
            // Passing the database as catalog narrows the schemas to that database; the PostgreSQL
            // system schemas are then dropped by name.
            rs = metaData.getSchemas(databaseName, null);
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM");
                if (!isPgSystemSchema(schema)) {
                    schemas.add(schema);
                }
            }
        } finally {
            closeQuietly(rs);
            closeQuietly(conn);
        }
        return schemas;
    }

    /**
     * 获取表列表
     */
    @Override
    @Cacheable(value = "meta-tables", key = "#dataSourceId + ':' + #databaseName + ':' + (#schemaName ?: '')")
    public List<String> getTables(Long dataSourceId, String databaseName, String schemaName) throws SQLException {
        // resolveDbType also confirms the record exists. The scope is resolved before the
        // connection is taken, so the SCHEMA_ONLY fallback lookup of the login user does not hold
        // a connection open.
        DbTypeEnum dbType = DbTypeEnum.fromName(resolveDbType(dataSourceId));
        MetadataScope scope = resolveMetadataScope(dataSourceId, dbType, databaseName, schemaName);

        javax.sql.DataSource dataSource = getDataSource(dataSourceId, databaseName);
        Connection conn = null;
        ResultSet rs = null;
        List<String> tables = new ArrayList<>();
        try {
            conn = dataSource.getConnection();
            // Engines with dedicated readers return their own lists here while the finally block
            // still closes the connection. The Informix query reads systables of the connected
            // database, so databaseName and schemaName do not change its result.
            if (isInformixFamily(dbType)) {
                return readInformixMetadataNames(conn, INFORMIX_TABLES_SQL);
            } else if (dbType == DbTypeEnum.IOTDB) {
                return IoTDBMetadataSupport.listTables(conn, databaseName);
            } else if (dbType == DbTypeEnum.MANTICORE) {
                return ManticoreMetadataSupport.listTables(conn);
            } else if (dbType == DbTypeEnum.SPARK) {
                return SparkMetadataSupport.listTables(conn, databaseName);
            } else if (dbType == DbTypeEnum.QUESTDB) {
                return QuestDbMetadataSupport.listTables(conn, databaseName, schemaName);
            } else if (dbType == DbTypeEnum.MATRIXONE || dbType == DbTypeEnum.GREPTIMEDB) {
                return InformationSchemaMetadataSupport.listTables(conn, databaseName);
            }
            DatabaseMetaData metaData = conn.getMetaData();
            // DuckDB is asked for the type 'BASE TABLE' instead of 'TABLE'; views are excluded
            // either way.
            String[] tableTypes = dbType == DbTypeEnum.DUCKDB
                    ? new String[]{"BASE TABLE"}
                    : new String[]{"TABLE"};
            // The '%' pattern matches every table name inside the resolved scope.
            rs = metaData.getTables(scope.catalog(), scope.schema(), "%", tableTypes);
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        } finally {
            closeQuietly(rs);
            closeQuietly(conn);
        }
        return tables;
    }

    /**
     * 获取视图列表
     */
    @Override
    @Cacheable(value = "meta-views", key = "#dataSourceId + ':' + #databaseName + ':' + (#schemaName ?: '')")
    public List<String> getViews(Long dataSourceId, String databaseName, String schemaName) throws SQLException {
        // IoTDB returns an immutable empty list before any scope resolution or connection.
        DbTypeEnum dbType = DbTypeEnum.fromName(resolveDbType(dataSourceId));
        if (dbType == DbTypeEnum.IOTDB) {
            return Collections.emptyList();
        }
        MetadataScope scope = resolveMetadataScope(dataSourceId, dbType, databaseName, schemaName);

        javax.sql.DataSource dataSource = getDataSource(dataSourceId, databaseName);
        Connection conn = null;
        ResultSet rs = null;
        List<String> views = new ArrayList<>();
        try {
            conn = dataSource.getConnection();
            if (isInformixFamily(dbType)) {
                return readInformixMetadataNames(conn, INFORMIX_VIEWS_SQL);
            }
            // PostgreSQL reads the catalog views so materialized views are included; the scope's
            // schema is passed and readPostgresViewNames falls back to 'public' when it is blank.
            if (dbType == DbTypeEnum.POSTGRESQL) {
                return readPostgresViewNames(conn, scope.schema());
            }
            DatabaseMetaData metaData = conn.getMetaData();
            // Other types list objects of type 'VIEW' through DatabaseMetaData within the same
            // scope used for tables.
            rs = metaData.getTables(scope.catalog(), scope.schema(), "%", new String[]{"VIEW"});
            while (rs.next()) {
                views.add(rs.getString("TABLE_NAME"));
            }
        } finally {
            closeQuietly(rs);
            closeQuietly(conn);
        }
        return views;
    }

    /**
     * Reads view and materialized view names of a schema (default "public") from the PostgreSQL catalog.
     */
    List<String> readPostgresViewNames(Connection conn, String schemaName) throws SQLException {
        // Both placeholders get the same schema; UNION drops a name found in both catalogs, and
        // the combined result is sorted by name.
        String effectiveSchema = StringUtils.hasText(schemaName) ? schemaName : "public";
        String sql = "SELECT viewname AS name FROM pg_catalog.pg_views WHERE schemaname = ? "
                + "UNION SELECT matviewname AS name FROM pg_catalog.pg_matviews WHERE schemaname = ? "
                + "ORDER BY name";
        List<String> views = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, effectiveSchema);
            ps.setString(2, effectiveSchema);
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    views.add(resultSet.getString("name"));
                }
            }
        }
        return views;
    }

    /**
     * 获取函数列表
     */
    @Override
    @Cacheable(value = "meta-functions", key = "#dataSourceId + ':' + #databaseName + ':' + (#schemaName ?: '')")
    public List<String> getFunctions(Long dataSourceId, String databaseName, String schemaName) throws SQLException {
        // Dialect branches below test substrings of the driver-reported product name, not the
        // configured type; a product matched by no branch gives an empty list.
        resolveDbType(dataSourceId); // 确保数据源存在
        javax.sql.DataSource dataSource = getDataSource(dataSourceId, databaseName);
        Connection conn = null;
        List<String> functions = new ArrayList<>();
        try {
            conn = dataSource.getConnection();
            String dbProduct = conn.getMetaData().getDatabaseProductName().toUpperCase(java.util.Locale.ROOT);
            if (dbProduct.contains("MYSQL") || dbProduct.contains("MARIADB")) {
                String sql = "SELECT ROUTINE_NAME FROM INFORMATION_SCHEMA.ROUTINES " +
                        "WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = 'FUNCTION' ORDER BY ROUTINE_NAME";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    // ROUTINE_SCHEMA is the database name; when that is blank, the connection's
                    // current catalog is used.
                    ps.setString(1, resolveRoutineOwner(conn, databaseName, false));
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            functions.add(rs.getString(1));
                        }
                    }
                }
            } else if (dbProduct.contains("POSTGRE") || dbProduct.contains("OPENGAUSS")
                    || dbProduct.contains("GAUSS") || dbProduct.contains("KINGBASE") || dbProduct.contains("COCKROACH")) {
                // Only a null schema falls back to 'public'; an empty string is bound as is.
                // prokind 'f' limits the list to plain functions.
                String effectiveSchema = schemaName != null ? schemaName : "public";
                String sql = "SELECT p.proname FROM pg_proc p " +
                        "JOIN pg_namespace n ON n.oid = p.pronamespace " +
                        "WHERE n.nspname = ? AND p.prokind = 'f' ORDER BY p.proname";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, effectiveSchema);
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            functions.add(rs.getString(1));
                        }
                    }
                }
            } else if (dbProduct.contains("SQL SERVER")) {
                // A non-blank database name prefixes every sys view with it, so objects of another
                // database are read through the same connection; the schema defaults to dbo. FN,
                // IF and TF are scalar, inline table-valued and table-valued functions.
                String catalog = sqlServerCatalogPrefix(databaseName);
                String sql = "SELECT o.name FROM " + catalog + "sys.objects o " +
                        "JOIN " + catalog + "sys.schemas s ON o.schema_id = s.schema_id " +
                        "WHERE o.type IN ('FN','IF','TF') AND s.name = ? ORDER BY o.name";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, effectiveSqlServerSchema(schemaName));
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            functions.add(rs.getString(1));
                        }
                    }
                }
            } else if (dbProduct.contains("ORACLE")) {
                String sql = "SELECT OBJECT_NAME FROM ALL_OBJECTS " +
                        "WHERE OWNER = ? AND OBJECT_TYPE = 'FUNCTION' ORDER BY OBJECT_NAME";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    // Oracle matches OWNER in ALL_OBJECTS; with no database name the connection's
                    // current schema is used, uppercased.
                    ps.setString(1, resolveRoutineOwner(conn, databaseName, true));
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            functions.add(rs.getString(1));
                        }
                    }
                }
            }
        } finally {
            closeQuietly(conn);
        }
        return functions;
    }

    /**
     * 获取存储过程列表
     */
    @Override
    @Cacheable(value = "meta-procedures", key = "#dataSourceId + ':' + #databaseName + ':' + (#schemaName ?: '')")
    public List<String> getProcedures(Long dataSourceId, String databaseName, String schemaName) throws SQLException {
        // Same dialect dispatch as getFunctions, but for procedures (prokind 'p', SQL Server type
        // 'P'); getDataSource alone raises the not-found error for an unknown id.
        javax.sql.DataSource dataSource = getDataSource(dataSourceId, databaseName);
        Connection conn = null;
        List<String> procedures = new ArrayList<>();
        try {
            conn = dataSource.getConnection();
            String dbProduct = conn.getMetaData().getDatabaseProductName().toUpperCase(java.util.Locale.ROOT);
            if (dbProduct.contains("MYSQL") || dbProduct.contains("MARIADB")) {
                String sql = "SELECT ROUTINE_NAME FROM INFORMATION_SCHEMA.ROUTINES " +
                        "WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = 'PROCEDURE' ORDER BY ROUTINE_NAME";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, resolveRoutineOwner(conn, databaseName, false));
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            procedures.add(rs.getString(1));
                        }
                    }
                }
            } else if (dbProduct.contains("POSTGRE") || dbProduct.contains("OPENGAUSS")
                    || dbProduct.contains("GAUSS") || dbProduct.contains("KINGBASE") || dbProduct.contains("COCKROACH")) {
                String effectiveSchema = schemaName != null ? schemaName : "public";
                String sql = "SELECT p.proname FROM pg_proc p " +
                        "JOIN pg_namespace n ON n.oid = p.pronamespace " +
                        "WHERE n.nspname = ? AND p.prokind = 'p' ORDER BY p.proname";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, effectiveSchema);
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            procedures.add(rs.getString(1));
                        }
                    }
                }
            } else if (dbProduct.contains("SQL SERVER")) {
                String catalog = sqlServerCatalogPrefix(databaseName);
                String sql = "SELECT o.name FROM " + catalog + "sys.objects o " +
                        "JOIN " + catalog + "sys.schemas s ON o.schema_id = s.schema_id " +
                        "WHERE o.type = 'P' AND s.name = ? ORDER BY o.name";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, effectiveSqlServerSchema(schemaName));
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            procedures.add(rs.getString(1));
                        }
                    }
                }
            } else if (dbProduct.contains("ORACLE")) {
                String sql = "SELECT OBJECT_NAME FROM ALL_OBJECTS " +
                        "WHERE OWNER = ? AND OBJECT_TYPE = 'PROCEDURE' ORDER BY OBJECT_NAME";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, resolveRoutineOwner(conn, databaseName, true));
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            procedures.add(rs.getString(1));
                        }
                    }
                }
            }
        } finally {
            closeQuietly(conn);
        }
        return procedures;
    }

    /**
     * 获取触发器列表
     */
    @Override
    @Cacheable(value = "meta-triggers", key = "#dataSourceId + ':' + #databaseName + ':' + (#schemaName ?: '')")
    public List<String> getTriggers(Long dataSourceId, String databaseName, String schemaName) throws SQLException {
        // Lists trigger names per dialect. SQLite is supported here and lists every trigger in the
        // file, whatever database or schema is passed.
        javax.sql.DataSource dataSource = getDataSource(dataSourceId, databaseName);
        Connection conn = null;
        List<String> triggers = new ArrayList<>();
        try {
            conn = dataSource.getConnection();
            String dbProduct = conn.getMetaData().getDatabaseProductName().toUpperCase(java.util.Locale.ROOT);
            if (dbProduct.contains("MYSQL") || dbProduct.contains("MARIADB")) {
                String sql = "SELECT TRIGGER_NAME FROM INFORMATION_SCHEMA.TRIGGERS " +
                        "WHERE EVENT_OBJECT_SCHEMA = ? ORDER BY TRIGGER_NAME";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    // MySQL filters by the schema of the table the trigger fires on, falling back
                    // to the connection's current catalog.
                    ps.setString(1, resolveRoutineOwner(conn, databaseName, false));
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            triggers.add(rs.getString(1));
                        }
                    }
                }
            } else if (dbProduct.contains("POSTGRE") || dbProduct.contains("OPENGAUSS")
                    || dbProduct.contains("GAUSS") || dbProduct.contains("KINGBASE") || dbProduct.contains("COCKROACH")) {
                String effectiveSchema = schemaName != null ? schemaName : "public";
                // NOT tgisinternal drops triggers the server creates for constraints; DISTINCT
                // merges same-named triggers on different tables into one entry.
                String sql = "SELECT DISTINCT t.tgname FROM pg_trigger t " +
                        "JOIN pg_class c ON t.tgrelid = c.oid " +
                        "JOIN pg_namespace n ON c.relnamespace = n.oid " +
                        "WHERE NOT t.tgisinternal AND n.nspname = ? ORDER BY t.tgname";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, effectiveSchema);
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            triggers.add(rs.getString(1));
                        }
                    }
                }
            } else if (dbProduct.contains("SQL SERVER")) {
                String catalog = sqlServerCatalogPrefix(databaseName);
                // parent_id > 0 keeps only triggers attached to an object, leaving out
                // database-level DDL triggers, whose parent_id is 0.
                String sql = "SELECT t.name FROM " + catalog + "sys.triggers t " +
                        "JOIN " + catalog + "sys.objects o ON t.parent_id = o.object_id " +
                        "JOIN " + catalog + "sys.schemas s ON o.schema_id = s.schema_id " +
                        "WHERE t.parent_id > 0 AND s.name = ? ORDER BY t.name";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, effectiveSqlServerSchema(schemaName));
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            triggers.add(rs.getString(1));
                        }
                    }
                }
            } else if (dbProduct.contains("ORACLE")) {
                String sql = "SELECT TRIGGER_NAME FROM ALL_TRIGGERS WHERE OWNER = ? ORDER BY TRIGGER_NAME";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, resolveRoutineOwner(conn, databaseName, true));
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            triggers.add(rs.getString(1));
                        }
                    }
                }
            } else if (dbProduct.contains("SQLITE")) {
                String sql = "SELECT name FROM sqlite_master WHERE type = 'trigger' ORDER BY name";
                try (PreparedStatement ps = conn.prepareStatement(sql);
                     java.sql.ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        triggers.add(rs.getString(1));
                    }
                }
            }
        } finally {
            closeQuietly(conn);
        }
        return triggers;
    }

    /**
     * 查询触发器所作用的表（方言特定的 JDBC 查询），查不到时返回 null。
     */
    @Override
    @Cacheable(value = "meta-triggers", key = "'tbl:' + #dataSourceId + ':' + #databaseName + ':' + (#schemaName ?: '') + ':' + #triggerName")
    public String getTriggerTable(Long dataSourceId, String databaseName, String schemaName, String triggerName) throws SQLException {
        // Blank names return null before any connection is taken.
        if (triggerName == null || triggerName.isBlank()) {
            return null;
        }
        javax.sql.DataSource dataSource = getDataSource(dataSourceId, databaseName);
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            String dbProduct = conn.getMetaData().getDatabaseProductName().toUpperCase(java.util.Locale.ROOT);
            String sql;
            String[] params;
            // Each branch sets the SQL and its positional parameters. The MySQL and Oracle
            // branches bind databaseName, falling back to the connection's catalog or schema;
            // the Oracle owner is uppercased.
            if (dbProduct.contains("MYSQL") || dbProduct.contains("MARIADB")) {
                sql = "SELECT EVENT_OBJECT_TABLE FROM INFORMATION_SCHEMA.TRIGGERS " +
                        "WHERE EVENT_OBJECT_SCHEMA = ? AND TRIGGER_NAME = ?";
                params = new String[]{resolveRoutineOwner(conn, databaseName, false), triggerName};
            } else if (dbProduct.contains("POSTGRE") || dbProduct.contains("OPENGAUSS")
                    || dbProduct.contains("GAUSS") || dbProduct.contains("KINGBASE") || dbProduct.contains("COCKROACH")) {
                sql = "SELECT c.relname FROM pg_trigger t " +
                        "JOIN pg_class c ON t.tgrelid = c.oid " +
                        "JOIN pg_namespace n ON c.relnamespace = n.oid " +
                        "WHERE NOT t.tgisinternal AND n.nspname = ? AND t.tgname = ?";
                params = new String[]{schemaName != null ? schemaName : "public", triggerName};
            } else if (dbProduct.contains("SQL SERVER")) {
                String catalog = sqlServerCatalogPrefix(databaseName);
                sql = "SELECT o.name FROM " + catalog + "sys.triggers t " +
                        "JOIN " + catalog + "sys.objects o ON t.parent_id = o.object_id " +
                        "JOIN " + catalog + "sys.schemas s ON o.schema_id = s.schema_id " +
                        "WHERE t.parent_id > 0 AND s.name = ? AND t.name = ?";
                params = new String[]{effectiveSqlServerSchema(schemaName), triggerName};
            } else if (dbProduct.contains("ORACLE")) {
                sql = "SELECT TABLE_NAME FROM ALL_TRIGGERS WHERE OWNER = ? AND TRIGGER_NAME = ?";
                String owner = resolveRoutineOwner(conn, databaseName, true);
                params = new String[]{owner != null ? owner.toUpperCase(java.util.Locale.ROOT) : null, triggerName};
            } else if (dbProduct.contains("SQLITE")) {
                sql = "SELECT tbl_name FROM sqlite_master WHERE type = 'trigger' AND name = ?";
                params = new String[]{triggerName};
            } else {
                // Products without a branch return null without querying.
                return null;
            }
            // Parameters are bound in array order; only the first row is read, and a null or blank
            // table name becomes null.
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setString(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String table = rs.getString(1);
                        return (table == null || table.isBlank()) ? null : table;
                    }
                }
            }
        } finally {
            closeQuietly(conn);
        }
        return null;
    }

    /**
     * Returns the quoted database name followed by a dot for three-part sys view names, or an
     * empty string so the current database's views are used.
     */
    private String sqlServerCatalogPrefix(String databaseName) {
        if (databaseName == null || databaseName.isBlank()) {
            return "";
        }
        return SqlIdentifierUtils.quoteId(databaseName, "SQLSERVER") + ".";
    }

    /**
     * A null or blank schema means dbo in every SQL Server query of this class.
     */
    private String effectiveSqlServerSchema(String schemaName) {
        return (schemaName != null && !schemaName.isBlank()) ? schemaName : "dbo";
    }

    /**
     * 解析额外功能查询的 owner/用户名：优先用调用方传入的 databaseName；
     * 为空时回退连接当前的 catalog 或 schema。
     * Oracle 系统表存大写，故 schemaBased=true 时转大写。
     */
    private String resolveRoutineOwner(Connection conn, String databaseName, boolean schemaBased) {
        if (databaseName != null && !databaseName.isBlank()) {
            return databaseName;
        }
        try {
            // Example: MySQL with no database name and current catalog 'shop' gives 'shop'; Oracle
            // with current schema 'hr' gives 'HR'. A blank lookup returns the original blank
            // value.
            String resolved = schemaBased ? conn.getSchema() : conn.getCatalog();
            if (resolved == null || resolved.isBlank()) {
                return databaseName;
            }
            return schemaBased ? resolved.toUpperCase(java.util.Locale.ROOT) : resolved;
        } catch (SQLException | AbstractMethodError ignored) {
            return databaseName;
        }
    }

    /**
     * 解析数据源DB类型，供额外功能查询判断数据库方言
     */
    private String resolveDbType(Long dataSourceId) {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        // Callers either pass this to DbTypeEnum.fromName or use it only to confirm that the
        // record exists.
        return config.getDbType().toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * 获取表详情
     */
    @Override
    @Cacheable(value = "meta-table-detail", key = "#dataSourceId + ':' + #databaseName + ':' + (#schemaName ?: '') + ':' + #tableName")
    public TableVO getTableDetail(Long dataSourceId, String databaseName, String schemaName, String tableName) throws SQLException {
        // Builds the full table description. Dedicated engines return their own TableVO early. For
        // the rest, the table row is found first to learn its stored spelling, which then keys
        // primary keys, columns, comments, indexes, foreign keys, check constraints, triggers and
        // options. The table lookup, primary keys, columns and the MySQL and Oracle comment
        // queries propagate SQLException. The later sections catch their own errors and fall back
        // to empty lists, or leave the options unset.
        DbTypeEnum dbType = DbTypeEnum.fromName(resolveDbType(dataSourceId));
        DbTypeEnum.SchemaStrategy strategy = dbType.getSchemaStrategy();
        javax.sql.DataSource dataSource = getDataSource(dataSourceId, databaseName);
        Connection conn = null;
        ResultSet rs = null;
        TableVO table = new TableVO();
        table.setTableName(tableName);

        // effectiveSchema feeds the dialect queries while scope holds the JDBC arguments; they can
        // differ, e.g. under CATALOG_ONLY the scope carries no schema even when one was passed.
        String effectiveSchema = resolveEffectiveSchema(dataSourceId, strategy, databaseName, schemaName);
        MetadataScope scope = resolveMetadataScope(dataSourceId, dbType, databaseName, schemaName);
        try {
            conn = dataSource.getConnection();
            if (dbType == DbTypeEnum.IOTDB) {
                return IoTDBMetadataSupport.describeTable(conn, databaseName, tableName);
            } else if (dbType == DbTypeEnum.MANTICORE) {
                return ManticoreMetadataSupport.describeTable(conn, tableName);
            } else if (dbType == DbTypeEnum.SPARK) {
                return SparkMetadataSupport.describeTable(conn, databaseName, tableName);
            } else if (dbType == DbTypeEnum.QUESTDB) {
                return QuestDbMetadataSupport.describeTable(conn, databaseName, schemaName, tableName);
            }
            DatabaseMetaData metaData = conn.getMetaData();
            String catalog = scope.catalog();
            String schema = scope.schema();
            String metadataTableName = tableName;
            String[] tableTypes = dbType == DbTypeEnum.DUCKDB
                    ? new String[]{"BASE TABLE"}
                    : new String[]{"TABLE"};

            // 表注释：依次尝试原始表名以及驱动存储标识符所用的大小写形式，命中后取库内真实表名
            java.util.LinkedHashSet<String> tableNameCandidates = new java.util.LinkedHashSet<>();
            // The name exactly as given is tried first; the LinkedHashSet keeps insertion order
            // and drops duplicates, so 'Orders' on a driver storing upper case tries 'Orders' then
            // 'ORDERS'.
            tableNameCandidates.add(tableName);
            if (tableName != null) {
                if (metaData.storesLowerCaseIdentifiers()) {
                    tableNameCandidates.add(tableName.toLowerCase(java.util.Locale.ROOT));
                }
                if (metaData.storesUpperCaseIdentifiers()) {
                    tableNameCandidates.add(tableName.toUpperCase(java.util.Locale.ROOT));
                }
            }
            for (String candidate : tableNameCandidates) {
                rs = metaData.getTables(catalog, schema, candidate, tableTypes);
                // The first hit supplies the stored table name and REMARKS. Each result set is
                // closed and rs reset to null so the outer finally does not close it again. With
                // no hit the original name is kept and no comment is set.
                if (rs.next()) {
                    String actualTableName = rs.getString("TABLE_NAME");
                    if (StringUtils.hasText(actualTableName)) {
                        metadataTableName = actualTableName;
                    }
                    table.setTableComment(rs.getString("REMARKS"));
                    closeQuietly(rs);
                    rs = null;
                    break;
                } else {
                    closeQuietly(rs);
                    rs = null;
                }
            }

            // 主键
            List<String> primaryKeys = new ArrayList<>();
            Set<String> primaryKeyNames = new LinkedHashSet<>();
            // PK_NAME values are collected so that indexes backing the primary key can be flagged
            // by name later.
            rs = metaData.getPrimaryKeys(catalog, schema, metadataTableName);
            while (rs.next()) {
                primaryKeys.add(rs.getString("COLUMN_NAME"));
                String primaryKeyName = rs.getString("PK_NAME");
                if (StringUtils.hasText(primaryKeyName)) {
                    primaryKeyNames.add(primaryKeyName);
                }
            }
            closeQuietly(rs);

            // 字段
            List<TableVO.ColumnVO> columns = new ArrayList<>();
            rs = metaData.getColumns(catalog, schema, metadataTableName, "%");
            // IS_AUTOINCREMENT is found by position because drivers may omit it or spell it
            // differently; 0 means absent, and every column is then reported as not
            // auto-increment.
            int autoIncrementColumn = findColumnIgnoreCase(rs, "IS_AUTOINCREMENT");
            while (rs.next()) {
                TableVO.ColumnVO column = new TableVO.ColumnVO();
                column.setColumnName(rs.getString("COLUMN_NAME"));
                column.setDataType(rs.getString("TYPE_NAME"));
                column.setColumnSize(rs.getInt("COLUMN_SIZE"));
                // getInt returns 0 for SQL NULL, so wasNull separates 'no scale' (null) from a
                // real scale of 0.
                int decDigits = rs.getInt("DECIMAL_DIGITS");
                column.setDecimalDigits(rs.wasNull() ? null : decDigits);
                // Only columnNullable (1) counts as nullable; columnNullableUnknown (2) is
                // reported as not nullable.
                column.setNullable(rs.getInt("NULLABLE") == 1);
                column.setDefaultValue(rs.getString("COLUMN_DEF"));
                column.setColumnComment(rs.getString("REMARKS"));
                // Primary-key membership is an exact, case-sensitive match against the names
                // getPrimaryKeys returned.
                column.setPrimaryKey(primaryKeys.contains(column.getColumnName()));
                String autoIncrement = autoIncrementColumn > 0 ? rs.getString(autoIncrementColumn) : null;
                column.setAutoIncrement("YES".equalsIgnoreCase(autoIncrement));
                columns.add(column);
            }
            table.setColumns(columns);
            closeQuietly(rs);

            // Comment overrides depend on the driver's product name, and OceanBase counts as MySQL
            // here. The MySQL override uses the scope's catalog and does nothing when that catalog
            // is null.
            String dbProduct = metaData.getDatabaseProductName().toUpperCase(java.util.Locale.ROOT);
            if (isMySqlProduct(dbProduct)) {
                applyMysqlColumnComments(conn, catalog, metadataTableName, columns);
            } else if (isOracleProduct(dbProduct)) {
                applyOracleComments(conn, effectiveSchema, databaseName, metadataTableName, table, columns);
            } else if (isSqlServerProduct(dbProduct)) {
                applySqlServerComments(conn, catalog, effectiveSchema, metadataTableName, table, columns);
            }

            // 索引
            List<TableVO.IndexVO> indices = new ArrayList<>();
            try {
                // Index rows arrive grouped by index, and a new IndexVO starts whenever INDEX_NAME
                // changes. Rows with a null INDEX_NAME are statistics rows and are skipped.
                // Example: rows (pk, id), (idx_ab, a), (idx_ab, b) become two indexes, the second
                // with columns a and b.
                rs = metaData.getIndexInfo(catalog, schema, metadataTableName, false, false);
                String currentIndexName = null;
                TableVO.IndexVO currentIndex = null;
                while (rs.next()) {
                    String indexName = rs.getString("INDEX_NAME");
                    if (indexName == null) continue;
                    if (!indexName.equals(currentIndexName)) {
                        currentIndex = new TableVO.IndexVO();
                        currentIndex.setIndexName(indexName);
                        // Uniqueness and the primary-key flag are taken from the first row of each
                        // index.
                        currentIndex.setUnique(!rs.getBoolean("NON_UNIQUE"));
                        currentIndex.setPrimaryKey(isPrimaryKeyIndex(indexName, primaryKeyNames));
                        currentIndex.setColumnNames(new ArrayList<>());
                        indices.add(currentIndex);
                        currentIndexName = indexName;
                    }
                    String columnName = rs.getString("COLUMN_NAME");
                    if (columnName != null) {
                        currentIndex.getColumnNames().add(columnName);
                    }
                }
            } catch (Exception e) {
                // 忽略索引查询失败
            } finally {
                closeQuietly(rs);
            }
            // PostgreSQL adds catalog details and any indexes the JDBC list lacks; a failure is
            // only logged, and the JDBC index list is kept.
            if (dbType == DbTypeEnum.POSTGRESQL) {
                try {
                    enrichPostgresIndexes(conn, effectiveSchema, metadataTableName, indices, primaryKeyNames);
                } catch (Exception enrichError) {
                    logMetadataWarning("PostgreSQL index catalog", dataSourceId, effectiveSchema, metadataTableName, enrichError);
                }
            }
            table.setIndices(indices);

            // 外键
            List<TableVO.ForeignKeyVO> foreignKeys = new ArrayList<>();
            try {
                // PKTABLE_SCHEM is read by position only when the driver exposes it; update and
                // delete rules keep their JDBC integer codes.
                rs = metaData.getImportedKeys(catalog, schema, metadataTableName);
                int referencedSchemaColumn = findColumnIgnoreCase(rs, "PKTABLE_SCHEM");
                while (rs.next()) {
                    TableVO.ForeignKeyVO fk = new TableVO.ForeignKeyVO();
                    fk.setConstraintName(rs.getString("FK_NAME"));
                    fk.setColumnName(rs.getString("FKCOLUMN_NAME"));
                    fk.setReferencedSchemaName(referencedSchemaColumn > 0 ? rs.getString(referencedSchemaColumn) : null);
                    fk.setReferencedTableName(rs.getString("PKTABLE_NAME"));
                    fk.setReferencedColumnName(rs.getString("PKCOLUMN_NAME"));
                    fk.setUpdateRule(rs.getInt("UPDATE_RULE"));
                    fk.setDeleteRule(rs.getInt("DELETE_RULE"));
                    foreignKeys.add(fk);
                }
            } catch (Exception e) {
                // 忽略外键查询失败
            } finally {
                closeQuietly(rs);
            }
            table.setForeignKeys(foreignKeys);

            // CHECK约束
            String dialectSchema = databaseName;
            // Dialect queries use the database name for catalog-only and flat types and the
            // resolved schema for the two schema strategies.
            if (strategy == DbTypeEnum.SchemaStrategy.CATALOG_THEN_SCHEMA) {
                dialectSchema = effectiveSchema;
            } else if (strategy == DbTypeEnum.SchemaStrategy.SCHEMA_ONLY) {
                dialectSchema = effectiveSchema;
            }
            try {
                List<TableVO.CheckConstraintVO> checkConstraints = fetchCheckConstraints(conn, dialectSchema, metadataTableName, dbProduct);
                table.setCheckConstraints(checkConstraints);
            } catch (Exception e) {
                logMetadataWarning("CHECK constraint metadata", dataSourceId, dialectSchema, metadataTableName, e);
                table.setCheckConstraints(new ArrayList<>());
            }

            // 触发器
            try {
                // The record is read again to build a JdbcTemplate argument; any exception in this
                // section leaves an empty trigger list.
                List<TableVO.TriggerVO> triggers = fetchTriggers(conn, dialectSchema, metadataTableName, dbProduct, jdbcTemplateOf(dataSourceMapper.selectById(dataSourceId)));
                table.setTriggers(triggers);
            } catch (Exception e) {
                table.setTriggers(new ArrayList<>());
            }

            // 表选项
            try {
                // A failure leaves tableOptions unset rather than set to an empty object.
                TableVO.TableOptionsVO opts = fetchTableOptions(conn, dialectSchema, metadataTableName, dbProduct);
                table.setTableOptions(opts);
            } catch (Exception e) {
                // 忽略
            }

            return table;
        } finally {
            // rs can still be open here if a section threw before closing its own result set.
            closeQuietly(rs);
            closeQuietly(conn);
        }
    }

    @Override
    public SchemaHintVO getSchemaHint(Long dataSourceId, String databaseName, String schemaName) throws SQLException {
        // The short form always includes column names.
        return getSchemaHint(dataSourceId, databaseName, schemaName, true);
    }

    @Override
    public SchemaHintVO getSchemaHint(Long dataSourceId, String databaseName, String schemaName, boolean includeColumns) throws SQLException {
        SchemaHintVO hint = new SchemaHintVO();
        // getTables decides the dialect and scope; a null or empty list returns at once with empty
        // tables and columns.
        List<String> tables = getTables(dataSourceId, databaseName, schemaName);
        if (tables == null || tables.isEmpty()) {
            hint.setTables(Collections.emptyList());
            hint.setColumns(Collections.emptyMap());
            return hint;
        }

        // 列信息最多拉取前 200 张表，其余表列为空；表名始终全部返回
        List<String> columnBudgetTables = tables.size() > 200 ? tables.subList(0, 200) : tables;
        // Without columns every table still gets a key mapped to an empty list, in getTables
        // order, and no connection is opened for columns.
        if (!includeColumns) {
            Map<String, List<String>> emptyColumns = new LinkedHashMap<>();
            for (String tableName : tables) {
                emptyColumns.put(tableName, Collections.emptyList());
            }
            hint.setTables(tables);
            hint.setColumns(emptyColumns);
            return hint;
        }
        DbTypeEnum dbType = DbTypeEnum.fromName(resolveDbType(dataSourceId));
        // Dedicated engines describe each budgeted table through getTableDetail. The maps are then
        // rebuilt so that all tables appear in the original order, and tables past the first 200
        // get empty lists.
        if (isDedicatedMetadataType(dbType)) {
            SchemaHintVO budgetHint = buildSchemaHintForTables(dataSourceId, databaseName, schemaName, columnBudgetTables);
            Map<String, List<String>> orderedColumns = new LinkedHashMap<>();
            Map<String, List<String>> orderedColumnDetails = new LinkedHashMap<>();
            for (String tableName : tables) {
                orderedColumns.put(tableName, budgetHint.getColumns().getOrDefault(tableName, Collections.emptyList()));
                orderedColumnDetails.put(tableName, budgetHint.getColumnDetails().getOrDefault(tableName, Collections.emptyList()));
            }
            budgetHint.setTables(tables);
            budgetHint.setColumns(orderedColumns);
            budgetHint.setColumnDetails(orderedColumnDetails);
            return budgetHint;
        }
        // Other types read every column in the scope with one getColumns call and keep only
        // budgeted tables; names must match exactly as the driver returns them. This path fills
        // names only, not columnDetails.
        Set<String> tableSet = new HashSet<>(columnBudgetTables);
        Map<String, List<String>> columnMap = new LinkedHashMap<>();

        MetadataScope scope = resolveMetadataScope(dataSourceId, dbType, databaseName, schemaName);
        javax.sql.DataSource dataSource = getDataSource(dataSourceId, databaseName);
        Connection conn = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            DatabaseMetaData metaData = conn.getMetaData();
            rs = metaData.getColumns(scope.catalog(), scope.schema(), "%", "%");
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                if (!tableSet.contains(tableName)) continue;
                String columnName = rs.getString("COLUMN_NAME");
                columnMap.computeIfAbsent(tableName, k -> new ArrayList<>()).add(columnName);
            }
        } finally {
            closeQuietly(rs);
            closeQuietly(conn);
        }

        // Rebuilding in getTables order gives every table a key, including tables with no columns
        // read.
        Map<String, List<String>> orderedMap = new LinkedHashMap<>();
        for (String tableName : tables) {
            orderedMap.put(tableName, columnMap.getOrDefault(tableName, Collections.emptyList()));
        }
        hint.setTables(tables);
        hint.setColumns(orderedMap);
        return hint;
    }

    /**
     * 根据用户查询智能获取Schema上下文
     * 当表数量≤100时返回全量；>100时按关键词粗筛取top100表 + 其列
     */
    @Override
    public SchemaHintVO getSmartSchemaContext(Long dataSourceId, String databaseName, String schemaName,
                                              String userQuery) throws SQLException {
        // 1. 获取所有表名（轻量，单查 getTables）
        List<String> allTables = getTables(dataSourceId, databaseName, schemaName);
        if (allTables == null || allTables.isEmpty()) {
            SchemaHintVO empty = new SchemaHintVO();
            empty.setTables(Collections.emptyList());
            empty.setColumns(Collections.emptyMap());
            return empty;
        }

        // 2. 表数量不多，直接返回全量
        if (allTables.size() <= 100) {
            // With 100 tables or fewer, every table is described, column details included.
            return buildSchemaHintForTables(dataSourceId, databaseName, schemaName, allTables);
        }

        // 3. 关键词粗筛：从用户查询中提取关键词（≥2字符），对表名做模糊匹配评分
        String normalizedQuery = (userQuery == null ? "" : userQuery).toLowerCase(java.util.Locale.ROOT);
        // Keywords are runs of lowercase letters, digits and underscores at least 2 long; other
        // characters, including non-ASCII text, only separate words. Example: 'show order_items by
        // user' gives show, order_items, by and user.
        Set<String> keywords = java.util.Arrays.stream(normalizedQuery.split("[^a-z0-9_]+"))
                .filter(s -> s.length() >= 2)
                .collect(java.util.stream.Collectors.toSet());

        List<TableScore> scored = new ArrayList<>();
        for (String table : allTables) {
            String lowerTable = table.toLowerCase(java.util.Locale.ROOT);
            int score = 0;
            for (String kw : keywords) {
                // Each keyword inside the table name adds 3 if it is 4 or more characters long,
                // else 2, plus 5 when it is the whole name. Example: 'user' with keywords user and
                // order_items scores 3+5=8; 'user_order' with keyword user scores 3.
                if (lowerTable.contains(kw)) {
                    score += kw.length() >= 4 ? 3 : 2;
                    // 完整匹配额外加权
                    if (lowerTable.equals(kw)) score += 5;
                }
            }
            scored.add(new TableScore(table, score));
        }

        // 按分数降序取前100
        scored.sort((a, b) -> Integer.compare(b.score, a.score));
        // List.sort is stable, so equal scores keep getTables order; with no keyword hits the
        // first 100 tables in that order are taken.
        List<String> selected = scored.stream()
                .limit(100)
                .map(ts -> ts.table)
                .collect(java.util.stream.Collectors.toList());

        return buildSchemaHintForTables(dataSourceId, databaseName, schemaName, selected);
    }

    /**
     * 按 SQL 实际引用裁剪 Schema 上下文：解析用户提供的 SQL 提取引用的表，
     * 只拉这些表的列；解析不出引用（或空）时退回 getSmartSchemaContext 关键词粗筛。
     */
    @Override
    public SchemaHintVO getSchemaContextForSql(Long dataSourceId, String databaseName, String schemaName,
                                               String sql) throws SQLException {
        // Blank SQL goes straight to keyword scoring, which treats a null query as empty text.
        if (sql == null || sql.isBlank()) {
            return getSmartSchemaContext(dataSourceId, databaseName, schemaName, sql);
        }
        String dbType = null;
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config != null) {
            dbType = config.getDbType();
        }
        // dbType is null when the record is missing and is passed to the parser as is; a failed
        // parse yields no references and falls back to keyword scoring.
        DruidSqlAnalyzer.ParseResult parseResult = druidSqlAnalyzer.parse(sql, dbType);
        Set<String> referenced = parseResult.isSuccess()
                ? druidSqlAnalyzer.extractTables(parseResult.getStatements())
                : Collections.emptySet();
        if (referenced.isEmpty()) {
            return getSmartSchemaContext(dataSourceId, databaseName, schemaName, sql);
        }
        // 至少有一张引用表在库中时才按 SQL 裁剪；一张都不在库则回退关键词粗筛。
        List<String> allTables = getTables(dataSourceId, databaseName, schemaName);
        Map<String, String> lowerToActual = new LinkedHashMap<>();
        // For IoTDB each table is also indexed under the relative name from IoTDBMetadataSupport
        // and under its last dot segment, so references written without the full path can still
        // match.
        boolean ioTdb = config != null && DbTypeEnum.fromName(config.getDbType()) == DbTypeEnum.IOTDB;
        if (allTables != null) {
            for (String t : allTables) {
                if (t == null) {
                    continue;
                }
                // putIfAbsent keeps the first table for a lowercase key, so names that differ only
                // in case resolve to whichever getTables listed first.
                lowerToActual.putIfAbsent(t.toLowerCase(java.util.Locale.ROOT), t);
                if (ioTdb) {
                    String relative = IoTDBMetadataSupport.relativeTableName(databaseName, t);
                    lowerToActual.putIfAbsent(relative.toLowerCase(java.util.Locale.ROOT), t);
                    lowerToActual.putIfAbsent(bareTableName(relative).toLowerCase(java.util.Locale.ROOT), t);
                }
            }
        }
        List<String> matched = new ArrayList<>();
        boolean anyInDb = false;
        // Unresolved references are kept as bare names, whose hint entries come back empty.
        // Example: references sales.orders and tmp with table ORDERS in the database give ORDERS
        // and tmp, and the SQL path is taken because one resolved.
        for (String ref : referenced) {
            String actual = resolveReferencedTable(ref, lowerToActual);
            if (actual != null) {
                anyInDb = true;
                matched.add(actual);
            } else {
                matched.add(bareTableName(ref));
            }
        }
        if (!anyInDb) {
            return getSmartSchemaContext(dataSourceId, databaseName, schemaName, sql);
        }
        return buildSchemaHintForTables(dataSourceId, databaseName, schemaName, matched);
    }

    /** 将引用表名（可能带 schema 前缀）解析到库内真实表名；不在库返回 null。 */
    static String resolveReferencedTable(String ref, Map<String, String> lowerToActual) {
        if (ref == null || ref.isBlank() || lowerToActual == null) {
            return null;
        }
        // Tries the whole lowercase reference, then its last dot segment; e.g. 'Sales.Orders'
        // looks up 'sales.orders', then 'orders'.
        String lower = ref.toLowerCase(java.util.Locale.ROOT);
        String actual = lowerToActual.get(lower);
        if (actual != null) {
            return actual;
        }
        String bare = bareTableName(lower);
        // The second lookup runs only when stripping the prefix changed the text, so an
        // unqualified miss is not looked up twice.
        if (!bare.equals(lower)) {
            return lowerToActual.get(bare);
        }
        return null;
    }

    /** 去掉 schema/database 前缀，仅取最后一段表名（保持原大小写）。 */
    static String bareTableName(String ref) {
        if (ref == null) {
            return null;
        }
        // A trailing dot keeps the whole string: 'a.b' gives 'b', 'a.' stays 'a.', and 'x' stays
        // 'x'.
        int dot = ref.lastIndexOf('.');
        return (dot >= 0 && dot < ref.length() - 1) ? ref.substring(dot + 1) : ref;
    }

    /** 为指定表列表构建 SchemaHintVO（列名 + 详细列描述） */
    private SchemaHintVO buildSchemaHintForTables(Long dataSourceId, String databaseName, String schemaName,
                                                  List<String> tables) throws SQLException {
        SchemaHintVO hint = new SchemaHintVO();
        // Empty input returns empty maps, columnDetails included, without touching the database.
        if (tables == null || tables.isEmpty()) {
            hint.setTables(Collections.emptyList());
            hint.setColumns(Collections.emptyMap());
            hint.setColumnDetails(Collections.emptyMap());
            return hint;
        }

        // Membership set for filtering the bulk getColumns result; duplicate names collapse here
        // but remain in the returned table list.
        Set<String> tableSet = new HashSet<>(tables);
        Map<String, List<String>> columnMap = new LinkedHashMap<>();
        Map<String, List<String>> columnDetailMap = new LinkedHashMap<>();

        DbTypeEnum dbType = DbTypeEnum.fromName(resolveDbType(dataSourceId));
        // Dedicated engines cost one getTableDetail call, and so one connection, per table.
        if (isDedicatedMetadataType(dbType)) {
            for (String tableName : tables) {
                TableVO table = getTableDetail(dataSourceId, databaseName, schemaName, tableName);
                List<String> columns = new ArrayList<>();
                List<String> columnDetails = new ArrayList<>();
                if (table != null && table.getColumns() != null) {
                    for (TableVO.ColumnVO column : table.getColumns()) {
                        String columnName = column.getColumnName();
                        if (columnName == null) {
                            continue;
                        }
                        columns.add(columnName);
                        // Detail format: name, then ': type', then '(size,scale)' when the size is
                        // positive, then PK, NOT NULL, DEFAULT and COMMENT; e.g. 'price:
                        // DECIMAL(10,2) NOT NULL DEFAULT 0'.
                        StringBuilder detail = new StringBuilder(columnName);
                        if (StringUtils.hasText(column.getDataType())) {
                            detail.append(": ").append(column.getDataType());
                            if (column.getColumnSize() != null && column.getColumnSize() > 0) {
                                detail.append("(").append(column.getColumnSize());
                                if (column.getDecimalDigits() != null && column.getDecimalDigits() > 0) {
                                    detail.append(",").append(column.getDecimalDigits());
                                }
                                detail.append(")");
                            }
                        }
                        if (Boolean.TRUE.equals(column.getPrimaryKey())) {
                            detail.append(" PK");
                        }
                        // Boolean.FALSE.equals leaves an unknown (null) nullability unreported.
                        if (Boolean.FALSE.equals(column.getNullable())) {
                            detail.append(" NOT NULL");
                        }
                        if (StringUtils.hasText(column.getDefaultValue())) {
                            detail.append(" DEFAULT ").append(column.getDefaultValue());
                        }
                        if (StringUtils.hasText(column.getColumnComment())) {
                            detail.append(" COMMENT '").append(column.getColumnComment()).append("'");
                        }
                        columnDetails.add(detail.toString());
                    }
                }
                columnMap.put(tableName, columns);
                columnDetailMap.put(tableName, columnDetails);
            }
            hint.setTables(tables);
            hint.setColumns(columnMap);
            hint.setColumnDetails(columnDetailMap);
            return hint;
        }

        MetadataScope scope = resolveMetadataScope(dataSourceId, dbType, databaseName, schemaName);
        javax.sql.DataSource dataSource = getDataSource(dataSourceId, databaseName);
        Connection conn = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            DatabaseMetaData metaData = conn.getMetaData();
            // One getColumns call over the whole scope, filtered in memory, instead of one call
            // per table.
            rs = metaData.getColumns(scope.catalog(), scope.schema(), "%", "%");
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                if (!tableSet.contains(tableName)) continue;
                String columnName = rs.getString("COLUMN_NAME");
                columnMap.computeIfAbsent(tableName, k -> new ArrayList<>()).add(columnName);

                String typeName = rs.getString("TYPE_NAME");
                int columnSize = rs.getInt("COLUMN_SIZE");
                int decimalDigits = rs.getInt("DECIMAL_DIGITS");
                String isNullable = rs.getString("IS_NULLABLE");
                String columnDef = rs.getString("COLUMN_DEF");
                String remarks = rs.getString("REMARKS");

                StringBuilder detail = new StringBuilder();
                detail.append(columnName);
                if (typeName != null && !typeName.isEmpty()) {
                    detail.append(": ").append(typeName);
                    // The scale is printed only inside a positive size. Unlike the dedicated path
                    // there is no PK marker, and NOT NULL comes from IS_NULLABLE equal to 'NO'.
                    if (columnSize > 0) {
                        detail.append("(").append(columnSize);
                        if (decimalDigits > 0) {
                            detail.append(",").append(decimalDigits);
                        }
                        detail.append(")");
                    }
                }
                if ("NO".equalsIgnoreCase(isNullable)) {
                    detail.append(" NOT NULL");
                }
                if (columnDef != null && !columnDef.isEmpty()) {
                    detail.append(" DEFAULT ").append(columnDef);
                }
                if (remarks != null && !remarks.isEmpty()) {
                    detail.append(" COMMENT '").append(remarks).append("'");
                }
                columnDetailMap.computeIfAbsent(tableName, k -> new ArrayList<>()).add(detail.toString());
            }
        } finally {
            closeQuietly(rs);
            closeQuietly(conn);
        }

        // Keys follow the caller's table order, and tables with no rows read get empty lists.
        Map<String, List<String>> orderedMap = new LinkedHashMap<>();
        Map<String, List<String>> orderedDetailMap = new LinkedHashMap<>();
        for (String tableName : tables) {
            orderedMap.put(tableName, columnMap.getOrDefault(tableName, Collections.emptyList()));
            orderedDetailMap.put(tableName, columnDetailMap.getOrDefault(tableName, Collections.emptyList()));
        }
        hint.setTables(tables);
        hint.setColumns(orderedMap);
        hint.setColumnDetails(orderedDetailMap);
        return hint;
    }

    /** 用于智能Schema筛选的表评分记录 */
    private static class TableScore {
        final String table;
        /**
         * Sorted descending in getSmartSchemaContext; ties keep the order tables were scored in.
         */
        final int score;
        TableScore(String table, int score) {
            this.table = table;
            this.score = score;
        }
    }

    @Override
    public List<java.util.Map<String, Object>> getSequences(Long dataSourceId, String schemaName) throws SQLException {
        // Only PostgreSQL-family types, matched by substring of the configured type, list
        // sequences; any other type gets an empty list.
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) throw new BusinessException("数据源不存在");
        String dbType = config.getDbType().toUpperCase(java.util.Locale.ROOT);
        if (!isPgFamily(dbType)) return java.util.Collections.emptyList();
        JdbcTemplate jdbc = jdbcTemplateOf(config);
        // A blank schema falls back to 'public'; each returned map is keyed by the selected column
        // names.
        String schema = StringUtils.hasText(schemaName) ? schemaName : "public";
        String sql = "SELECT sequencename, start_value, min_value, max_value, increment_by, cycle, last_value " +
                     "FROM pg_sequences WHERE schemaname = ? ORDER BY sequencename";
        return jdbc.queryForList(sql, schema);
    }

    @Override
    public List<java.util.Map<String, Object>> getExtensions(Long dataSourceId) throws SQLException {
        // Installed extensions come back as name/version maps for PostgreSQL-family types and as
        // an empty list for others.
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) throw new BusinessException("数据源不存在");
        String dbType = config.getDbType().toUpperCase(java.util.Locale.ROOT);
        if (!isPgFamily(dbType)) return java.util.Collections.emptyList();
        JdbcTemplate jdbc = jdbcTemplateOf(config);
        String sql = "SELECT extname AS name, extversion AS version FROM pg_extension ORDER BY extname";
        return jdbc.queryForList(sql);
    }

    @Override
    public List<java.util.Map<String, Object>> getTablespaces(Long dataSourceId) throws SQLException {
        // Lists tablespace names, with sizes formatted by pg_size_pretty for the PostgreSQL family.
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) throw new BusinessException("数据源不存在");
        String dbType = config.getDbType().toUpperCase(java.util.Locale.ROOT);
        // Types that are neither PostgreSQL family nor contain ORACLE get an empty list.
        if (!isPgFamily(dbType) && !dbType.contains("ORACLE")) return java.util.Collections.emptyList();
        JdbcTemplate jdbc = jdbcTemplateOf(config);
        if (dbType.contains("ORACLE")) {
            // Oracle lists the tablespaces visible to the user; no size is reported.
            return jdbc.queryForList("SELECT TABLESPACE_NAME AS \"name\", NULL AS \"size\" FROM USER_TABLESPACES ORDER BY TABLESPACE_NAME");
        }
        String sql = "SELECT spcname AS name, pg_size_pretty(pg_tablespace_size(oid)) AS size FROM pg_tablespace ORDER BY spcname";
        return jdbc.queryForList(sql);
    }

    /**
     * Substring tests on the uppercased configured type, so KINGBASE_ES matches through KINGBASE
     * and COCKROACHDB through COCKROACH.
     */
    private boolean isPgFamily(String dbType) {
        return dbType.contains("POSTGRESQL") || dbType.contains("OPENGAUSS")
                || dbType.contains("GAUSSDB") || dbType.contains("KINGBASE")
                || dbType.contains("COCKROACH");
    }

    @Override
    @CacheEvict(value = {"meta-tables", "meta-views", "meta-table-detail"}, allEntries = true)
    public void renameObject(RenameObjectDTO dto) throws SQLException {
        // The eviction clears every entry of the table, view and detail caches, not just this data
        // source's; the database, schema, routine and trigger caches are left as they are.
        DataSource config = dataSourceMapper.selectById(dto.getDataSourceId());
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        String dbType = config.getDbType().toUpperCase(Locale.ROOT);
        // Any objectType other than 'view', compared ignoring case, is renamed as a table.
        boolean isView = "view".equalsIgnoreCase(dto.getObjectType());
        // The statement is built before a connection is taken, so an unsupported type fails with
        // its own message rather than the rename-failed wrapper.
        String sql = buildRenameSql(dbType, dto.getDatabaseName(), dto.getSchemaName(),
                dto.getOldName(), dto.getNewName(), isView);
        // 在 autoCommit(true) 下执行重命名，结束后恢复原 autoCommit
        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource(dto.getDataSourceId(), dto.getDatabaseName()));
        try {
            // Autocommit is forced on for the DDL and restored in finally even when it fails; an
            // error while restoring is ignored so it cannot replace the original one.
            jdbcTemplate.execute((Connection con) -> {
                boolean prev = con.getAutoCommit();
                try {
                    con.setAutoCommit(true);
                    try (Statement st = con.createStatement()) {
                        st.executeUpdate(sql);
                    }
                } finally {
                    try {
                        con.setAutoCommit(prev);
                    } catch (SQLException ignored) {
                    }
                }
                return null;
            });
        } catch (Exception e) {
            // Every failure, SQLException included, becomes a BusinessException carrying the
            // driver's message.
            throw new BusinessException("重命名失败: " + e.getMessage());
        }
    }

    /**
     * Picks the rename statement by substring tests on the uppercased type, checked in order:
     * MySQL family, PostgreSQL family, SQL Server family, Oracle family, Informix family, SQLite;
     * anything else throws. Because the tests are substrings, a type matching an earlier group
     * never reaches a later one.
     */
    private String buildRenameSql(String dbType, String databaseName, String schemaName,
                                  String oldName, String newName, boolean isView) {
        String old = quoteName(oldName, dbType);
        String neu = quoteName(newName, dbType);
        // MySQL系: RENAME TABLE db.old TO db.new
        if (dbType.contains("MYSQL") || dbType.contains("MARIADB") || (dbType.contains("OCEANBASE") && !dbType.contains("ORACLE")) || dbType.contains("TIDB") || dbType.contains("DORIS") || dbType.contains("STARROCKS") || dbType.contains("PERCONA") || dbType.contains("MATRIXONE") || dbType.contains("GREPTIMEDB") || dbType.contains("GBASE8A")) {
            // Both names are qualified with the database, falling back to the schema name; e.g.
            // database shop, renaming a to b, gives RENAME TABLE `shop`.`a` TO `shop`.`b`.
            String db = quoteName(databaseName != null ? databaseName : schemaName, dbType);
            return "RENAME TABLE " + db + "." + old + " TO " + db + "." + neu;
        }
        // PostgreSQL系: ALTER TABLE schema.old RENAME TO new
        if (dbType.contains("POSTGRESQL") || dbType.contains("OPENGAUSS") || dbType.contains("GAUSSDB") || dbType.contains("KINGBASE") || dbType.contains("SUNDB") || dbType.contains("COCKROACHDB") || dbType.contains("TIMESCALEDB") || dbType.equals("EDB") || dbType.contains("NEON") || dbType.contains("SUPABASE") || dbType.contains("RISINGWAVE") || dbType.contains("MATERIALIZE") || dbType.contains("CRATEDB") || dbType.contains("REDSHIFT") || dbType.contains("H2") || dbType.contains("DB2")) {
            // Only the old name is qualified, because RENAME TO takes a bare name that stays in
            // the same schema; e.g. schema public, a to b gives ALTER TABLE "public"."a" RENAME TO
            // "b".
            String schema = quoteName(schemaName != null ? schemaName : databaseName, dbType);
            String qOld = quoteName(oldName, dbType);
            String qNeu = quoteName(newName, dbType);
            // DB2 renames tables with RENAME TABLE schema.old TO new.
            if (dbType.contains("DB2") && !isView) {
                return "RENAME TABLE " + schema + "." + qOld + " TO " + qNeu;
            }
            if (isView) {
                return "ALTER VIEW " + schema + "." + qOld + " RENAME TO " + qNeu;
            }
            return "ALTER TABLE " + schema + "." + qOld + " RENAME TO " + qNeu;
        }
        // SQL Server: sp_rename 'schema.old', 'new';
        if (dbType.contains("SQLSERVER") || dbType.contains("AZURE_SQL") || dbType.contains("AZURE_SYNAPSE") || dbType.contains("BABELFISH")) {
            // sp_rename takes its arguments as string literals, so single quotes are doubled. The
            // schema is bracket-quoted and the names are not; e.g. renaming a to b in dbo gives
            // EXEC sp_rename '[dbo].a', 'b'.
            String schema = quoteName(schemaName != null ? schemaName : "dbo", dbType);
            return "EXEC sp_rename '" + schema.replace("'", "''") + "." + oldName.replace("'", "''") + "', '" + newName.replace("'", "''") + "'";
        }
        // Oracle系: RENAME old TO new (同义词/视图/表)
        if (dbType.contains("ORACLE") || dbType.contains("DM")) {
            String qOld = quoteName(oldName, dbType);
            String qNeu = quoteName(newName, dbType);
            // With a schema, tables use a qualified ALTER TABLE ... RENAME TO and views use plain
            // RENAME; without a schema both use plain RENAME with quoted names.
            if (schemaName != null && !schemaName.isEmpty()) {
                String schema = quoteName(schemaName, dbType);
                if (isView) {
                    return "RENAME " + qOld + " TO " + qNeu;
                }
                return "ALTER TABLE " + schema + "." + qOld + " RENAME TO " + qNeu;
            }
            return "RENAME " + qOld + " TO " + qNeu;
        }
        // GBase 8s/Informix: RENAME TABLE old TO new（无前缀表名）
        if (dbType.contains("GBASE8S") || dbType.contains("INFORMIX")) {
            // Informix-family names are double-quoted but never qualified with a database or
            // schema.
            String qOld = quoteName(oldName, dbType);
            String qNeu = quoteName(newName, dbType);
            return "RENAME TABLE " + qOld + " TO " + qNeu;
        }
        // SQLite: ALTER TABLE old RENAME TO new (不支持重命名视图)
        if (dbType.contains("SQLITE")) {
            // SQLite views are refused before any SQL is built or run.
            if (isView) {
                throw new BusinessException("SQLite 不支持重命名视图");
            }
            String qOld = quoteName(oldName, dbType);
            String qNeu = quoteName(newName, dbType);
            return "ALTER TABLE " + qOld + " RENAME TO " + qNeu;
        }
        throw new BusinessException("不支持的数据库类型: " + dbType);
    }

    /**
     * Wraps a name in the family's delimiter and doubles that delimiter inside it: backticks for
     * the MySQL family, brackets (doubling ']') for the SQL Server family, double quotes
     * otherwise. Null or empty gives an empty string. Example: my"t on PostgreSQL becomes "my""t".
     */
    private String quoteName(String name, String dbType) {
        if (name == null || name.isEmpty()) return "";
        if (dbType.contains("MYSQL") || dbType.contains("MARIADB") || (dbType.contains("OCEANBASE") && !dbType.contains("ORACLE")) || dbType.contains("TIDB") || dbType.contains("DORIS") || dbType.contains("STARROCKS") || dbType.contains("PERCONA") || dbType.contains("MATRIXONE") || dbType.contains("GREPTIMEDB") || dbType.contains("GBASE8A")) {
            return "`" + name.replace("`", "``") + "`";
        }
        if (dbType.contains("SQLSERVER") || dbType.contains("AZURE_SQL") || dbType.contains("AZURE_SYNAPSE") || dbType.contains("BABELFISH")) {
            return "[" + name.replace("]", "]]") + "]";
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    @org.springframework.transaction.annotation.Transactional(propagation = org.springframework.transaction.annotation.Propagation.NOT_SUPPORTED)
    public CreateDatabaseResultVO createDatabase(CreateDatabaseDTO dto) {
        // NOT_SUPPORTED suspends any surrounding Spring transaction, so the CREATE DATABASE below
        // does not run inside one.
        DataSource config = dataSourceMapper.selectById(dto.getDataSourceId());
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        // A trailing '.db' is removed for every type, so 'sales.db' becomes 'sales'; a name that
        // becomes empty, such as '.db', is refused.
        String raw = dto.getDatabaseName().trim();
        String name = raw.endsWith(".db") ? raw.substring(0, raw.length() - 3) : raw;
        if (name.isEmpty()) {
            throw new BusinessException("库名无效");
        }
        String type = config.getDbType().toUpperCase(Locale.ROOT);
        // Exact matching on the uppercased type, unlike the substring tests elsewhere, so variants
        // such as KINGBASE_ES and OCEANBASE_ORACLE are listed literally.
        return switch (type) {
            case "MYSQL", "MARIADB", "OCEANBASE", "TIDB", "DORIS", "STARROCKS" -> createMysqlDatabase(config, name);
            case "POSTGRESQL", "OPENGAUSS", "GAUSSDB", "KINGBASE", "KINGBASE_ES", "SUNDB", "COCKROACHDB", "REDSHIFT" -> createPostgresDatabase(config, name);
            case "SQLSERVER" -> createSqlServerDatabase(config, name);
            case "SQLITE" -> createFileDatabase(name, "SQLITE", ".db", "org.sqlite.JDBC");
            case "DUCKDB" -> createFileDatabase(name, "DUCKDB", ".duckdb", "org.duckdb.DuckDBDriver");
            case "ORACLE", "OCEANBASE_ORACLE" -> throw new BusinessException("Oracle 语法体系需在库端创建表空间/用户，当前版本不提供向导");
            default -> throw new BusinessException("不支持的数据库类型: " + type);
        };
    }

    private CreateDatabaseResultVO createMysqlDatabase(DataSource config, String name) {
        JdbcTemplate jdbcTemplate = jdbcTemplateOf(config);
        // The name is backtick-quoted with inner backticks doubled; the character set and
        // collation are fixed to utf8mb4 and utf8mb4_unicode_ci.
        String sql = "CREATE DATABASE `" + name.replace("`", "``") + "` DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci";
        runDdlAutocommit(jdbcTemplate, sql);
        CreateDatabaseResultVO vo = new CreateDatabaseResultVO();
        vo.setMessage("已创建 MySQL 数据库: " + name);
        return vo;
    }

    private CreateDatabaseResultVO createPostgresDatabase(DataSource config, String name) {
        // Reserved names are checked ignoring case, while the quoted name below keeps the case as
        // typed.
        if (PG_RESERVED_DB_NAMES.contains(name.toLowerCase(Locale.ROOT))) {
            throw new BusinessException("该名称为 PostgreSQL 系统保留库名");
        }
        JdbcTemplate jdbcTemplate = jdbcTemplateOf(config);
        String sql = "CREATE DATABASE \"" + name.replace("\"", "\"\"") + "\"";
        runDdlAutocommit(jdbcTemplate, sql);
        CreateDatabaseResultVO vo = new CreateDatabaseResultVO();
        vo.setMessage("已创建 PostgreSQL 数据库: " + name);
        return vo;
    }

    private CreateDatabaseResultVO createSqlServerDatabase(DataSource config, String name) {
        JdbcTemplate jdbcTemplate = jdbcTemplateOf(config);
        // The name is bracket-quoted with inner ']' doubled; no other database options are set.
        String sql = "CREATE DATABASE [" + name.replace("]", "]]") + "]";
        runDdlAutocommit(jdbcTemplate, sql);
        CreateDatabaseResultVO vo = new CreateDatabaseResultVO();
        vo.setMessage("已创建 SQL Server 数据库: " + name);
        return vo;
    }

    /**
     * SQLite / DuckDB：在用户目录下建库文件，并登记为新的数据源，连接串使用绝对路径（正斜杠）。
     */
    private CreateDatabaseResultVO createFileDatabase(String stem, String dbType, String suffix, String driverClass) {
        try {
            // Files are kept in .magic-sql-ai/files under the user's home directory, and the
            // directory is created when missing.
            Path dir = Path.of(System.getProperty("user.home"), ".magic-sql-ai", "files");
            Files.createDirectories(dir);
            Path baseDir = dir.toAbsolutePath().normalize();
            Path file = baseDir.resolve(stem + suffix).normalize();
            // The resolved path must stay inside the base directory, so names such as '../x' or an
            // absolute path are refused.
            if (!file.startsWith(baseDir) || file.equals(baseDir)) {
                throw new BusinessException("库名无效");
            }
            // An existing file is never overwritten or reused.
            if (Files.exists(file)) {
                throw new BusinessException("该文件已存在: " + file);
            }
            // Backslashes become forward slashes so Windows paths form the JDBC URL in the same
            // way as other systems.
            String normalizedFile = file.toAbsolutePath().normalize().toString().replace('\\', '/');
            String url = "SQLITE".equals(dbType)
                    ? "jdbc:sqlite:" + normalizedFile
                    : "jdbc:duckdb:" + normalizedFile;
            // DriverManager picks the driver from the URL; driverClass is only stored on the new
            // record, not loaded here.
            try (Connection ignored = DriverManager.getConnection(url)) {
                // 仅为物化库文件
            }
            String displayName = stem + " (" + dbType + ")";
            // Display names get _1, _2 and so on until unique: if 'sales (SQLITE)' exists,
            // 'sales_1 (SQLITE)' is tried next.
            int n = 1;
            while (dataSourceMapper.selectCount(new LambdaQueryWrapper<DataSource>().eq(DataSource::getName, displayName)) > 0) {
                displayName = stem + "_" + n + " (" + dbType + ")";
                n++;
            }
            // The new record has no host, username or password. insert fills in the id, which is
            // used to reload the stored row for the result.
            DataSource entity = new DataSource();
            entity.setName(displayName);
            entity.setDbType(dbType);
            entity.setUrl(url);
            entity.setDriverClass(driverClass);
            dataSourceMapper.insert(entity);
            CreateDatabaseResultVO vo = new CreateDatabaseResultVO();
            vo.setMessage("已创建 " + dbType + " 文件并添加连接: " + file);
            vo.setNewDataSource(toDataSourceVo(dataSourceMapper.selectById(entity.getId())));
            return vo;
        } catch (BusinessException e) {
            // BusinessException passes through unchanged; any other error, such as an I/O or
            // driver failure, is wrapped with its message.
            throw e;
        } catch (Exception e) {
            throw new BusinessException("创建文件数据库失败: " + e.getMessage());
        }
    }

    /**
     * Every JdbcTemplate path refuses non-relational types and decrypts the password into a copy;
     * a SQLException from DynamicDataSource becomes a BusinessException.
     */
    private JdbcTemplate jdbcTemplateOf(DataSource config) {
        assertRelationalMetadataSupported(config);
        try {
            return DynamicDataSource.getJdbcTemplate(withDecryptedPassword(config));
        } catch (SQLException e) {
            throw new BusinessException("获取连接失败: " + e.getMessage());
        }
    }

    /** 在 autoCommit(true) 下执行 DDL，避免 PG 等库报 “cannot run inside a transaction block” */
    private void runDdlAutocommit(JdbcTemplate jdbcTemplate, String sql) {
        // Same autocommit save-and-restore as renameObject, but the error text comes from
        // ddlFailureDetail.
        try {
            jdbcTemplate.execute((Connection con) -> {
                boolean prev = con.getAutoCommit();
                try {
                    con.setAutoCommit(true);
                    try (Statement st = con.createStatement()) {
                        st.executeUpdate(sql);
                    }
                } finally {
                    try {
                        con.setAutoCommit(prev);
                    } catch (SQLException ignored) {
                    }
                }
                return null;
            });
        } catch (Exception e) {
            throw new BusinessException("创建失败: " + ddlFailureDetail(e));
        }
    }

    /** 沿 cause 链向下找最深一层的 SQLException，拼出消息、SQLState 与错误码 */
    private String ddlFailureDetail(Exception e) {
        // The loop overwrites sqlEx each time, so the deepest SQLException in the chain wins, and
        // a cause pointing to itself ends the walk. Example: a wrapper around
        // SQLException("exists", "HY000", 42) gives 'exists [SQLState=HY000, errorCode=42]'; with
        // no state and code 0 only the message remains.
        SQLException sqlEx = null;
        for (Throwable cur = e; cur != null; cur = (cur.getCause() == cur ? null : cur.getCause())) {
            if (cur instanceof SQLException se) {
                sqlEx = se;
            }
        }
        if (sqlEx == null) {
            // Without any SQLException the top-level message is used, or the exception's simple
            // class name when that message is blank.
            String msg = e.getMessage();
            return msg != null && !msg.isBlank() ? msg.trim() : e.getClass().getSimpleName();
        }
        StringBuilder sb = new StringBuilder();
        String raw = sqlEx.getMessage();
        sb.append(raw != null && !raw.isBlank() ? raw.trim() : sqlEx.getClass().getSimpleName());
        String sqlState = sqlEx.getSQLState();
        int errorCode = sqlEx.getErrorCode();
        if ((sqlState != null && !sqlState.isBlank()) || errorCode != 0) {
            sb.append(" [");
            if (sqlState != null && !sqlState.isBlank()) {
                sb.append("SQLState=").append(sqlState);
                if (errorCode != 0) {
                    sb.append(", ");
                }
            }
            if (errorCode != 0) {
                sb.append("errorCode=").append(errorCode);
            }
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * Copies display fields only; the password is never copied into the VO.
     */
    private static com.elravik.vo.DataSourceVO toDataSourceVo(DataSource e) {
        if (e == null) {
            return null;
        }
        com.elravik.vo.DataSourceVO vo = new com.elravik.vo.DataSourceVO();
        vo.setId(e.getId());
        vo.setName(e.getName());
        vo.setDbType(e.getDbType());
        vo.setHost(e.getHost());
        vo.setPort(e.getPort());
        vo.setDatabaseName(e.getDatabaseName());
        vo.setUsername(e.getUsername());
        vo.setUrl(e.getUrl());
        vo.setDriverClass(e.getDriverClass());
        vo.setCreateTime(e.getCreateTime());
        vo.setUpdateTime(e.getUpdateTime());
        return vo;
    }

    /**
     * Used by the connection-based methods; it repeats the record lookup, type check and
     * decryption of jdbcTemplateOf and returns the pool DynamicDataSource gives for the
     * decrypted copy and the named database (null: the connection's own database).
     */
    private javax.sql.DataSource getDataSource(Long dataSourceId, String databaseName) throws SQLException {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        assertRelationalMetadataSupported(config);
        return DynamicDataSource.getDataSource(withDecryptedPassword(config), databaseName);
    }

    /**
     * 元数据工具只适用于 JDBC 关系型/兼容库；MongoDB、Redis、Kafka、Elasticsearch 等类型直接拒绝。
     */
    private void assertRelationalMetadataSupported(DataSource config) {
        // A null type normalises to an empty string, which is not in the refused set, so the check
        // passes.
        String dbType = normalizeDbTypeName(config.getDbType());
        if (!NON_RELATIONAL_METADATA_TYPES.contains(dbType)
                && !NON_RELATIONAL_METADATA_TYPES.contains(dbType.replace("_", ""))) {
            return;
        }
        throw new BusinessException(config.getDbType() + " 不支持关系型元数据工具，请使用对应的 NoSQL/Kafka 专用能力");
    }

    private String normalizeDbTypeName(String dbType) {
        // Example: ' mongodb-native ' becomes 'MONGODB_NATIVE'; spaces and hyphens both turn into
        // underscores.
        return dbType == null ? "" : dbType.trim().toUpperCase(Locale.ROOT).replace("-", "_").replace(" ", "_");
    }

    /**
     * copyProperties fills a fresh entity, and then only the copy's password is replaced, so the
     * mapper's object keeps its encrypted value.
     */
    private DataSource withDecryptedPassword(DataSource entity) {
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(entity, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(entity.getPassword()));
        return copy;
    }

    /**
     * Types whose column details come from getTableDetail per table rather than from one bulk
     * getColumns call.
     */
    private static boolean isDedicatedMetadataType(DbTypeEnum dbType) {
        return dbType == DbTypeEnum.IOTDB
                || dbType == DbTypeEnum.MANTICORE
                || dbType == DbTypeEnum.SPARK
                || dbType == DbTypeEnum.QUESTDB;
    }

    /**
     * GBase 8s shares the Informix catalog queries below.
     */
    static boolean isInformixFamily(DbTypeEnum dbType) {
        return dbType == DbTypeEnum.GBASE8S || dbType == DbTypeEnum.INFORMIX;
    }

    /**
     * Names are cast to LVARCHAR and aliased 'name', the column readInformixMetadataNames reads.
     */
    static final String INFORMIX_DATABASES_SQL =
            "SELECT CAST(name AS LVARCHAR) AS name FROM sysmaster:sysdatabases ORDER BY name";
    /**
     * tabid >= 100 leaves out the system catalog tables, and tabtype 'T' keeps ordinary tables.
     */
    static final String INFORMIX_TABLES_SQL =
            "SELECT CAST(tabname AS LVARCHAR) AS name FROM systables "
                    + "WHERE tabtype = 'T' AND tabid >= 100 ORDER BY tabname";
    /**
     * The same filter as the table query, but tabtype 'V' selects views.
     */
    static final String INFORMIX_VIEWS_SQL =
            "SELECT CAST(tabname AS LVARCHAR) AS name FROM systables "
                    + "WHERE tabtype = 'V' AND tabid >= 100 ORDER BY tabname";

    /**
     * Trims each name and drops null or blank ones; the statement and result set are closed here,
     * and the connection is left to the caller.
     */
    static List<String> readInformixMetadataNames(Connection connection, String sql) throws SQLException {
        List<String> names = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                String name = resultSet.getString("name");
                if (name != null && !name.isBlank()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    /**
     * Finds the 1-based index of a column whose label or name matches the expected label,
     * ignoring case and underscores; returns 0 when there is no match.
     */
    static int findColumnIgnoreCase(ResultSet resultSet, String expectedLabel) throws SQLException {
        // Null inputs or missing metadata give 0, the value callers treat as absent.
        if (resultSet == null || expectedLabel == null) {
            return 0;
        }
        ResultSetMetaData metadata = resultSet.getMetaData();
        if (metadata == null) {
            return 0;
        }
        int count = metadata.getColumnCount();
        // Underscores are removed on both sides and case is ignored, so 'IS_AUTOINCREMENT' also
        // matches 'isAutoIncrement'; the label is checked before the name.
        String normalizedExpected = expectedLabel.replace("_", "");
        for (int index = 1; index <= count; index++) {
            String label = metadata.getColumnLabel(index);
            String name = metadata.getColumnName(index);
            if ((label != null && normalizedExpected.equalsIgnoreCase(label.replace("_", "")))
                    || (name != null && normalizedExpected.equalsIgnoreCase(name.replace("_", "")))) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Closes result sets and connections while discarding close errors, so they cannot hide the
     * result or an exception already in flight; null is ignored.
     */
    private void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Used by getSchemas to decide whether a schema level exists for the type.
     */
    private DbTypeEnum.SchemaStrategy resolveStrategy(Long dataSourceId) {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        return DbTypeEnum.fromName(config.getDbType()).getSchemaStrategy();
    }

    /**
     * Compared after uppercasing, so case is ignored; null is never a system schema.
     */
    private boolean isOracleSystemSchema(String schema) {
        return schema != null && ORACLE_SYSTEM_SCHEMAS.contains(schema.toUpperCase());
    }

    /**
     * Compared after lowercasing; null is never a system schema.
     */
    private boolean isPgSystemSchema(String schema) {
        return schema != null && PG_SYSTEM_SCHEMAS.contains(schema.toLowerCase());
    }

    /**
     * 查询表的 CHECK 约束
     */
    List<TableVO.CheckConstraintVO> fetchCheckConstraints(Connection conn, String schema, String tableName, String dbProduct) throws SQLException {
        // Returns CHECK constraints by dialect, each marked enforced; products outside the MySQL
        // family, PostgreSQL family and SQL Server get an empty list. getTableDetail catches any
        // failure.
        List<TableVO.CheckConstraintVO> result = new ArrayList<>();
        if (dbProduct.contains("MYSQL") || dbProduct.contains("MARIADB")) {
            // MySQL: INFORMATION_SCHEMA.CHECK_CONSTRAINTS
            String sql = "SELECT cc.CONSTRAINT_NAME, cc.CHECK_CLAUSE " +
                    "FROM INFORMATION_SCHEMA.CHECK_CONSTRAINTS cc " +
                    "JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc " +
                    "ON cc.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA " +
                    "AND cc.CONSTRAINT_NAME = tc.CONSTRAINT_NAME " +
                    "WHERE tc.CONSTRAINT_SCHEMA = ? AND tc.TABLE_NAME = ? AND tc.CONSTRAINT_TYPE = 'CHECK'";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, schema);
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        TableVO.CheckConstraintVO vo = new TableVO.CheckConstraintVO();
                        vo.setConstraintName(rs.getString("CONSTRAINT_NAME"));
                        vo.setCheckClause(rs.getString("CHECK_CLAUSE"));
                        vo.setEnforced(true);
                        result.add(vo);
                    }
                }
            }
        } else if (dbProduct.contains("POSTGRE") || dbProduct.contains("OPENGAUSS") || dbProduct.contains("GAUSS") || dbProduct.contains("KINGBASE") || dbProduct.contains("COCKROACH")) {
            // pg_get_expr turns the stored constraint expression back into SQL text for its table;
            // contype 'c' selects CHECK constraints.
            String sql = "SELECT con.conname, pg_catalog.pg_get_expr(con.conbin, con.conrelid, false) AS expression " +
                    "FROM pg_catalog.pg_constraint con " +
                    "JOIN pg_catalog.pg_class cls ON cls.oid = con.conrelid " +
                    "JOIN pg_catalog.pg_namespace ns ON ns.oid = cls.relnamespace " +
                    "WHERE ns.nspname = ? AND cls.relname = ? AND con.contype = 'c' " +
                    "ORDER BY con.conname";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, schema);
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        TableVO.CheckConstraintVO vo = new TableVO.CheckConstraintVO();
                        vo.setConstraintName(rs.getString("conname"));
                        vo.setCheckClause(rs.getString("expression"));
                        vo.setEnforced(true);
                        result.add(vo);
                    }
                }
            }
        } else if (dbProduct.contains("SQL SERVER")) {
            // The SQL Server query filters by table and schema name (dbo when blank) and reads the
            // sys views of the connection's current database.
            String sql = "SELECT cc.name, cc.definition " +
                    "FROM sys.check_constraints cc " +
                    "JOIN sys.tables t ON cc.parent_object_id = t.object_id " +
                    "JOIN sys.schemas s ON t.schema_id = s.schema_id " +
                    "WHERE t.name = ? AND s.name = ?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, tableName);
                ps.setString(2, effectiveSqlServerSchema(schema));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        TableVO.CheckConstraintVO vo = new TableVO.CheckConstraintVO();
                        vo.setConstraintName(rs.getString("name"));
                        vo.setCheckClause(rs.getString("definition"));
                        vo.setEnforced(true);
                        result.add(vo);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Enrich indexes with PostgreSQL catalog metadata that JDBC getIndexInfo() does not
     * expose: full index definition, expression text and partial-index predicate.
     */
    void enrichPostgresIndexes(Connection conn, String schema, String tableName,
                               List<TableVO.IndexVO> indices, Set<String> primaryKeyNames) throws SQLException {
        // Merges by index name into the JDBC list. Indexes already there get unique, primary,
        // definition, expression and predicate overwritten from pg_index. Indexes missing from the
        // list are appended with no column names.
        String sql = "SELECT idx.relname AS index_name, ix.indisunique AS is_unique, ix.indisprimary AS is_primary, "
                + "pg_catalog.pg_get_indexdef(ix.indexrelid, 0, false) AS raw_definition, "
                + "pg_catalog.pg_get_expr(ix.indexprs, ix.indrelid, false) AS expression, "
                + "pg_catalog.pg_get_expr(ix.indpred, ix.indrelid, false) AS predicate "
                + "FROM pg_catalog.pg_index ix "
                + "JOIN pg_catalog.pg_class tbl ON tbl.oid = ix.indrelid "
                + "JOIN pg_catalog.pg_namespace ns ON ns.oid = tbl.relnamespace "
                + "JOIN pg_catalog.pg_class idx ON idx.oid = ix.indexrelid "
                + "WHERE ns.nspname = ? AND tbl.relname = ? "
                + "ORDER BY idx.relname";

        // Keys map to the IndexVO objects already in indices, so updates made through the map are
        // seen by the caller's list.
        Map<String, TableVO.IndexVO> byName = new LinkedHashMap<>();
        for (TableVO.IndexVO index : indices) {
            if (index.getIndexName() != null) {
                byName.put(index.getIndexName(), index);
            }
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String indexName = rs.getString("index_name");
                    if (indexName == null) continue;
                    TableVO.IndexVO index = byName.get(indexName);
                    if (index == null) {
                        index = new TableVO.IndexVO();
                        index.setIndexName(indexName);
                        index.setColumnNames(new ArrayList<>());
                        indices.add(index);
                        byName.put(indexName, index);
                    }
                    index.setUnique(rs.getBoolean("is_unique"));
                    // An index is primary if pg_index says so or if its name matches a PK_NAME
                    // from getPrimaryKeys.
                    index.setPrimaryKey(rs.getBoolean("is_primary") || isPrimaryKeyIndex(indexName, primaryKeyNames));
                    index.setRawDefinition(rs.getString("raw_definition"));
                    index.setExpression(rs.getString("expression"));
                    index.setPredicate(rs.getString("predicate"));
                }
            }
        }
    }

    /**
     * Logs the kind, id, sanitised names, the exception's simple class name and SQLState; the
     * exception message is left out.
     */
    void logMetadataWarning(String metadataKind, Long dataSourceId, String schema, String tableName, Exception error) {
        String sqlState = error instanceof SQLException sqlException ? sqlException.getSQLState() : null;
        log.warn("[metadata] {} unavailable dataSourceId={} schema={} table={} errorType={} sqlState={}",
                metadataKind,
                dataSourceId,
                safeLogIdentifier(schema),
                safeLogIdentifier(tableName),
                error.getClass().getSimpleName(),
                sqlState);
    }

    /**
     * CR, LF and tab become spaces so a name cannot split the log line, and anything past 128
     * characters is cut off.
     */
    private String safeLogIdentifier(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
        return normalized.length() <= 128 ? normalized : normalized.substring(0, 128);
    }

    /**
     * Case-insensitive match of the index name against non-blank PK_NAME values; e.g. 'ORDERS_PK'
     * matches 'orders_pk'. Blank names or an empty set give false.
     */
    static boolean isPrimaryKeyIndex(String indexName, Set<String> primaryKeyNames) {
        return StringUtils.hasText(indexName)
                && primaryKeyNames != null
                && !primaryKeyNames.isEmpty()
                && primaryKeyNames.stream()
                .filter(StringUtils::hasText)
                .anyMatch(primaryKeyName -> primaryKeyName.equalsIgnoreCase(indexName));
    }

    /**
     * 转义 MySQL LIKE 通配符与单引号：’_’ 匹配任意单字符，’%’ 匹配任意多字符，
     * 表名中含这两个字符时需转义，否则 SHOW TRIGGERS / SHOW TABLE STATUS 会误匹配其它表。
     */
    String escapeMysqlLike(String s) {
        // Backslash is escaped first so the escapes added next are not doubled; e.g. my_t%1
        // becomes my\_t\%1 and o'k becomes o''k. null becomes an empty string.
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%").replace("'", "''");
    }

    /**
     * 查询表的触发器（含定义）
     */
    List<TableVO.TriggerVO> fetchTriggers(Connection conn, String schema, String tableName, String dbProduct,
                                          org.springframework.jdbc.core.JdbcTemplate jdbcTemplate) throws SQLException {
        // Returns per-table trigger details for the MySQL family, PostgreSQL family and SQLite;
        // other products get an empty list.
        List<TableVO.TriggerVO> result = new ArrayList<>();
        if (dbProduct.contains("MYSQL") || dbProduct.contains("MARIADB")) {
            // The schema is backtick-quoted with inner backticks doubled, and the table becomes an
            // escaped LIKE pattern; MySQL triggers are always reported as ENABLED.
            String sql = "SHOW TRIGGERS FROM `" + String.valueOf(schema).replace("`", "``") + "` LIKE '" + escapeMysqlLike(tableName) + "'";
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(sql)) {
                while (rs.next()) {
                    TableVO.TriggerVO vo = new TableVO.TriggerVO();
                    vo.setTriggerName(rs.getString("Trigger"));
                    vo.setEvent(rs.getString("Event"));
                    vo.setTiming(rs.getString("Timing"));
                    vo.setBody(rs.getString("Statement"));
                    vo.setStatus("ENABLED");
                    result.add(vo);
                }
            }
        } else if (dbProduct.contains("POSTGRE") || dbProduct.contains("OPENGAUSS") || dbProduct.contains("GAUSS") || dbProduct.contains("KINGBASE") || dbProduct.contains("COCKROACH")) {
            // A blank schema falls back to 'public'.
            String effectiveSchema = StringUtils.hasText(schema) ? schema : "public";
            // A tgenabled value of 'D' marks a disabled trigger; every other value is reported as
            // ENABLED.
            String sql = "SELECT t.tgname, pg_catalog.pg_get_triggerdef(t.oid) AS def, " +
                    "(t.tgenabled = 'D') AS disabled " +
                    "FROM pg_catalog.pg_trigger t " +
                    "JOIN pg_catalog.pg_class c ON t.tgrelid = c.oid " +
                    "JOIN pg_catalog.pg_namespace n ON c.relnamespace = n.oid " +
                    "WHERE n.nspname = ? AND c.relname = ? AND NOT t.tgisinternal " +
                    "ORDER BY t.tgname";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, effectiveSchema);
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        TableVO.TriggerVO vo = new TableVO.TriggerVO();
                        vo.setTriggerName(rs.getString("tgname"));
                        String def = rs.getString("def");
                        vo.setBody(def);
                        if (def != null) {
                            // Timing and event come from the first keyword found in the
                            // pg_get_triggerdef text; a trigger on INSERT OR UPDATE is reported as
                            // INSERT.
                            String upper = def.toUpperCase();
                            if (upper.contains(" BEFORE ")) vo.setTiming("BEFORE");
                            else if (upper.contains(" AFTER ")) vo.setTiming("AFTER");
                            else if (upper.contains(" INSTEAD OF ")) vo.setTiming("INSTEAD OF");
                            else vo.setTiming("");
                            if (upper.contains(" INSERT ")) vo.setEvent("INSERT");
                            else if (upper.contains(" UPDATE ")) vo.setEvent("UPDATE");
                            else if (upper.contains(" DELETE ")) vo.setEvent("DELETE");
                            else vo.setEvent("");
                        }
                        boolean disabled = rs.getBoolean("disabled");
                        vo.setStatus(disabled ? "DISABLED" : "ENABLED");
                        result.add(vo);
                    }
                }
            }
        } else if (dbProduct.contains("SQLITE")) {
            String sql = "SELECT name, sql FROM sqlite_master WHERE type = 'trigger' AND tbl_name = ? ORDER BY name";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        TableVO.TriggerVO vo = new TableVO.TriggerVO();
                        vo.setTriggerName(rs.getString("name"));
                        String def = rs.getString("sql");
                        vo.setBody(def);
                        if (def != null) {
                            // Whitespace is collapsed and the text padded with spaces so keywords
                            // at the ends or after newlines pass the space-delimited tests; e.g.
                            // 'CREATE TRIGGER t AFTER\nDELETE ON x' yields AFTER and DELETE.
                            String normalized = " " + def.toUpperCase(java.util.Locale.ROOT).replaceAll("\\s+", " ") + " ";
                            if (normalized.contains(" BEFORE ")) vo.setTiming("BEFORE");
                            else if (normalized.contains(" AFTER ")) vo.setTiming("AFTER");
                            else if (normalized.contains(" INSTEAD OF ")) vo.setTiming("INSTEAD OF");
                            else vo.setTiming("");
                            if (normalized.contains(" INSERT ")) vo.setEvent("INSERT");
                            else if (normalized.contains(" UPDATE ")) vo.setEvent("UPDATE");
                            else if (normalized.contains(" DELETE ")) vo.setEvent("DELETE");
                            else vo.setEvent("");
                        }
                        // SQLite keeps no enabled state here, so every trigger is reported as
                        // ENABLED.
                        vo.setStatus("ENABLED");
                        result.add(vo);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 查询表选项（MySQL：存储引擎、字符集、排序规则；PostgreSQL 系：表空间、填充因子）
     */
    private TableVO.TableOptionsVO fetchTableOptions(Connection conn, String schema, String tableName, String dbProduct) throws SQLException {
        // MySQL reads the first row of SHOW TABLE STATUS; the PostgreSQL family looks the table up
        // by schema and name in pg_class and takes the first row. Other products return an empty options
        // object.
        TableVO.TableOptionsVO opts = new TableVO.TableOptionsVO();
        if (dbProduct.contains("MYSQL") || dbProduct.contains("MARIADB")) {
            String sql = "SHOW TABLE STATUS FROM `" + String.valueOf(schema).replace("`", "``") + "` LIKE '" + escapeMysqlLike(tableName) + "'";
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(sql)) {
                if (rs.next()) {
                    opts.setEngine(rs.getString("Engine"));
                    String collation = rs.getString("Collation");
                    opts.setCollation(collation);
                    // The character set is derived from the collation name instead of being read
                    // separately.
                    opts.setCharset(extractMysqlCharset(collation));
                }
            }
        } else if (dbProduct.contains("POSTGRE") || dbProduct.contains("OPENGAUSS") || dbProduct.contains("GAUSS") || dbProduct.contains("KINGBASE") || dbProduct.contains("COCKROACH")) {
            // 查询表空间和填充因子
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT ts.spcname, array_to_string(c.reloptions, ',') " +
                            "FROM pg_class c " +
                            "JOIN pg_namespace n ON n.oid = c.relnamespace " +
                            "LEFT JOIN pg_tablespace ts ON c.reltablespace = ts.oid " +
                            "WHERE n.nspname = ? AND c.relname = ?")) {
                ps.setString(1, StringUtils.hasText(schema) ? schema : "public");
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        opts.setTablespace(rs.getString("spcname"));
                        String relopts = rs.getString(2);
                        if (relopts != null) {
                            // reloptions are joined with commas and scanned for fillfactor; e.g.
                            // 'fillfactor=70,autovacuum_enabled=false' sets '70'. spcname is null
                            // for the default tablespace because reltablespace 0 matches no row.
                            for (String opt : relopts.split(",")) {
                                if (opt.startsWith("fillfactor=")) {
                                    opts.setFillfactor(opt.substring("fillfactor=".length()));
                                }
                            }
                        }
                    }
                }
            }
        }
        return opts;
    }

    /**
     * The character set is the collation prefix before the first underscore: 'utf8mb4_unicode_ci'
     * gives 'utf8mb4'. With no underscore the whole string is returned; blank gives null.
     */
    private String extractMysqlCharset(String collation) {
        if (collation == null || collation.isBlank()) return null;
        int first = collation.indexOf('_');
        return first > 0 ? collation.substring(0, first) : collation;
    }

    /**
     * Includes OceanBase, unlike the MySQL branches of the listing and trigger methods.
     */
    private boolean isMySqlProduct(String dbProduct) {
        return dbProduct != null && (dbProduct.contains("MYSQL") || dbProduct.contains("MARIADB") || dbProduct.contains("OCEANBASE"));
    }

    private boolean isOracleProduct(String dbProduct) {
        return dbProduct != null && dbProduct.contains("ORACLE");
    }

    /**
     * 使用 information_schema.COLUMNS 补齐 MySQL 字段注释，ENUM / SET 字段类型带上取值（COLUMN_TYPE）。
     */
    private void applyMysqlColumnComments(Connection conn, String catalog, String tableName, List<TableVO.ColumnVO> columns) throws SQLException {
        // Skips the query when the catalog or table is blank or there are no columns to update.
        if (!StringUtils.hasText(catalog) || !StringUtils.hasText(tableName) || columns == null || columns.isEmpty()) {
            return;
        }
        String sql = """
                SELECT COLUMN_NAME, COLUMN_COMMENT, COLUMN_TYPE
                FROM information_schema.COLUMNS
                WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?
                """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, catalog);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String columnName = rs.getString("COLUMN_NAME");
                    String comment = rs.getString("COLUMN_COMMENT");
                    for (TableVO.ColumnVO column : columns) {
                        // COLUMN_COMMENT replaces the REMARKS from getColumns by exact name match,
                        // even when it is an empty string.
                        if (columnName.equals(column.getColumnName())) {
                            column.setColumnComment(comment);
                            if (column.getDataType().matches("(?i)ENUM|SET")) column.setDataType(rs.getString("COLUMN_TYPE"));
                            break;
                        }
                    }
                }
            }
        }
    }

    private boolean isSqlServerProduct(String dbProduct) {
        return dbProduct != null && dbProduct.contains("SQL SERVER");
    }

    /**
     * 使用 {@code sys.extended_properties} 补齐 SQL Server 表注释和字段注释。
     * <p>
     * 只读取名称为 {@code MS_Description} 的扩展属性，minor_id 为 0 表示表注释，否则对应列 id。
     * 注释查询失败时忽略。
     */
    void applySqlServerComments(Connection conn, String catalog, String schemaName, String tableName, TableVO table, List<TableVO.ColumnVO> columns) throws SQLException {
        if (!StringUtils.hasText(tableName)) {
            return;
        }
        // %1$s puts the same catalog prefix in front of every sys view; class 1 selects properties
        // on objects and their columns.
        String prefix = sqlServerCatalogPrefix(catalog);
        String sql = """
                SELECT p.minor_id AS MINOR_ID,
                       c.name      AS COLUMN_NAME,
                       CAST(p.value AS NVARCHAR(MAX)) AS COMMENTS
                FROM %1$ssys.extended_properties p
                JOIN %1$ssys.tables t ON t.object_id = p.major_id
                JOIN %1$ssys.schemas s ON s.schema_id = t.schema_id
                LEFT JOIN %1$ssys.columns c ON c.object_id = p.major_id AND c.column_id = p.minor_id
                WHERE p.class = 1 AND p.name = 'MS_Description'
                  AND t.name = ?
                  AND s.name = ?
                """.formatted(prefix);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, tableName);
            ps.setString(2, effectiveSqlServerSchema(schemaName));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String comment = rs.getString("COMMENTS");
                    // Other rows go to the column found by the LEFT JOIN; rows whose column does
                    // not match any ColumnVO are skipped.
                    if (rs.getInt("MINOR_ID") == 0) {
                        table.setTableComment(comment);
                        continue;
                    }
                    String columnName = rs.getString("COLUMN_NAME");
                    if (columnName == null || columns == null) {
                        continue;
                    }
                    for (TableVO.ColumnVO column : columns) {
                        if (columnName.equals(column.getColumnName())) {
                            column.setColumnComment(comment);
                            break;
                        }
                    }
                }
            }
        } catch (SQLException ignored) {
            // 注释只是附加信息，查询失败时忽略
        }
    }

    /**
     * 使用 Oracle 的 ALL_TAB_COMMENTS 和 ALL_COL_COMMENTS 补齐表注释和字段注释（owner 与表名按大写匹配）。
     */
    private void applyOracleComments(Connection conn, String schemaName, String databaseName, String tableName, TableVO table, List<TableVO.ColumnVO> columns) throws SQLException {
        if (!StringUtils.hasText(tableName)) {
            return;
        }
        // The owner comes from the schema, then the database name, then the session user, always
        // uppercased.
        String owner = resolveOracleOwner(conn, schemaName, databaseName);
        String upperTableName = tableName.toUpperCase(Locale.ROOT);
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT COMMENTS
                FROM ALL_TAB_COMMENTS
                WHERE OWNER = ? AND TABLE_NAME = ?
                """)) {
            ps.setString(1, owner);
            ps.setString(2, upperTableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Whatever the row holds, including null, replaces the comment found earlier
                    // through REMARKS.
                    table.setTableComment(rs.getString("COMMENTS"));
                }
            }
        }
        if (columns == null || columns.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT COLUMN_NAME, COMMENTS
                FROM ALL_COL_COMMENTS
                WHERE OWNER = ? AND TABLE_NAME = ?
                """)) {
            ps.setString(1, owner);
            ps.setString(2, upperTableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String columnName = rs.getString("COLUMN_NAME");
                    String comment = rs.getString("COMMENTS");
                    for (TableVO.ColumnVO column : columns) {
                        // Column names are matched ignoring case, because the catalog stores them
                        // uppercased.
                        if (columnName.equalsIgnoreCase(column.getColumnName())) {
                            column.setColumnComment(comment);
                            break;
                        }
                    }
                }
            }
        }
    }

    private String resolveOracleOwner(Connection conn, String schemaName, String databaseName) throws SQLException {
        // Example: no schema and database 'hr' gives 'HR'; with neither given, SELECT USER FROM
        // DUAL supplies the owner, and no row gives an empty string.
        String owner = schemaName;
        if (!StringUtils.hasText(owner)) {
            owner = databaseName;
        }
        if (!StringUtils.hasText(owner)) {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT USER FROM DUAL")) {
                if (rs.next()) {
                    owner = rs.getString(1);
                }
            }
        }
        return owner == null ? "" : owner.toUpperCase(Locale.ROOT);
    }

    /**
     * Catalog and schema arguments passed directly to DatabaseMetaData calls; null means that
     * level does not narrow the search.
     */
    private record MetadataScope(String catalog, String schema) {
    }

    /**
     * Both collaborators are required; the SQL analyzer field is created here instead of being
     * injected.
     */
    public MetadataServiceImpl(final DataSourceMapper dataSourceMapper, final DataSourcePasswordCrypto passwordCrypto) {
        this.dataSourceMapper = dataSourceMapper;
        this.passwordCrypto = passwordCrypto;
    }

}
