/*
 * Reads stored procedure and function source for Oracle, SQL Server, MySQL-family and
 * PostgreSQL-family data sources, and writes it back for Oracle and SQL Server only. Each public
 * entry first resolves and normalizes the data source's type through the mapper, then checks the
 * object kind against a per-database whitelist before any SQL runs. Saving runs
 * prepareExecutableSql, executes the result on one connection, then calls getSource again and
 * compares both texts through canonicalSource. A save reports verified only when the reread
 * definition matches what was submitted. Connections come from getJdbcTemplate, which puts the
 * decrypted password on a copy of the stored configuration.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.config.DynamicDataSource;
import com.elravik.dto.RoutineSourceSaveDTO;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.DdlExportService;
import com.elravik.service.RoutineSourceService;
import com.elravik.utils.SqlIdentifierUtils;
import com.elravik.vo.RoutineSourceSaveVO;
import com.elravik.vo.RoutineSourceVO;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.BeanUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 存储过程/函数源码查看与保存服务实现
 *
 * Oracle 和 SQL Server 的源码可编辑保存；MySQL 系列与 PostgreSQL 系列的源码只读。
 */
@Service
@RequiredArgsConstructor
public class RoutineSourceServiceImpl implements RoutineSourceService {

    /**
     * Used only on the Oracle path of getSource; every other database type reads its catalog
     * directly.
     */
    private final DdlExportService ddlExportService;
    /**
     * Looked up twice per request: once for the type in resolveDbType and once for connection
     * settings in getJdbcTemplate.
     */
    private final DataSourceMapper dataSourceMapper;
    /**
     * Decrypts the stored password just before a connection is built; the decrypted value goes
     * only onto a copied entity.
     */
    private final DataSourcePasswordCrypto passwordCrypto;

    /**
     * Dispatches on the normalized type. The Oracle fallback at the end is the only type left
     * after the three branches, because requireReadSupported has already rejected every other
     * type. Oracle and SQL Server text comes back editable; MySQL and PostgreSQL text is always
     * read-only.
     */
    @Override
    public RoutineSourceVO getSource(Long dataSourceId, String databaseName, String schemaName,
                                     String objectKind, String objectName, String argSignature) throws SQLException {
        String dbType = resolveDbType(dataSourceId);
        requireReadSupported(dbType, objectKind);

        if ("SQLSERVER".equals(dbType)) {
            return getSqlServerSource(dataSourceId, databaseName, schemaName, objectKind, objectName);
        } else if ("MYSQL".equals(dbType) || "MARIADB".equals(dbType) || "TIDB".equals(dbType)) {
            return getMySqlSource(dataSourceId, databaseName, objectKind, objectName);
        } else if ("POSTGRESQL".equals(dbType) || "OPENGAUSS".equals(dbType)) {
            return getPostgresSource(dataSourceId, databaseName, schemaName, objectKind, objectName, argSignature);
        }

        // 其余（Oracle）通过 DDL 导出取可编辑源码
        String source = ddlExportService.exportObjectDdl(dataSourceId, databaseName, schemaName, objectKind, objectName);
        // The DDL export can return a placeholder comment instead of DDL; such text is shown
        // read-only so the editor cannot save it back as a routine.
        if (isUnavailableSource(source)) {
            return readOnlySource(source, "数据库未返回可编辑的程序源码。", dbType);
        }
        return RoutineSourceVO.builder()
                .source(source)
                .editable(true)
                .dbType(dbType)
                .build();
    }

    @Override
    public String previewSource(RoutineSourceSaveDTO request) {
        // Preview does the same validation and rewriting as save, including the SQL Server version
        // query for CREATE OR ALTER, but never executes the script.
        String dbType = resolveDbType(request.getDataSourceId());
        requireWriteSupported(dbType, request.getObjectKind());
        return prepareExecutableSql(request.getSource(), dbType, request.getDataSourceId(), request.getDatabaseName());
    }

    /**
     * The order matters: validate, rewrite, execute, evict the per-data-source cache, re-read,
     * compare. Both exceptions after execution are thrown once the script has already run in the
     * database, so they report an unconfirmed outcome rather than a rejected request.
     */
    @Override
    public RoutineSourceSaveVO saveSource(RoutineSourceSaveDTO request) throws SQLException {
        String dbType = resolveDbType(request.getDataSourceId());
        requireWriteSupported(dbType, request.getObjectKind());
        String executableSql = prepareExecutableSql(
                request.getSource(), dbType, request.getDataSourceId(), request.getDatabaseName());

        JdbcTemplate template = getJdbcTemplate(
                request.getDataSourceId(), request.getDatabaseName(), dbType);
        executeScript(template, executableSql, dbType);
        DynamicDataSource.evictCacheForDataSource(request.getDataSourceId());

        // Passes a null argSignature, so the re-read always takes the name-based lookup path.
        RoutineSourceVO reread = getSource(request.getDataSourceId(), request.getDatabaseName(),
                request.getSchemaName(), request.getObjectKind(), request.getObjectName(), null);
        if (!reread.isEditable() || isUnavailableSource(reread.getSource())) {
            throw new BusinessException("源码已执行，但重新读取失败，无法确认保存结果");
        }
        // Comparison uses the rewritten executableSql, not the raw request text, so an Oracle
        // CREATE that was turned into CREATE OR REPLACE still compares equal.
        if (!sourcesEquivalent(executableSql, reread.getSource(), dbType)) {
            throw new BusinessException("源码已执行，但重新读取的定义与提交内容不一致，请刷新后核对数据库中的实际定义");
        }
        return RoutineSourceSaveVO.builder()
                .source(reread.getSource())
                .verified(true)
                .build();
    }

