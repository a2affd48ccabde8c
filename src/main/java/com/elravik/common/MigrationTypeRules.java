/*
 * Produces type-compatibility warnings for one column type being migrated between database
 * families, using fixed rules with no database access. evaluate upper-cases the source and target
 * codes and returns an empty list when the type is blank, when both codes fall in the same family
 * set, or when the pair is neither MySQL-family to Oracle-family nor MySQL-family to PG-family.
 * Otherwise it reduces the raw type to a bare name, a first parenthesized number and an UNSIGNED
 * flag, and hands these to the matching per-target rule method. That method appends TypeFinding
 * entries to the shared list, taking thresholds from the class constants and using unsignedFinding
 * for the generic missing-UNSIGNED warning. The class holds no mutable state.
 */
package com.elravik.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 迁移类型兼容规则引擎 —— 纯确定性规则。
 *
 * <p>只消费<b>原始类型串</b>，按 (源, 目标) 数据库家族矩阵输出命中条件的类型风险警告。
 *
 * <p>目前仅内置 MySQL 系 → Oracle 系 / PG 系；其它组合返回空列表，不误报。
 */
public final class MigrationTypeRules {

    private MigrationTypeRules() {}

    /** 单条类型风险发现。 */
    public static class TypeFinding {
        /**
         * Pairs a severity with ready-to-show text; both strings are stored as given, with no
         * check against the HIGH/MEDIUM/LOW set.
         */
        private final String risk;        // HIGH / MEDIUM / LOW
        private final String message;     // 已含命中规则与修复建议
        public TypeFinding(String risk, String message) { this.risk = risk; this.message = message; }
        public String getRisk() { return risk; }
        public String getMessage() { return message; }
    }

    /**
     * 按 (源, 目标) 输出命中条件的类型风险。源/目标库类型不区分大小写（如 MYSQL/ORACLE/POSTGRESQL）。
     *
     * @param rawType       原始类型串，如 {@code VARCHAR(255)}、{@code DECIMAL(38,2)}、{@code BIT(64)}
     * @param sourceDbType  源库类型
     * @param targetDbType  目标库类型
     * @return 命中的风险发现列表（可能为空）；类型串为空或组合未覆盖时返回空列表（不误报）
     */
    public static List<TypeFinding> evaluate(String rawType, String sourceDbType, String targetDbType) {
        // The list is created up front so every early return hands back an empty mutable list
        // rather than null.
        List<TypeFinding> findings = new ArrayList<>();
        if (rawType == null || rawType.isBlank()) return findings;
        // upper maps null to an empty string, which is in no family set, so a null source or
        // target skips both pair checks and yields an empty list.
        String src = upper(sourceDbType), tgt = upper(targetDbType);
        if (sameFamily(src, tgt)) return findings;          // 同家族无需类型转换

        String bare = bareType(rawType);                    // VARCHAR / DECIMAL / BIT ...
        Integer length = firstNumber(rawType);              // 括号内首个数，如 VARCHAR(255)→255；DECIMAL(38,2)→38
        // This is a substring test on the whole upper-cased string, so INT(10) UNSIGNED and INT
        // UNSIGNED ZEROFILL both set the flag.
        boolean unsigned = upper(rawType).contains("UNSIGNED");

        // The source must be MySQL-family; a PG or Oracle source never reaches a rule method.
        if (MYSQL_FAMILY.contains(src) && ORACLE_FAMILY.contains(tgt)) {
            mysqlToOracle(findings, bare, length, unsigned, tgt);
        } else if (MYSQL_FAMILY.contains(src) && PG_FAMILY.contains(tgt)) {
            mysqlToPg(findings, bare, length, unsigned, tgt);
        }
        // 其它 (源,目标) 组合暂不覆盖 → 返回空列表，避免误报
        return findings;
    }

    // ==================== MySQL → Oracle 系（Oracle / 达梦） ====================

