/*
 * Supplies static helpers for database-specific SQL: family detection, identifier quoting, column
 * type and NOT NULL/DEFAULT fragments, default literals, bind parameters, foreign-key rule names
 * and comment escaping. The family predicates are the branch point that colTypeSql,
 * defaultValueSql, writeParam and nullabilityAndDefaultSql consult to choose per-family output,
 * and colTypeSql relies on needsSize and needsExplicitSize to decide on a size suffix. No method
 * keeps state.
 */
package com.elravik.common;

import com.elravik.utils.SqlIdentifierUtils;
import com.elravik.vo.TableVO;
import org.springframework.jdbc.core.SqlParameterValue;

import java.sql.Types;

/**
 * 多数据库SQL方言助手
 * 根据不同数据库类型提供差异化的SQL语法
 */
public final class SqlDialectHelper {

    private SqlDialectHelper() {}

    /**
     * 判断是否是MySQL系列数据库
     */
    public static boolean isMySQLFamily(String dbType) {
        // The code is upper-cased without a null check, so dbType must be non-null here, in
        // isPGFamily, and in writeParam when the value is a String.
        return switch (dbType.toUpperCase()) {
            case "MYSQL", "MARIADB", "OCEANBASE",
                 "TIDB", "DORIS", "STARROCKS", "SELECTDB",
                 "GOLDENDB", "TDSQL", "POLARDB",
                 "GREATSQL", "MANTICORE", "SINGLESTORE",
                 "PERCONA", "MATRIXONE", "GREPTIMEDB", "AURORA_MYSQL" -> true;
            default -> false;
        };
    }

    /**
     * 判断是否是PostgreSQL系列数据库
     */
    public static boolean isPGFamily(String dbType) {
        return switch (dbType.toUpperCase()) {
            case "POSTGRESQL", "GREENPLUM", "OPENGAUSS",
                 "GAUSSDB", "KINGBASE", "KINGBASE_ES", "SUNDB", "COCKROACHDB", "REDSHIFT",
                 "CLOUDBERRY", "KWDB", "YUGABYTEDB", "ALLOYDB",
                 "HIGHGO", "VASTBASE", "TIMESCALEDB", "EDB",
                 "NEON", "SUPABASE", "RISINGWAVE", "MATERIALIZE",
                 "CRATEDB", "AURORA_POSTGRESQL" -> true;
            default -> false;
        };
    }

    /**
     * 写入参数：PostgreSQL 系列的文本值不指定类型绑定，由目标列决定（如 int、jsonb、uuid）
     */
    public static Object writeParam(Object val, String dbType) {
        // Strings are bound as Types.OTHER so the target column's type decides how the text is
        // converted; other values and non-PG targets pass through unchanged.
        return val instanceof String && isPGFamily(dbType) ? new SqlParameterValue(Types.OTHER, val) : val;
    }

    /**
     * 判断是否是Oracle系列数据库
     */
    public static boolean isOracleFamily(String dbType) {
        if (dbType == null) return false;
        // Unlike the other predicates this one accepts null and normalizes spelling:
        // 'OceanBase-Oracle' becomes OCEANBASE_ORACLE and 'OceanBase Oracle' becomes
        // OCEANBASEORACLE, and both match.
        return switch (dbType.toUpperCase().replace(" ", "").replace("-", "_")) {
            case "ORACLE", "DM", "DAMENG",
                 "OCEANBASE_ORACLE", "OCEANBASEORACLE" -> true;
            default -> false;
        };
    }

    /**
     * 标识符引号（根据不同数据库使用对应的引号风格）
     */
    public static String q(String name, String dbType) {
        if (name == null) return "";
        return SqlIdentifierUtils.quoteId(name, dbType, false);
    }

    /**
     * NOT NULL + DEFAULT 条件片段，按方言输出语序。
     * Oracle 系：DEFAULT ... 在前 NOT NULL 在后。
     * 其他库：NOT NULL 在前 DEFAULT ... 在后。
     */
    public static String nullabilityAndDefaultSql(String dbType, boolean notNull, String defaultExpr) {
        // A blank default counts as absent; each fragment starts with a space, so NOT NULL with
        // default 0 gives ' DEFAULT 0 NOT NULL' for Oracle and ' NOT NULL DEFAULT 0' elsewhere.
        boolean hasDefault = defaultExpr != null && !defaultExpr.isBlank();
        String def = hasDefault ? " DEFAULT " + defaultExpr : "";
        String nn = notNull ? " NOT NULL" : "";
        boolean oracle = isOracleFamily(dbType);
        return oracle ? (def + nn) : (nn + def);
    }

