/*
 * Turns a configured data source's catalog into replayable DDL text for one table, one named
 * object, or a whole database or schema. Each public entry first calls open, which resolves the
 * stored data source into a Ctx holding the dialect type, database, schema and a JdbcTemplate;
 * every helper below reads only that Ctx. Tables and objects are routed by dialect, either to the
 * database's own DDL output or to buildTableDdl over MetadataService table details. The
 * whole-database export writes sequences, tables, deferred foreign keys, views and routines in
 * that order so the script can run against an empty target.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.common.SqlDialectHelper;
import com.elravik.config.DynamicDataSource;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.DdlExportService;
import com.elravik.service.MetadataService;
import com.elravik.utils.SqlServerSchemaQualifier;
import com.elravik.vo.TableVO;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * DDL 导出：表、单个对象与整库。
 *
 * MySQL 系列取 SHOW CREATE，SQLite 取 sqlite_master，DuckDB 取 duckdb_*()，Oracle 系列取
 * DBMS_METADATA / ALL_SOURCE，SQL Server 的模块取 OBJECT_DEFINITION；其余库（PostgreSQL 系列、SQL Server 表等）
 * 的表结构由 MetadataService 的表详情生成，PostgreSQL 的视图/函数/触发器取 pg_get_*def。
 * 找不到对象时返回 "-- DDL not found ..."，读取失败时返回 "-- Failed to get DDL ..."，不抛异常。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DdlExportServiceImpl implements DdlExportService {

    /**
     * Matches a SHOW CREATE TABLE body line declaring a foreign key, e.g. "  CONSTRAINT `fk_a`
     * FOREIGN KEY (`a`) REFERENCES `t` (`id`),"; case-insensitive, and the whole line must match.
     */
    private static final Pattern MYSQL_FK_LINE = Pattern.compile("(?i)^\\s*CONSTRAINT\\s+.*\\bFOREIGN\\s+KEY\\b.*");
    /**
     * Matches a secondary index line, plain or with a UNIQUE, FULLTEXT or SPATIAL prefix; a
     * "PRIMARY KEY" line starts with PRIMARY, so it never matches and is always kept.
     */
    private static final Pattern MYSQL_INDEX_LINE = Pattern.compile("(?i)^\\s*(UNIQUE\\s+|FULLTEXT\\s+|SPATIAL\\s+)?(KEY|INDEX)\\s+.*");

    private final DataSourceMapper dataSourceMapper;
    private final DataSourcePasswordCrypto passwordCrypto;
    /**
     * Supplies the table, view and routine name lists and the table details that generated DDL and
     * deferred foreign keys are built from.
     */
    private final MetadataService metadataService;

    /**
     * Connection errors from open and a missing data source propagate to the caller; only failures
     * while reading DDL become a "-- Failed" comment string.
     */
    @Override
    public String exportTableDdl(Long dataSourceId, String database, String schema, String tableName,
                                 boolean includeIndexes, boolean includeForeignKeys) throws SQLException {
        Ctx ctx = open(dataSourceId, database, schema);
        try {
            // includeForeignKeys is passed twice so that, for dialects whose DDL is generated, a
            // single-table export appends the foreign keys as ALTER TABLE statements after the
            // CREATE TABLE.
            String ddl = tableDdl(ctx, tableName, includeIndexes, includeForeignKeys, includeForeignKeys);
            return ddl == null ? notFound("TABLE", tableName) : ddl;
        } catch (DataAccessException | SQLException e) {
            return failed("TABLE", tableName, e);
        }
    }

    @Override
    public String exportObjectDdl(Long dataSourceId, String database, String schema, String objectType,
                                  String objectName) throws SQLException {
        // A null context table means a trigger name is looked up across every table of the schema.
        return exportObjectDdl(dataSourceId, database, schema, objectType, objectName, null);
    }

    @Override
    public String exportObjectDdl(Long dataSourceId, String database, String schema, String objectType,
                                  String objectName, String contextTableName) throws SQLException {
        Ctx ctx = open(dataSourceId, database, schema);
        // Normalises the type to the lower-case keys objectDdl switches on, e.g. " Materialized
        // View" becomes "materialized_view"; a null type becomes "", which no branch matches, so
        // the result is the not-found comment.
        String kind = objectType == null ? "" : objectType.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        try {
            // A "table" object is exported with indexes and foreign keys included, foreign keys as
            // ALTER statements.
            String ddl = "table".equals(kind)
                    ? tableDdl(ctx, objectName, true, true, true)
                    : objectDdl(ctx, kind, objectName, contextTableName);
            // A blank result is treated like null because some lookups can return empty text.
            return ddl == null || ddl.isBlank() ? notFound(kind.toUpperCase(Locale.ROOT), objectName) : ddl;
        } catch (DataAccessException | SQLException e) {
            return failed(kind.toUpperCase(Locale.ROOT), objectName, e);
        }
    }

    @Override
    public String exportDatabaseDdl(Long dataSourceId, String database, String schema,
                                    boolean includeIndexes, boolean includeForeignKeys,
                                    boolean includeViews, boolean includeProcedures) throws SQLException {
        Ctx ctx = open(dataSourceId, database, schema);
        StringBuilder out = new StringBuilder();
        // Header comment naming the database, the optional schema and the resolved dialect type,
        // plus the generation time.
        out.append("-- DDL export of ").append(ctx.database() != null ? ctx.database() : "")
                .append(ctx.schema() != null ? " / " + ctx.schema() : "")
                .append(" (").append(ctx.type()).append(")\n")
                .append("-- Generated at ").append(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)).append("\n\n");
        // For MySQL-family sources the CREATE TABLE text keeps its inline foreign keys, so checks
        // are switched off to let tables be created in any order; they are switched back on at the
        // very end.
        boolean mysql = isMySql(ctx.type());
        if (mysql) {
            out.append("SET FOREIGN_KEY_CHECKS = 0;\n\n");
        }
        // Standalone sequences come first so that column defaults calling nextval on them resolve
        // when the tables are created; if the listing fails, one comment line with name "*" stands
        // for all of them.
        if (isPg(ctx.type())) {
            try {
                for (String seq : pgStandaloneSequences(ctx)) {
                    out.append(seq).append("\n\n");
                }
            } catch (DataAccessException e) {
                out.append(failed("SEQUENCE", "*", e)).append("\n\n");
            }
        }
        List<String> tables = metadataService.getTables(dataSourceId, ctx.database(), ctx.schema());
        List<String> deferredForeignKeys = new ArrayList<>();
        // True for the dialects whose tables go through buildTableDdl; their foreign keys are
        // collected here instead of being emitted per table.
        boolean generated = usesGeneratedTableDdl(ctx.type());
        for (String table : tables) {
            String ddl;
            try {
                // foreignKeysAsAlter is false, so generated table DDL carries no foreign keys
                // here; native DDL (MySQL family) keeps or drops its inline foreign keys by the
                // flag, and for generated dialects the flag is forced off.
                ddl = tableDdl(ctx, table, includeIndexes, includeForeignKeys && !generated, false);
                // The table detail is fetched again for the foreign keys; the ALTER statements
                // wait until every table exists, because a reference to a table created later
                // would fail.
                if (generated && includeForeignKeys) {
                    deferredForeignKeys.addAll(foreignKeyStatements(ctx, metadataService.getTableDetail(
                            dataSourceId, ctx.database(), ctx.schema(), table), table));
                }
            } catch (DataAccessException | SQLException e) {
                ddl = failed("TABLE", table, e);
            }
            // A table that vanished between listing and reading is written as a not-found comment
            // rather than skipped, so the script still shows every listed name.
            out.append("-- Table: ").append(table).append('\n')
                    .append(ddl == null ? notFound("TABLE", table) : ddl).append("\n\n");
        }
        // Deferred ALTER TABLE ... ADD FOREIGN KEY statements, one per line, only ever filled for
        // generated dialects.
        for (String fk : deferredForeignKeys) {
            out.append(fk).append('\n');
        }
        if (!deferredForeignKeys.isEmpty()) {
            out.append('\n');
        }
        if (includeViews) {
            for (String view : metadataService.getViews(dataSourceId, ctx.database(), ctx.schema())) {
                String ddl;
                try {
                    ddl = objectDdl(ctx, "view", view, null);
                    // Applies only to MySQL-family sources with a known database, since SHOW
                    // CREATE VIEW was issued against a database-qualified name.
                    if (mysql && ddl != null && ctx.database() != null) {
                        // 去掉视图中的库名前缀，使脚本可在另一个空库中执行
                        ddl = ddl.replace(SqlDialectHelper.q(ctx.database(), ctx.type()) + ".", "");
                    }
                } catch (DataAccessException | SQLException e) {
                    ddl = failed("VIEW", view, e);
                }
                out.append("-- View: ").append(view).append('\n')
                        .append(ddl == null ? notFound("VIEW", view) : ddl).append("\n\n");
            }
        }
        if (includeProcedures) {
            List<String> routines;
            try {
                // A failure to list routines replaces the whole section with a single comment
                // entry named "*".
                routines = routineStatements(ctx);
            } catch (DataAccessException e) {
                routines = List.of(failed("ROUTINE", "*", e));
            }
            // Routine bodies contain semicolons, so MySQL output switches the client delimiter to
            // ";;" and ends each routine with it, e.g. "CREATE PROCEDURE p() BEGIN SELECT 1; END;"
            // becomes the same text without its final ";" followed by a ";;" line.
            if (mysql && !routines.isEmpty()) {
                out.append("DELIMITER ;;\n");
                for (String routine : routines) {
                    // Entries starting with "--" are not-found or failure comments and are written
                    // without a delimiter.
                    out.append(routine.startsWith("--") ? routine + "\n\n" : stripTrailingSemicolon(routine) + "\n;;\n\n");
                }
                out.append("DELIMITER ;\n\n");
            } else {
                for (String routine : routines) {
                    out.append(routine).append("\n\n");
                }
            }
        }
        if (mysql) {
            out.append("SET FOREIGN_KEY_CHECKS = 1;\n");
        }
        return out.toString();
    }

    // ==================== 表 ====================

    private String tableDdl(Ctx ctx, String table, boolean includeIndexes, boolean includeForeignKeys,
                            boolean foreignKeysAsAlter) throws SQLException {
        // Each branch returns null when the table is not found, which callers turn into the
        // not-found comment.
        String type = ctx.type();
        if (isMySql(type) || "CLICKHOUSE".equals(type)) {
            // Column 2 of SHOW CREATE TABLE holds the statement text; it carries no terminating
            // semicolon, so one is appended after filtering.
            String ddl = showCreate(ctx, "TABLE", table, 2);
            return ddl == null ? null : filterMySqlTableDdl(ddl, includeIndexes, includeForeignKeys) + ";";
        }
        if ("SQLITE".equals(type)) {
            // sqlite_master stores the original CREATE text for the table; a semicolon is appended
            // after it.
            String ddl = sqliteMaster(ctx, "table", table);
            if (ddl == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder(ddl).append(';');
            if (includeIndexes) {
                // Indexes created implicitly by PRIMARY KEY or UNIQUE constraints have NULL sql in
                // sqlite_master, so only explicitly created indexes are emitted.
                for (String index : ctx.jdbc().queryForList(
                        "SELECT sql FROM sqlite_master WHERE type = 'index' AND tbl_name = ? AND sql IS NOT NULL ORDER BY name",
                        String.class, table)) {
                    sb.append('\n').append(index).append(';');
                }
            }
            return sb.toString();
        }
        if ("DUCKDB".equals(type)) {
            String ddl = duckdbSql(ctx, "duckdb_tables()", "table_name", table);
            if (ddl == null) {
                return null;
            }
            // withSemicolon is used because the sql column of DuckDB's catalog functions may
            // already end with a semicolon.
            StringBuilder sb = new StringBuilder(withSemicolon(ddl));
            if (includeIndexes) {
                for (String index : ctx.jdbc().queryForList(
                        "SELECT sql FROM duckdb_indexes() WHERE table_name = ? AND sql IS NOT NULL ORDER BY index_name",
                        String.class, table)) {
                    sb.append('\n').append(withSemicolon(index));
                }
            }
            return sb.toString();
        }
        if (SqlDialectHelper.isOracleFamily(type)) {
            // On Oracle the include flags are not applied; the text is whatever
            // DBMS_METADATA.GET_DDL returns.
            return oracleMetadataDdl(ctx, "TABLE", table);
        }
        TableVO detail = metadataService.getTableDetail(ctx.dataSourceId(), ctx.database(), ctx.schema(), table);
        // A detail without columns is treated as a missing table, because a CREATE TABLE with an
        // empty column list cannot be produced.
        if (detail == null || detail.getColumns() == null || detail.getColumns().isEmpty()) {
            return null;
        }
        // Foreign keys are built here only when both the flag and foreignKeysAsAlter are set.
        return buildTableDdl(ctx, detail, table, includeIndexes, includeForeignKeys && foreignKeysAsAlter);
    }

    /**
     * 由表详情生成 CREATE TABLE、注释、索引与外键语句
     */
    String buildTableDdl(Ctx ctx, TableVO detail, String table, boolean includeIndexes, boolean includeForeignKeys) {
        // Each column, the primary key and each check constraint become one line of the CREATE
        // TABLE body; comments, indexes and foreign keys follow as separate statements.
        String type = ctx.type();
        String qualified = qualified(ctx, table);
        List<String> lines = new ArrayList<>();
        List<String> pkColumns = new ArrayList<>();
        for (TableVO.ColumnVO source : detail.getColumns()) {
            // May substitute a copy with auto-increment cleared for PostgreSQL columns fed by a
            // shared sequence, so the type and default written below differ from the raw detail.
            TableVO.ColumnVO col = ownSequenceColumn(source, table, type);
            // Only an explicit FALSE produces NOT NULL; a null nullability is written as nullable.
            boolean notNull = Boolean.FALSE.equals(col.getNullable());
            lines.add("  " + SqlDialectHelper.q(col.getColumnName(), type) + " " + SqlDialectHelper.colTypeSql(col, type)
                    + SqlDialectHelper.nullabilityAndDefaultSql(type, notNull, defaultExpression(col, type)));
            if (Boolean.TRUE.equals(col.getPrimaryKey())) {
                pkColumns.add(col.getColumnName());
            }
        }
        TableVO.IndexVO pkIndex = null;
        // The first index flagged as primary key supplies the constraint name and column order.
        if (detail.getIndices() != null) {
            for (TableVO.IndexVO index : detail.getIndices()) {
                if (Boolean.TRUE.equals(index.getPrimaryKey())) {
                    pkIndex = index;
                    break;
                }
            }
        }
        if (!pkColumns.isEmpty()) {
            // The index's column order is used only when it lists as many columns as were flagged;
            // e.g. columns declared (b, a) with an index on (a, b) give PRIMARY KEY (a, b), while
            // a count mismatch falls back to declaration order.
            List<String> ordered = pkIndex != null && pkIndex.getColumnNames() != null
                    && pkIndex.getColumnNames().size() == pkColumns.size() ? pkIndex.getColumnNames() : pkColumns;
            // Without a named primary-key index the constraint is left unnamed and the database
            // picks its own name.
            String name = pkIndex != null && pkIndex.getIndexName() != null
                    ? "CONSTRAINT " + SqlDialectHelper.q(pkIndex.getIndexName(), type) + " " : "";
            lines.add("  " + name + "PRIMARY KEY (" + quoteAll(ordered, type) + ")");
        }
        if (detail.getCheckConstraints() != null) {
            for (TableVO.CheckConstraintVO check : detail.getCheckConstraints()) {
                // Checks with a missing or blank clause are dropped instead of writing an empty
                // CHECK ().
                if (check.getCheckClause() == null || check.getCheckClause().isBlank()) {
                    continue;
                }
                String name = check.getConstraintName() != null
                        ? "CONSTRAINT " + SqlDialectHelper.q(check.getConstraintName(), type) + " " : "";
                lines.add("  " + name + "CHECK (" + check.getCheckClause().trim() + ")");
            }
        }
        // Body lines are joined with ",\n", so the last one carries no trailing comma before ");".
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(qualified).append(" (\n")
                .append(String.join(",\n", lines)).append("\n);");

        // COMMENT ON statements are written for dialects other than SQL Server, the MySQL family
        // and SQLite.
        if (supportsCommentOn(type)) {
            if (detail.getTableComment() != null && !detail.getTableComment().isBlank()) {
                sb.append("\nCOMMENT ON TABLE ").append(qualified).append(" IS '")
                        .append(SqlDialectHelper.escapeComment(detail.getTableComment())).append("';");
            }
            // Iterates the original columns, so the comment names match the column lines written
            // above.
            for (TableVO.ColumnVO col : detail.getColumns()) {
                if (col.getColumnComment() != null && !col.getColumnComment().isBlank()) {
                    sb.append("\nCOMMENT ON COLUMN ").append(qualified).append('.')
                            .append(SqlDialectHelper.q(col.getColumnName(), type)).append(" IS '")
                            .append(SqlDialectHelper.escapeComment(col.getColumnComment())).append("';");
                }
            }
        }
        if (includeIndexes && detail.getIndices() != null) {
            for (TableVO.IndexVO index : detail.getIndices()) {
                // The primary key is already part of the CREATE TABLE body, so its index is
                // skipped here.
                if (Boolean.TRUE.equals(index.getPrimaryKey())) {
                    continue;
                }
                // A raw definition from the source is preferred verbatim; otherwise a CREATE
                // [UNIQUE] INDEX is synthesised from the column list, and an index with neither is
                // silently left out.
                if (index.getRawDefinition() != null && !index.getRawDefinition().isBlank()) {
                    sb.append('\n').append(withSemicolon(index.getRawDefinition().trim()));
                } else if (index.getColumnNames() != null && !index.getColumnNames().isEmpty()) {
                    sb.append("\nCREATE ").append(Boolean.TRUE.equals(index.getUnique()) ? "UNIQUE " : "")
                            .append("INDEX ").append(SqlDialectHelper.q(index.getIndexName(), type))
                            .append(" ON ").append(qualified).append(" (")
                            .append(quoteAll(index.getColumnNames(), type)).append(");");
                }
            }
        }
        // Foreign keys follow the indexes, so they refer only to tables and columns that already
        // exist in a single-table script.
        if (includeForeignKeys) {
            for (String fk : foreignKeyStatements(ctx, detail, table)) {
                sb.append('\n').append(fk);
            }
        }
        return sb.toString();
    }

    /**
     * Also used by exportDatabaseDdl to collect deferred statements; a null detail or no foreign
     * keys gives an empty list.
     */
    List<String> foreignKeyStatements(Ctx ctx, TableVO detail, String table) {
        List<String> out = new ArrayList<>();
        if (detail == null || detail.getForeignKeys() == null || detail.getForeignKeys().isEmpty()) {
            return out;
        }
        String type = ctx.type();
        // 多列外键按约束名合并
        Map<String, List<TableVO.ForeignKeyVO>> byName = new LinkedHashMap<>();
        for (TableVO.ForeignKeyVO fk : detail.getForeignKeys()) {
            // Unnamed rows are keyed by referenced table and column, e.g. "customer#customer_id",
            // so each unnamed column becomes its own constraint.
            String key = fk.getConstraintName() != null ? fk.getConstraintName()
                    : fk.getReferencedTableName() + "#" + fk.getColumnName();
            byName.computeIfAbsent(key, k -> new ArrayList<>()).add(fk);
        }
        for (List<TableVO.ForeignKeyVO> group : byName.values()) {
            TableVO.ForeignKeyVO first = group.get(0);
            // Row order within a group pairs local and referenced columns, e.g. rows (a→x) and
            // (b→y) of fk_ab give FOREIGN KEY (a, b) REFERENCES t (x, y).
            List<String> cols = group.stream().map(TableVO.ForeignKeyVO::getColumnName).toList();
            List<String> refCols = group.stream().map(TableVO.ForeignKeyVO::getReferencedColumnName).toList();
            String refSchema = first.getReferencedSchemaName();
            // The referenced table is schema-qualified only when the export itself has a schema
            // and the row reports a non-blank referenced schema; otherwise the bare name resolves
            // in the current schema.
            String refTable = (refSchema != null && !refSchema.isBlank() && ctx.schema() != null
                    ? SqlDialectHelper.q(refSchema, type) + "." : "") + SqlDialectHelper.q(first.getReferencedTableName(), type);
            StringBuilder sb = new StringBuilder("ALTER TABLE ").append(qualified(ctx, table)).append(" ADD ");
            if (first.getConstraintName() != null) {
                sb.append("CONSTRAINT ").append(SqlDialectHelper.q(first.getConstraintName(), type)).append(' ');
            }
            sb.append("FOREIGN KEY (").append(quoteAll(cols, type)).append(") REFERENCES ").append(refTable)
                    .append(" (").append(quoteAll(refCols, type)).append(')');
            // Delete and update rules are taken from the first row of the group, as they belong to
            // the whole constraint.
            appendRule(sb, "ON DELETE", first.getDeleteRule());
            appendRule(sb, "ON UPDATE", first.getUpdateRule());
            out.add(sb.append(';').toString());
        }
        return out;
    }

    /**
     * A null rule writes nothing, and NO ACTION is omitted because it is the SQL default, so the
     * clause would not change the constraint.
     */
    private static void appendRule(StringBuilder sb, String prefix, Integer rule) {
        if (rule == null) {
            return;
        }
        String name = SqlDialectHelper.fkRuleName(rule);
        if (!"NO ACTION".equals(name)) {
            sb.append(' ').append(prefix).append(' ').append(name);
        }
    }

    /**
     * PostgreSQL 驱动把所有 nextval 默认值的列都报告为自增；只有取自本列自有序列（表_列_seq）的才按 SERIAL 生成，
     * 引用独立序列的列保留原类型与默认值
     */
    private static TableVO.ColumnVO ownSequenceColumn(TableVO.ColumnVO col, String table, String type) {
        // Only PostgreSQL-family columns reported as auto-increment with a default that starts
        // with nextval( are examined; all others are returned unchanged.
        String def = col.getDefaultValue();
        if (!SqlDialectHelper.isPGFamily(type) || !Boolean.TRUE.equals(col.getAutoIncrement())
                || def == null || !def.trim().toLowerCase(Locale.ROOT).startsWith("nextval(")) {
            return col;
        }
        // The expected name of the column's own sequence, compared case-insensitively; e.g. table
        // "Orders", column "ID" gives "orders_id_seq", so "nextval('orders_id_seq'::regclass)"
        // keeps the column as SERIAL.
        String own = (table + "_" + col.getColumnName() + "_seq").toLowerCase(Locale.ROOT);
        if (def.toLowerCase(Locale.ROOT).contains(own)) {
            return col;
        }
        // A copy is changed so the shared TableVO column is left as read; the default then passes
        // through defaultExpression unchanged, e.g. "nextval('global_seq'::regclass)" is kept
        // because it contains "::".
        TableVO.ColumnVO copy = new TableVO.ColumnVO();
        BeanUtils.copyProperties(col, copy);
        copy.setAutoIncrement(false);
        // The serial pseudo-types are mapped to their plain integer types, since a serial type
        // would create a new sequence instead of using the shared one.
        if ("serial".equalsIgnoreCase(copy.getDataType())) {
            copy.setDataType("integer");
        } else if ("bigserial".equalsIgnoreCase(copy.getDataType())) {
            copy.setDataType("bigint");
        } else if ("smallserial".equalsIgnoreCase(copy.getDataType())) {
            copy.setDataType("smallint");
        }
        return copy;
    }

    /**
     * Returns null for no default, which produces no DEFAULT clause.
     */
    private static String defaultExpression(TableVO.ColumnVO col, String type) {
        String raw = col.getDefaultValue();
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        // 自增列的默认值（序列 / 标识列）由列类型本身生成
        if (Boolean.TRUE.equals(col.getAutoIncrement())
                && (trimmed.toLowerCase(Locale.ROOT).startsWith("nextval(") || !SqlDialectHelper.isPGFamily(type))) {
            return null;
        }
        // Quoted literals, parenthesised expressions and PostgreSQL casts are already valid SQL
        // and are used as written; anything else is converted by the dialect helper.
        if (trimmed.startsWith("'") || trimmed.startsWith("(") || trimmed.contains("::")) {
            return trimmed;
        }
        return SqlDialectHelper.defaultValueSql(trimmed, type);
    }

    /**
     * With both flags on the text is returned untouched.
     */
    static String filterMySqlTableDdl(String ddl, boolean includeIndexes, boolean includeForeignKeys) {
        if (includeIndexes && includeForeignKeys) {
            return ddl;
        }
        String[] lines = ddl.split("\n", -1);
        // Fewer than three lines means there is no body between the CREATE line and the closing
        // line, so nothing can be filtered.
        if (lines.length < 3) {
            return ddl;
        }
        List<String> body = new ArrayList<>();
        // The first and last lines are the "CREATE TABLE ... (" header and the ") ENGINE=..." tail
        // and are always kept.
        for (int i = 1; i < lines.length - 1; i++) {
            String line = lines[i];
            if (!includeForeignKeys && MYSQL_FK_LINE.matcher(line).matches()) {
                continue;
            }
            if (!includeIndexes && MYSQL_INDEX_LINE.matcher(line).matches()) {
                continue;
            }
            // Trailing commas are stripped and restored by the join below, so dropping the final
            // definition leaves no dangling comma; e.g. lines a, b, PRIMARY KEY, KEY idx without
            // indexes become a, b and PRIMARY KEY.
            body.add(line.replaceAll(",\\s*$", ""));
        }
        return lines[0] + "\n" + String.join(",\n", body) + "\n" + lines[lines.length - 1];
    }

    // ==================== 对象 ====================

    private String objectDdl(Ctx ctx, String kind, String name, String parentTable) throws SQLException {
        // Returns null for any kind the dialect has no branch for, which callers report as not
        // found.
        String type = ctx.type();
        if (isMySql(type)) {
            return switch (kind) {
                // The column numbers select the statement column of each SHOW CREATE result: 2 for
                // views and sequences, 3 after the sql_mode column for routines and triggers, 4
                // for events.
                case "view" -> withSemicolon(showCreate(ctx, "VIEW", name, 2));
                case "function" -> withSemicolon(showCreate(ctx, "FUNCTION", name, 3));
                case "procedure" -> withSemicolon(showCreate(ctx, "PROCEDURE", name, 3));
                case "trigger" -> withSemicolon(showCreate(ctx, "TRIGGER", name, 3));
                case "event" -> withSemicolon(showCreate(ctx, "EVENT", name, 4));
                case "sequence" -> withSemicolon(showCreate(ctx, "SEQUENCE", name, 2));
                default -> null;
            };
        }
        if ("SQLITE".equals(type)) {
            // The normalised kind is used directly as the sqlite_master type, e.g. "view", "index"
            // or "trigger".
            return withSemicolon(sqliteMaster(ctx, kind, name));
        }
        if ("DUCKDB".equals(type)) {
            return switch (kind) {
                case "view" -> withSemicolon(duckdbSql(ctx, "duckdb_views()", "view_name", name));
                case "index" -> withSemicolon(duckdbSql(ctx, "duckdb_indexes()", "index_name", name));
                case "sequence" -> withSemicolon(duckdbSql(ctx, "duckdb_sequences()", "sequence_name", name));
                case "function" -> withSemicolon(duckdbSql(ctx, "duckdb_functions()", "function_name", name));
                default -> null;
            };
        }
        if (SqlDialectHelper.isOracleFamily(type)) {
            return switch (kind) {
                case "function", "procedure", "package", "package_body", "trigger", "type" ->
                        oracleSource(ctx, kind.replace('_', ' ').toUpperCase(Locale.ROOT), name);
                case "view", "sequence", "index", "synonym", "materialized_view" ->
                        oracleMetadataDdl(ctx, kind.toUpperCase(Locale.ROOT), name);
                default -> null;
            };
        }
        if ("SQLSERVER".equals(type)) {
            return switch (kind) {
                // All four kinds are read through OBJECT_DEFINITION, which takes only the
                // schema-qualified name.
                case "view", "function", "procedure", "trigger" -> sqlServerModule(ctx, name);
                default -> null;
            };
        }
        if (isPg(type)) {
            return pgObjectDdl(ctx, kind, name, parentTable);
        }
        return null;
    }

    private String pgObjectDdl(Ctx ctx, String kind, String name, String parentTable) {
        // Every catalog query below filters on this schema; the qualified name uses it too, so the
        // output is always schema-qualified.
        String schema = pgSchema(ctx);
        JdbcTemplate jdbc = ctx.jdbc();
        String qualified = SqlDialectHelper.q(schema, ctx.type()) + "." + SqlDialectHelper.q(name, ctx.type());
        switch (kind) {
            case "view", "materialized_view": {
                List<Map<String, Object>> rows = jdbc.queryForList(
                        "SELECT c.relkind, pg_catalog.pg_get_viewdef(c.oid, true) AS def FROM pg_catalog.pg_class c "
                                + "JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace "
                                + "WHERE n.nspname = ? AND c.relname = ? AND c.relkind IN ('v', 'm')", schema, name);
                if (rows.isEmpty()) {
                    return null;
                }
                // Materialized views are emitted without OR REPLACE, which PostgreSQL does not
                // accept for them.
                boolean materialized = "m".equals(String.valueOf(rows.get(0).get("relkind")));
                // pg_get_viewdef returns the SELECT with its own trailing semicolon, so it is
                // stripped before the statement's semicolon is appended.
                String def = stripTrailingSemicolon(String.valueOf(rows.get(0).get("def")).trim());
                return (materialized ? "CREATE MATERIALIZED VIEW " : "CREATE OR REPLACE VIEW ") + qualified + " AS\n" + def + ";";
            }
            case "function", "procedure": {
                // A name given with a signature such as "calc(integer)" is cut to "calc", so every
                // overload of that name is returned, ordered by oid and separated by a blank line.
                String bare = name.contains("(") ? name.substring(0, name.indexOf('(')).trim() : name;
                List<String> defs = jdbc.queryForList(
                        "SELECT pg_catalog.pg_get_functiondef(p.oid) FROM pg_catalog.pg_proc p "
                                + "JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace "
                                + "WHERE n.nspname = ? AND p.proname = ? AND p.prokind IN ('f', 'p') ORDER BY p.oid",
                        String.class, schema, bare);
                return defs.isEmpty() ? null : String.join("\n\n", defs.stream().map(d -> d.trim() + ";").toList());
            }
            case "trigger": {
                String sql = "SELECT pg_catalog.pg_get_triggerdef(t.oid, true) FROM pg_catalog.pg_trigger t "
                        + "JOIN pg_catalog.pg_class c ON c.oid = t.tgrelid "
                        + "JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace "
                        + "WHERE n.nspname = ? AND t.tgname = ? AND NOT t.tgisinternal";
                // Trigger names are unique only per table, so a context table narrows the lookup;
                // without one, same-named triggers on several tables are all returned.
                List<String> defs = parentTable == null || parentTable.isBlank()
                        ? jdbc.queryForList(sql, String.class, schema, name)
                        : jdbc.queryForList(sql + " AND c.relname = ?", String.class, schema, name, parentTable);
                return defs.isEmpty() ? null : String.join("\n", defs.stream().map(d -> d + ";").toList());
            }
            case "index": {
                List<String> defs = jdbc.queryForList(
                        "SELECT indexdef FROM pg_catalog.pg_indexes WHERE schemaname = ? AND indexname = ?",
                        String.class, schema, name);
                // indexdef carries no terminating semicolon, so one is appended.
                return defs.isEmpty() ? null : defs.get(0) + ";";
            }
            case "sequence": {
                List<Map<String, Object>> rows = jdbc.queryForList(
                        "SELECT data_type, start_value, min_value, max_value, increment_by, cycle, cache_size "
                                + "FROM pg_catalog.pg_sequences WHERE schemaname = ? AND sequencename = ?", schema, name);
                return rows.isEmpty() ? null : pgSequenceDdl(qualified, rows.get(0));
            }
            default:
                return null;
        }
    }

    /**
     * IF NOT EXISTS lets the script run where the sequence already exists; the values are written
     * exactly as the JDBC driver returned them.
     */
    private static String pgSequenceDdl(String qualified, Map<String, Object> row) {
        return "CREATE SEQUENCE IF NOT EXISTS " + qualified
                + " AS " + row.get("data_type")
                + " INCREMENT BY " + row.get("increment_by")
                + " MINVALUE " + row.get("min_value")
                + " MAXVALUE " + row.get("max_value")
                + " START WITH " + row.get("start_value")
                + " CACHE " + row.get("cache_size")
                + (Boolean.TRUE.equals(row.get("cycle")) ? " CYCLE" : " NO CYCLE") + ";";
    }

    /**
     * 不属于任何列（非 SERIAL/IDENTITY 自动创建）的序列，整库导出时放在表之前
     */
    private List<String> pgStandaloneSequences(Ctx ctx) {
        String schema = pgSchema(ctx);
        // Sequences with an auto, internal or extension dependency belong to a SERIAL column, an
        // identity column or an extension and are recreated with them, so they are excluded here.
        List<Map<String, Object>> rows = ctx.jdbc().queryForList(
                "SELECT s.sequencename, s.data_type, s.start_value, s.min_value, s.max_value, s.increment_by, s.cycle, s.cache_size "
                        + "FROM pg_catalog.pg_sequences s "
                        + "JOIN pg_catalog.pg_namespace n ON n.nspname = s.schemaname "
                        + "JOIN pg_catalog.pg_class c ON c.relnamespace = n.oid AND c.relname = s.sequencename "
                        + "WHERE s.schemaname = ? AND NOT EXISTS (SELECT 1 FROM pg_catalog.pg_depend d "
                        + "WHERE d.objid = c.oid AND d.deptype IN ('a', 'i', 'e')) ORDER BY s.sequencename", schema);
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            String qualified = SqlDialectHelper.q(schema, ctx.type()) + "."
                    + SqlDialectHelper.q(String.valueOf(row.get("sequencename")), ctx.type());
            out.add(pgSequenceDdl(qualified, row));
        }
        return out;
    }

    /**
     * 整库导出中的函数、存储过程与触发器
     */
    private List<String> routineStatements(Ctx ctx) throws SQLException {
        List<String> out = new ArrayList<>();
        String type = ctx.type();
        if (isPg(type)) {
            // PostgreSQL functions that are extension members are skipped because the extension
            // recreates them; triggers are listed per table and name.
            String schema = pgSchema(ctx);
            out.addAll(ctx.jdbc().queryForList(
                    "SELECT pg_catalog.pg_get_functiondef(p.oid) || ';' FROM pg_catalog.pg_proc p "
                            + "JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace "
                            + "WHERE n.nspname = ? AND p.prokind IN ('f', 'p') AND NOT EXISTS ("
                            + "SELECT 1 FROM pg_catalog.pg_depend d WHERE d.objid = p.oid AND d.deptype = 'e') "
                            + "ORDER BY p.proname, p.oid", String.class, schema));
            out.addAll(ctx.jdbc().queryForList(
                    "SELECT pg_catalog.pg_get_triggerdef(t.oid, true) || ';' FROM pg_catalog.pg_trigger t "
                            + "JOIN pg_catalog.pg_class c ON c.oid = t.tgrelid "
                            + "JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace "
                            + "WHERE n.nspname = ? AND NOT t.tgisinternal ORDER BY c.relname, t.tgname", String.class, schema));
            return out;
        }
        if ("SQLITE".equals(type)) {
            // SQLite has no stored functions or procedures, so only triggers are exported.
            out.addAll(ctx.jdbc().queryForList(
                    "SELECT sql || ';' FROM sqlite_master WHERE type = 'trigger' AND sql IS NOT NULL ORDER BY name", String.class));
            return out;
        }
        // Other dialects list functions, procedures and triggers through MetadataService and
        // export each through objectDdl; names whose DDL cannot be found are dropped, and an
        // SQLException propagates to the caller.
        for (String fn : metadataService.getFunctions(ctx.dataSourceId(), ctx.database(), ctx.schema())) {
            addIfFound(out, objectDdl(ctx, "function", fn, null));
        }
        for (String proc : metadataService.getProcedures(ctx.dataSourceId(), ctx.database(), ctx.schema())) {
            addIfFound(out, objectDdl(ctx, "procedure", proc, null));
        }
        for (String trigger : metadataService.getTriggers(ctx.dataSourceId(), ctx.database(), ctx.schema())) {
            addIfFound(out, objectDdl(ctx, "trigger", trigger, null));
        }
        return out;
    }

    private static void addIfFound(List<String> out, String ddl) {
        // Null and blank results are skipped instead of being recorded as not found.
        if (ddl != null && !ddl.isBlank()) {
            out.add(ddl);
        }
    }

    // ==================== 方言读取 ====================

    private String showCreate(Ctx ctx, String objectKeyword, String name, int column) {
        // The name is database-qualified when a database is known, so the statement does not
        // depend on the connection's current database.
        String target = (ctx.database() != null ? SqlDialectHelper.q(ctx.database(), ctx.type()) + "." : "")
                + SqlDialectHelper.q(name, ctx.type());
        List<String> rows = ctx.jdbc().query("SHOW CREATE " + objectKeyword + " " + target,
                (rs, i) -> rs.getString(Math.min(column, rs.getMetaData().getColumnCount())));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String sqliteMaster(Ctx ctx, String kind, String name) {
        List<String> rows = ctx.jdbc().queryForList(
                "SELECT sql FROM sqlite_master WHERE type = ? AND name = ? AND sql IS NOT NULL", String.class, kind, name);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String duckdbSql(Ctx ctx, String source, String nameColumn, String name) {
        // Without a schema the name is matched in every schema and the first row wins.
        String sql = "SELECT sql FROM " + source + " WHERE " + nameColumn + " = ?"
                + (ctx.schema() != null ? " AND schema_name = ?" : "");
        List<String> rows = ctx.schema() != null
                ? ctx.jdbc().queryForList(sql, String.class, name, ctx.schema())
                : ctx.jdbc().queryForList(sql, String.class, name);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The owner is the schema, else the database, else the connected user from SELECT USER FROM
     * DUAL.
     */
    private String oracleOwner(Ctx ctx) {
        if (ctx.schema() != null) {
            return ctx.schema();
        }
        if (ctx.database() != null) {
            return ctx.database();
        }
        return ctx.jdbc().queryForObject("SELECT USER FROM DUAL", String.class);
    }

    private String oracleMetadataDdl(Ctx ctx, String objectType, String name) {
        List<String> rows = ctx.jdbc().queryForList(
                "SELECT DBMS_METADATA.GET_DDL(?, ?, ?) FROM DUAL", String.class,
                objectType, name, oracleOwner(ctx));
        // A missing row or NULL result means not found; the text is trimmed and terminated with a
        // semicolon.
        return rows.isEmpty() || rows.get(0) == null ? null : withSemicolon(rows.get(0).trim());
    }

    /**
     * Oracle 程序单元源码（ALL_SOURCE），补全为 CREATE OR REPLACE 语句
     */
    private String oracleSource(Ctx ctx, String sourceType, String name) {
        List<String> lines = ctx.jdbc().queryForList(
                "SELECT TEXT FROM ALL_SOURCE WHERE OWNER = ? AND NAME = ? AND TYPE = ? ORDER BY LINE",
                String.class, oracleOwner(ctx), name, sourceType);
        if (lines.isEmpty()) {
            return null;
        }
        // Each ALL_SOURCE line carries its own line break, so lines are joined with no separator;
        // null lines become empty.
        String text = String.join("", lines.stream().map(l -> l == null ? "" : l).toList()).trim();
        // ALL_SOURCE text starts at the unit keyword, e.g. "FUNCTION f ...", so the CREATE OR
        // REPLACE prefix makes it runnable.
        return "CREATE OR REPLACE " + text;
    }

    private String sqlServerModule(Ctx ctx, String name) {
        // Without a schema the object is looked up under dbo.
        String schema = ctx.schema() != null ? ctx.schema() : "dbo";
        String objectName = SqlDialectHelper.q(schema, "SQLSERVER") + "." + SqlDialectHelper.q(name, "SQLSERVER");
        List<String> rows = ctx.jdbc().queryForList(
                "SELECT OBJECT_DEFINITION(OBJECT_ID(?))", String.class, objectName);
        // OBJECT_DEFINITION yields NULL for an unknown name, which becomes not found.
        if (rows.isEmpty() || rows.get(0) == null) {
            return null;
        }
        // GO ends the batch, as modules such as views and procedures must be the first statement
        // of their batch.
        return rows.get(0).trim() + "\nGO";
    }

    private String pgSchema(Ctx ctx) {
        if (ctx.schema() != null) {
            return ctx.schema();
        }
        // current_schema() can be NULL when no schema on the search path exists, in which case
        // "public" is assumed.
        String current = ctx.jdbc().queryForObject("SELECT current_schema()", String.class);
        return current != null ? current : "public";
    }

    // ==================== 工具 ====================

    private String qualified(Ctx ctx, String table) {
        // Used for CREATE TABLE, COMMENT ON, index and ALTER statements, so all of them name the
        // table the same way.
        String type = ctx.type();
        String quoted = SqlDialectHelper.q(table, type);
        if ("SQLSERVER".equals(type)) {
            String schema = ctx.schema() != null ? ctx.schema() : "dbo";
            // The SQL Server qualifier works on whole statements, so the table is wrapped in a
            // SELECT and the prefix is cut off again afterwards.
            return SqlServerSchemaQualifier.qualify("SELECT * FROM " + quoted, type, schema).substring("SELECT * FROM ".length());
        }
        // Only PostgreSQL-family, DuckDB and H2 names get a schema prefix; other dialects use the
        // bare quoted name.
        if (ctx.schema() != null && (isPg(type) || "DUCKDB".equals(type) || "H2".equals(type))) {
            return SqlDialectHelper.q(ctx.schema(), type) + "." + quoted;
        }
        return quoted;
    }

    private static String quoteAll(List<String> names, String type) {
        return String.join(", ", names.stream().map(n -> SqlDialectHelper.q(n, type)).toList());
    }

    private static boolean isMySql(String type) {
        return SqlDialectHelper.isMySQLFamily(type);
    }

    private static boolean isPg(String type) {
        return SqlDialectHelper.isPGFamily(type);
    }

    /**
     * Mirrors the branches of tableDdl: true exactly for the types that fall through to
     * buildTableDdl.
     */
    private static boolean usesGeneratedTableDdl(String type) {
        return !isMySql(type) && !"CLICKHOUSE".equals(type) && !"SQLITE".equals(type)
                && !"DUCKDB".equals(type) && !SqlDialectHelper.isOracleFamily(type);
    }

    private static boolean supportsCommentOn(String type) {
        return !"SQLSERVER".equals(type) && !isMySql(type) && !"SQLITE".equals(type);
    }

    /**
     * Passes null through, so callers can wrap lookups that may not find anything.
     */
    private static String withSemicolon(String ddl) {
        if (ddl == null) {
            return null;
        }
        String trimmed = ddl.trim();
        return trimmed.endsWith(";") ? trimmed : trimmed + ";";
    }

    private static String stripTrailingSemicolon(String ddl) {
        String trimmed = ddl.trim();
        // Also trims, e.g. "END ;  " becomes "END".
        return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1).trim() : trimmed;
    }

    private static String notFound(String kind, String name) {
        return "-- DDL not found for " + kind + ": " + name;
    }

    private static String failed(String kind, String name, Exception e) {
        log.warn("[ddl-export] failed kind={} name={} reason={}", kind, name, e.getMessage());
        // Line breaks in the message are replaced so the comment stays on one SQL line; a null
        // message falls back to the exception's simple class name.
        String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage().replace("\n", " ");
        return "-- Failed to get DDL for " + kind + ": " + name + " (" + message + ")";
    }

    private Ctx open(Long dataSourceId, String database, String schema) throws SQLException {
        // A missing data source throws BusinessException; it is not turned into a comment line.
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        String type;
        try {
            // Unknown type names fall back to the trimmed, upper-cased stored value, so type
            // checks still work on the raw name.
            type = DbTypeEnum.fromName(config.getDbType()).name();
        } catch (IllegalArgumentException e) {
            type = config.getDbType() == null ? "" : config.getDbType().trim().toUpperCase(Locale.ROOT);
        }
        // A blank requested database falls back to the configured one, and a blank configured one
        // gives null.
        String db = database != null && !database.isBlank() ? database
                : (config.getDatabaseName() != null && !config.getDatabaseName().isBlank() ? config.getDatabaseName() : null);
        if ("SQLITE".equals(type)) {
            // SQLite uses only an explicitly requested database, never the configured name.
            db = database != null && !database.isBlank() ? database : null;
        }
        DataSource copy = new DataSource();
        // The password is decrypted on a copy, leaving the loaded entity unchanged.
        BeanUtils.copyProperties(config, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(config.getPassword()));
        JdbcTemplate jdbc = DynamicDataSource.getJdbcTemplate(copy, db);
        // A blank schema is stored as null; every schema check in this class tests for null only.
        return new Ctx(dataSourceId, type, db, schema != null && !schema.isBlank() ? schema : null, jdbc);
    }

    /**
     * The resolved context for one export call, built once by open and passed to every helper.
     */
    record Ctx(Long dataSourceId, String type, String database, String schema, JdbcTemplate jdbc) {
    }
}