    private static void mysqlToOracle(List<TypeFinding> out, String bare, Integer length, boolean unsigned, String tgt) {
        // Picks the name used in message text; every Oracle-family code other than DM and DAMENG
        // is shown as Oracle.
        String tgtName = tgt.equals("DM") || tgt.equals("DAMENG") ? "达梦" : "Oracle";
        // Bare names with no case here, such as DATE or BLOB, add no finding.
        switch (bare) {
            case "VARCHAR": case "CHAR":
                if (length != null) {
                    // The worst case assumes every character takes three bytes: VARCHAR(1333)
                    // needs 3999 bytes and stays MEDIUM, while VARCHAR(1334) needs 4002 bytes and
                    // becomes HIGH.
                    int worstCaseBytes = length * UTF8_CJK_BYTES;   // UTF-8 中文 1 字符 3 字节
                    if (worstCaseBytes > ORACLE_VARCHAR_BYTE_LIMIT) {
                        out.add(new TypeFinding("HIGH", String.format(
                            "%s(%d) 全为中文时需 %d 字节，超过 %s VARCHAR2 的 %d 字节上限，目标端建表会失败；"
                                + "需改用 CLOB 或建库时设置 VARCHAR2 为字符语义（CHAR）",
                            bare, length, worstCaseBytes, tgtName, ORACLE_VARCHAR_BYTE_LIMIT)));
                    } else {
                        out.add(new TypeFinding("MEDIUM", String.format(
                            "MySQL %s(%d) 按字符计数，%s VARCHAR2(%d) 默认按字节计数，UTF-8 下一个汉字占 3 字节，"
                                + "含中文时会截断；建议声明为 VARCHAR2(%d CHAR)", bare, length, tgtName, length, length)));
                    }
                }
                // Added for every VARCHAR or CHAR, even when no length was parsed, because the
                // empty-string-as-NULL behaviour does not depend on size.
                out.add(new TypeFinding("MEDIUM", tgtName
                    + " 把空字符串 '' 视为 NULL，MySQL 视为有效值；NOT NULL 列存有空串时迁移会报违反非空约束，"
                    + "且 col = '' 这类条件在目标端恒为假，需先清洗数据并改写 SQL"));
                break;
            case "TEXT": case "TINYTEXT": case "MEDIUMTEXT": case "LONGTEXT":
                out.add(new TypeFinding("MEDIUM", bare + " 映射为 CLOB；CLOB 不能直接建普通索引、"
                    + "不能用 = / GROUP BY / DISTINCT 比较，涉及这些列的 SQL 需改写（短文本可考虑降级为 VARCHAR2）"));
                break;
            case "JSON":
                out.add(new TypeFinding("HIGH", "JSON 映射为 CLOB，MySQL 的 JSON_EXTRACT / -> / ->> "
                    + "与 JSON 路径索引在 " + tgtName + " 无同名实现，相关 SQL 必须改写"));
                break;
            case "DATETIME":
                out.add(new TypeFinding("MEDIUM", "DATETIME 映射为 TIMESTAMP；MySQL 允许的零值日期 "
                    + "'0000-00-00 00:00:00' 在 " + tgtName + " 是非法日期，迁移前需清洗为 NULL 或有效日期"));
                break;
            case "TIMESTAMP":
                out.add(new TypeFinding("MEDIUM", "MySQL TIMESTAMP 的 DEFAULT CURRENT_TIMESTAMP ON UPDATE "
                    + "CURRENT_TIMESTAMP 自动更新语义，" + tgtName + " 需改用触发器实现"));
                break;
            case "TINYINT":
                // Only a display width of exactly 1 counts as boolean use; TINYINT(4) or bare
                // TINYINT goes straight to the UNSIGNED check.
                if (length != null && length == 1) {
                    out.add(new TypeFinding("MEDIUM", "TINYINT(1) 在 MySQL 生态里按布尔使用"
                        + "（JDBC 默认映射为 Boolean），映射为 NUMBER(3) 后变成数值，应用层取值与判断逻辑需复核"));
                }
                if (unsigned) out.add(unsignedFinding(tgtName));
                break;
            case "BIT":
                // BIT(1) fits a one-digit number, so only widths above 1 report data loss; BIT(64)
                // reports HIGH and suggests NUMBER(38).
                if (length != null && length > 1) {
                    out.add(new TypeFinding("HIGH", String.format(
                        "BIT(%d) 被映射为 NUMBER(1)，只能容纳 1 位，高位数据会丢失；应改为 NUMBER(%d) 或 RAW 存储",
                        length, ORACLE_NUMBER_MAX_PRECISION)));
                }
                break;
            case "BIGINT":
                // Unsigned BIGINT gets this dedicated HIGH finding instead of unsignedFinding, so
                // it produces one warning, not two.
                if (unsigned) out.add(new TypeFinding("HIGH",
                    "BIGINT UNSIGNED 上限 18446744073709551615 共 20 位，超出映射目标 NUMBER(19) 的精度，"
                        + "大值会溢出；需显式改为 NUMBER(20)"));
                break;
            case "INT": case "INTEGER": case "SMALLINT": case "MEDIUMINT":
                if (unsigned) out.add(unsignedFinding(tgtName));
                break;
            case "DECIMAL": case "NUMERIC":
                // The first number is the precision, so DECIMAL(40,2) gives 40 > 38 and is
                // flagged, while DECIMAL(38,10) passes whatever its scale.
                if (length != null && length > ORACLE_NUMBER_MAX_PRECISION) {
                    out.add(new TypeFinding("HIGH", String.format(
                        "DECIMAL(%d,..) 精度超过 %s NUMBER 的上限 %d 位，高位会被截断",
                        length, tgtName, ORACLE_NUMBER_MAX_PRECISION)));
                }
                break;
            case "DOUBLE": case "FLOAT":
                out.add(new TypeFinding("LOW", bare + " 映射为 BINARY_DOUBLE / BINARY_FLOAT，二进制浮点的舍入"
                    + "行为与 MySQL 不完全一致；金额类字段建议改用 NUMBER(p,s) 定点数"));
                break;
        }
    }