    // ==================== 列类型相关 ====================

    /**
     * 构建列类型SQL（PG 系自增整型列映射为 SERIAL 系列）
     */
    public static String colTypeSql(TableVO.ColumnVO col, String dbType) {
        String type = col.getDataType();
        if (type == null) return "VARCHAR(255)";

        // Serial mapping runs before any size handling and covers only the integer, bigint and
        // smallint spellings; other auto-increment types keep their declared type.
        if (isPGFamily(dbType) && Boolean.TRUE.equals(col.getAutoIncrement())) {
            if (type.equalsIgnoreCase("integer") || type.equalsIgnoreCase("int4")) {
                return "SERIAL";
            }
            if (type.equalsIgnoreCase("bigint") || type.equalsIgnoreCase("int8")) {
                return "BIGSERIAL";
            }
            if (type.equalsIgnoreCase("smallint") || type.equalsIgnoreCase("int2")) {
                return "SMALLSERIAL";
            }
        }

        String upper = type.toUpperCase();
        if (needsSize(upper)) {
            if (col.getDecimalDigits() != null && col.getDecimalDigits() > 0) {
                return type + "(" + col.getColumnSize() + "," + col.getDecimalDigits() + ")";
            }
            if (col.getColumnSize() != null && col.getColumnSize() > 0) {
                // FLOAT, DOUBLE and REAL pass needsSize but fail needsExplicitSize, so FLOAT with
                // size 53 and no scale is returned as plain FLOAT.
                if (needsExplicitSize(upper, col.getColumnSize())) {
                    return type + "(" + col.getColumnSize() + ")";
                }
            }
        }
        return type;
    }

    public static boolean needsSize(String upperType) {
        return upperType.contains("CHAR") || upperType.contains("VARCHAR")
                || upperType.contains("BINARY") || upperType.contains("VARBINARY")
                || upperType.contains("DECIMAL") || upperType.contains("NUMERIC")
                || upperType.equals("FLOAT") || upperType.equals("DOUBLE")
                || upperType.equals("REAL");
    }

    public static boolean needsExplicitSize(String upperType, int size) {
        if (upperType.contains("VARCHAR") || upperType.contains("CHAR") || upperType.contains("BINARY") || upperType.contains("VARBINARY")) {
            return true;
        }
        if (upperType.equals("DECIMAL") || upperType.equals("NUMERIC")) {
            return true;
        }
        return false;
    }

    // ==================== 默认值处理 ====================

    /**
     * NULL、CURRENT_* 关键字、函数调用与数字原样输出，其余按字符串字面量加引号转义
     */
    public static String defaultValueSql(String val, String dbType) {
        if (val == null) return "NULL";
        String trimmed = val.trim();

        // PG-family defaults are returned trimmed before any quoting, so the caller's string must
        // already be a valid expression there.
        if (dbType != null && isPGFamily(dbType)) return trimmed;

        if (trimmed.equalsIgnoreCase("NULL")) return trimmed;
        if (trimmed.equalsIgnoreCase("CURRENT_TIMESTAMP")
                || trimmed.equalsIgnoreCase("NOW()")
                || trimmed.toUpperCase().startsWith("CURRENT_")) return trimmed;
        if (trimmed.endsWith("()")) return trimmed;
        // Only plain decimals stay raw: -3.5 is kept, while 1e5 or +3 are quoted as strings.
        if (trimmed.matches("-?\\d+(\\.\\d+)?")) return trimmed;

        // Embedded single quotes are doubled, so it's becomes 'it''s'.
        return "'" + trimmed.replace("'", "''") + "'";
    }

    // ==================== 外键规则 ====================

    public static String fkRuleName(int rule) {
        // Codes 0, 1, 2 and 4 have explicit names; 3 and every other value give NO ACTION.
        return switch (rule) {
            case 0 -> "CASCADE";
            case 1 -> "RESTRICT";
            case 2 -> "SET NULL";
            case 4 -> "SET DEFAULT";
            default -> "NO ACTION";
        };
    }

    // ==================== 注释处理 ====================

    public static String escapeComment(String comment) {
        if (comment == null) return "";
        return comment.replace("'", "''");
    }
}
