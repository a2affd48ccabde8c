/*
 * Parses SQL scripts with the Druid parser, sorts each parsed statement into a fixed set of kinds,
 * and collects the table names the statements refer to. Callers are expected to call parse first,
 * check isSuccess, and then pass getStatements to classify and extractTables, which each work only
 * on already parsed statements. The dialect string picks which Druid parser is used, through
 * mapDbType. Unknown dialects and parse errors produce a fallback value or a failure result; they
 * are not thrown to the caller. The class holds no mutable state, so one instance can serve all
 * calls.
 */
package com.elravik.service.analyzer;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterDatabaseStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterFunctionStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterProcedureStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterViewStatement;
import com.alibaba.druid.sql.ast.statement.SQLCallStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateDatabaseStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateFunctionStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateProcedureStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateSequenceStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateTriggerStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateViewStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropDatabaseStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropFunctionStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropProcedureStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropSequenceStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropTriggerStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropViewStatement;
import com.alibaba.druid.sql.ast.statement.SQLExplainStatement;
import com.alibaba.druid.sql.ast.statement.SQLGrantStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLMergeStatement;
import com.alibaba.druid.sql.ast.statement.SQLReplaceStatement;
import com.alibaba.druid.sql.ast.statement.SQLRevokeStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSetStatement;
import com.alibaba.druid.sql.ast.statement.SQLShowStatement;
import com.alibaba.druid.sql.ast.statement.SQLTruncateStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.ast.statement.SQLUseStatement;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;
import com.elravik.enums.DbTypeEnum;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Uses Alibaba Druid's parser to extract statement structure, kinds and table
 * references.
 */
@Component
public class DruidSqlAnalyzer {

    /**
     * Used only at debug level, for parse failures and for dialect names that cannot be mapped.
     */
    private static final Logger log = LoggerFactory.getLogger(DruidSqlAnalyzer.class);

    /** Stable classification of a statement, regardless of dialect. */
    public enum StatementKind {
        /**
         * OTHER is what classifySingle returns when a statement matches none of its instanceof
         * checks.
         */
        SELECT, INSERT, UPDATE, DELETE, MERGE, REPLACE, TRUNCATE,
        DROP, CREATE, ALTER, GRANT, REVOKE, CALL, EXPLAIN, SHOW,
        SET, USE, OTHER, UNKNOWN
    }

    /** Parse outcome: successful statement list OR failure with message. */
    public static class ParseResult {
        /**
         * True only for results built by success(); when it is false, statements is empty and
         * errorMessage holds the reason.
         */
        private final boolean success;
        private final List<SQLStatement> statements;
        private final String errorMessage;

        private ParseResult(boolean success, List<SQLStatement> statements, String errorMessage) {
            this.success = success;
            // A null list is replaced with an empty one, so callers can loop over getStatements
            // without checking for null.
            this.statements = statements != null ? statements : Collections.emptyList();
            this.errorMessage = errorMessage;
        }

        public static ParseResult success(List<SQLStatement> statements) {
            return new ParseResult(true, statements, null);
        }

        /**
         * A failure always has an empty statement list, and a success always has a null error
         * message.
         */
        public static ParseResult failure(String errorMessage) {
            return new ParseResult(false, Collections.emptyList(), errorMessage);
        }

        public boolean isSuccess() { return success; }
        public List<SQLStatement> getStatements() { return statements; }
        public String getErrorMessage() { return errorMessage; }
    }

