/*
 * Rewrites SQL text from one database dialect to another by running an ordered list of
 * case-insensitive regex rules picked for a source and target pair. normalizeFamily folds each
 * vendor name into one of four families: MYSQL, PG, ORACLE or SQLSERVER. getRules then maps the
 * family pair to one of seven fixed rule lists. applyRules feeds the text through those rules in
 * order, so each rule sees the output of the rules before it. A rewritable rule replaces every
 * match, while a detection rule only records an issue. The rewritten SQL, the issues, a
 * manual-review flag and a rule count come back together in RewriteResult.
 */
package com.elravik.common;

import com.elravik.vo.SqlRewriteResultVO;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Core SQL compatibility rewrite engine.
 *
 * Implements rule-based rewriting using regular expressions.
 *
 * Supported direction rules:
 * - Oracle   -> MySQL
 * - MySQL    -> Oracle
 * - SQL Server -> PostgreSQL
 * - SQL Server -> Oracle
 * - SQL Server -> MySQL
 * - Oracle   -> PostgreSQL
 * - MySQL    -> PostgreSQL
 *
 * Confidence Levels:
 * - HIGH   : Direct, reliable rewrite.
 * - MEDIUM : Good rewrite but semantic nuance warrants review.
 * - LOW    : Pattern detected, auto-rewrite impossible, manual modification required.
 */
public class SqlRewriteRules {

    // --- Core Abstractions ---

    /**
     * A single compatibility transformation rule.
     *
     * @param name        Name representing the transformation (e.g. "NVL")
     * @param pattern     Compiled regular expression representing the original syntax
     * @param replacement Replacement string representing the new target syntax, null for detection-only rules
     * @param confidence  Confidence level indicator ("HIGH", "MEDIUM", "LOW")
     * @param description User-facing explanation
     * @param rewritable  If true, automatically substitutes. If false, flag as issue only.
     */
    public record Rule(
            String name,
            Pattern pattern,
            String replacement,
            String confidence,
            String description,
            boolean rewritable
    ) {
        /**
         * Builds a rewriting rule. The replacement is passed to Matcher.replaceAll, so "$1"
         * inserts the first capture group, and a literal dollar sign or backslash would have to be
         * escaped. An empty replacement deletes the match. For example, the DUAL rule turns
         * "SELECT 1 FROM DUAL" into "SELECT 1" because its pattern also consumes the whitespace in
         * front of FROM.
         */
        static Rule of(String name, String patternStr, String replacement,
                       String confidence, String description) {
            // The rule lists are static final fields built with these factories. A malformed
            // pattern therefore throws PatternSyntaxException during class initialization, and the
            // whole class fails to load rather than just that one rule.
            return new Rule(name,
                    Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE),
                    replacement, confidence, description, true);
        }