    /** 通用 UNSIGNED 缺失提示（多目标共用）。 */
    private static TypeFinding unsignedFinding(String tgtName) {
        // Shared by both rule methods so the wording matches across targets; it is MEDIUM because
        // the column keeps its values but no longer rejects negatives.
        return new TypeFinding("MEDIUM", tgtName
            + " 无 UNSIGNED 修饰符，负值不再被数据库拒绝；需在应用层或用 CHECK (col >= 0) 约束补回校验");
    }

    // ==================== MySQL → PG 系（PostgreSQL / openGauss / KingbaseES） ====================

    private static void mysqlToPg(List<TypeFinding> out, String bare, Integer length, boolean unsigned, String tgt) {
        // Every PG-family code not named here is shown as PostgreSQL in messages.
        String tgtName = tgt.equals("KINGBASE") || tgt.equals("KINGBASE_ES") ? "人大金仓"
                       : tgt.equals("OPENGAUSS") ? "openGauss"
                       : tgt.equals("GAUSSDB") ? "GaussDB" : "PostgreSQL";
        // Unlike the Oracle rules, this switch has no cases for character, TEXT, DECIMAL or
        // floating types, so those add nothing.
        switch (bare) {
            case "TINYINT":
                if (length != null && length == 1) {
                    out.add(new TypeFinding("MEDIUM", "TINYINT(1) 在 MySQL 生态里按布尔使用，映射为 "
                        + "SMALLINT 后变成数值；若改用 BOOLEAN 则应用层取值方式也要跟着改"));
                }
                if (unsigned) out.add(unsignedFinding(tgtName));
                break;
            case "BIGINT":
                if (unsigned) out.add(new TypeFinding("MEDIUM", tgtName
                    + " 无 UNSIGNED，BIGINT UNSIGNED 需降级为 NUMERIC(20)；从定长整型变为变长数值，"
                    + "索引体积与运算性能都会下降"));
                break;
            case "INT": case "INTEGER": case "SMALLINT": case "MEDIUMINT":
                if (unsigned) out.add(unsignedFinding(tgtName));
                break;
            case "DATETIME":
                out.add(new TypeFinding("MEDIUM", "DATETIME 映射为 TIMESTAMP；MySQL 允许的零值日期 "
                    + "'0000-00-00 00:00:00' 在 " + tgtName + " 会直接报错，迁移前需清洗"));
                break;
            case "TIMESTAMP":
                out.add(new TypeFinding("MEDIUM", "MySQL TIMESTAMP 的 ON UPDATE CURRENT_TIMESTAMP "
                    + "自动更新语义，" + tgtName + " 需改用触发器实现"));
                break;
            case "JSON":
                out.add(new TypeFinding("MEDIUM", tgtName + " 用 JSONB 与 -> / #>> 运算符，MySQL 的 "
                    + "JSON_EXTRACT / JSON_CONTAINS 等函数名不同，相关 SQL 需改写"));
                break;
            case "BIT":
                if (length != null && length > 1) {
                    // The suggestion repeats the source width, so BIT(8) proposes BIT(8) as the
                    // replacement.
                    out.add(new TypeFinding("HIGH", String.format(
                        "BIT(%d) 被映射为 BOOLEAN，只能容纳 1 位，高位数据会丢失；应改为 BIT(%d) 或 INTEGER 存储",
                        length, length)));
                }
                break;
        }
    }