    /**
     * Parse a SQL script. Empty/blank SQL returns a failure result.
     *
     * @param sql    raw SQL script
     * @param dbType logical DbType string (e.g. {@code "VASTBASE"}, {@code "MYSQL"})
     */
    public ParseResult parse(String sql, String dbType) {
        // This check catches whitespace-only input such as "   \n" before Druid is called, and
        // returns the fixed message "SQL is blank".
        if (sql == null || sql.isBlank()) {
            return ParseResult.failure("SQL is blank");
        }
        // The mapping is done outside the try because mapDbType handles its own lookup errors and
        // always returns a DbType; it falls back to DbType.other.
        DbType druidDbType = mapDbType(dbType);
        try {
            // A script with several statements gives one list entry per statement; for example
            // "SELECT 1; DELETE FROM t" gives two entries, in the order they appear.
            List<SQLStatement> stmts = SQLUtils.parseStatements(sql, druidDbType);
            return ParseResult.success(stmts != null ? stmts : Collections.emptyList());
        } catch (Exception | StackOverflowError e) {
            log.debug("Druid parse failed for dbType={}: {}", dbType, e.getMessage());
            // The message is prefixed with the exception's simple class name, giving
            // "ExceptionName: detail". When the exception has no message, the detail part reads
            // "null".
            return ParseResult.failure(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** Classify each parsed statement into a stable kind. */
    public List<StatementKind> classify(List<SQLStatement> statements) {
        // The returned list is the same length and order as the input, so index i of the kinds
        // matches statement i.
        if (statements == null || statements.isEmpty()) return Collections.emptyList();
        return statements.stream().map(this::classifySingle).collect(Collectors.toList());
    }

    /**
     * The checks run in order and the first match wins. Several Druid statement types are grouped
     * into the DROP, CREATE and ALTER kinds, and any type not listed here becomes OTHER.
     */
    private StatementKind classifySingle(SQLStatement stmt) {
        if (stmt instanceof SQLSelectStatement) return StatementKind.SELECT;
        if (stmt instanceof SQLInsertStatement) return StatementKind.INSERT;
        if (stmt instanceof SQLUpdateStatement) return StatementKind.UPDATE;
        if (stmt instanceof SQLDeleteStatement) return StatementKind.DELETE;
        if (stmt instanceof SQLMergeStatement) return StatementKind.MERGE;
        if (stmt instanceof SQLReplaceStatement) return StatementKind.REPLACE;
        if (stmt instanceof SQLTruncateStatement) return StatementKind.TRUNCATE;
        if (stmt instanceof SQLDropTableStatement
                || stmt instanceof SQLDropViewStatement
                || stmt instanceof SQLDropIndexStatement
                || stmt instanceof SQLDropDatabaseStatement
                || stmt instanceof SQLDropSequenceStatement
                || stmt instanceof SQLDropFunctionStatement
                || stmt instanceof SQLDropProcedureStatement
                || stmt instanceof SQLDropTriggerStatement) return StatementKind.DROP;
        if (stmt instanceof SQLCreateTableStatement
                || stmt instanceof SQLCreateViewStatement
                || stmt instanceof SQLCreateIndexStatement
                || stmt instanceof SQLCreateDatabaseStatement
                || stmt instanceof SQLCreateSequenceStatement
                || stmt instanceof SQLCreateFunctionStatement
                || stmt instanceof SQLCreateProcedureStatement
                || stmt instanceof SQLCreateTriggerStatement) return StatementKind.CREATE;
        if (stmt instanceof SQLAlterTableStatement
                || stmt instanceof SQLAlterViewStatement
                || stmt instanceof SQLAlterDatabaseStatement
                || stmt instanceof SQLAlterFunctionStatement
                || stmt instanceof SQLAlterProcedureStatement) return StatementKind.ALTER;
        if (stmt instanceof SQLGrantStatement) return StatementKind.GRANT;
        if (stmt instanceof SQLRevokeStatement) return StatementKind.REVOKE;
        if (stmt instanceof SQLCallStatement) return StatementKind.CALL;
        if (stmt instanceof SQLExplainStatement) return StatementKind.EXPLAIN;
        if (stmt instanceof SQLShowStatement) return StatementKind.SHOW;
        if (stmt instanceof SQLSetStatement) return StatementKind.SET;
        if (stmt instanceof SQLUseStatement) return StatementKind.USE;
        return StatementKind.OTHER;
    }

    /**
     * Extract table references from parsed statements via Druid {@link SchemaStatVisitor}.
     * Names are lower-cased; blank names are skipped.
     */
    public Set<String> extractTables(List<SQLStatement> statements) {
        // Empty or null input returns an immutable empty set, while other input returns a new
        // LinkedHashSet that the caller can modify.
        if (statements == null || statements.isEmpty()) return Collections.emptySet();
        Set<String> tables = new LinkedHashSet<>();
        for (SQLStatement stmt : statements) {
            // A new visitor is made for each statement, and the table names from all statements
            // are merged into the one set.
            SchemaStatVisitor visitor = new SchemaStatVisitor();
            stmt.accept(visitor);
            for (TableStat.Name tn : visitor.getTables().keySet()) {
                // The name is taken as Druid reports it. Null or blank names are dropped before
                // lower-casing.
                String raw = tn.getName();
                if (raw != null && !raw.isBlank()) {
                    // Locale.ROOT keeps the lower-casing the same whatever the default locale is.
                    // Because the set removes duplicates, "Orders" and "orders" become one entry,
                    // kept at the position where the name first appears.
                    tables.add(raw.toLowerCase(Locale.ROOT));
                }
            }
        }
        return tables;
    }

    /**
     * Map our dialect enum to one of Druid's underlying parsers.
     * Vendor-variant dialects collapse to the closest Druid parser.
     */
    private com.alibaba.druid.DbType mapDbType(String dbType) {
        // A null or blank dialect goes straight to Druid's generic parser, without the enum
        // lookup.
        if (dbType == null || dbType.isBlank()) return DbType.other;
        try {
            // An IllegalArgumentException thrown by this lookup is caught below and also yields
            // DbType.other.
            DbTypeEnum dbEnum = DbTypeEnum.fromName(dbType);
            // Each listed enum constant is routed to the Druid parser whose grammar it shares; for
            // example VASTBASE maps to postgresql and TIDB maps to mysql.
            return switch (dbEnum) {
                // MySQL family
                case MYSQL, MARIADB, TIDB, DORIS, STARROCKS, OCEANBASE,
                     SELECTDB, GOLDENDB, TDSQL, POLARDB,
                     GREATSQL, MANTICORE, SINGLESTORE, PERCONA, MATRIXONE,
                     GREPTIMEDB, AURORA_MYSQL -> DbType.mysql;
                // Postgres family
                case POSTGRESQL, OPENGAUSS, GAUSSDB, SUNDB,
                     COCKROACHDB, REDSHIFT, CLOUDBERRY, KWDB,
                     YUGABYTEDB, ALLOYDB, HIGHGO, VASTBASE,
                     TIMESCALEDB, EDB, NEON, SUPABASE, RISINGWAVE, MATERIALIZE,
                     CRATEDB, AURORA_POSTGRESQL -> DbType.postgresql;
                // Oracle family
                case ORACLE, OCEANBASE_ORACLE, ORACLE_AUTONOMOUS -> DbType.oracle;
                // SQL Server family
                case SQLSERVER, SYBASE, AZURE_SQL, AZURE_SYNAPSE,
                     BABELFISH -> DbType.sqlserver;
                case SQLITE -> DbType.sqlite;
                case H2 -> DbType.h2;
                // BYCONITY is sent to the ClickHouse parser, and the lines below group Spark and
                // Kyuubi with Hive, and Trino-style engines with Presto.
                case CLICKHOUSE, BYCONITY -> DbType.clickhouse;
                case HIVE, SPARK, KYUUBI -> DbType.hive;
                case PRESTO, TRINO, STARBURST, APACHE_KYLIN -> DbType.presto;
                case DM -> DbType.dm;
                // Both Kingbase enum constants use Druid's kingbase parser.
                case KINGBASE, KINGBASE_ES -> DbType.kingbase;
                case INFORMIX -> DbType.informix;
                // No Druid equivalent
                default -> DbType.other;
            };
        } catch (IllegalArgumentException ex) {
            // Only a debug message is logged here, so an unmapped dialect still gets parsed, using
            // the generic grammar.
            log.debug("Unmapped dbType '{}', using DbType.other", dbType);
            return DbType.other;
        }
    }
}