        /**
         * Builds a detection-only rule with a null replacement. applyRules checks rewritable()
         * before it reads replacement(), so the null is never used to substitute text.
         */
        static Rule detect(String name, String patternStr,
                           String confidence, String description) {
            // Uses the same case-insensitive compile as rewriting rules, so "rownum", "RowNum" and
            // "ROWNUM" are all flagged.
            return new Rule(name,
                    Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE),
                    null, confidence, description, false);
        }
    }

    // --- Rewrite Rule Sets (applied in order) ---

    /** Oracle -> MySQL */
    private static final List<Rule> ORACLE_TO_MYSQL = List.of(
            Rule.of("NVL", "\\bNVL\\s*\\(",
                    "IFNULL(", "HIGH", "NVL() -> IFNULL()"),

            Rule.of("SYSDATE", "\\bSYSDATE\\b",
                    "NOW()", "HIGH", "SYSDATE -> NOW()"),

            Rule.of("SYSTIMESTAMP", "\\bSYSTIMESTAMP\\b",
                    "CURRENT_TIMESTAMP", "HIGH", "SYSTIMESTAMP -> CURRENT_TIMESTAMP"),

            Rule.of("DUAL", "\\s+FROM\\s+DUAL\\b",
                    "", "HIGH", "移除 FROM DUAL"),

            Rule.of("SUBSTR", "\\bSUBSTR\\s*\\(",
                    "SUBSTRING(", "HIGH", "SUBSTR() -> SUBSTRING()"),

            Rule.of("TO_CHAR_YMD", "\\bTO_CHAR\\s*\\(([^,()]+(?:\\(\\s*\\))?),\\s*'YYYY-MM-DD'\\s*\\)",
                    "DATE_FORMAT($1, '%Y-%m-%d')", "MEDIUM",
                    "TO_CHAR(日期,'YYYY-MM-DD') -> DATE_FORMAT()"),

            Rule.of("TO_DATE_YMD", "\\bTO_DATE\\s*\\(([^,()]+),\\s*'YYYY-MM-DD'\\s*\\)",
                    "STR_TO_DATE($1, '%Y-%m-%d')", "MEDIUM",
                    "TO_DATE(串,'YYYY-MM-DD') -> STR_TO_DATE()"),

            Rule.of("VARCHAR2", "\\bN?VARCHAR2\\s*\\(",
                    "VARCHAR(", "HIGH", "VARCHAR2/NVARCHAR2 -> VARCHAR"),

            Rule.of("CLOB", "\\bN?CLOB\\b",
                    "LONGTEXT", "HIGH", "CLOB/NCLOB -> LONGTEXT"),

            Rule.of("BLOB_ORA", "\\bBLOB\\b",
                    "LONGBLOB", "HIGH", "BLOB -> LONGBLOB"),

            // Detection-only
            Rule.detect("DECODE", "\\bDECODE\\s*\\(",
                    "LOW", "DECODE() 无法机械转换，需手工改写为 CASE WHEN ... END"),

            Rule.detect("ROWNUM", "\\bROWNUM\\b",
                    "LOW", "ROWNUM 需改写为 LIMIT，分页语义与嵌套子查询位置相关，需人工确认"),

            Rule.detect("CONCAT_PIPE", "\\|\\|",
                    "LOW", "|| 字符串连接在 MySQL 模式下含义不同，需改写为 CONCAT()"),

            Rule.detect("CONNECT_BY", "\\bCONNECT\\s+BY\\b",
                    "LOW", "CONNECT BY 层次查询需改写为递归 CTE（OceanBase 4.x / MySQL 8.0 起支持 WITH RECURSIVE）"),

            Rule.detect("OUTER_JOIN_PLUS", "\\(\\+\\)",
                    "LOW", "Oracle (+) 外连接语法需改写为标准 LEFT/RIGHT OUTER JOIN"),

            Rule.detect("PACKAGE", "\\bCREATE\\s+(OR\\s+REPLACE\\s+)?PACKAGE\\b",
                    "LOW", "MySQL 模式无 PACKAGE 概念，需拆分为独立存储过程/函数"),

            Rule.detect("MERGE", "\\bMERGE\\s+INTO\\b",
                    "MEDIUM", "MERGE INTO 需改写为 INSERT ... ON DUPLICATE KEY UPDATE")
    );

    /** MySQL -> Oracle */
    private static final List<Rule> MYSQL_TO_ORACLE = List.of(
            Rule.of("BACKTICK", "`([^`]+)`",
                    "\"$1\"", "HIGH", "反引号标识符 -> 双引号"),

            Rule.of("IFNULL", "\\bIFNULL\\s*\\(",
                    "NVL(", "HIGH", "IFNULL() -> NVL()"),

            Rule.of("NOW", "\\bNOW\\s*\\(\\s*\\)",
                    "SYSDATE", "HIGH", "NOW() -> SYSDATE"),

            Rule.of("CURDATE", "\\bCURDATE\\s*\\(\\s*\\)",
                    "TRUNC(SYSDATE)", "HIGH", "CURDATE() -> TRUNC(SYSDATE)"),

            Rule.of("SUBSTRING", "\\bSUBSTRING\\s*\\(",
                    "SUBSTR(", "HIGH", "SUBSTRING() -> SUBSTR()"),

            Rule.of("DATE_FORMAT_YMD", "\\bDATE_FORMAT\\s*\\(([^,()]+),\\s*'%Y-%m-%d'\\s*\\)",
                    "TO_CHAR($1, 'YYYY-MM-DD')", "MEDIUM",
                    "DATE_FORMAT() -> TO_CHAR()"),

            Rule.of("DATETIME", "\\bDATETIME\\b",
                    "TIMESTAMP", "HIGH", "DATETIME -> TIMESTAMP"),

            Rule.of("TEXT_TYPES", "\\b(LONG|MEDIUM|TINY)?TEXT\\b",
                    "CLOB", "HIGH", "*TEXT -> CLOB"),

            Rule.of("BLOB_TYPES", "\\b(LONG|MEDIUM|TINY)BLOB\\b",
                    "BLOB", "HIGH", "*BLOB -> BLOB"),

            Rule.of("ENGINE", "\\s*\\bENGINE\\s*=\\s*\\w+",
                    "", "HIGH", "移除 ENGINE 子句"),

            Rule.of("CHARSET", "\\s*\\bDEFAULT\\s+CHARSET\\s*=\\s*\\w+",
                    "", "HIGH", "移除 DEFAULT CHARSET 子句"),

            Rule.detect("LIMIT", "\\bLIMIT\\s+\\d+",
                    "MEDIUM", "LIMIT 需改写为 ROWNUM 子查询（DM7/Oracle 11g）或 OFFSET..FETCH（DM8/Oracle 12c+）"),

            Rule.detect("AUTO_INCREMENT", "\\bAUTO_INCREMENT\\b",
                    "MEDIUM", "AUTO_INCREMENT 需改为 IDENTITY（DM8/Oracle 12c+）或 序列+触发器（DM7/Oracle 11g）"),

            Rule.detect("GROUP_CONCAT", "\\bGROUP_CONCAT\\s*\\(",
                    "LOW", "GROUP_CONCAT() 需改写为 LISTAGG(...) WITHIN GROUP (ORDER BY ...)，分隔符语法不同"),

            Rule.detect("ON_DUP_KEY", "\\bON\\s+DUPLICATE\\s+KEY\\s+UPDATE\\b",
                    "LOW", "ON DUPLICATE KEY UPDATE 需改写为 MERGE INTO"),

            Rule.detect("UNSIGNED", "\\bUNSIGNED\\b",
                    "MEDIUM", "Oracle/DM 无 UNSIGNED，需改为带 CHECK 约束的 NUMBER"),

            Rule.detect("ENUM_SET", "\\b(ENUM|SET)\\s*\\(",
                    "LOW", "ENUM/SET 需改为带 CHECK 约束的 VARCHAR2"),

            Rule.detect("INSERT_IGNORE", "\\bINSERT\\s+IGNORE\\b",
                    "MEDIUM", "INSERT IGNORE 需改写为 MERGE INTO 或错误日志表 (LOG ERRORS)")
    );

    /** SQL Server -> PostgreSQL */
    private static final List<Rule> SQLSERVER_TO_PG = List.of(
            Rule.of("BRACKET_QUOTE", "\\[([^\\]\\[]+)\\]",
                    "\"$1\"", "HIGH", "方括号标识符 -> 双引号"),

            Rule.of("ISNULL", "\\bISNULL\\s*\\(",
                    "COALESCE(", "HIGH", "ISNULL() -> COALESCE()"),

            Rule.of("GETUTCDATE", "\\bGETUTCDATE\\s*\\(\\s*\\)",
                    "(CURRENT_TIMESTAMP AT TIME ZONE 'UTC')", "HIGH",
                    "GETUTCDATE() -> CURRENT_TIMESTAMP AT TIME ZONE 'UTC'"),

            Rule.of("GETDATE", "\\bGETDATE\\s*\\(\\s*\\)",
                    "CURRENT_TIMESTAMP", "HIGH", "GETDATE() -> CURRENT_TIMESTAMP"),

            Rule.of("LEN", "\\bLEN\\s*\\(",
                    "LENGTH(", "HIGH", "LEN() -> LENGTH()"),

            Rule.of("NVARCHAR_MAX", "\\bNVARCHAR\\s*\\(\\s*MAX\\s*\\)",
                    "TEXT", "HIGH", "NVARCHAR(MAX) -> TEXT"),

            Rule.of("VARCHAR_MAX", "\\bVARCHAR\\s*\\(\\s*MAX\\s*\\)",
                    "TEXT", "HIGH", "VARCHAR(MAX) -> TEXT"),

            Rule.of("NVARCHAR", "\\bNVARCHAR\\s*\\(",
                    "VARCHAR(", "HIGH", "NVARCHAR -> VARCHAR"),

            Rule.of("DATETIME2", "\\bDATETIME2\\s*(\\(\\s*\\d+\\s*\\))?",
                    "TIMESTAMP", "MEDIUM", "DATETIME2 -> TIMESTAMP（小数秒精度上限降为 6 位）"),

            Rule.of("UNIQUEIDENTIFIER", "\\bUNIQUEIDENTIFIER\\b",
                    "UUID", "HIGH", "UNIQUEIDENTIFIER -> UUID"),

            Rule.of("BIT_TYPE", "\\bBIT\\b",
                    "BOOLEAN", "MEDIUM", "BIT -> BOOLEAN"),

            Rule.of("IDENTITY_SPEC", "\\bIDENTITY\\s*\\(\\s*\\d+\\s*,\\s*\\d+\\s*\\)",
                    "GENERATED BY DEFAULT AS IDENTITY", "MEDIUM",
                    "IDENTITY(m,n) -> GENERATED BY DEFAULT AS IDENTITY"),

            // Detection-only
            Rule.detect("TOP", "\\bSELECT\\s+(DISTINCT\\s+)?TOP\\s+\\d+",
                    "MEDIUM", "TOP n 需改写为末尾 LIMIT n；含 WITH TIES / PERCENT 需人工处理"),

            Rule.detect("PLUS_CONCAT", "'\\s*\\+|\\+\\s*'",
                    "LOW", "+ 字符串连接需改为 ||，需人工区分数值加法"),

            Rule.detect("OUTPUT", "\\bOUTPUT\\s+(INSERTED|DELETED)\\.",
                    "LOW", "OUTPUT INSERTED/DELETED 需改写为 RETURNING 子句"),

            Rule.detect("PIVOT", "\\b(UN)?PIVOT\\b",
                    "LOW", "PIVOT/UNPIVOT 需改写为 CASE WHEN 聚合或 crosstab()"),

            Rule.detect("TSQL_VAR", "@\\w+",
                    "LOW", "T-SQL @变量需改写为 PL/pgSQL DECLARE 声明段变量"),

            Rule.detect("TEMP_TABLE", "#\\w+",
                    "LOW", "T-SQL #临时表需改写为 CREATE TEMPORARY TABLE"),

            Rule.detect("TRY_CATCH", "\\bBEGIN\\s+(TRY|CATCH)\\b",
                    "LOW", "TRY...CATCH 需改写为 BEGIN ... EXCEPTION WHEN OTHERS THEN"),

            Rule.detect("RAISERROR", "\\bRAISERROR\\b|\\bTHROW\\b",
                    "LOW", "RAISERROR/THROW 需改写为 RAISE EXCEPTION"),

            Rule.detect("DATEPART", "\\bDATE(PART|ADD|DIFF)\\s*\\(",
                    "LOW", "DATEPART/DATEADD/DATEDIFF 需改写为 EXTRACT / interval 运算")
    );

    /** SQL Server -> Oracle */
    private static final List<Rule> SQLSERVER_TO_ORACLE = List.of(
            Rule.of("BRACKET_QUOTE", "\\[([^\\]\\[]+)\\]",
                    "\"$1\"", "HIGH", "方括号标识符 -> 双引号"),

            Rule.of("ISNULL", "\\bISNULL\\s*\\(",
                    "NVL(", "HIGH", "ISNULL() -> NVL()"),

            Rule.of("GETDATE", "\\bGET(UTC)?DATE\\s*\\(\\s*\\)",
                    "SYSDATE", "HIGH", "GETDATE()/GETUTCDATE() -> SYSDATE"),

            Rule.of("LEN", "\\bLEN\\s*\\(",
                    "LENGTH(", "HIGH", "LEN() -> LENGTH()"),

            Rule.of("NVARCHAR_MAX", "\\bNVARCHAR\\s*\\(\\s*MAX\\s*\\)",
                    "NCLOB", "HIGH", "NVARCHAR(MAX) -> NCLOB"),

            Rule.of("VARCHAR_MAX", "\\bVARCHAR\\s*\\(\\s*MAX\\s*\\)",
                    "CLOB", "HIGH", "VARCHAR(MAX) -> CLOB"),

            Rule.of("NVARCHAR", "\\bNVARCHAR\\s*\\(",
                    "NVARCHAR2(", "HIGH", "NVARCHAR -> NVARCHAR2"),

            Rule.of("VARCHAR_N", "\\bVARCHAR\\s*\\(",
                    "VARCHAR2(", "HIGH", "VARCHAR -> VARCHAR2"),

            Rule.of("DATETIME2", "\\bDATETIME2\\s*(\\(\\s*\\d+\\s*\\))?",
                    "TIMESTAMP", "MEDIUM", "DATETIME2 -> TIMESTAMP"),

            Rule.of("DATETIME_SS", "\\b(SMALL)?DATETIME\\b",
                    "DATE", "MEDIUM", "DATETIME/SMALLDATETIME -> DATE（Oracle DATE 含时分秒）"),

            Rule.of("BIT_TYPE", "\\bBIT\\b",
                    "NUMBER(1)", "MEDIUM", "BIT -> NUMBER(1)"),

            Rule.of("UNIQUEIDENTIFIER", "\\bUNIQUEIDENTIFIER\\b",
                    "VARCHAR2(36)", "MEDIUM", "UNIQUEIDENTIFIER -> VARCHAR2(36)"),

            Rule.detect("TOP", "\\bSELECT\\s+(DISTINCT\\s+)?TOP\\s+\\d+",
                    "MEDIUM", "TOP n 需改写为 ROWNUM 子查询（DM7/11g）或 FETCH FIRST n ROWS ONLY（DM8/12c+）"),

            Rule.detect("IDENTITY_SPEC", "\\bIDENTITY\\s*\\(\\s*\\d+\\s*,\\s*\\d+\\s*\\)",
                    "MEDIUM", "IDENTITY 需改为 GENERATED AS IDENTITY（DM8/12c+）或 序列+触发器（DM7/11g）"),

            Rule.detect("PLUS_CONCAT", "'\\s*\\+|\\+\\s*'",
                    "LOW", "+ 字符串连接需改为 ||，需人工区分数值加法"),

            Rule.detect("OUTPUT", "\\bOUTPUT\\s+(INSERTED|DELETED)\\.",
                    "LOW", "OUTPUT INSERTED/DELETED 需改写为 RETURNING INTO"),

            Rule.detect("PIVOT", "\\b(UN)?PIVOT\\b",
                    "LOW", "PIVOT/UNPIVOT 语法与 Oracle 不完全一致，需人工核对"),

            Rule.detect("TSQL_VAR", "@\\w+",
                    "LOW", "T-SQL @变量需改写为 PL/SQL DECLARE 声明段变量"),

            Rule.detect("TEMP_TABLE", "#\\w+",
                    "LOW", "T-SQL #临时表需改写为 GLOBAL TEMPORARY TABLE"),

            Rule.detect("TRY_CATCH", "\\bBEGIN\\s+(TRY|CATCH)\\b",
                    "LOW", "TRY...CATCH 需改写为 EXCEPTION WHEN OTHERS THEN"),

            Rule.detect("RAISERROR", "\\bRAISERROR\\b|\\bTHROW\\b",
                    "LOW", "RAISERROR/THROW 需改写为 RAISE_APPLICATION_ERROR"),

            Rule.detect("DATEPART", "\\bDATE(PART|ADD|DIFF)\\s*\\(",
                    "LOW", "DATEPART/DATEADD/DATEDIFF 需改写为 EXTRACT / 日期算术")
    );

    /** SQL Server -> MySQL */
    private static final List<Rule> SQLSERVER_TO_MYSQL = List.of(
            Rule.of("BRACKET_QUOTE", "\\[([^\\]\\[]+)\\]",
                    "`$1`", "HIGH", "方括号标识符 -> 反引号"),

            Rule.of("ISNULL", "\\bISNULL\\s*\\(",
                    "IFNULL(", "HIGH", "ISNULL() -> IFNULL()"),

            Rule.of("GETDATE", "\\bGETDATE\\s*\\(\\s*\\)",
                    "NOW()", "HIGH", "GETDATE() -> NOW()"),

            Rule.of("GETUTCDATE", "\\bGETUTCDATE\\s*\\(\\s*\\)",
                    "UTC_TIMESTAMP()", "HIGH", "GETUTCDATE() -> UTC_TIMESTAMP()"),

            Rule.of("LEN", "\\bLEN\\s*\\(",
                    "CHAR_LENGTH(", "HIGH", "LEN() -> CHAR_LENGTH()"),

            Rule.of("NVARCHAR_MAX", "\\bNVARCHAR\\s*\\(\\s*MAX\\s*\\)",
                    "LONGTEXT", "HIGH", "NVARCHAR(MAX) -> LONGTEXT"),

            Rule.of("VARCHAR_MAX", "\\bVARCHAR\\s*\\(\\s*MAX\\s*\\)",
                    "LONGTEXT", "HIGH", "VARCHAR(MAX) -> LONGTEXT"),

            Rule.of("NVARCHAR", "\\bNVARCHAR\\s*\\(",
                    "VARCHAR(", "HIGH", "NVARCHAR -> VARCHAR"),

            Rule.of("DATETIME2", "\\bDATETIME2\\s*\\(\\s*\\d+\\s*\\)",
                    "DATETIME(6)", "MEDIUM", "DATETIME2(n) -> DATETIME(6)（精度上限 6 位）"),

            Rule.of("DATETIME2_PLAIN", "\\bDATETIME2\\b",
                    "DATETIME(6)", "MEDIUM", "DATETIME2 -> DATETIME(6)"),

            Rule.of("BIT_TYPE", "\\bBIT\\b",
                    "TINYINT(1)", "MEDIUM", "BIT -> TINYINT(1)"),

            Rule.of("UNIQUEIDENTIFIER", "\\bUNIQUEIDENTIFIER\\b",
                    "CHAR(36)", "MEDIUM", "UNIQUEIDENTIFIER -> CHAR(36)"),

            Rule.of("IDENTITY_SPEC", "\\bIDENTITY\\s*\\(\\s*\\d+\\s*,\\s*\\d+\\s*\\)",
                    "AUTO_INCREMENT", "MEDIUM",
                    "IDENTITY(m,n) -> AUTO_INCREMENT（起始值需单独设置）"),

            Rule.detect("TOP", "\\bSELECT\\s+(DISTINCT\\s+)?TOP\\s+\\d+",
                    "MEDIUM", "TOP n 需改写为末尾 LIMIT n"),

            Rule.detect("PLUS_CONCAT", "'\\s*\\+|\\+\\s*'",
                    "LOW", "+ 字符串连接需改为 CONCAT()，需人工区分数值加法"),

            Rule.detect("OUTPUT", "\\bOUTPUT\\s+(INSERTED|DELETED)\\.",
                    "LOW", "MySQL 模式无 RETURNING，OUTPUT 子句需改为先查后写或触发器"),

            Rule.detect("PIVOT", "\\b(UN)?PIVOT\\b",
                    "LOW", "PIVOT/UNPIVOT 需改写为 CASE WHEN 聚合"),

            Rule.detect("TSQL_VAR", "@\\w+",
                    "LOW", "T-SQL @变量与 MySQL 用户变量语义不同（作用域/赋值），需人工改写"),

            Rule.detect("TEMP_TABLE", "#\\w+",
                    "LOW", "T-SQL #临时表需改写为 CREATE TEMPORARY TABLE"),

            Rule.detect("TRY_CATCH", "\\bBEGIN\\s+(TRY|CATCH)\\b",
                    "LOW", "TRY...CATCH 需改写为 DECLARE ... HANDLER"),

            Rule.detect("SEQUENCE", "\\bNEXT\\s+VALUE\\s+FOR\\b",
                    "LOW", "MySQL 模式无 SEQUENCE，NEXT VALUE FOR 需改为 AUTO_INCREMENT 或序列表模拟"),

            Rule.detect("MERGE", "\\bMERGE\\b",
                    "LOW", "MERGE 需改写为 INSERT ... ON DUPLICATE KEY UPDATE")
    );

    /** Oracle -> PostgreSQL */
    private static final List<Rule> ORACLE_TO_PG = List.of(
            Rule.of("NVL", "\\bNVL\\s*\\(",
                    "COALESCE(", "HIGH", "NVL() -> COALESCE()"),

            Rule.of("SYSDATE", "\\bSYSDATE\\b",
                    "CURRENT_TIMESTAMP", "HIGH", "SYSDATE -> CURRENT_TIMESTAMP"),

            Rule.of("SYSTIMESTAMP", "\\bSYSTIMESTAMP\\b",
                    "CURRENT_TIMESTAMP", "HIGH", "SYSTIMESTAMP -> CURRENT_TIMESTAMP"),

            Rule.of("DUAL", "\\s+FROM\\s+DUAL\\b",
                    "", "HIGH", "移除 FROM DUAL"),

            Rule.of("VARCHAR2", "\\bN?VARCHAR2\\s*\\(",
                    "VARCHAR(", "HIGH", "VARCHAR2/NVARCHAR2 -> VARCHAR"),

            Rule.of("NUMBER_PS", "\\bNUMBER\\s*\\(",
                    "NUMERIC(", "HIGH", "NUMBER(p,s) -> NUMERIC(p,s)"),

            Rule.of("CLOB", "\\bN?CLOB\\b",
                    "TEXT", "HIGH", "CLOB/NCLOB -> TEXT"),

            Rule.of("BLOB", "\\bBLOB\\b",
                    "BYTEA", "HIGH", "BLOB -> BYTEA"),

            Rule.detect("ROWNUM", "\\bROWNUM\\b",
                    "MEDIUM", "ROWNUM 需改写为 LIMIT / ROW_NUMBER() OVER ()，分页语义需人工确认"),

            Rule.detect("DECODE", "\\bDECODE\\s*\\(",
                    "LOW", "DECODE() 需改写为 CASE WHEN ... END（金仓/openGauss 的 Oracle 兼容模式下可保留）"),

            Rule.detect("CONNECT_BY", "\\bCONNECT\\s+BY\\b",
                    "LOW", "CONNECT BY 层次查询需改写为 WITH RECURSIVE"),

            Rule.detect("OUTER_JOIN_PLUS", "\\(\\+\\)",
                    "LOW", "Oracle (+) 外连接需改写为标准 LEFT/RIGHT OUTER JOIN"),

            Rule.detect("PACKAGE", "\\bCREATE\\s+(OR\\s+REPLACE\\s+)?PACKAGE\\b",
                    "LOW", "原生 PG 无 PACKAGE，需拆为 schema + 函数；金仓 V8R6 Oracle 模式部分支持"),

            Rule.detect("MERGE", "\\bMERGE\\s+INTO\\b",
                    "MEDIUM", "MERGE INTO 需改写为 INSERT ... ON CONFLICT（PG 15 起支持原生 MERGE）"),

            Rule.detect("NUMBER_BARE", "\\bNUMBER\\b(?!\\s*\\()",
                    "MEDIUM", "无精度 NUMBER 建议显式映射为 NUMERIC 或 BIGINT，避免变长数值性能损失"),

            Rule.of("MINUS", "\\bMINUS\\b",
                    "EXCEPT", "HIGH", "MINUS -> EXCEPT")
    );

    /** MySQL -> PostgreSQL */
    private static final List<Rule> MYSQL_TO_PG = List.of(
            Rule.of("BACKTICK", "`([^`]+)`",
                    "\"$1\"", "HIGH", "反引号标识符 -> 双引号"),

            Rule.of("IFNULL", "\\bIFNULL\\s*\\(",
                    "COALESCE(", "HIGH", "IFNULL() -> COALESCE()"),

            Rule.of("NOW", "\\bNOW\\s*\\(\\s*\\)",
                    "CURRENT_TIMESTAMP", "HIGH", "NOW() -> CURRENT_TIMESTAMP"),

            Rule.of("CURDATE", "\\bCURDATE\\s*\\(\\s*\\)",
                    "CURRENT_DATE", "HIGH", "CURDATE() -> CURRENT_DATE"),

            Rule.of("CURRENT_TIMESTAMP_PARENS", "\\bCURRENT_TIMESTAMP\\s*\\(\\s*\\)",
                    "CURRENT_TIMESTAMP", "HIGH", "CURRENT_TIMESTAMP() -> CURRENT_TIMESTAMP"),

            Rule.of("AUTO_INCREMENT_OPTION", "\\s*\\bAUTO_INCREMENT\\s*=\\s*\\d+",
                    "", "HIGH", "移除 AUTO_INCREMENT=n 表选项"),

            Rule.of("AUTO_INCREMENT", "\\s*\\bAUTO_INCREMENT\\b",
                    " GENERATED BY DEFAULT AS IDENTITY", "HIGH",
                    "AUTO_INCREMENT -> GENERATED BY DEFAULT AS IDENTITY"),

            Rule.of("TINYINT_BOOL", "\\bTINYINT\\s*\\(\\s*1\\s*\\)",
                    "BOOLEAN", "MEDIUM", "TINYINT(1) -> BOOLEAN"),

            Rule.of("BOOL_DEFAULT_TRUE", "\\bBOOLEAN(\\s+NOT\\s+NULL)?\\s+DEFAULT\\s+'?1'?",
                    "BOOLEAN$1 DEFAULT TRUE", "HIGH", "BOOLEAN DEFAULT 1 -> DEFAULT TRUE"),

            Rule.of("BOOL_DEFAULT_FALSE", "\\bBOOLEAN(\\s+NOT\\s+NULL)?\\s+DEFAULT\\s+'?0'?",
                    "BOOLEAN$1 DEFAULT FALSE", "HIGH", "BOOLEAN DEFAULT 0 -> DEFAULT FALSE"),

            // MariaDB / MySQL 5.x 的 SHOW CREATE TABLE 带整型显示宽度，如 int(11)
            Rule.of("INT_WIDTH", "\\b(TINYINT|SMALLINT|MEDIUMINT|INT|INTEGER|BIGINT)\\s*\\(\\s*\\d+\\s*\\)",
                    "$1", "HIGH", "移除整型显示宽度 INT(n) -> INT"),

            Rule.of("TINYINT", "\\bTINYINT\\b",
                    "SMALLINT", "HIGH", "TINYINT -> SMALLINT"),

            Rule.of("MEDIUMINT", "\\bMEDIUMINT\\b",
                    "INTEGER", "HIGH", "MEDIUMINT -> INTEGER"),

            Rule.of("DOUBLE", "\\bDOUBLE\\b(?!\\s+PRECISION)",
                    "DOUBLE PRECISION", "HIGH", "DOUBLE -> DOUBLE PRECISION"),

            Rule.of("DATETIME", "\\bDATETIME\\b",
                    "TIMESTAMP", "HIGH", "DATETIME -> TIMESTAMP"),

            Rule.of("TEXT_TYPES", "\\b(LONG|MEDIUM|TINY)TEXT\\b",
                    "TEXT", "HIGH", "*TEXT -> TEXT"),

            Rule.of("BLOB_TYPES", "\\b(LONG|MEDIUM|TINY)?BLOB\\b",
                    "BYTEA", "HIGH", "*BLOB -> BYTEA"),

            Rule.of("DATE_FORMAT_YMD", "\\bDATE_FORMAT\\s*\\(([^,()]+),\\s*'%Y-%m-%d'\\s*\\)",
                    "TO_CHAR($1, 'YYYY-MM-DD')", "MEDIUM",
                    "DATE_FORMAT() -> TO_CHAR()"),

            Rule.of("ENGINE", "\\s*\\bENGINE\\s*=\\s*\\w+",
                    "", "HIGH", "移除 ENGINE 子句"),

            Rule.of("CHARSET", "\\s*\\bDEFAULT\\s+CHARSET\\s*=\\s*\\w+",
                    "", "HIGH", "移除 DEFAULT CHARSET 子句"),

            Rule.of("COLLATE", "\\s*\\bCOLLATE\\s*=\\s*\\w+",
                    "", "MEDIUM", "移除 COLLATE 子句"),

            Rule.of("UNSIGNED", "\\s*\\bUNSIGNED\\b",
                    "", "MEDIUM", "移除 UNSIGNED（PG 无此修饰，取值上限减半）"),

            // Detection-only
            Rule.detect("GROUP_CONCAT", "\\bGROUP_CONCAT\\s*\\(",
                    "MEDIUM", "GROUP_CONCAT() 需改写为 STRING_AGG(expr, ',')，分隔符为必填参数"),

            Rule.detect("LIMIT_OFFSET_COMMA", "\\bLIMIT\\s+\\d+\\s*,\\s*\\d+",
                    "MEDIUM", "LIMIT m,n 需改写为 LIMIT n OFFSET m（参数顺序相反）"),

            Rule.detect("ON_DUP_KEY", "\\bON\\s+DUPLICATE\\s+KEY\\s+UPDATE\\b",
                    "LOW", "ON DUPLICATE KEY UPDATE 需改写为 INSERT ... ON CONFLICT ... DO UPDATE"),

            Rule.detect("ENUM_SET", "\\b(ENUM|SET)\\s*\\(",
                    "LOW", "ENUM/SET 需改为 CREATE TYPE 枚举或带 CHECK 约束的 VARCHAR"),

            Rule.detect("INSERT_IGNORE", "\\bINSERT\\s+IGNORE\\b",
                    "MEDIUM", "INSERT IGNORE 需改写为 INSERT ... ON CONFLICT DO NOTHING"),

            Rule.detect("BACKTICK_DDL_COMMENT", "\\bCOMMENT\\s+'",
                    "MEDIUM", "列内联 COMMENT 需改为独立的 COMMENT ON COLUMN 语句")
    );

    // --- Public Routing API ---

    /**
     * Resolves the ordered rules for converting from sourceDbType to targetDbType.
     *
     * @param sourceDbType The source database dialect (e.g. "ORACLE", "MYSQL")
     * @param targetDbType The target database dialect (e.g. "PG", "GAUSSDB")
     * @return An ordered list of rewriting rules. Returns empty if unsupported/identical.
     */
    public static List<Rule> getRules(String sourceDbType, String targetDbType) {
        // Both sides are normalized, so aliases in the same family resolve to the same lists. For
        // example, getRules("MariaDB", "GaussDB") becomes MYSQL to PG.
        String src = normalizeFamily(sourceDbType);
        String tgt = normalizeFamily(targetDbType);

        // A same-family pair returns no rules, and applyRules then hands the SQL back untouched.
        // For example, "TIDB" to "DORIS" is MYSQL to MYSQL. Two nulls also land here, since both
        // become "UNKNOWN".
        if (src.equals(tgt)) return List.of();

        // Each branch returns a shared List.of list, which cannot be modified. A caller that tries
        // to add or remove rules gets UnsupportedOperationException. Order inside a list matters
        // because applyRules feeds each rule the output of the previous one.
        if (src.equals("ORACLE") && tgt.equals("MYSQL")) return ORACLE_TO_MYSQL;
        if (src.equals("MYSQL") && tgt.equals("ORACLE"))  return MYSQL_TO_ORACLE;
        // SQL Server has three target families here. PG-family targets such as OPENGAUSS or
        // KINGBASE get this list.
        if (src.equals("SQLSERVER") && tgt.equals("PG")) return SQLSERVER_TO_PG;
        if (src.equals("SQLSERVER") && tgt.equals("ORACLE")) return SQLSERVER_TO_ORACLE;
        if (src.equals("SQLSERVER") && tgt.equals("MYSQL")) return SQLSERVER_TO_MYSQL;
        // Oracle-family sources such as DM or DAMENG also use this list when the target is in the
        // PG family.
        if (src.equals("ORACLE") && tgt.equals("PG")) return ORACLE_TO_PG;
        if (src.equals("MYSQL") && tgt.equals("PG")) return MYSQL_TO_PG;

        // Any pair not listed falls through here and gets an empty list. Examples are a PG-family
        // source, or any target that is SQLSERVER. applyRules then returns the input unchanged
        // with no issues.
        return List.of();
    }

    /**
     * Normalizes specific database types to their family rule set dialects.
     * Unrecognized types are returned upper-cased; null becomes "UNKNOWN".
     */
    static String normalizeFamily(String dbType) {
        // Null is caught before toUpperCase, which would otherwise throw NullPointerException.
        if (dbType == null) return "UNKNOWN";
        // Upper-casing makes the family lookup ignore case, so "MariaDB" and "mariadb" both become
        // "MARIADB".
        String upper = dbType.toUpperCase();

        // String.matches must match the whole string, so each alternative acts as an exact name.
        // "OCEANBASE" maps to MYSQL, while "OCEANBASE_ORACLE" does not match that alternative and
        // falls through to the ORACLE check below. A name like "MYSQL8" matches none of these
        // alternatives.
        if (upper.matches("MYSQL|MARIADB|TIDB|DORIS|STARROCKS|OCEANBASE|" +
                "GBASE8A|PERCONA|MATRIXONE|GREPTIMEDB|AURORA_MYSQL"))
            return "MYSQL";

        // Like the check above, this is a whole-string match against a list of PG-family names. A
        // spaced name like "POSTGRE SQL" would not match and would come back unchanged from the
        // last line.
        if (upper.matches("POSTGRESQL|POSTGRES|GREENPLUM|OPENGAUSS|GAUSSDB|" +
                "KINGBASE|KINGBASE_ES|SUNDB|COCKROACHDB|VASTBASE|" +
                "TIMESCALEDB|EDB|NEON|SUPABASE|RISINGWAVE|MATERIALIZE|" +
                "CRATEDB|AURORA_POSTGRESQL"))
            return "PG";

        // Oracle-family names. Because OCEANBASE_ORACLE is checked only after the MySQL group
        // fails, the same vendor can normalize to different families depending on the mode suffix.
        if (upper.matches("ORACLE|DM|DAMENG|OCEANBASE_ORACLE|" +
                "ORACLE_AUTONOMOUS|XUGUDB"))
            return "ORACLE";

        // SQL Server aliases are compared with exact equality instead of a regex, with the same
        // effect as the whole-string matches above.
        if (upper.equals("SQLSERVER") || upper.equals("MSSQL") ||
                upper.equals("AZURE_SQL") || upper.equals("AZURE_SYNAPSE") ||
                upper.equals("BABELFISH"))
            return "SQLSERVER";

        // Unrecognized names come back upper-cased but otherwise unchanged. For example, "sqlite"
        // becomes "SQLITE", which pairs with nothing in getRules unless the other side normalizes
        // to the same string.
        return upper;
    }

    // --- Execution Engine ---

    /**
     * Run SQL through the regex transformation engine.
     *
     * @param sql          The source SQL script to rewrite
     * @param sourceDbType The origin database dialect
     * @param targetDbType The destination database dialect
     * @return The result containing the rewritten SQL, extracted issues, and flags.
     */
    public static RewriteResult applyRules(String sql, String sourceDbType, String targetDbType) {
        // Null or blank input returns at once, with the same reference (null stays null), an empty
        // mutable issue list, no review flag and a count of 0. Rule lookup is skipped.
        if (sql == null || sql.isBlank()) {
            return new RewriteResult(sql, new ArrayList<>(), false, 0);
        }

        // An unsupported or same-family pair yields an empty list. The caller then gets the
        // original text with no issues, which it cannot tell apart from SQL that matched nothing.
        List<Rule> rules = getRules(sourceDbType, targetDbType);
        if (rules.isEmpty()) {
            return new RewriteResult(sql, new ArrayList<>(), false, 0);
        }

        // result is reassigned after each rewriting rule, so ordering in the lists is what makes
        // rules combine. For example, with Oracle to MySQL, "TO_CHAR(SYSDATE, 'YYYY-MM-DD')" first
        // becomes "TO_CHAR(NOW(), 'YYYY-MM-DD')". TO_CHAR_YMD then captures "NOW()" through its
        // optional "()" group and produces "DATE_FORMAT(NOW(), '%Y-%m-%d')".
        String result = sql;
        // Gets at most one entry per rule that matched, not one per occurrence, in the same order
        // as the rule list.
        List<SqlRewriteResultVO.CompatibilityIssue> issues = new ArrayList<>();
        // Becomes true only when some matched rule has LOW confidence. MEDIUM matches leave it
        // false.
        boolean requiresReview = false;
        // Counts rewriting rules that fired, not the replacements they made. "NVL(a,0) + NVL(b,0)"
        // adds 1 even though two calls are rewritten.
        int rewrittenCount = 0;

        // Detection rules run against the already rewritten text, so an earlier rewrite can hide a
        // later match. In Oracle to PG, NUMBER_PS turns "NUMBER(10,2)" into "NUMERIC(10,2)".
        // NUMBER_BARE then flags only NUMBER with no following parenthesis.
        for (Rule rule : rules) {
            // A fresh matcher is built on the current text, because result may have changed since
            // the previous rule.
            Matcher matcher = rule.pattern().matcher(result);
            // A rule with no match adds no issue, does not affect the count and cannot set the
            // review flag.
            if (!matcher.find()) continue;

            // Keeps only the first matched text, captured before replacement changes result. Many
            // patterns match just a prefix. For "NVL(a, 0)" the recorded originalSyntax is "NVL(",
            // and for "FROM DUAL" it includes the leading whitespace.
            String firstMatch = matcher.group();

            // Order-sensitive pairs depend on this branch running rule by rule. In SQL Server to
            // Oracle, VARCHAR_MAX runs before VARCHAR_N, so "VARCHAR(MAX)" becomes "CLOB" instead
            // of "VARCHAR2(MAX)". In SQL Server to PG, NVARCHAR_MAX runs before NVARCHAR, so
            // "NVARCHAR(MAX)" becomes "TEXT" instead of being left as "VARCHAR(MAX)" after
            // VARCHAR_MAX has already run.
            if (rule.rewritable()) {
                // replaceAll rewrites every occurrence in one pass and expands group references.
                // In MySQL to PG, "tinyint(4)" matches INT_WIDTH, whose "$1" keeps the original
                // case and gives "tinyint". The later TINYINT rule then turns that into
                // "SMALLINT". "tinyint(1)" has already become "BOOLEAN" through TINYINT_BOOL,
                // which runs first.
                result = rule.pattern().matcher(result).replaceAll(rule.replacement());
                // Incremented once per fired rewriting rule, so rewrittenRuleCount never exceeds
                // the number of rewriting rules in the list.
                rewrittenCount++;

                // rewrittenSyntax shows the raw replacement template, so group references such as
                // "$1" appear unexpanded. A blank replacement, used by the removal rules, is shown
                // as a fixed removal marker instead of an empty string. " GENERATED BY DEFAULT AS
                // IDENTITY" is not blank despite its leading space, so it is shown as is.
                issues.add(SqlRewriteResultVO.CompatibilityIssue.builder()
                        .description(rule.description())
                        .originalSyntax(firstMatch)
                        .rewrittenSyntax(
                                rule.replacement().isBlank()
                                        ? "(已移除)" : rule.replacement())
                        .confidence(rule.confidence())
                        .build());
            } else {
                // Detection rules leave the text unchanged and do not touch rewrittenCount. The
                // issue carries a fixed marker string in rewrittenSyntax so consumers can tell it
                // from an applied rewrite.
                issues.add(SqlRewriteResultVO.CompatibilityIssue.builder()
                        .description(rule.description())
                        .originalSyntax(firstMatch)
                        .rewrittenSyntax("(需人工改写，已保留原样)")
                        .confidence(rule.confidence())
                        .build());
            }

            // The flag depends only on confidence, whatever the rule's rewritability. In the lists
            // here every LOW rule is detection-only, so it marks text the engine left unconverted.
            // A MEDIUM detection such as MERGE INTO in Oracle to MySQL adds an issue but leaves
            // the flag false.
            if ("LOW".equals(rule.confidence())) {
                // Once set, the flag stays true for the rest of the loop. Later rules never clear
                // it.
                requiresReview = true;
            }
        }

        // The issues list returned here is the mutable ArrayList built above, in rule order,
        // alongside the final rewritten text.
        return new RewriteResult(result, issues, requiresReview, rewrittenCount);
    }

    // --- Return Structure ---

    /**
     * Output container returning the results of a rewrite execution operation.
     *
     * @param sql                  The rewritten SQL script
     * @param issues               Extracted warnings and code conversion descriptions
     * @param requiresManualReview Flag true if there are any LOW confidence rules fired
     * @param rewrittenRuleCount   Number of rewritable rules that were applied
     */
    public record RewriteResult(
            String sql,
            List<SqlRewriteResultVO.CompatibilityIssue> issues,
            boolean requiresManualReview,
            int rewrittenRuleCount
    ) {}
}