    // ==================== 私有辅助 ====================

    private static final int ORACLE_VARCHAR_BYTE_LIMIT = 4000;
    private static final int UTF8_CJK_BYTES = 3;
    private static final int ORACLE_NUMBER_MAX_PRECISION = 38;

    /**
     * Entries are compared with upper-cased codes and must stay upper case; OCEANBASE counts as
     * MySQL-family while OCEANBASE_ORACLE is Oracle-family.
     */
    private static final Set<String> MYSQL_FAMILY = Set.of(
        "MYSQL","MARIADB","TIDB","OCEANBASE","DORIS","STARROCKS","PERCONA","MATRIXONE",
        "GREPTIMEDB","AURORA_MYSQL");
    private static final Set<String> ORACLE_FAMILY = Set.of(
        "ORACLE","DM","DAMENG","OCEANBASE_ORACLE","ORACLE_AUTONOMOUS");
    private static final Set<String> PG_FAMILY = Set.of(
        "POSTGRESQL","OPENGAUSS","GAUSSDB","KINGBASE","KINGBASE_ES","SUNDB","COCKROACHDB",
        "TIMESCALEDB","EDB","NEON","SUPABASE","RISINGWAVE","MATERIALIZE","CRATEDB","AURORA_POSTGRESQL");

    /**
     * Returns false when either code is outside the three sets, which lets evaluate try the pair
     * checks and, for unknown codes, return an empty list.
     */
    private static boolean sameFamily(String src, String tgt) {
        return (MYSQL_FAMILY.contains(src) && MYSQL_FAMILY.contains(tgt))
            || (ORACLE_FAMILY.contains(src) && ORACLE_FAMILY.contains(tgt))
            || (PG_FAMILY.contains(src) && PG_FAMILY.contains(tgt));
    }

    /** 剥掉长度/精度括号：VARCHAR(255)→VARCHAR；DECIMAL(38,2)→DECIMAL；TINYINT(1)→TINYINT。 */
    static String bareType(String rawType) {
        // Each parenthesized group becomes a space: INT(10) UNSIGNED turns into INT  UNSIGNED, and
        // DECIMAL(10,2) into DECIMAL after trimming.
        String t = upper(rawType).replaceAll("\\(.*?\\)", " ").trim();
        // 处理 DOUBLE PRECISION 这类带空格的两词类型：保留完整首段
        if (t.startsWith("DOUBLE PRECISION")) return "DOUBLE PRECISION";
        if (t.startsWith("CHARACTER VARYING")) return "CHARACTER VARYING";
        // Only the first word is kept, so modifiers such as UNSIGNED or CHARACTER SET never reach
        // the rule switches; a type with no space is returned whole.
        int space = t.indexOf(' ');
        return space > 0 ? t.substring(0, space) : t;
    }

    /** 抓取括号内首个数（VARCHAR(255)→255；DECIMAL(38,2)→38；TINYINT(1)→1）。无括号或非数字返回 null。 */
    static Integer firstNumber(String rawType) {
        // Reads only the first group, up to the first closing parenthesis after the first opening
        // one.
        int open = rawType.indexOf('('); if (open < 0) return null;
        int close = rawType.indexOf(')', open); if (close < 0) return null;
        String inner = rawType.substring(open + 1, close);
        // Only text before the first comma is parsed: ENUM('a','b') gives 'a', which fails to
        // parse and returns null, so length-based rules are skipped.
        String first = inner.split(",")[0].trim();
        try { return Integer.parseInt(first); } catch (NumberFormatException e) { return null; }
    }

    /**
     * Locale.ROOT keeps upper-casing independent of the JVM default locale, so lower-case codes
     * still match the upper-case sets.
     */
    private static String upper(String s) { return s == null ? "" : s.toUpperCase(Locale.ROOT); }
}
