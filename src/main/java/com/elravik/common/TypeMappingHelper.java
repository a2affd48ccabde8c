/*
 * Translates a column type name from a source database into a type for the target database's
 * CREATE TABLE, with an optional warning. mapType normalizes the text to a bare upper-case name
 * and resolves it to one of the KINDS categories, using the KIND alias table plus a few
 * per-dialect rules. It then looks that category up in the TARGET row of the target family.
 * Unsigned integers and same-family migrations are handled before that lookup. Both tables are
 * filled once by the static initializer and only read afterwards.
 */
package com.elravik.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 跨数据库字段类型映射助手
 *
 * <p>把源库的字段类型翻译成目标库 CREATE TABLE 可用的类型名。
 * 返回不带长度的类型名时由调用方追加 (n) / (p,s)；长度固定的类型直接带括号返回（如 NUMBER(10)）。
 * 同一数据库家族或无法识别的类型原样返回；映射存在语义损失时给出 warning，兼容映射 warning 为 null。
 */
public final class TypeMappingHelper {

    private TypeMappingHelper() {}

    /** 单个字段类型的映射结果 */
    public static class TypeMappingResult {
        private final String targetType;
        private final String warning;

        public TypeMappingResult(String targetType, String warning) {
            this.targetType = targetType;
            this.warning = warning;
        }

        public String getTargetType() { return targetType; }

        public String getWarning() { return warning; }
    }

    // 数据库家族
    private static final String MYSQL = "MYSQL", PG = "PG", ORACLE = "ORACLE", SQLSERVER = "SQLSERVER",
            SQLITE = "SQLITE", CLICKHOUSE = "CLICKHOUSE", GENERIC = "GENERIC";

    /** 源类型别名 → 归一化类别 */
    private static final Map<String, String> KIND = new HashMap<>();
    /** 目标家族 → 类别 → 目标类型 */
    private static final Map<String, Map<String, String>> TARGET = new HashMap<>();

    /**
     * Fixes the column order of every target() row: the i-th type given to target() becomes the
     * mapping for KINDS[i]. A new kind therefore needs an entry at the same position in all seven
     * rows. It sits above the static block because static initializers run in textual order and
     * target() reads it.
     */
    private static final String[] KINDS = {"BOOL", "BIT", "TINYINT", "SMALLINT", "MEDIUMINT", "INT", "BIGINT",
            "DECIMAL", "FLOAT", "DOUBLE", "CHAR", "NCHAR", "VARCHAR", "NVARCHAR", "TEXT", "CLOB",
            "BINARY", "VARBINARY", "BLOB", "DATE", "TIME", "DATETIME", "TIMESTAMPTZ", "YEAR",
            "JSON", "UUID", "XML", "ENUM", "SET", "MONEY", "INTERVAL"};