    /**
     * Empty or null source is rejected before any type check. For Oracle, a leading CREATE without
     * OR REPLACE is rewritten; "create procedure p" becomes "CREATE OR REPLACE procedure p". Text
     * that already says CREATE OR REPLACE, or does not start with CREATE, is left as it is. Any
     * type other than Oracle or SQL Server is refused here.
     */
    String prepareExecutableSql(String source, String dbType, Long dataSourceId, String databaseName) {
        String normalized = source == null ? "" : source.trim();
        if (normalized.isEmpty()) {
            throw new BusinessException("源码不能为空");
        }
        if ("ORACLE".equals(dbType)) {
            normalized = normalized.replaceFirst(
                    "(?is)^\\s*CREATE\\s+(?!OR\\s+REPLACE\\b)", "CREATE OR REPLACE ");
            // Removes a lone "/" on the final line, so "END;\n/" becomes "END;" and the statement
            // text sent over JDBC ends at the PL/SQL body.
            return stripTrailingOracleSlash(normalized);
        }
        if ("SQLSERVER".equals(dbType)) {
            // Only the leading keyword of the whole script is checked; the DOTALL flag lets ".*"
            // span the remaining lines.
            if (!normalized.matches("(?is)^\\s*(CREATE(?:\\s+OR\\s+ALTER)?|ALTER)\\s+.*")) {
                throw new BusinessException("SQL Server 源码必须以 CREATE、CREATE OR ALTER 或 ALTER 开头");
            }
            if (normalized.matches("(?is)^\\s*CREATE\\s+OR\\s+ALTER\\s+.*")) {
                // Minimum 13.0.4001 is compared field by field in isSqlServerVersionAtLeast. This
                // needs a live connection, so previewing CREATE OR ALTER also queries the server.
                requireSqlServerVersion(dataSourceId, databaseName, 13, 0, 4001,
                        "CREATE OR ALTER 语法需要 SQL Server 2016 SP1 或更高版本");
            }
            // Called only for its checks (GO with a repeat count, or no batch at all); the
            // returned list is discarded and the GO lines stay in the text returned.
            splitSqlServerBatches(normalized);
            return normalized;
        }
        throw new BusinessException("仅支持 Oracle 和 SQL Server 程序源码保存");
    }

    /**
     * All batches run in order on a single connection and a single Statement. A failing batch
     * stops the loop and later batches are not run; this method issues no rollback of earlier
     * ones. Non-SQL Server scripts are sent as one statement.
     */
    void executeScript(JdbcTemplate jdbc, String sql, String dbType) throws SQLException {
        List<String> batches = "SQLSERVER".equals(dbType)
                ? splitSqlServerBatches(sql) : List.of(sql);
        jdbc.execute((ConnectionCallback<Void>) connection -> {
            try (Statement statement = connection.createStatement()) {
                for (String batch : batches) {
                    if (!batch.isBlank()) statement.execute(batch);
                }
            }
            return null;
        });
    }

    /**
     * Line endings are first unified to "\n". A line is a separator only when its trimmed text is
     * exactly GO in any case. For example, "CREATE PROC p AS SELECT 1\nGO\nEXEC p\ngo" yields
     * ["CREATE PROC p AS SELECT 1", "EXEC p"]. Consecutive GO lines produce no empty batch,
     * because addBatch drops blank text.
     */
    List<String> splitSqlServerBatches(String source) {
        List<String> batches = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // The -1 limit keeps trailing empty lines so the line count is preserved; empty lines only
        // add newlines to the current batch.
        for (String line : source.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            String separator = line.trim();
            // "GO 5" would need the batch repeated five times, which this splitter does not do, so
            // it is rejected instead of being run once.
            if (separator.matches("(?i)^GO\\s+\\d+$")) {
                throw new BusinessException("不支持 GO 重复次数，请将批次显式展开后再保存");
            }
            if (separator.equalsIgnoreCase("GO")) {
                addBatch(batches, current);
            } else {
                current.append(line).append('\n');
            }
        }
        // Flushes the text after the last GO, or the whole script when there is no GO at all.
        addBatch(batches, current);
        if (batches.isEmpty()) {
            throw new BusinessException("SQL Server 源码不包含可执行批次");
        }
        return batches;
    }

