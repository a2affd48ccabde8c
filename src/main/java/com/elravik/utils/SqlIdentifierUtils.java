/*
 * Wraps table and column names in the quoting style of a database type. SQL Server-family types
 * get square brackets, types in DOUBLE_QUOTE get double quotes (uppercased for UPPER_CASE_DB types
 * when asked), and all others get backticks. The type string is first normalized through
 * DbTypeEnum.fromName, or plainly uppercased when that throws IllegalArgumentException. Quote
 * characters inside the name are escaped by doubling them.
 */
package com.elravik.utils;

import com.elravik.enums.DbTypeEnum;

import java.util.Set;

/**
 * SQL 标识符引用工具类
 * 根据数据库类型为表名、字段名添加引号包裹。
 */
public final class SqlIdentifierUtils {

    private SqlIdentifierUtils() {}

    /** 使用双引号引用标识符的数据库类型集合 */
    private static final Set<String> DOUBLE_QUOTE = Set.of(
            // 主流 PostgreSQL 协议数据库
            "POSTGRESQL", "GREENPLUM", "OPENGAUSS", "GAUSSDB", "KINGBASE",
            "KINGBASE_ES", "SUNDB", "COCKROACHDB", "REDSHIFT", "CLOUDBERRY", "KWDB",
            "QUESTDB", "DUCKDB", "YUGABYTEDB", "ALLOYDB", "HIGHGO", "VASTBASE",
            "VERTICA", "TIMESCALEDB", "EDB", "NEON", "SUPABASE", "RISINGWAVE",
            "MATERIALIZE", "CRATEDB", "AURORA_POSTGRESQL", "STARBURST",
            // Oracle 系数据库
            "ORACLE", "DM", "GBASE8S", "INFORMIX", "OCEANBASE_ORACLE",
            "ORACLE_AUTONOMOUS", "XUGUDB", "DB2", "H2",
            // 国际主流数仓 / OLAP 引擎
            "SNOWFLAKE", "SAP_HANA", "FIREBIRD", "TERADATA", "EXASOL",
            // 联邦查询 / 搜索引擎
            "TRINO", "PRESTO", "ELASTICSEARCH", "APACHE_KYLIN",
            // 兜底：未知类型默认双引号
            "UNKNOWN"
    );

    /** 需要转大写标识符的数据库类型 */
    private static final Set<String> UPPER_CASE_DB = Set.of(
            "ORACLE", "DM", "DB2", "H2", "OCEANBASE_ORACLE", "ORACLE_AUTONOMOUS",
            "XUGUDB", "SNOWFLAKE", "SAP_HANA", "FIREBIRD", "TERADATA", "EXASOL"
    );

    /**
     * 根据数据库类型为标识符添加正确的引号包裹（默认转大写）
     *
     * @param name   原始标识符（表名/字段名）
     * @param dbType 数据库类型
     * @return 处理后的标识符（已加引号）
     */
    public static String quoteId(String name, String dbType) {
        // Delegates with uppercasing on, so by default names for the UPPER_CASE_DB types are
        // uppercased.
        return quoteId(name, dbType, true);
    }

    /**
     * 根据数据库类型为标识符添加正确的引号包裹
     *
     * @param name         原始标识符（表名/字段名）
     * @param dbType       数据库类型
     * @param upperCaseIds 是否对需要的数据库转大写
     * @return 处理后的标识符（已加引号）
     */
    public static String quoteId(String name, String dbType, boolean upperCaseIds) {
        // A null name or type returns the name unchanged and unquoted.
        if (name == null || dbType == null) return name;
        String upper = normalizeDbType(dbType);
        // IoTDB names that contain a dot are returned raw rather than wrapped as one identifier.
        if ("IOTDB".equals(upper) && name.indexOf('.') >= 0) return name;
        if ("SQLSERVER".equals(upper) || "SYBASE".equals(upper)
                || "AZURE_SQL".equals(upper) || "AZURE_SYNAPSE".equals(upper)
                || "BABELFISH".equals(upper)) {
            // Example: a]b becomes [a]]b].
            return "[" + name.replace("]", "]]") + "]";
        }
        if (DOUBLE_QUOTE.contains(upper)) {
            // Example: for ORACLE with upperCaseIds on, my"col becomes "MY""COL", while POSTGRESQL
            // keeps the original case.
            String n = (upperCaseIds && UPPER_CASE_DB.contains(upper)) ? name.toUpperCase() : name;
            return "\"" + n.replace("\"", "\"\"") + "\"";
        }
        // Any type not matched above gets backticks, including an unlisted type that does not
        // normalize to UNKNOWN. Example: a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    private static String normalizeDbType(String dbType) {
        // The name that fromName returns is used for the set lookups. Strings it rejects are only
        // uppercased.
        try { return DbTypeEnum.fromName(dbType).name(); }
        catch (IllegalArgumentException e) { return dbType.toUpperCase(); }
    }
}