    static {
        // Names must be in the normalized bare form that mapType produces: upper case, single
        // spaces, and no parentheses or UNSIGNED. A name listed under two kinds would keep the
        // later one.
        alias("BOOL", "BOOL", "BOOLEAN");
        alias("BIT", "BIT");
        alias("TINYINT", "TINYINT", "INT1");
        alias("SMALLINT", "SMALLINT", "INT2", "SMALLSERIAL", "SERIAL2");
        alias("MEDIUMINT", "MEDIUMINT", "INT3");
        alias("INT", "INT", "INTEGER", "INT4", "SERIAL", "SERIAL4");
        alias("BIGINT", "BIGINT", "INT8", "BIGSERIAL", "SERIAL8");
        alias("DECIMAL", "DECIMAL", "NUMERIC", "NUMBER", "DEC", "FIXED");
        alias("FLOAT", "FLOAT", "REAL", "FLOAT4", "BINARY_FLOAT", "FLOAT32");
        alias("DOUBLE", "DOUBLE", "DOUBLE PRECISION", "FLOAT8", "BINARY_DOUBLE", "FLOAT64");
        alias("CHAR", "CHAR", "CHARACTER", "BPCHAR");
        alias("NCHAR", "NCHAR", "NATIONAL CHAR");
        alias("VARCHAR", "VARCHAR", "CHARACTER VARYING", "VARCHAR2", "VARCHAR_IGNORECASE");
        alias("NVARCHAR", "NVARCHAR", "NVARCHAR2", "NATIONAL VARCHAR");
        alias("TEXT", "TEXT", "TINYTEXT", "MEDIUMTEXT", "NTEXT", "CITEXT", "STRING", "LONG VARCHAR");
        alias("CLOB", "LONGTEXT", "CLOB", "NCLOB", "LONG");
        alias("BINARY", "BINARY");
        alias("VARBINARY", "VARBINARY", "RAW", "BINARY VARYING");
        alias("BLOB", "BLOB", "TINYBLOB", "MEDIUMBLOB", "LONGBLOB", "BYTEA", "IMAGE", "LONG RAW");
        alias("DATE", "DATE", "DATE32");
        alias("TIME", "TIME", "TIMETZ", "TIME WITH TIME ZONE", "TIME WITHOUT TIME ZONE");
        alias("DATETIME", "DATETIME", "DATETIME2", "SMALLDATETIME", "TIMESTAMP", "TIMESTAMP WITHOUT TIME ZONE", "DATETIME64");
        alias("TIMESTAMPTZ", "TIMESTAMPTZ", "TIMESTAMP WITH TIME ZONE", "DATETIMEOFFSET", "TIMESTAMP WITH LOCAL TIME ZONE");
        alias("YEAR", "YEAR");
        alias("JSON", "JSON", "JSONB");
        alias("UUID", "UUID", "UNIQUEIDENTIFIER");
        alias("XML", "XML", "XMLTYPE");
        alias("ENUM", "ENUM");
        alias("SET", "SET");
        alias("MONEY", "MONEY", "SMALLMONEY");
        alias("INTERVAL", "INTERVAL");

        // Each row lists one family's 31 target types in KINDS order. For MySQL, position 0 (BOOL)
        // is TINYINT(1) and position 25 (UUID) is CHAR(36). A row shorter than KINDS would throw
        // during class initialization.
        target(MYSQL, "TINYINT(1)", "BIT", "TINYINT", "SMALLINT", "MEDIUMINT", "INT", "BIGINT",
                "DECIMAL", "FLOAT", "DOUBLE", "CHAR", "CHAR", "VARCHAR", "VARCHAR", "LONGTEXT", "LONGTEXT",
                "BINARY", "VARBINARY", "LONGBLOB", "DATE", "TIME(6)", "DATETIME(6)", "DATETIME(6)", "YEAR",
                "JSON", "CHAR(36)", "LONGTEXT", "VARCHAR", "VARCHAR", "DECIMAL(19,4)", "VARCHAR(64)");
        target(PG, "BOOLEAN", "BOOLEAN", "SMALLINT", "SMALLINT", "INTEGER", "INTEGER", "BIGINT",
                "NUMERIC", "REAL", "DOUBLE PRECISION", "CHAR", "CHAR", "VARCHAR", "VARCHAR", "TEXT", "TEXT",
                "BYTEA", "BYTEA", "BYTEA", "DATE", "TIME(6)", "TIMESTAMP", "TIMESTAMP(6) WITH TIME ZONE", "SMALLINT",
                "JSONB", "UUID", "XML", "VARCHAR", "VARCHAR", "NUMERIC(19,4)", "INTERVAL");
        target(ORACLE, "NUMBER(1)", "NUMBER(1)", "NUMBER(3)", "NUMBER(5)", "NUMBER(7)", "NUMBER(10)", "NUMBER(19)",
                "NUMBER", "BINARY_FLOAT", "BINARY_DOUBLE", "CHAR", "NCHAR", "VARCHAR2", "NVARCHAR2", "CLOB", "CLOB",
                "RAW", "RAW", "BLOB", "DATE", "TIMESTAMP(6)", "TIMESTAMP", "TIMESTAMP(6) WITH TIME ZONE", "NUMBER(4)",
                "CLOB", "VARCHAR2(36)", "CLOB", "VARCHAR2", "VARCHAR2", "NUMBER(19,4)", "VARCHAR2(64)");
        target(SQLSERVER, "BIT", "BIT", "SMALLINT", "SMALLINT", "INT", "INT", "BIGINT",
                "DECIMAL", "REAL", "FLOAT", "NCHAR", "NCHAR", "NVARCHAR", "NVARCHAR", "NVARCHAR(MAX)", "NVARCHAR(MAX)",
                "BINARY", "VARBINARY", "VARBINARY(MAX)", "DATE", "TIME(7)", "DATETIME2(6)", "DATETIMEOFFSET(6)", "SMALLINT",
                "NVARCHAR(MAX)", "UNIQUEIDENTIFIER", "XML", "NVARCHAR", "NVARCHAR", "DECIMAL(19,4)", "NVARCHAR(64)");
        target(SQLITE, "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER",
                "NUMERIC", "REAL", "REAL", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
                "BLOB", "BLOB", "BLOB", "TEXT", "TEXT", "TEXT", "TEXT", "INTEGER",
                "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "NUMERIC(19,4)", "TEXT");
        target(CLICKHOUSE, "UInt8", "UInt8", "Int8", "Int16", "Int32", "Int32", "Int64",
                "Decimal", "Float32", "Float64", "String", "String", "String", "String", "String", "String",
                "String", "String", "String", "Date", "String", "DateTime64(6)", "DateTime64(6)", "UInt16",
                "String", "UUID", "String", "String", "String", "Decimal(19,4)", "String");
        target(GENERIC, "BOOLEAN", "BOOLEAN", "SMALLINT", "SMALLINT", "INTEGER", "INTEGER", "BIGINT",
                "DECIMAL", "REAL", "DOUBLE PRECISION", "CHAR", "CHAR", "VARCHAR", "VARCHAR", "CLOB", "CLOB",
                "VARBINARY", "VARBINARY", "BLOB", "DATE", "TIME(6)", "TIMESTAMP", "TIMESTAMP(6) WITH TIME ZONE", "SMALLINT",
                "CLOB", "CHAR(36)", "CLOB", "VARCHAR", "VARCHAR", "DECIMAL(19,4)", "VARCHAR(64)");
    }

    /** 无符号整型在不支持 UNSIGNED 的目标库中放大一级 */
    private static final Map<String, String> UNSIGNED_WIDEN = Map.of(
            "TINYINT", "SMALLINT", "SMALLINT", "INT", "MEDIUMINT", "INT", "INT", "BIGINT");
    /** MySQL 无符号整型的固定显示宽度 */
    private static final Map<String, String> MYSQL_UNSIGNED_WIDTH = Map.of(
            "TINYINT", "3", "SMALLINT", "5", "MEDIUMINT", "8", "INT", "10", "BIGINT", "20");
    /**
     * ClickHouse has native unsigned integers, so unsigned source integers map here instead of
     * widening; MEDIUMINT and INT both become UInt32.
     */
    private static final Map<String, String> CH_UNSIGNED = Map.of(
            "TINYINT", "UInt8", "SMALLINT", "UInt16", "MEDIUMINT", "UInt32", "INT", "UInt32", "BIGINT", "UInt64");
    /** 同家族迁移时仍需规范化的类别（这些类型不能直接追加源字段长度） */
    private static final Set<String> SAME_FAMILY_NORMALIZE = Set.of("BOOL", "TIME", "TIMESTAMPTZ");

    /**
     * 映射字段类型
     *
     * @param sourceType   源字段类型（如 VARCHAR、INT UNSIGNED、int4、NUMBER）
     * @param sourceDbType 源库类型
     * @param targetDbType 目标库类型
     * @return 映射结果；targetType 不为 null，兼容映射时 warning 为 null
     */
    public static TypeMappingResult mapType(String sourceType, String sourceDbType, String targetDbType) {
        String tgtFamily = family(targetDbType);
        // A null or blank source type falls back to the target's VARCHAR with length 255, e.g.
        // VARCHAR2(255) for Oracle. SQLite (TEXT) and ClickHouse (String) get no length.
        if (sourceType == null || sourceType.isBlank()) {
            String text = TARGET.get(tgtFamily).get("VARCHAR");
            return new TypeMappingResult(CLICKHOUSE.equals(tgtFamily) || SQLITE.equals(tgtFamily) ? text : text + "(255)",
                    "源字段类型为空，请手动确认目标类型");
        }
        String srcFamily = family(sourceDbType);
        String raw = sourceType.trim();
        // Locale.ROOT keeps upper-casing independent of the default locale, and collapsing
        // whitespace lets "double   precision" match the alias DOUBLE PRECISION.
        String upper = raw.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        boolean unsigned = upper.contains("UNSIGNED");
        // Drops every parenthesized part, then the UNSIGNED, SIGNED and ZEROFILL words. For
        // example, "int(10) unsigned zerofill" becomes INT and "timestamp(3) with time zone"
        // becomes TIMESTAMP WITH TIME ZONE.
        String bare = upper.replaceAll("\\(.*?\\)", " ")
                .replaceAll("\\b(UNSIGNED|SIGNED|ZEROFILL)\\b", " ")
                .replaceAll("\\s+", " ").trim();
        // Null for names resolveKind cannot place. Same-family migrations then keep the raw text
        // silently; cross-family ones keep it with a warning.
        String kind = resolveKind(bare, srcFamily);
        // Two GENERIC databases count as one family only when their normalized type names match. A
        // move between two differently named unclassified databases therefore goes through the
        // GENERIC row.
        boolean sameFamily = srcFamily.equals(tgtFamily) && (!GENERIC.equals(srcFamily)
                || normalizeDbType(sourceDbType).equals(normalizeDbType(targetDbType)));

        if (sameFamily) {
            // Same-family MySQL keeps UNSIGNED but replaces the width with the fixed one, so
            // "int(11) unsigned" gives INT(10) UNSIGNED. bare is used here, not kind, so "integer
            // unsigned" gives INTEGER(10) UNSIGNED.
            if (unsigned && MYSQL.equals(tgtFamily)) {
                if (MYSQL_UNSIGNED_WIDTH.containsKey(kind)) {
                    return new TypeMappingResult(bare + "(" + MYSQL_UNSIGNED_WIDTH.get(kind) + ") UNSIGNED", null);
                }
                // Other unsigned types, such as DECIMAL(10,2) UNSIGNED, come back as the bare name
                // DECIMAL with a warning.
                return new TypeMappingResult(bare, "UNSIGNED 修饰已去除，负值约束需手动补充");
            }
            // Everything else moves unchanged, lengths included. Only BOOL, TIME and TIMESTAMPTZ
            // are rewritten from the target row, e.g. PG timestamptz(3) becomes TIMESTAMP(6) WITH
            // TIME ZONE.
            if (kind == null || !SAME_FAMILY_NORMALIZE.contains(kind)) {
                return new TypeMappingResult(raw, null);
            }
            return new TypeMappingResult(TARGET.get(tgtFamily).get(kind), null);
        }
        if (kind == null) {
            return new TypeMappingResult(raw, "未识别的类型 " + raw + "，请手动确认目标类型");
        }

        Map<String, String> targets = TARGET.get(tgtFamily);
        if (unsigned && MYSQL_UNSIGNED_WIDTH.containsKey(kind)) {
            if (MYSQL.equals(tgtFamily)) {
                // Reached only from a non-MySQL source. kind is used here, so a GENERIC "integer
                // unsigned" becomes INT(10) UNSIGNED.
                return new TypeMappingResult(kind + "(" + MYSQL_UNSIGNED_WIDTH.get(kind) + ") UNSIGNED", null);
            }
            if (CLICKHOUSE.equals(tgtFamily)) {
                return new TypeMappingResult(CH_UNSIGNED.get(kind), null);
            }
            // Without UNSIGNED, each kind widens one step to hold its unsigned range, so INT
            // UNSIGNED becomes BIGINT on PG. BIGINT has no wider integer, so it becomes the
            // target's DECIMAL type with 20 digits, e.g. NUMERIC(20) on PG or NUMBER(20) on
            // Oracle.
            String mapped = "BIGINT".equals(kind)
                    ? targets.get("DECIMAL") + "(20)"
                    : targets.get(UNSIGNED_WIDEN.get(kind));
            return new TypeMappingResult(mapped, "目标库无 UNSIGNED，" + upper + " 已映射为 " + mapped
                    + "，负值约束需手动补充");
        }

        // Every family row has an entry for every kind, so mapped is never null here.
        String mapped = targets.get(kind);
        return new TypeMappingResult(mapped, warningFor(kind, bare, srcFamily, tgtFamily, mapped));
    }

    /**
     * ENUM, SET and INTERVAL always warn. JSON and XML warn unless the target keeps the native
     * type. TIMESTAMPTZ and TIME warn only for the target families that lose the zone or add a
     * date. The DATETIME and BIT notes depend on the source family.
     */
    private static String warningFor(String kind, String bare, String srcFamily, String tgtFamily, String mapped) {
        switch (kind) {
            case "ENUM":
                return "ENUM 类型映射为 " + mapped + "，枚举取值约束需手动补充（如 CHECK 约束）";
            case "SET":
                return "SET 类型映射为 " + mapped + "，多值集合语义需手动处理";
            case "INTERVAL":
                return "INTERVAL 类型映射为 " + mapped + "，需手动确认数据格式";
            case "TIMESTAMPTZ":
                return MYSQL.equals(tgtFamily) || SQLITE.equals(tgtFamily) || CLICKHOUSE.equals(tgtFamily)
                        ? bare + " 映射为 " + mapped + "，时区信息将丢失" : null;
            case "TIME":
                return ORACLE.equals(tgtFamily) ? "TIME 映射为 " + mapped + "，将补充日期部分" : null;
            case "JSON":
                return "JSON".equalsIgnoreCase(mapped) || "JSONB".equalsIgnoreCase(mapped)
                        ? null : "JSON 映射为 " + mapped + "，JSON 函数与索引需改写";
            case "XML":
                return "XML".equalsIgnoreCase(mapped) ? null : "XML 映射为 " + mapped + "，XML 函数需改写";
            case "DATETIME":
                // Fires only for an Oracle DATE, which resolveKind turned into DATETIME.
                return ORACLE.equals(srcFamily) && "DATE".equals(bare)
                        ? "Oracle DATE 含时分秒，已映射为 " + mapped : null;
            case "BIT":
                return MYSQL.equals(srcFamily) && !MYSQL.equals(tgtFamily)
                        ? "BIT 映射为 " + mapped + "，多位 BIT 的高位会丢失" : null;
            default:
                return null;
        }
    }

    /**
     * Source-dialect rules run before the alias table because the same name resolves differently
     * by source. Oracle DATE resolves to DATETIME, SQL Server FLOAT and MySQL REAL resolve to
     * DOUBLE, and SQL Server TIMESTAMP and ROWVERSION resolve to null instead of a date-time.
     */
    private static String resolveKind(String bare, String srcFamily) {
        if (ORACLE.equals(srcFamily) && "DATE".equals(bare)) return "DATETIME";
        if (SQLSERVER.equals(srcFamily)) {
            if ("FLOAT".equals(bare)) return "DOUBLE";
            if ("TIMESTAMP".equals(bare) || "ROWVERSION".equals(bare)) return null;
        }
        if (MYSQL.equals(srcFamily) && "REAL".equals(bare)) return "DOUBLE";
        String kind = KIND.get(bare);
        // Catches spellings absent from the aliases. A TIMESTAMP name mentioning TIME ZONE
        // resolves to TIMESTAMPTZ and any other to DATETIME; "INTERVAL DAY TO SECOND" resolves to
        // INTERVAL.
        if (kind == null && bare.startsWith("TIMESTAMP")) {
            kind = bare.contains("TIME ZONE") ? "TIMESTAMPTZ" : "DATETIME";
        }
        if (kind == null && bare.startsWith("INTERVAL")) kind = "INTERVAL";
        return kind;
    }

    /** 数据库家族（基于 SqlDialectHelper 的方言家族划分） */
    static String family(String dbType) {
        // The MySQL, PG and Oracle family checks are delegated to SqlDialectHelper and tried
        // first. Any other unlisted name, and null or blank input, becomes GENERIC.
        String t = normalizeDbType(dbType);
        if (t.isEmpty()) return GENERIC;
        if (SqlDialectHelper.isMySQLFamily(t)) return MYSQL;
        if (SqlDialectHelper.isPGFamily(t)) return PG;
        if (SqlDialectHelper.isOracleFamily(t)) return ORACLE;
        return switch (t) {
            case "SQLSERVER", "AZURE_SQL", "AZURE_SYNAPSE", "MSSQL" -> SQLSERVER;
            case "SQLITE" -> SQLITE;
            case "CLICKHOUSE" -> CLICKHOUSE;
            default -> GENERIC;
        };
    }

    /**
     * "Azure SQL" and "azure-sql" both become AZURE_SQL, which family() maps to SQLSERVER; null
     * becomes an empty string.
     */
    private static String normalizeDbType(String dbType) {
        return dbType == null ? "" : dbType.trim().toUpperCase(Locale.ROOT).replace("-", "_").replace(" ", "_");
    }

    private static void alias(String kind, String... names) {
        for (String n : names) KIND.put(n, kind);
    }

    private static void target(String family, String... types) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < KINDS.length; i++) m.put(KINDS[i], types[i]);
        TARGET.put(family, m);
    }
}