    /**
     * A SQL Server script may hold several batches while the re-read returns only the module
     * definition, so it is enough for any one submitted batch to match. Oracle compares the whole
     * submitted text.
     */
    boolean sourcesEquivalent(String submitted, String reread, String dbType) {
        if (isUnavailableSource(reread)) return false;
        String actual = canonicalSource(reread, dbType);
        if ("SQLSERVER".equals(dbType)) {
            return splitSqlServerBatches(submitted).stream()
                    .map(batch -> canonicalSource(batch, dbType))
                    .anyMatch(actual::equals);
        }
        return canonicalSource(submitted, dbType).equals(actual);
    }

    /**
     * The procedure kind selects types P and PC; any other kind selects the function types listed.
     * When a catalog is known, the database name is quoted and prefixed to each catalog view, so
     * the lookup runs against that database's catalog. The LEFT JOIN keeps the object row even
     * when it has no module row, which lets an encrypted or definition-less module be told apart
     * from a missing one. Only the first row is used.
     */
    private RoutineSourceVO getSqlServerSource(Long dataSourceId, String databaseName, String schemaName,
                                               String objectKind, String objectName) throws SQLException {
        JdbcTemplate jdbc = getJdbcTemplate(dataSourceId, databaseName, "SQLSERVER");
        String typePredicate = "procedure".equalsIgnoreCase(objectKind)
                ? "o.type IN ('P', 'PC')"
                : "o.type IN ('FN', 'IF', 'TF', 'FS', 'FT')";
        SqlServerSourceRef objectRef = parseSqlServerSourceRef(databaseName, schemaName, objectName);
        String catalogPrefix = objectRef.databaseName() == null
                ? ""
                : SqlIdentifierUtils.quoteId(objectRef.databaseName(), "SQLSERVER") + ".";
        String sql = "SELECT m.definition, CAST(OBJECTPROPERTYEX(o.object_id, 'IsEncrypted') AS int) AS is_encrypted FROM " + catalogPrefix + "sys.objects o " +
                "JOIN " + catalogPrefix + "sys.schemas s ON o.schema_id = s.schema_id " +
                "LEFT JOIN " + catalogPrefix + "sys.sql_modules m ON m.object_id = o.object_id " +
                "WHERE s.name = ? AND o.name = ? AND " + typePredicate;
        List<Map<String, Object>> rows = jdbc.queryForList(sql, objectRef.schemaName(), objectRef.objectName());
        if (rows.isEmpty()) {
            return readOnlySource("", "未找到指定的 SQL Server 程序对象。", "SQLSERVER");
        }
        Map<String, Object> row = rows.get(0);
        String definition = row.get("definition") == null ? null : String.valueOf(row.get("definition"));
        // numberValue maps a null or non-numeric value to 0, so an unknown encryption flag counts
        // as not encrypted.
        boolean encrypted = numberValue(row.get("is_encrypted")) == 1;
        if (definition == null || definition.isBlank()) {
            return readOnlySource("", encrypted
                    ? SQL_SERVER_ENCRYPTED_REASON
                    : "SQL Server 未返回模块定义，当前对象只能只读查看。", "SQLSERVER");
        }
        // A trailing GO is appended so the editor holds a complete batch script; canonicalSource
        // strips it again before any comparison.
        return RoutineSourceVO.builder()
                .source(definition.trim() + "\nGO\n")
                .editable(true)
                .dbType("SQLSERVER")
                .build();
    }

    /**
     * Encrypted modules come back with an empty source and editable=false, so an empty editor
     * buffer can never be saved over them.
     */
    private static final String SQL_SERVER_ENCRYPTED_REASON =
            "SQL Server 模块已加密，sys.sql_modules.definition 不可读，不能用空编辑器覆盖。";

    /**
     * Builds a comparison key. It unifies line endings, drops the Oracle trailing "/" or the SQL
     * Server final GO line, and strips the leading definition verb. It then collapses whitespace,
     * upper-cases text outside quotes and drops one trailing semicolon. For example, "create or
     * alter procedure dbo.p as select 1;" and "CREATE PROCEDURE dbo.p AS SELECT 1\nGO" both become
     * "PROCEDURE DBO.P AS SELECT 1".
     */
    private String canonicalSource(String source, String dbType) {
        String value = source.replace("\r\n", "\n").replace('\r', '\n').trim();
        if ("ORACLE".equals(dbType)) {
            value = stripTrailingOracleSlash(value);
        } else if ("SQLSERVER".equals(dbType)) {
            value = value.replaceFirst("(?is)\\s*\\n\\s*GO\\s*$", "").trim();
        }
        Matcher definitionVerb = DEFINITION_VERB.matcher(value);
        if (definitionVerb.find()) {
            value = value.substring(definitionVerb.end());
        }
        return collapseWhitespaceOutsideLiterals(value)
                .replaceFirst(";\\s*$", "")
                .trim();
    }

