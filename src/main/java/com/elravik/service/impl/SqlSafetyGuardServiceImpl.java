/*
 * Decides whether a SQL or Cypher text may run, returning a safe flag, a LOW/MEDIUM/HIGH risk
 * level, a read-only flag and a reason. `inspect` sends Neo4j types to a keyword check over Cypher
 * text whose strings and comments are blanked. Other types with a dbType go to the Druid parser
 * and are judged from the statement kinds it classifies. A failed parse or a null dbType falls
 * back to a regex scanner that splits statements on semicolons and classifies each by its leading
 * verb. Every path applies the same `SqlSafetyConfig` read-only policy after the HIGH checks; the
 * only state is the two injected collaborators.
 */
package com.elravik.service.impl;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.elravik.config.SqlSafetyConfig;
import com.elravik.enums.DbTypeEnum;
import com.elravik.service.SqlSafetyGuardService;
import com.elravik.service.analyzer.DruidSqlAnalyzer;
import com.elravik.vo.SqlSafetyCheckVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class SqlSafetyGuardServiceImpl implements SqlSafetyGuardService {

    private static final Logger log = LoggerFactory.getLogger(SqlSafetyGuardServiceImpl.class);

    // --- scanner patterns -----------------------------------------------------

    private static final Pattern LEADING_COMMENTS = Pattern.compile(
            "^(\\s*(--[^\\n]*\\n|/\\*[\\s\\S]*?\\*/))*\\s*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Verbs the scanner treats as read-only at the start of a statement. At least one whitespace
     * character must follow the verb, so "SELECT(1)" does not match and counts as unrecognised.
     * WITH is accepted here but then rechecked by `extractVerbAfterCtes`.
     */
    private static final Pattern SELECT_PATTERN = Pattern.compile(
            "^\\s*(SELECT|SHOW|DESC|DESCRIBE|EXPLAIN|WITH|USE|SET|PRAGMA|VALUES)\\s+",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Word-bounded, so "DROPPED" does not match, but any DROP/KILL/... left after strings and
     * comments are blanked marks the text HIGH, even when the word is used as an identifier. The
     * Cypher path applies this same pattern.
     */
    private static final Pattern DANGEROUS_PATTERN = Pattern.compile(
            "\\b(DROP|TRUNCATE|GRANT|REVOKE|BACKUP|RESTORE|SHUTDOWN|KILL|FLUSH)\\b",
            Pattern.CASE_INSENSITIVE
    );

    /** AST 分支未建模这些命令，Druid 解析为通用节点时可能漏判高危，以关键词兜底恢复高危识别。 */
    private static final Pattern AST_UNMODELED_DANGEROUS_PATTERN = Pattern.compile(
            "\\b(BACKUP|RESTORE|SHUTDOWN|KILL|FLUSH)\\b",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern STRINGS_AND_COMMENTS = Pattern.compile(
            "'(?:''|\\\\.|[^'])*'"
                    + "|\"(?:\"\"|\\\\.|[^\"])*\""
                    + "|`(?:``|[^`])*`"
                    + "|--[^\\n]*"
                    + "|/\\*[\\s\\S]*?\\*/",
            Pattern.CASE_INSENSITIVE);

    /**
     * Only a statement-leading CALL/EXEC/EXECUTE matches. The scanner rejects such statements as
     * HIGH because the procedure body cannot be inspected.
     */
    private static final Pattern OPAQUE_CALL_PATTERN = Pattern.compile(
            "^\\s*(CALL|EXEC|EXECUTE)\\s+",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * A match sets the statement's write flag. It does not clear read-only by itself; read-only
     * depends only on `SELECT_PATTERN` and the WITH check.
     */
    private static final Pattern WRITE_PATTERN = Pattern.compile(
            "^\\s*(INSERT|UPDATE|DELETE|MERGE|REPLACE|CREATE|ALTER|RENAME)\\s+",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Serves twice: it marks a statement for the CTE walk, and `extractVerbAfterCtes` uses its
     * match end as the walk's start position.
     */
    private static final Pattern WITH_PATTERN = Pattern.compile(
            "^\\s*WITH\\s+",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Reads the verb that follows the CTE list; `extractVerbAfterCtes` requires the match to begin
     * exactly at the walker's position.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * A Cypher read must begin with an optional chain of EXPLAIN/PROFILE, an optional "USE db",
     * and optional "CYPHER key=value" options, then a read clause. For example, "PROFILE USE neo4j
     * MATCH (n) RETURN n" matches, while "CREATE (n)" does not.
     */
    private static final Pattern CYPHER_READ_PATTERN = Pattern.compile(
            "^\\s*(?:(?:EXPLAIN|PROFILE)\\s+)*"
                    + "(?:USE\\s+[A-Za-z_][A-Za-z0-9_.-]*\\s+)?"
                    + "(?:CYPHER(?:\\s+[A-Za-z_][A-Za-z0-9_]*\\s*=\\s*[A-Za-z0-9_.-]+)+\\s+)?"
                    + "(?:RETURN|MATCH|OPTIONAL\\s+MATCH|WITH|UNWIND|SHOW)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Unlike the SQL write pattern, this matches anywhere in the text. So "MATCH (n) SET n.x = 1"
     * counts as a write even though it starts with a read clause.
     */
    private static final Pattern CYPHER_WRITE_PATTERN = Pattern.compile(
            "\\b(CREATE|MERGE|INSERT|SET|REMOVE|DELETE|DETACH|DROP|ALTER|RENAME)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Catches privilege, database lifecycle and server administration commands anywhere in the
     * sanitized Cypher text. Each one is rejected as HIGH.
     */
    private static final Pattern CYPHER_ADMIN_PATTERN = Pattern.compile(
            "\\b(?:DENY|GRANT|REVOKE|(?:START|STOP)\\s+DATABASE|ENABLE\\s+SERVER|DEALLOCATE(?:\\s+DATABASES?)?|TERMINATE\\s+TRANSACTIONS?)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Any CALL anywhere, including "MATCH ... CALL db.labels()", makes the Cypher text HIGH.
     */
    private static final Pattern CYPHER_CALL_PATTERN = Pattern.compile("\\bCALL\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Only these verbs after a CTE list make a WITH statement a write. Any other word that follows
     * leaves the `SELECT_PATTERN` verdict in place.
     */
    private static final Set<String> CTE_WRITE_VERBS = Set.of(
            "INSERT", "UPDATE", "DELETE", "MERGE");

    /**
     * Supplies `isReadOnlyDefault()`, the policy every path checks after its HIGH rules. When it
     * is on, anything not proven read-only is refused with MEDIUM.
     */
    private final SqlSafetyConfig sqlSafetyConfig;
    private final DruidSqlAnalyzer druidSqlAnalyzer;

    /**
     * With a null dbType, neither the Cypher branch nor the Druid parse is taken, so the regex
     * scanner always decides.
     */
    @Override
    public SqlSafetyCheckVO inspect(String sql) {
        return inspect(sql, null);
    }

    @Override
    public SqlSafetyCheckVO inspect(String sql, String dbType) {
        // Neo4j types are routed here first, so Cypher text never reaches the Druid parser.
        if (isCypherDialect(dbType)) {
            return inspectCypher(sql);
        }
        // Try AST path first
        if (dbType != null) {
            // A parse is attempted only when a dbType is given. On failure the error is logged at
            // debug level and the scanner takes over.
            DruidSqlAnalyzer.ParseResult parseResult = druidSqlAnalyzer.parse(sql, dbType);
            if (parseResult.isSuccess()) {
                // The raw SQL is passed along with the parsed statements so the keyword patch can
                // scan text that the AST may not model.
                return inspectViaAst(parseResult.getStatements(), sql);
            }
            log.debug("Druid parse failed for dbType={}, fallback to scanner: {}", dbType, parseResult.getErrorMessage());
        }

        // Fallback: pattern-based scanner
        return inspectViaScanner(sql);
    }

    /**
     * Folds the per-statement kinds into one verdict. Risk only rises in the order LOW → MEDIUM →
     * HIGH and never drops back. For example, kinds [INSERT, DROP] end as HIGH with `hasDangerous`
     * set, and [INSERT] ends as MEDIUM with `hasWrite` set. Kinds not listed in the switch leave
     * every flag untouched, so they count as read-only.
     */
    private SqlSafetyCheckVO inspectViaAst(List<SQLStatement> statements, String sql) {
        // An empty statement list is treated like empty SQL and refused as HIGH.
        if (statements == null || statements.isEmpty()) {
            SqlSafetyCheckVO result = new SqlSafetyCheckVO();
            result.setSafe(false);
            result.setRiskLevel("HIGH");
            result.setReason("SQL 为空，禁止执行");
            result.setReadOnly(false);
            return result;
        }

        List<DruidSqlAnalyzer.StatementKind> kinds = druidSqlAnalyzer.classify(statements);

        String maxRisk = "LOW";
        boolean allReadOnly = true;
        boolean hasWrite = false;
        boolean hasDangerous = false;

        for (DruidSqlAnalyzer.StatementKind kind : kinds) {
            switch (kind) {
                case DROP, TRUNCATE, GRANT, REVOKE -> {
                    maxRisk = "HIGH";
                    hasDangerous = true;
                    allReadOnly = false;
                }
                // CALL raises risk to HIGH without setting `hasDangerous`, so the
                // procedure-specific reason is chosen below.
                case CALL -> {
                    maxRisk = "HIGH";
                    allReadOnly = false;
                }
                case INSERT, UPDATE, DELETE, MERGE, REPLACE, CREATE, ALTER -> {
                    if (!"HIGH".equals(maxRisk)) {
                        maxRisk = "MEDIUM";
                    }
                    hasWrite = true;
                    allReadOnly = false;
                }
                // Unrecognised kinds raise risk to MEDIUM and clear read-only, but they leave
                // `hasWrite` false. Under the read-only policy this selects the "cannot identify
                // statement type" reason.
                case OTHER, UNKNOWN -> {
                    if ("LOW".equals(maxRisk)) {
                        maxRisk = "MEDIUM";
                    }
                    allReadOnly = false;
                }
                default -> {}
            }
        }

        // Keep a keyword denylist as a blind-spot patch for statements that Druid
        // returns as a generic AST node but whose command classes we do not model yet.
        String stripped = stripStringsAndComments(sql);
        // The keyword scan runs on the text with strings and comments blanked, so a literal like
        // 'KILL' does not trigger it. A hit only raises risk; the read-only flag keeps the value
        // the AST loop produced.
        if (AST_UNMODELED_DANGEROUS_PATTERN.matcher(stripped).find()) {
            maxRisk = "HIGH";
            hasDangerous = true;
        }

        SqlSafetyCheckVO result = new SqlSafetyCheckVO();
        result.setReadOnly(allReadOnly);

        // HIGH returns before the policy check, so it is refused whether or not the read-only
        // policy is on.
        if ("HIGH".equals(maxRisk)) {
            result.setSafe(false);
            result.setRiskLevel("HIGH");
            if (hasDangerous) {
                result.setReason("检测到高危关键词（DROP/TRUNCATE/GRANT/REVOKE/BACKUP/RESTORE/SHUTDOWN/KILL/FLUSH）或 CALL/EXEC 调用");
            } else {
                result.setReason("CALL/EXEC/EXECUTE 调用存储过程或函数，无法检测其内部是否包含高危操作，默认按高危处理");
            }
            return result;
        }

        // Under the read-only policy, any statement that is not read-only is refused with MEDIUM,
        // even when its risk is MEDIUM.
        if (sqlSafetyConfig.isReadOnlyDefault() && !allReadOnly) {
            result.setSafe(false);
            result.setRiskLevel("MEDIUM");
            result.setReason(hasWrite
                    ? "当前策略为只读模式，写入语句默认禁止"
                    : "当前策略为只读模式，无法识别语句类型，默认禁止");
            return result;
        }

        result.setSafe(true);
        result.setRiskLevel(maxRisk);
        result.setReason(allReadOnly ? "只读语句，可执行" :
                ("MEDIUM".equals(maxRisk) ? "写入语句或未识别语句，需按策略确认" : "只读语句，可执行"));
        return result;
    }

    /**
     * Checks run in a fixed order and the first match returns: empty → HIGH, dangerous keyword →
     * HIGH, opaque call → HIGH, read-only policy → MEDIUM refused, neither read nor write → MEDIUM
     * allowed, otherwise LOW or MEDIUM allowed.
     */
    private SqlSafetyCheckVO inspectViaScanner(String sql) {
        SqlSafetyCheckVO result = new SqlSafetyCheckVO();

        // Fallback scanner
        String normalizedSql = sql == null ? "" : LEADING_COMMENTS.matcher(sql.trim()).replaceFirst("");
        // The keyword scan covers the whole text, not one statement at a time. Blanking strings
        // first keeps "SELECT 'DROP'" from matching.
        boolean dangerous = DANGEROUS_PATTERN.matcher(stripStringsAndComments(normalizedSql)).find();
        List<String> statements = splitStatements(normalizedSql);
        // Read-only starts true only when there is at least one statement, and it is then ANDed
        // across statements. One non-read statement makes the whole text non-read-only.
        boolean readOnly = !statements.isEmpty();
        boolean opaqueCall = false;
        boolean writeOperation = false;
        for (String statement : statements) {
            // Each split statement has its own leading comments removed, because text after a
            // semicolon may begin with a comment.
            String stmt = LEADING_COMMENTS.matcher(statement.trim()).replaceFirst("");
            boolean stmtReadOnly = SELECT_PATTERN.matcher(stmt).find();
            boolean stmtOpaqueCall = OPAQUE_CALL_PATTERN.matcher(stmt).find();
            // An opaque call also counts as a write, so `writeOperation` is set even though the
            // opaque-call check returns first.
            boolean stmtWrite = stmtOpaqueCall || WRITE_PATTERN.matcher(stmt).find();
            // For "WITH t AS (SELECT 1) DELETE FROM x" the walker returns DELETE, so the statement
            // becomes a write. For "... SELECT * FROM t" it returns SELECT and the read-only
            // verdict stays. A null result clears read-only without marking a write.
            if (WITH_PATTERN.matcher(stmt).find()) {
                String cteVerb = extractVerbAfterCtes(stmt);
                if (cteVerb != null && CTE_WRITE_VERBS.contains(cteVerb)) {
                    stmtReadOnly = false;
                    stmtWrite = true;
                } else if (cteVerb == null) {
                    // unparseable WITH prefix is not provably read-only
                    stmtReadOnly = false;
                }
            }
            readOnly = readOnly && stmtReadOnly;
            opaqueCall = opaqueCall || stmtOpaqueCall;
            writeOperation = writeOperation || stmtWrite;
        }

        // The read-only flag is set before the early returns, so every result carries it.
        result.setReadOnly(readOnly);

        // Checked after the loop. An empty normalized string yields no statements, which leaves
        // read-only false as well.
        if (normalizedSql.isEmpty()) {
            result.setSafe(false);
            result.setRiskLevel("HIGH");
            result.setReason("SQL 为空，禁止执行");
            return result;
        }

        if (dangerous) {
            result.setSafe(false);
            result.setRiskLevel("HIGH");
            result.setReason("检测到高危关键词（DROP/TRUNCATE/GRANT/REVOKE/BACKUP/RESTORE/SHUTDOWN/KILL/FLUSH）");
            return result;
        }

        if (opaqueCall) {
            result.setSafe(false);
            result.setRiskLevel("HIGH");
            result.setReason("CALL/EXEC/EXECUTE 调用存储过程或函数，无法检测其内部是否包含高危操作，默认按高危处理");
            return result;
        }

        if (sqlSafetyConfig.isReadOnlyDefault() && !readOnly) {
            result.setSafe(false);
            result.setRiskLevel("MEDIUM");
            result.setReason(writeOperation
                    ? "当前策略为只读模式，写入语句默认禁止"
                    : "当前策略为只读模式，无法识别语句类型，默认禁止");
            return result;
        }

        // Reached only when the policy is off: text that is neither read nor write, such as a
        // statement starting with an unlisted verb, is allowed with MEDIUM.
        if (!readOnly && !writeOperation) {
            result.setSafe(true);
            result.setRiskLevel("MEDIUM");
            result.setReason("无法识别语句类型，已放行，请人工确认");
            return result;
        }

        result.setSafe(true);
        result.setRiskLevel(readOnly ? "LOW" : "MEDIUM");
        result.setReason(readOnly ? "只读语句，可执行" : "写入语句，需按策略确认");
        return result;
    }

    /**
     * Semicolons are located in the blanked copy but slices are cut from the original text. This
     * works because blanking keeps positions aligned. Given "SELECT ';'; DELETE FROM t", the
     * quoted semicolon is blank, so the result is two statements. Blank segments are dropped, so
     * "SELECT 1;;" yields one.
     */
    private static List<String> splitStatements(String sql) {
        String stripped = stripStringsAndComments(sql);
        int n = Math.min(stripped.length(), sql.length());
        List<String> statements = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= n; i++) {
            // `i == n` flushes the final segment, which has no trailing semicolon.
            if (i == n || stripped.charAt(i) == ';') {
                if (!stripped.substring(start, i).isBlank()) {
                    statements.add(sql.substring(start, i));
                }
                start = i + 1;
            }
        }
        return statements;
    }

    /**
     * Blank or unknown type names (`fromName` throwing `IllegalArgumentException`) return false,
     * so that text takes the SQL path.
     */
    private static boolean isCypherDialect(String dbType) {
        if (dbType == null || dbType.isBlank()) {
            return false;
        }
        try {
            return DbTypeEnum.fromName(dbType) == DbTypeEnum.NEO4J;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Unlike the scanner, this judges the whole text at once and does not split statements.
     * Read-only requires that no write, dangerous, admin or CALL keyword appears anywhere and that
     * the text starts with a read clause. For example, "MATCH (n) DETACH DELETE n" is a write, and
     * "MATCH (n) DROP ..." is stopped by the dangerous check first.
     */
    private SqlSafetyCheckVO inspectCypher(String sql) {
        SqlSafetyCheckVO result = new SqlSafetyCheckVO();
        // Sanitizing replaces the contents of strings and comments with spaces, so keywords inside
        // them cannot match the patterns below.
        String normalizedSql = sanitizeCypher(sql).trim();
        if (normalizedSql.isEmpty()) {
            result.setSafe(false);
            result.setRiskLevel("HIGH");
            result.setReason("SQL 为空，禁止执行");
            result.setReadOnly(false);
            return result;
        }

        boolean dangerous = DANGEROUS_PATTERN.matcher(normalizedSql).find();
        boolean adminCommand = CYPHER_ADMIN_PATTERN.matcher(normalizedSql).find();
        boolean opaqueCall = CYPHER_CALL_PATTERN.matcher(normalizedSql).find();
        boolean writeOperation = CYPHER_WRITE_PATTERN.matcher(normalizedSql).find();
        boolean readOnly = !writeOperation && !dangerous && !adminCommand && !opaqueCall
                && CYPHER_READ_PATTERN.matcher(normalizedSql).find();

        result.setReadOnly(readOnly);

        if (dangerous) {
            result.setSafe(false);
            result.setRiskLevel("HIGH");
            result.setReason("检测到高危关键词（DROP/TRUNCATE/GRANT/REVOKE/BACKUP/RESTORE/SHUTDOWN/KILL/FLUSH）");
            return result;
        }

        if (adminCommand) {
            result.setSafe(false);
            result.setRiskLevel("HIGH");
            result.setReason("检测到高危 Cypher 权限、数据库或服务器管理命令");
            return result;
        }

        if (opaqueCall) {
            result.setSafe(false);
            result.setRiskLevel("HIGH");
            result.setReason("CALL/EXEC/EXECUTE 调用存储过程或函数，无法检测其内部是否包含高危操作，默认按高危处理");
            return result;
        }

        if (sqlSafetyConfig.isReadOnlyDefault() && !readOnly) {
            result.setSafe(false);
            result.setRiskLevel("MEDIUM");
            result.setReason(writeOperation
                    ? "当前策略为只读模式，写入语句默认禁止"
                    : "当前策略为只读模式，无法识别语句类型，默认禁止");
            return result;
        }

        if (!readOnly && !writeOperation) {
            result.setSafe(true);
            result.setRiskLevel("MEDIUM");
            result.setReason("无法识别语句类型，已放行，请人工确认");
            return result;
        }

        result.setSafe(true);
        result.setRiskLevel(readOnly ? "LOW" : "MEDIUM");
        result.setReason(readOnly ? "只读语句，可执行" : "写入语句，需按策略确认");
        return result;
    }

    private static String sanitizeCypher(String sql) {
        if (sql == null || sql.isEmpty()) {
            return "";
        }
        StringBuilder sanitized = new StringBuilder(sql.length());
        // A zero value means "not inside a quote"; otherwise it holds the opening character, which
        // must be matched to close.
        char quote = 0;
        boolean lineComment = false;
        boolean blockComment = false;
        for (int i = 0; i < sql.length(); i++) {
            char current = sql.charAt(i);
            char next = i + 1 < sql.length() ? sql.charAt(i + 1) : 0;
            if (lineComment) {
                // The line break that ends a `//` comment is kept, so later text stays on its own
                // line.
                if (current == '\r' || current == '\n') {
                    lineComment = false;
                    sanitized.append(current);
                } else {
                    sanitized.append(' ');
                }
                continue;
            }
            if (blockComment) {
                if (current == '*' && next == '/') {
                    sanitized.append("  ");
                    i++;
                    blockComment = false;
                } else {
                    sanitized.append(Character.isWhitespace(current) ? current : ' ');
                }
                continue;
            }
            if (quote != 0) {
                sanitized.append(Character.isWhitespace(current) ? current : ' ');
                // In single- or double-quoted text, a backslash blanks the next character too, so
                // an escaped quote cannot close the string. Backtick names have no backslash
                // escape.
                if (current == '\\' && quote != '`' && next != 0) {
                    sanitized.append(Character.isWhitespace(next) ? next : ' ');
                    i++;
                } else if (current == quote) {
                    // A doubled quote character is an escaped quote and stays inside the string; a
                    // single one closes it.
                    if (next == quote) {
                        sanitized.append(' ');
                        i++;
                    } else {
                        quote = 0;
                    }
                }
                continue;
            }
            if (current == '/' && next == '/') {
                sanitized.append("  ");
                i++;
                lineComment = true;
            } else if (current == '/' && next == '*') {
                sanitized.append("  ");
                i++;
                blockComment = true;
            } else if (current == '\'' || current == '"' || current == '`') {
                sanitized.append(' ');
                quote = current;
            } else {
                sanitized.append(current);
            }
        }
        return sanitized.toString();
    }

    /**
     * Scan a WITH-prefixed SQL string and extract the verb that follows the CTE list.
     * Uses a small hand-written walker so nested parentheses / string literals in
     * CTE bodies are handled correctly. Returns null when the structure is malformed
     * (unmatched parens, missing verb) — callers should treat null as
     * "not provably read-only".
     */
    static String extractVerbAfterCtes(String sql) {
        // Trace: for "WITH RECURSIVE r(n) AS (SELECT 1) SELECT n FROM r", RECURSIVE is skipped,
        // then the name r, the column list "(n)", AS and the body parens. No comma follows, so the
        // walk stops at "SELECT", which is returned.
        Matcher withMatcher = WITH_PATTERN.matcher(sql);
        if (!withMatcher.find()) {
            return null;
        }
        int pos = withMatcher.end();
        // When RECURSIVE is absent, the position comes back unchanged and the loop below skips the
        // whitespace.
        pos = skipOptionalKeyword(sql, pos, "RECURSIVE");
        while (true) {
            pos = skipWhitespace(sql, pos);
            // skip CTE name (simple identifier / quoted / bracketed)
            pos = skipIdentifier(sql, pos);
            if (pos < 0) {
                return null;
            }
            pos = skipWhitespace(sql, pos);
            if (pos < sql.length() && sql.charAt(pos) == '(') {
                pos = skipBalancedParens(sql, pos);
                if (pos < 0) {
                    return null;
                }
                pos = skipWhitespace(sql, pos);
            }
            // The keyword check needs a word boundary, so a name followed by "ASC (" is rejected
            // rather than read as AS.
            if (!matchesKeyword(sql, pos, "AS")) {
                return null;
            }
            // 2 is the length of "AS". The body must start with "(", or the structure is treated
            // as malformed.
            pos = skipWhitespace(sql, pos + 2);
            if (pos >= sql.length() || sql.charAt(pos) != '(') {
                return null;
            }
            pos = skipBalancedParens(sql, pos);
            if (pos < 0) {
                return null;
            }
            pos = skipWhitespace(sql, pos);
            // A comma means another CTE definition follows, so the walk repeats from the name
            // step.
            if (pos < sql.length() && sql.charAt(pos) == ',') {
                pos++;
                continue;
            }
            break;
        }
        Matcher verb = WORD_PATTERN.matcher(sql);
        // The verb must start exactly at the current position. For "WITH a AS (SELECT 1) (SELECT *
        // FROM a)" the next character is "(", so null is returned even though a later word exists.
        if (pos < sql.length() && verb.find(pos) && verb.start() == pos) {
            return verb.group().toUpperCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * Returns `sql.length()` when only whitespace remains.
     */
    private static int skipWhitespace(String sql, int pos) {
        while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    /**
     * Case-insensitive, and the next character must not extend the word. At "ASC", the keyword
     * "AS" fails because "C" follows. `regionMatches` returns false when the region runs past the
     * end of the string.
     */
    private static boolean matchesKeyword(String sql, int pos, String keyword) {
        if (!sql.regionMatches(true, pos, keyword, 0, keyword.length())) {
            return false;
        }
        int end = pos + keyword.length();
        return end >= sql.length()
                || (!Character.isLetterOrDigit(sql.charAt(end)) && sql.charAt(end) != '_');
    }

    /**
     * Returns the original position, without even skipping whitespace, when the keyword is absent.
     * When it is present, it returns the position after the keyword and any following whitespace.
     */
    private static int skipOptionalKeyword(String sql, int pos, String keyword) {
        int p = skipWhitespace(sql, pos);
        if (matchesKeyword(sql, p, keyword)) {
            return skipWhitespace(sql, p + keyword.length());
        }
        return pos;
    }

    /**
     * Returns the index just past the identifier, or -1. A quoted or bracketed name ends at the
     * next closing character, with no doubled-quote handling. A bare name may contain dots, as in
     * "s.t". A position holding "(" or the end of input yields -1.
     */
    private static int skipIdentifier(String sql, int pos) {
        if (pos >= sql.length()) {
            return -1;
        }
        char c = sql.charAt(pos);
        if (c == '"' || c == '`' || c == '\'') {
            int end = sql.indexOf(c, pos + 1);
            return end < 0 ? -1 : end + 1;
        }
        if (c == '[') {
            int end = sql.indexOf(']', pos + 1);
            return end < 0 ? -1 : end + 1;
        }
        int end = pos;
        while (end < sql.length()) {
            char ch = sql.charAt(end);
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '.') {
                end++;
            } else {
                break;
            }
        }
        return end > pos ? end : -1;
    }

    /**
     * Expects `pos` to point at "(" and returns the index after its matching ")", or -1 if none.
     * Parentheses inside quotes are ignored, so "(SELECT ')')" returns after the final ")". Single
     * quotes honour backslash and doubled escapes; double quotes and backticks honour only
     * doubling.
     */
    private static int skipBalancedParens(String sql, int pos) {
        int depth = 0;
        boolean inSingle = false;
        boolean inDouble = false;
        boolean inBacktick = false;
        for (int i = pos; i < sql.length(); i++) {
            char c = sql.charAt(i);
            char next = i + 1 < sql.length() ? sql.charAt(i + 1) : '\0';
            if (inSingle) {
                if (c == '\\' && next != '\0') {
                    i++;
                } else if (c == '\'' && next == '\'') {
                    i++;
                } else if (c == '\'') {
                    inSingle = false;
                }
            } else if (inDouble) {
                if (c == '"' && next == '"') {
                    i++;
                } else if (c == '"') {
                    inDouble = false;
                }
            } else if (inBacktick) {
                if (c == '`' && next == '`') {
                    i++;
                } else if (c == '`') {
                    inBacktick = false;
                }
            } else {
                if (c == '\'') inSingle = true;
                else if (c == '"') inDouble = true;
                else if (c == '`') inBacktick = true;
                else if (c == '(') depth++;
                else if (c == ')') {
                    depth--;
                    if (depth == 0) {
                        return i + 1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Replace quoted strings and SQL comments with same-length whitespace.
     *
     * <ul>
     *   <li>'…' — single-quoted (standard SQL string literal)</li>
     *   <li>"…" — double-quoted (MySQL-compatible string, SQL identifier delimiter)</li>
     *   <li>`…` — backtick-quoted (MySQL identifier delimiter)</li>
     *   <li>-- … \n — line comment</li>
     *   <li>/ * … * / — block comment</li>
     * </ul>
     */
    private static String stripStringsAndComments(String sql) {
        // Keeping the output the same length as the input is what lets `splitStatements` use
        // positions from the blanked copy on the original text.
        if (sql == null || sql.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(sql.length());
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'') {
                // single-quoted string: '…' with '' or \\ escape
                out.append(' ');
                // The string loop ends at the closing quote or at the end of input, so an
                // unterminated string blanks the rest of the text.
                for (i = i + 1; i < n; ) {
                    char d = sql.charAt(i);
                    out.append(' ');
                    if (d == '\\' && i + 1 < n) {
                        i += 2;
                        // A backslash escape consumes two characters and appends one extra space
                        // beside the one already appended, keeping the lengths equal.
                        if (i <= n) out.append(' ');
                        continue;
                    }
                    i++;
                    if (d == '\'') {
                        // A doubled quote is an escaped quote, so the string continues after both
                        // characters are blanked.
                        if (i < n && sql.charAt(i) == '\'') {
                            out.append(' ');
                            i++;
                            continue;
                        }
                        break;
                    }
                }
            } else if (c == '"') {
                // double-quoted: MySQL string or SQL identifier — "…" with "" escape only
                // (backslash is treated as literal inside double quotes)
                out.append(' ');
                for (i = i + 1; i < n; ) {
                    char d = sql.charAt(i);
                    out.append(' ');
                    i++;
                    if (d == '"') {
                        if (i < n && sql.charAt(i) == '"') {
                            out.append(' ');
                            i++;
                            continue;
                        }
                        break;
                    }
                }
            } else if (c == '`') {
                // backtick-quoted identifier: `…` with `` escape
                out.append(' ');
                for (i = i + 1; i < n; ) {
                    char d = sql.charAt(i);
                    out.append(' ');
                    i++;
                    if (d == '`') {
                        if (i < n && sql.charAt(i) == '`') {
                            out.append(' ');
                            i++;
                            continue;
                        }
                        break;
                    }
                }
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                // line comment: -- … \n
                for (; i < n && sql.charAt(i) != '\n'; i++) {
                    // The loop stops before the newline, which the outer loop then copies, so line
                    // structure is kept.
                    out.append(' ');
                }
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                // block comment: / * … * /
                out.append("  ");
                for (i = i + 2; i < n; ) {
                    char d = sql.charAt(i);
                    // Newlines inside a block comment are copied as they are; every other
                    // character becomes a space.
                    out.append(d == '\n' ? '\n' : ' ');
                    i++;
                    if (d == '*' && i < n && sql.charAt(i) == '/') {
                        out.append(' ');
                        i++;
                        break;
                    }
                }
            } else {
                // Text outside strings and comments is copied unchanged, so keyword and semicolon
                // positions stay where they were in the input.
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
