/*
 * Builds and runs session-level SQL that points a JDBC connection at a given database or schema,
 * chosen by database type. buildContextSwitchSql only produces the statement (or null when no
 * switch applies). switchContext runs that statement once on a template. onContext wraps a pool so
 * that every connection it lends is switched when borrowed and switched back when closed. The
 * class holds no state besides its logger.
 */
package com.elravik.common;

import com.elravik.enums.DbTypeEnum;
import com.elravik.utils.SqlIdentifierUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * 按数据库类型、schemaStrategy 以及 database/schema 选择合适的上下文切换 SQL。
 * <p>拼 SQL 的逻辑与执行分离：{@link #buildContextSwitchSql} 只生成 SQL，{@link #switchContext} 负责执行。
 */
public final class DbContextSwitcher {

    private static final Logger log = LoggerFactory.getLogger(DbContextSwitcher.class);

    private DbContextSwitcher() {}

    public static void switchContext(JdbcTemplate jdbc,
                                     String dbType,
                                     String databaseName,
                                     String schemaName) {
        String sql = buildContextSwitchSql(dbType, databaseName, schemaName);
        // A null statement means this type or input needs no switch, so nothing is executed.
        if (sql != null) {
            try {
                jdbc.execute(sql);
            } catch (Exception e) {
                log.warn("Failed to switch context: {}", e.getMessage());
                throw e;
            }
        }
    }

    /** 生成上下文切换 SQL；无需切换或无法切换时返回 null。规则如下：
     * <ul>
     *   <li>未知类型、IoTDB / QuestDB / Manticore / Trino / Starburst、FLAT：不生成 SQL</li>
     *   <li>Spark、CATALOG_ONLY：databaseName 非空时 USE database</li>
     *   <li>CATALOG_THEN_SCHEMA：SQL Server/Azure SQL/Azure Synapse/Babelfish 走 USE database；H2 走 SET SCHEMA；DB2 走 SET CURRENT SCHEMA；BigQuery 不生成；其余走 SET search_path</li>
     *   <li>SCHEMA_ONLY：DM 走 SET SCHEMA；Informix/GBase8s 不生成；其余走 ALTER SESSION SET CURRENT_SCHEMA</li>
     * </ul>
     * 除 SQL Server 系列和默认的 search_path 外，schemaName 为空时回退到 databaseName。
     */
    public static String buildContextSwitchSql(String dbType, String databaseName, String schemaName) {
        DbTypeEnum dbEnum;
        try {
            // Unrecognised type names give null instead of an error, so callers simply skip the
            // switch.
            dbEnum = DbTypeEnum.fromName(dbType);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        // 以下类型不生成会话级切换 SQL
        if (dbEnum == DbTypeEnum.IOTDB) {
            return null;
        }
        if (dbEnum == DbTypeEnum.QUESTDB || dbEnum == DbTypeEnum.MANTICORE || dbEnum == DbTypeEnum.TRINO
                || dbEnum == DbTypeEnum.STARBURST) {
            return null;
        }
        // Spark is handled before the strategy switch and passes a trimmed name to quoteId. The
        // CATALOG_ONLY branch below passes the name untrimmed.
        if (dbEnum == DbTypeEnum.SPARK) {
            return hasText(databaseName)
                    ? "USE " + SqlIdentifierUtils.quoteId(databaseName.trim(), dbType)
                    : null;
        }
        // A switch expression over the enum without a default must cover every constant, so adding
        // a strategy forces a new case here.
        return switch (dbEnum.getSchemaStrategy()) {
            case FLAT -> null;
            case CATALOG_ONLY -> hasText(databaseName)
                    ? "USE " + SqlIdentifierUtils.quoteId(databaseName, dbType)
                    : null;
            case CATALOG_THEN_SCHEMA -> buildCatalogThenSchemaSql(dbEnum, dbType, databaseName, schemaName);
            case SCHEMA_ONLY -> buildSchemaOnlySql(dbEnum, dbType, databaseName, schemaName);
        };
    }

    private static String buildCatalogThenSchemaSql(DbTypeEnum dbEnum, String dbType, String databaseName, String schemaName) {
        // SQL Server 系列用 USE database 切换
        if (dbEnum == DbTypeEnum.SQLSERVER
                || dbEnum == DbTypeEnum.AZURE_SQL
                || dbEnum == DbTypeEnum.AZURE_SYNAPSE
                || dbEnum == DbTypeEnum.BABELFISH) {
            // This branch ignores schemaName entirely; with no databaseName it returns null even
            // if a schema was given.
            return hasText(databaseName)
                    ? "USE " + SqlIdentifierUtils.quoteId(databaseName, dbType)
                    : null;
        }
        // Example: databaseName "app" with no schema gives SET SCHEMA on "app" for H2 and DB2, but
        // null in the default search_path branch, which reads schemaName only.
        String fallbackSchema = hasText(schemaName) ? schemaName : databaseName;
        return switch (dbEnum) {
            case H2 -> hasText(fallbackSchema)
                    ? "SET SCHEMA " + SqlIdentifierUtils.quoteId(fallbackSchema, dbType)
                    : null;
            case DB2 -> hasText(fallbackSchema)
                    ? "SET CURRENT SCHEMA " + SqlIdentifierUtils.quoteId(fallbackSchema, dbType)
                    : null;
            case BIGQUERY -> null;
            default -> hasText(schemaName)
                    ? "SET search_path TO " + SqlIdentifierUtils.quoteId(schemaName, dbType)
                    : null;
        };
    }

    private static String buildSchemaOnlySql(DbTypeEnum dbEnum, String dbType, String databaseName, String schemaName) {
        // DM 用 SET SCHEMA，Informix/GBase8s 不切换，其余用 ALTER SESSION SET CURRENT_SCHEMA
        String targetSchema = hasText(schemaName) ? schemaName : databaseName;
        if (!hasText(targetSchema)) {
            return null;
        }
        return switch (dbEnum) {
            case DM -> "SET SCHEMA " + SqlIdentifierUtils.quoteId(targetSchema, dbType);
            case INFORMIX -> null;
            case GBASE8S -> null;
            default -> "ALTER SESSION SET CURRENT_SCHEMA = " + SqlIdentifierUtils.quoteId(targetSchema, dbType);
        };
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * 返回切换到 databaseName/schemaName 的 JdbcTemplate：每次从 pool 借出连接先切换，归还前把 schema 恢复原状
     * （search_path 恢复为会话默认值），池中连接不会停留在别的 schema；无需切换时返回 pool 本身。
     * 库不恢复，所以 pool 须是该库自己的连接池（DynamicDataSource.getJdbcTemplate(ds, databaseName)）。
     */
    public static JdbcTemplate onContext(JdbcTemplate pool, String dbType, String databaseName, String schemaName) {
        // If the target needs no switch, the original pool is returned and no wrapping happens.
        String sql = buildContextSwitchSql(dbType, databaseName, schemaName);
        if (sql == null) {
            return pool;
        }
        // A probe with no database and the placeholder schema "_" reveals which schema-level
        // statement this type uses, if any. A null result, for example for CATALOG_ONLY or the SQL
        // Server family, means there is no schema to restore on close.
        String schemaSwitch = buildContextSwitchSql(dbType, null, "_");
        return new JdbcTemplate(new DelegatingDataSource(Objects.requireNonNull(pool.getDataSource())) {
            @Override
            public Connection getConnection() throws SQLException {
                Connection con = super.getConnection();
                String restore;
                try (Statement st = con.createStatement()) {
                    // Restore SQL is worked out before the switch runs, so con.getSchema() still
                    // returns the connection's original schema. search_path types reset to DEFAULT
                    // instead. If getSchema() is blank, the rebuilt statement is null and nothing
                    // is restored.
                    restore = schemaSwitch == null ? null : schemaSwitch.startsWith("SET search_path")
                            ? "SET search_path TO DEFAULT" : buildContextSwitchSql(dbType, null, con.getSchema());
                    st.execute(sql);
                } catch (SQLException | RuntimeException e) {
                    // On a failed switch the connection is closed right away so it goes back to
                    // the pool instead of leaking, then the error is rethrown.
                    con.close();
                    throw e;
                }
                // The proxy intercepts only close(), to run the restore first; every other call
                // goes straight to the real connection.
                return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                        new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                            // An already-closed connection is not restored. A restore that fails
                            // is only logged, and close still goes ahead.
                            if ("close".equals(method.getName()) && restore != null && !con.isClosed()) {
                                try (Statement st = con.createStatement()) {
                                    st.execute(restore);
                                } catch (SQLException e) {
                                    log.warn("Failed to restore schema: {}", e.getMessage());
                                }
                            }
                            try {
                                return method.invoke(con, args);
                            } catch (InvocationTargetException e) {
                                // Unwraps the reflection wrapper so callers get the connection's
                                // own exception, such as SQLException.
                                throw e.getTargetException();
                            }
                        });
            }
        });
    }

    // 两参便捷方法，只切换 schema
    public static void switchSchema(JdbcTemplate jdbc, String dbType, String schemaName) {
        // With no database name, the SQL Server family and CATALOG_ONLY types produce no SQL, so
        // this call does nothing for them.
        switchContext(jdbc, dbType, null, schemaName);
    }
}