    /**
     * Outside quotes, each run of whitespace becomes one space and letters are upper-cased;
     * leading whitespace is dropped because no space is added while the result is empty. Inside
     * '...' or "..." every character is kept as written, and a doubled quote stays inside the
     * literal. For example, "a  'x  y'" becomes "A 'x  y'".
     */
    private String collapseWhitespaceOutsideLiterals(String source) {
        StringBuilder result = new StringBuilder(source.length());
        boolean singleQuoted = false;
        boolean doubleQuoted = false;
        boolean whitespace = false;
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (singleQuoted) {
                result.append(ch);
                if (ch == '\'' && i + 1 < source.length() && source.charAt(i + 1) == '\'') {
                    result.append(source.charAt(++i));
                } else if (ch == '\'') {
                    singleQuoted = false;
                }
            } else if (doubleQuoted) {
                result.append(ch);
                if (ch == '"' && i + 1 < source.length() && source.charAt(i + 1) == '"') {
                    result.append(source.charAt(++i));
                } else if (ch == '"') {
                    doubleQuoted = false;
                }
            } else if (ch == '\'') {
                if (whitespace && !result.isEmpty()) result.append(' ');
                whitespace = false;
                singleQuoted = true;
                result.append(ch);
            } else if (ch == '"') {
                if (whitespace && !result.isEmpty()) result.append(' ');
                whitespace = false;
                doubleQuoted = true;
                result.append(ch);
            } else if (Character.isWhitespace(ch)) {
                whitespace = true;
            } else {
                if (whitespace && !result.isEmpty()) result.append(' ');
                whitespace = false;
                result.append(Character.toUpperCase(ch));
            }
        }
        return result.toString();
    }

    /**
     * Trims the collected text, keeps it only if non-blank, and always resets the builder for the
     * next batch.
     */
    private void addBatch(List<String> batches, StringBuilder current) {
        String batch = current.toString().trim();
        if (!batch.isEmpty()) batches.add(batch);
        current.setLength(0);
    }

    /**
     * The slash must sit on its own final line; a "/" at the end of a code line is not touched.
     */
    private String stripTrailingOracleSlash(String source) {
        return source.replaceFirst("(?s)\\s*\\n\\s*/\\s*$", "").trim();
    }

    /**
     * Treats null, blank or text starting with one of the listed marker comments, compared
     * case-insensitively, as missing source.
     */
    private boolean isUnavailableSource(String source) {
        if (source == null || source.isBlank()) return true;
        String trimmed = source.trim().toLowerCase(Locale.ROOT);
        return trimmed.startsWith("-- ddl not found")
                || trimmed.startsWith("-- failed to get ddl")
                || trimmed.startsWith("-- ddl not found for");
    }

    /**
     * A null source becomes an empty string, so callers always get a non-null text.
     */
    private RoutineSourceVO readOnlySource(String source, String reason, String dbType) {
        return RoutineSourceVO.builder()
                .source(source == null ? "" : source)
                .editable(false)
                .readOnlyReason(reason)
                .dbType(dbType)
                .build();
    }

    /**
     * The trailing parts of a dotted object name override the schema and database arguments. For
     * example, "[sales].[Get.Total]" gives schema "sales" and name "Get.Total". A missing schema
     * defaults to dbo, and a missing catalog stays null, so the query uses the connection's
     * current database.
     */
    private SqlServerSourceRef parseSqlServerSourceRef(String databaseName, String schemaName, String objectName) {
        String catalog = blankToNull(databaseName);
        String schema = blankToNull(schemaName);
        List<String> parts = splitQualifiedIdentifier(objectName);
        String name = parts.isEmpty() ? "" : parts.get(parts.size() - 1);
        if (parts.size() >= 2) schema = parts.get(parts.size() - 2);
        if (parts.size() >= 3) catalog = parts.get(parts.size() - 3);
        return new SqlServerSourceRef(catalog, schema == null ? "dbo" : schema, name);
    }

    /**
     * Brackets, double quotes and backticks open quoted parts in which dots do not split. The
     * closing quote is dropped, and a doubled closing quote such as "]]" adds one "]" to the name.
     * Empty parts between consecutive dots are skipped, and blank input yields a single empty
     * name.
     */
    private List<String> splitQualifiedIdentifier(String identifier) {
        if (identifier == null || identifier.isBlank()) return List.of("");
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = '\0';
        for (int i = 0; i < identifier.length(); i++) {
            char ch = identifier.charAt(i);
            if (quote == '\0' && (ch == '[' || ch == '"' || ch == '`')) {
                quote = ch == '[' ? ']' : ch;
            } else if (quote != '\0' && ch == quote) {
                if (i + 1 < identifier.length() && identifier.charAt(i + 1) == quote) {
                    current.append(ch);
                    i++;
                } else {
                    quote = '\0';
                }
            } else if (quote == '\0' && ch == '.') {
                if (!current.isEmpty()) parts.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        if (!current.isEmpty()) parts.add(current.toString().trim());
        return parts;
    }

    private String stripIdentifierQuotes(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if (trimmed.length() >= 2) {
            char first = trimmed.charAt(0);
            char last = trimmed.charAt(trimmed.length() - 1);
            if ((first == '[' && last == ']') || (first == '"' && last == '"') || (first == '`' && last == '`')) {
                trimmed = trimmed.substring(1, trimmed.length() - 1);
            }
        }
        return trimmed.replace("]]", "]").replace("\"\"", "\"").replace("``", "`");
    }

    private String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    private int numberValue(Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Package and package_body are accepted only for Oracle; each other supported type allows just
     * function and procedure. Kinds are matched in lower case, and a null kind always fails.
     */
    private void requireReadSupported(String dbType, String objectKind) {
        String kind = objectKind == null ? "" : objectKind.toLowerCase(Locale.ROOT);
        if ("ORACLE".equals(dbType)) {
            if (List.of("function", "procedure", "package", "package_body").contains(kind)) return;
        } else if ("SQLSERVER".equals(dbType)) {
            if (List.of("function", "procedure").contains(kind)) return;
        } else if ("MYSQL".equals(dbType) || "MARIADB".equals(dbType) || "TIDB".equals(dbType)) {
            if (List.of("function", "procedure").contains(kind)) return;
        } else if ("POSTGRESQL".equals(dbType) || "OPENGAUSS".equals(dbType)) {
            // PostgreSQL / openGauss: pg_get_functiondef 可取源码，但包（Oracle 专属）不适用。
            if (List.of("function", "procedure").contains(kind)) {
                return;
            }
        }
        throw new BusinessException("当前数据库或对象类型不支持源码查看");
    }

    /**
     * Narrower than the read whitelist: only Oracle and SQL Server kinds pass, so MySQL and
     * PostgreSQL sources can be viewed but never saved.
     */
    private void requireWriteSupported(String dbType, String objectKind) {
        String kind = objectKind == null ? "" : objectKind.toLowerCase(Locale.ROOT);
        if ("ORACLE".equals(dbType)) {
            if (List.of("function", "procedure", "package", "package_body").contains(kind)) return;
        } else if ("SQLSERVER".equals(dbType)) {
            if (List.of("function", "procedure").contains(kind)) return;
        }
        throw new BusinessException("当前数据库或对象类型不支持源码编辑保存");
    }

    /**
     * The name is looked up within the connection's database. SHOW CREATE returns the text in a
     * column named after the kind, so the same kind test picks both the statement and the column.
     * Any failure, including a missing routine, is wrapped as a BusinessException carrying the
     * driver message.
     */
    private RoutineSourceVO getMySqlSource(Long dataSourceId, String databaseName,
                                           String objectKind, String objectName) throws SQLException {
        JdbcTemplate jdbc = getJdbcTemplate(dataSourceId, databaseName, "MYSQL");

        String kind = objectKind == null ? "" : objectKind.toLowerCase(Locale.ROOT);
        String showSql;
        if ("procedure".equals(kind)) {
            showSql = "SHOW CREATE PROCEDURE " + quoteMySqlIdentifier(objectName);
        } else if ("function".equals(kind)) {
            showSql = "SHOW CREATE FUNCTION " + quoteMySqlIdentifier(objectName);
        } else {
            throw new BusinessException("MySQL 仅支持查看 PROCEDURE 和 FUNCTION 源码");
        }

        try {
            Map<String, Object> row = jdbc.queryForMap(showSql);
            String source = null;
            if ("procedure".equals(kind)) {
                source = (String) row.get("Create Procedure");
            } else {
                source = (String) row.get("Create Function");
            }

            if (source == null || source.isBlank()) {
                return readOnlySource("", "数据库未返回源码", "MYSQL");
            }

            // 去除 DEFINER=`user`@`host` 子句
            source = stripMySqlDefiner(source);
            // Stripped source is still returned with editable=false; removing DEFINER only tidies
            // what is displayed.
            return readOnlySource(source, "MySQL 存储过程/函数源码为只读", "MYSQL");
        } catch (Exception e) {
            throw new BusinessException("获取 MySQL 源码失败: " + e.getMessage());
        }
    }

    /**
     * 获取 PostgreSQL / openGauss 的存储过程 / 函数源码。
     *
     * <p>用 {@code pg_get_functiondef(oid)} 取完整 CREATE OR REPLACE FUNCTION / PROCEDURE SQL，
     * 用 {@code pg_get_function_identity_arguments(oid)} 取参数签名区分 overload。
     *
     * <p>本实现解析签名拆出裸名 + 可选签名 → 按 {@code proname} 过滤后逐行返回所有重载 →
     * 用 {@link #selectPgOverload} 在多结果下列出全部定义（不再“盲选第一条”）。
     */
    private RoutineSourceVO getPostgresSource(Long dataSourceId, String databaseName, String schemaName,
                                              String objectKind, String objectName, String argSignature) throws SQLException {
        // The schema defaults to public. An explicit argSignature takes precedence over one
        // embedded in objectName. For example, objectName "add(int, text)" with no argSignature
        // looks up proname "add" with wanted signature "int, text". proname is matched exactly and
        // rows are ordered by oid, so overload order in listings stays stable between calls.
        JdbcTemplate jdbc = getJdbcTemplate(dataSourceId, databaseName, "POSTGRESQL");
        String kind = objectKind == null ? "" : objectKind.toLowerCase(Locale.ROOT);
        if (!"procedure".equals(kind) && !"function".equals(kind)) {
            throw new BusinessException("PostgreSQL 仅支持查看 PROCEDURE 和 FUNCTION 源码");
        }
        String effectiveSchema = schemaName != null && !schemaName.isBlank() ? schemaName : "public";
        String bareName = stripPgArgSignature(objectName);
        String wantedSignature = argSignature != null && !argSignature.isBlank()
                ? argSignature : extractPgArgSignature(objectName);

        String sql = "SELECT p.oid AS oid"
                + ", pg_get_function_identity_arguments(p.oid) AS identity_args"
                + ", oidvectortypes(p.proargtypes) AS arg_types"
                + ", pg_get_functiondef(p.oid) AS source"
                + " FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace"
                + " WHERE p.proname = ? AND n.nspname = ? ORDER BY p.oid";

        List<Map<String, Object>> rows;
        try {
            rows = jdbc.queryForList(sql, bareName, effectiveSchema);
        } catch (EmptyResultDataAccessException e) {
            throw new BusinessException("未找到对象: " + effectiveSchema + "." + bareName);
        } catch (Exception e) {
            // 其他异常（权限、连接等）如实报告失败原因
            throw new BusinessException("获取 PostgreSQL 源码失败: " + e.getMessage());
        }
        if (rows == null || rows.isEmpty()) {
            throw new BusinessException("未找到对象: " + effectiveSchema + "." + bareName);
        }
        return selectPgOverload(rows, effectiveSchema, bareName, wantedSignature);
    }

    /**
     * 根据查询到的重载列表组装返回体。
     *
     * <p>规则：
     * <ul>
     *   <li>只一条且未指定签名 → 返回该条源码（只读）；</li>
     *   <li>指定签名 → 精确匹配；未命中抛错并列出可用重载；</li>
     *   <li>多条且未指定签名 → 列出全部定义（只读） + 提示。</li>
     * </ul>
     */
    RoutineSourceVO selectPgOverload(List<Map<String, Object>> rows, String schemaName,
                                     String routineName, String wantedSignature) {
        // A single row is returned directly only when no signature was asked for; with a
        // signature, even one row must match.
        if (rows.size() == 1 && wantedSignature == null) {
            return pgSourceOf(rows.get(0), "PostgreSQL 存储过程/函数源码为只读");
        }
        if (wantedSignature != null) {
            // identity_args can include parameter names, such as "a integer, b text", while
            // arg_types from oidvectortypes lists only types, so comparing against both lets "int,
            // text" match through "integer,text".
            String wanted = normalizePgArgSignature(wantedSignature);
            for (Map<String, Object> row : rows) {
                String idArgs = normalizePgArgSignature(asString(row.get("identity_args")));
                String argTypes = normalizePgArgSignature(asString(row.get("arg_types")));
                if (wanted.equals(idArgs) || wanted.equals(argTypes)) {
                    return pgSourceOf(row, "PostgreSQL 存储过程/函数源码为只读");
                }
            }
            String available = rows.stream()
                    .map(row -> routineName + "(" + asString(row.get("identity_args")) + ")")
                    .collect(Collectors.joining("; "));
            throw new BusinessException("未找到匹配签名的重载: " + routineName + "(" + wantedSignature
                    + ")。可用重载: " + available);
        }
        // 多结果 + 无签名：返回所有重载源码，用分隔注释区分。
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            if (i > 0) sb.append("\n\n");
            sb.append("-- ===== 重载 ").append(i + 1).append('/').append(rows.size())
                    .append(": ").append(schemaName).append('.').append(routineName)
                    .append('(').append(asString(row.get("identity_args"))).append(") =====\n");
            sb.append(asString(row.get("source")));
        }
        return readOnlySource(sb.toString(), "PostgreSQL 存储过程/函数源码为只读；"
                + "该名称存在 " + rows.size() + " 个重载，已列出全部定义"
                + "（可用 argSignature 参数精确指定）", "POSTGRESQL");
    }

    /**
     * Used for both the single-row and signature-matched paths; a blank definition yields empty
     * read-only text with its own reason.
     */
    private RoutineSourceVO pgSourceOf(Map<String, Object> row, String reason) {
        String source = asString(row.get("source"));
        if (source.isBlank()) {
            return readOnlySource("", "数据库未返回源码", "POSTGRESQL");
        }
        return readOnlySource(source, reason, "POSTGRESQL");
    }

    /** null 安全的字符串转换。 */
    private static String asString(Object v) {
        // Maps null to an empty string, so column values can be normalized and concatenated
        // without null checks.
        return v == null ? "" : v.toString();
    }

    /** 剥离 objectName 中的参数签名（{@code name(args)} → {@code name}）。 */
    String stripPgArgSignature(String objectName) {
        // Cuts at the first "(", so "add(int)" gives "add" and a name without parentheses is only
        // trimmed.
        if (objectName == null) return "";
        int idx = objectName.indexOf('(');
        return idx < 0 ? objectName.trim() : objectName.substring(0, idx).trim();
    }

    /**
     * 从 objectName 提取参数签名中括号内的体，用于精确匹配 overload。<br>
     * 例：{@code "add(integer,text)"} → {@code "integer,text"}；{@code "noargs()"} → {@code ""}；
     * 不含括号 → {@code null}（无签名）。
     */
    String extractPgArgSignature(String objectName) {
        if (objectName == null) return null;
        int open = objectName.indexOf('(');
        // Using the last ")" keeps nested parentheses inside the body, so "f(varchar(10))" yields
        // "varchar(10)".
        int close = objectName.lastIndexOf(')');
        if (open < 0 || close < open) return null;
        return objectName.substring(open + 1, close).trim();
    }

    /**
     * 把 PG 参数签名归一化为可比较形态：统一去空格、小写、把类型别名映射为规范名、
     * 去掉参数模式关键字（{@code IN}/{@code OUT}/{@code INOUT}/{@code VARIADIC}）。
     *
     * <p>参数模式关键字处理：{@code IN} 是默认模式且 proargtypes 不含；用户可能写 {@code IN integer}
     * 而 PG identity_args 只有 {@code integer}，所以剥离 IN/OUT/INOUT/VARIADIC。
     *
     * <p>别名映射仅覆盖常用 PG 类型，规范名沿用 {@code pg_get_function_identity_arguments}
     * 的风格（{@code integer} / {@code character varying} 等）。未识别的类型原样传递（保守）。
     */
    String normalizePgArgSignature(String signature) {
        if (signature == null) return "";
        String body = signature.trim();
        int open = body.indexOf('(');
        int close = body.lastIndexOf(')');
        // 仅当末尾真的是闭括号时才剥外层括号（避免误切复合类型如 user_type(1,2) 内部的括号）。
        // 此处 objectName 切分时已去签名，但 signature 入参仍可能传入完整 "name(sig)" 形式兜底。
        if (open >= 0 && close == body.length() - 1) {
            String inner = body.substring(open + 1, close).trim();
            // 内部如果是纯数字 / 逗号 / 空格，说明是 user_type(1,2) 风格复合类型，不剥外层。
            if (!inner.isEmpty() && inner.matches("[\\d,\\s]+")) {
                // 整串是类型本身而非 "name(sig)" 调用形式，原样保留。
            } else {
                body = inner;
            }
        }
        if (body.isEmpty()) return "";
        String[] parts = body.split(",");
        List<String> normalized = new ArrayList<>(parts.length);
        for (String raw : parts) {
            // Lower-casing and collapsing whitespace before the mode check and type lookup lets
            // "Double   Precision" compare equal to "double precision".
            String token = raw.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
            if (token.isEmpty()) continue;
            // 去掉 IN/OUT/INOUT/VARIADIC 模式关键字（多关键字组合 INOUT/VARIADIC 也只取首个前缀剥离）。
            for (String mode : List.of("inout ", "variadic ", "in ", "out ")) {
                if (token.startsWith(mode)) {
                    token = token.substring(mode.length()).trim();
                    break;  // 只剥首个模式前缀，避免 "INOUT" 的 "in " 误剥
                }
            }
            normalized.add(canonicalPgType(token));
        }
        return String.join(",", normalized);
    }

    /**
     * An exact match on the already lower-cased token, so "int4" becomes "integer" while "int4[]"
     * or a schema-qualified type passes through unchanged.
     */
    private static String canonicalPgType(String type) {
        return switch (type) {
            case "int", "int4" -> "integer";
            case "int8" -> "bigint";
            case "int2" -> "smallint";
            case "bool" -> "boolean";
            case "varchar" -> "character varying";
            case "char", "bpchar" -> "character";
            case "float4" -> "real";
            case "float8", "float" -> "double precision";
            case "decimal" -> "numeric";
            case "timestamptz" -> "timestamp with time zone";
            case "timetz" -> "time with time zone";
            default -> type;  // 已规范 / 自定义类型原样
        };
    }

    private String quoteMySqlIdentifier(String identifier) {
        // 整体加反引号并转义内部反引号，带点的名称不拆分
        if (identifier == null) return "``";
        return "`" + identifier.replace("`", "``") + "`";
    }

    /**
     * Upper-cases the type and removes spaces, underscores and hyphens, so "sql_server" and "Sql
     * Server" both become "SQLSERVER". Every dispatch in this class compares against this form.
     */
    private String resolveDbType(Long dataSourceId) {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        return config.getDbType().toUpperCase(Locale.ROOT).replaceAll("[\\s_-]+", "");
    }

    /**
     * Reads the configuration again and copies it before setting the decrypted password, so the
     * entity returned by the mapper keeps the stored value.
     */
    JdbcTemplate getJdbcTemplate(Long dataSourceId, String databaseName,
                                 String dbType) throws SQLException {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(config, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(config.getPassword()));
        return DynamicDataSource.getJdbcTemplate(copy, databaseName);
    }

    // 校验 SQL Server 版本不低于 minMajor.minMinor.minBuild
    private void requireSqlServerVersion(Long dataSourceId, String databaseName,
                                         int minMajor, int minMinor, int minBuild,
                                         String errorMessage) {
        // A SQLException raised while building the connection and a NumberFormatException from a
        // non-numeric version part are both turned into BusinessException. A version below the
        // minimum is reported together with the actual version string.
        try {
            JdbcTemplate jdbc = getJdbcTemplate(dataSourceId, databaseName, "SQLSERVER");
            // 查询 SQL Server 版本
            String versionString = jdbc.queryForObject(
                    "SELECT CAST(SERVERPROPERTY('ProductVersion') AS NVARCHAR(128))",
                    String.class);

            if (versionString == null || versionString.isBlank()) {
                throw new BusinessException("无法获取 SQL Server 版本信息");
            }

            // 解析版本号 (例如: "16.0.1000.6" -> 16, 0, 1000)
            if (!isSqlServerVersionAtLeast(versionString, minMajor, minMinor, minBuild)) {
                throw new BusinessException(errorMessage + "（当前版本: " + versionString + "）");
            }

        } catch (SQLException e) {
            throw new BusinessException("检测 SQL Server 版本失败: " + e.getMessage());
        } catch (NumberFormatException e) {
            throw new BusinessException("SQL Server 版本号解析失败");
        }
    }

    /**
     * Compares major, then minor, then build, and ignores any fourth part. For example, against
     * 13.0.4001: "13.0.4001.0" passes on build, "13.0.1601.5" fails on build, and "16.0.1000.6"
     * passes on major. Fewer than three dot-separated parts is rejected.
     */
    boolean isSqlServerVersionAtLeast(String versionString,
                                              int minMajor, int minMinor, int minBuild) {
        if (versionString == null || versionString.isBlank()) {
            throw new IllegalArgumentException("版本字符串不能为空");
        }

        String[] parts = versionString.split("\\.");
        if (parts.length < 3) {
            throw new IllegalArgumentException("SQL Server 版本号格式异常: " + versionString);
        }

        int major = Integer.parseInt(parts[0]);
        int minor = Integer.parseInt(parts[1]);
        int build = Integer.parseInt(parts[2]);

        if (major > minMajor) return true;
        if (major < minMajor) return false;

        if (minor > minMinor) return true;
        if (minor < minMinor) return false;

        return build >= minBuild;
    }

    /**
     * 去除 MySQL 源码中 DEFINER=`user`@`host` 子句
     * MySQL 示例: CREATE DEFINER=`root`@`%` PROCEDURE `test`() BEGIN END
     * 去除后:    CREATE PROCEDURE `test`() BEGIN END
     */
    String stripMySqlDefiner(String source) {
        if (source == null || source.isBlank()) return source;
        // Only definers written as backquoted user and host match. replaceAll removes every such
        // clause together with the whitespace after it.
        return source.replaceAll(
                "(?i)DEFINER\\s*=\\s*`[^`]+`@`[^`]+`\\s+",
                ""
        );
    }

    /**
     * The longer CREATE OR REPLACE and CREATE OR ALTER forms come first in the alternation so they
     * are consumed whole instead of stopping after CREATE.
     */
    private static final Pattern DEFINITION_VERB = Pattern.compile(
            "(?is)^\\s*(?:CREATE\\s+OR\\s+(?:REPLACE|ALTER)|CREATE|ALTER)\\s+");

    /**
     * databaseName is null when neither the request nor the object name gives a catalog;
     * schemaName has already been defaulted to dbo.
     */
    private record SqlServerSourceRef(String databaseName, String schemaName, String objectName) {}
}
