/*
 * Builds a fixed, read-only table that records, for each database type constant, its dialect
 * family, how identifiers are quoted and cased, and which of ten features are enabled or disabled
 * with a reason. The table is filled once when the class initializes. buildCapabilities calls
 * register for each type, register calls features, and features calls support once per flag to
 * turn each boolean into an enabled marker or a disabled marker with a message. Lookups go through
 * forType for enum values, resolve for free-form names and all for the supported list, while
 * unknown builds a fully disabled placeholder for nulls or names that match no constant.
 * Initialization fails outright if a constant is registered twice or left out, so once the class
 * is usable every enum constant has an entry.
 */
package com.elravik.capability;

import com.elravik.enums.DbTypeEnum;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only lookup: forType and all hand out the entries held in the shared map, while unknown
 * builds a fresh object on each call.
 */
public final class DatabaseCapabilityManifest {

    /**
     * Assigned during class initialization by buildCapabilities. An IllegalStateException thrown
     * there surfaces as ExceptionInInitializerError on first use of the class, and later uses then
     * fail with NoClassDefFoundError.
     */
    private static final Map<DbTypeEnum, DatabaseCapabilityDto> CAPABILITIES = buildCapabilities();

    /**
     * Private so the class cannot be instantiated; all access is through the static methods.
     */
    private DatabaseCapabilityManifest() {
    }

    /**
     * Returns one entry per supported type, in the order getSupportedTypes yields them. The order
     * comes from that list and not from CAPABILITIES, because Map.copyOf gives no defined
     * iteration order. A lookup here cannot come back null, since buildCapabilities refuses to
     * finish unless every constant is a key. Stream.toList makes the returned list unmodifiable.
     */
    public static List<DatabaseCapabilityDto> all() {
        return DbTypeEnum.getSupportedTypes().stream()
                .map(CAPABILITIES::get)
                .toList();
    }

    /**
     * A null type gets the generic placeholder instead of a null result or an exception. Any
     * non-null constant hits the map, which holds a key for each constant, so the caller receives
     * the shared registered entry.
     */
    public static DatabaseCapabilityDto forType(DbTypeEnum dbType) {
        if (dbType == null) {
            return unknown(null);
        }
        return CAPABILITIES.get(dbType);
    }

    /**
     * Turns a free-form name into a capability entry without throwing for bad input. Null and
     * blank strings skip parsing entirely. Both failure paths pass the untrimmed input to unknown,
     * which does its own trimming, so resolve("   ") gives the same "Unknown"/"UNKNOWN"
     * placeholder as forType(null).
     */
    public static DatabaseCapabilityDto resolve(String dbType) {
        if (dbType == null || dbType.isBlank()) {
            return unknown(dbType);
        }
        // The name is trimmed before fromName sees it, so surrounding whitespace does not affect
        // matching. Catching IllegalArgumentException turns a rejected name into the disabled
        // placeholder instead of an error for the caller. For example, if fromName rejects " foo
        // ", the result has display name "foo" and type "FOO".
        try {
            return forType(DbTypeEnum.fromName(dbType.trim()));
        } catch (IllegalArgumentException ignored) {
            return unknown(dbType);
        }
    }

    /**
     * Builds the placeholder for input that matches no constant. The third constructor flag is
     * false here, where register passes true. It also uses FLAT schema strategy, GENERIC family,
     * no identifier quoting and PRESERVE case, and it disables all ten features. Nothing is
     * cached, so each call allocates a new object. It is public and can be called directly, not
     * only through resolve and forType.
     */
    public static DatabaseCapabilityDto unknown(String requestedType) {
        // Null and blank input fall back to fixed labels. Otherwise the trimmed text is shown as
        // given, so " Foo " displays as "Foo".
        String displayName = requestedType == null || requestedType.isBlank()
                ? "Unknown"
                : requestedType.trim();
        // Locale.ROOT keeps upper-casing independent of the default locale, so "info" becomes
        // "INFO" even under locales with special rules for the letter i. The text is trimmed
        // first, so " foo " yields "FOO".
        String databaseType = requestedType == null || requestedType.isBlank()
                ? "UNKNOWN"
                : requestedType.trim().toUpperCase(Locale.ROOT);
        // The reason embeds the trimmed display name. For input " foo " it reads: Unknown database
        // type 'foo'; capability disabled by default.
        String reason = "Unknown database type '" + displayName + "'; capability disabled by default.";
        // One disabled instance fills all ten feature slots below, so every feature of an unknown
        // type carries this same reason text. Registered types instead get a feature-specific
        // reason per slot.
        DatabaseCapabilitySupport unsupported = DatabaseCapabilitySupport.disabled(reason);
        return new DatabaseCapabilityDto(
                databaseType,
                displayName,
                false,
                DbTypeEnum.SchemaStrategy.FLAT,
                DatabaseCapabilityDialectFamily.GENERIC,
                DatabaseCapabilityIdentifierQuote.NONE,
                DatabaseCapabilityIdentifierCase.PRESERVE,
                new DatabaseCapabilityFeatures(
                        unsupported,
                        unsupported,
                        unsupported,
                        unsupported,
                        unsupported,
                        unsupported,
                        unsupported,
                        unsupported,
                        unsupported,
                        unsupported
                )
        );
    }

    /**
     * Runs once, from the CAPABILITIES initializer. Each register row is positional: after the
     * type come dialect family, identifier quote and identifier case, then ten booleans in the
     * order tableDataEdit, ddl, explain, routineExecution, importData, exportData, systemSchemas,
     * crossDatabase, transactions, cancelQuery. Rows may appear in any order, because lookups go
     * through the map and all takes its order from getSupportedTypes.
     */
    private static Map<DbTypeEnum, DatabaseCapabilityDto> buildCapabilities() {
        // EnumMap keys are the enum constants themselves, so the size check at the end counts
        // distinct constants.
        EnumMap<DbTypeEnum, DatabaseCapabilityDto> result = new EnumMap<>(DbTypeEnum.class);

        // Ten true values enable every feature. The two rows here share family, backtick quoting
        // and PRESERVE case, so their entries differ only in name, display name and schema
        // strategy, which come from the constant.
        register(result, DbTypeEnum.MYSQL, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, true, true, true, true, true, true, true);
        register(result, DbTypeEnum.MARIADB, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, true, true, true, true, true, true, true);

        // This group pairs DOUBLE_QUOTE quoting with LOWER case and one dialect family. The eighth
        // flag, crossDatabase, is false in each of its rows, so every entry here reports
        // cross-database operations as disabled.
        register(result, DbTypeEnum.POSTGRESQL, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, true, true, true, true, true, true, true, false, true, true);
        // Differs from the row above only in the fourth flag. routineExecution is false, so
        // routine execution gets a disabled marker with a reason while the other features keep the
        // values above.
        register(result, DbTypeEnum.GREENPLUM, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, true, true, true, false, true, true, true, false, true, true);
        register(result, DbTypeEnum.OPENGAUSS, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, true, true, true, true, true, true, true, false, true, true);
        register(result, DbTypeEnum.KINGBASE, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, true, true, true, true, true, true, true, false, true, true);
        register(result, DbTypeEnum.KINGBASE_ES, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, true, true, true, true, true, true, true, false, true, true);
        register(result, DbTypeEnum.GAUSSDB, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, true, true, true, true, true, true, true, false, true, true);
        register(result, DbTypeEnum.SUNDB, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, true, true, true, false, true, true, true, false, true, true);
        register(result, DbTypeEnum.COCKROACHDB, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, true, true, true, false, true, true, true, false, true, true);
        // Compared with the previous row, only the first flag changes. tableDataEdit is false, so
        // table data editing is reported disabled while DDL, EXPLAIN and import stay enabled.
        register(result, DbTypeEnum.REDSHIFT, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, true, true, false, true, true, true, false, true, true);

        register(result, DbTypeEnum.ORACLE, DatabaseCapabilityDialectFamily.ORACLE, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, true, true, true, true, true, true, true, false, true, true);
        register(result, DbTypeEnum.DM, DatabaseCapabilityDialectFamily.ORACLE, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, true, true, true, true, true, true, true, false, true, true);
        // Blank-line groups do not follow dialect family. This row uses a different family,
        // backtick quoting and PRESERVE case among double-quoted, UPPER-cased neighbors. Its flags
        // disable transactions while cross-database operations stay enabled.
        register(result, DbTypeEnum.GBASE8A, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, true, true, false, true, true, true, true, false, true);
        register(result, DbTypeEnum.GBASE8S, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, true, true, true, true, true, true, true, false, true, true);
        register(result, DbTypeEnum.DB2, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, true, true, true, true, true, true, true, false, true, true);
        register(result, DbTypeEnum.INFORMIX, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, true, true, true, true, true, true, true, false, true, true);

        // In this table, BRACKET quoting is paired only with PRESERVE case; each such row uses the
        // same family as this one.
        register(result, DbTypeEnum.SQLSERVER, DatabaseCapabilityDialectFamily.SQLSERVER, DatabaseCapabilityIdentifierQuote.BRACKET, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, true, true, true, true, true, true, true);
        // Trace of the flags true, true, true, false, true, true, false, false, true, false. This
        // enables table data editing, DDL, EXPLAIN, import, export and transactions, and disables
        // routine execution, system schemas, cross-database operations and query cancellation.
        register(result, DbTypeEnum.SQLITE, DatabaseCapabilityDialectFamily.SQLITE, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, false, true, true, false, false, true, false);
        register(result, DbTypeEnum.H2, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, true, true, true, false, true, true, true, false, true, true);
        // Enables DDL, EXPLAIN, import, export and query cancellation, and disables the other
        // five. Read each row by position: all ten parameters are boolean, so a shifted value
        // still compiles.
        register(result, DbTypeEnum.HIVE, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, true, true, false, true, true, false, false, false, true);
        register(result, DbTypeEnum.CLICKHOUSE, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, true, true, false, true, true, true, false, false, true);
        register(result, DbTypeEnum.DORIS, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, false, true, true, true, true, true, true);
        register(result, DbTypeEnum.STARROCKS, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, false, true, true, true, true, true, true);
        register(result, DbTypeEnum.OCEANBASE, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, true, true, true, true, true, true, true);
        register(result, DbTypeEnum.OCEANBASE_ORACLE, DatabaseCapabilityDialectFamily.ORACLE, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, true, true, true, true, true, true, true, false, true, true);
        register(result, DbTypeEnum.TIDB, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, false, true, true, true, true, true, true);
        register(result, DbTypeEnum.PRESTO, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, true, false, false, true);
        // The pattern false, false, true, false, false, true, false, false, false, true recurs in
        // many later rows. It leaves only EXPLAIN, data export and query cancellation enabled; the
        // other seven features get disabled markers.
        register(result, DbTypeEnum.APACHE_KYLIN, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.XUGUDB, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, true, true, true, true, true, true, true, false, true, true);
        register(result, DbTypeEnum.BIGQUERY, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, true, true, false, true, true, true, true, false, true);
        // Only the sixth flag, exportData, is true, so data export is the single enabled feature.
        // Several rows further down repeat this pattern.
        register(result, DbTypeEnum.ELASTICSEARCH, DatabaseCapabilityDialectFamily.GENERIC, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, true, false, false, false, false);
        // DDL and cross-database operations are enabled here while EXPLAIN is not. Nothing in this
        // file makes one feature depend on another.
        register(result, DbTypeEnum.TDENGINE, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, true, false, false, true, true, false, true, false, true);
        // NONE quoting with all ten flags false gives an entry that is still registered, with true
        // in the third position, but has every feature disabled. Each feature carries its own
        // reason, unlike the placeholder from unknown, which shares one reason across all slots.
        register(result, DbTypeEnum.MONGODB, DatabaseCapabilityDialectFamily.NOSQL, DatabaseCapabilityIdentifierQuote.NONE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, false, false, false, false, false);

        // Matches the trace a few rows up except for the last flag, which is true here, so query
        // cancellation is enabled.
        register(result, DbTypeEnum.DUCKDB, DatabaseCapabilityDialectFamily.SQLITE, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, false, true, true, false, false, true, true);
        register(result, DbTypeEnum.IOTDB, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.CLOUDBERRY, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, true, true, true, false, true, true, true, false, true, true);
        register(result, DbTypeEnum.SELECTDB, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.KWDB, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);

        // These four rows repeat the all-true pattern of the first group with the same family,
        // quoting and case.
        register(result, DbTypeEnum.GOLDENDB, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, true, true, true, true, true, true, true);
        register(result, DbTypeEnum.TDSQL, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, true, true, true, true, true, true, true);
        register(result, DbTypeEnum.POLARDB, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, true, true, true, true, true, true, true);
        register(result, DbTypeEnum.GREATSQL, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, true, true, true, true, true, true, true);
        register(result, DbTypeEnum.QUESTDB, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.MANTICORE, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.TRINO, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.SPARK, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, true, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.YUGABYTEDB, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, true, true, true, false, true, true, true, false, true, true);
        register(result, DbTypeEnum.ALLOYDB, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, true, true, true, false, true, true, true, false, true, true);
        register(result, DbTypeEnum.SINGLESTORE, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, false, true, true, true, true, true, true);
        register(result, DbTypeEnum.SNOWFLAKE, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.FIREBIRD, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, false, false, true, false, false, true, false, false, false, true);

        // Each row in this group uses the EXPLAIN, export and cancellation pattern, whatever its
        // family, quoting or case.
        register(result, DbTypeEnum.SYBASE, DatabaseCapabilityDialectFamily.SQLSERVER, DatabaseCapabilityIdentifierQuote.BRACKET, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.SAP_HANA, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.VERTICA, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.TERADATA, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.EXASOL, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.HIGHGO, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.VASTBASE, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);

        // The first two rows keep the EXPLAIN, export and cancellation pattern. From the third row
        // on, only exportData is true.
        register(result, DbTypeEnum.NEO4J, DatabaseCapabilityDialectFamily.GENERIC, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.ORIENTDB, DatabaseCapabilityDialectFamily.GENERIC, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.CASSANDRA, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, true, false, false, false, false);
        register(result, DbTypeEnum.DATABEND, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, true, false, false, false, false);
        register(result, DbTypeEnum.DATABRICKS, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, true, false, false, false, false);
        register(result, DbTypeEnum.YASHANDB, DatabaseCapabilityDialectFamily.ORACLE, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, false, false, false, false, false, true, false, false, false, false);
        register(result, DbTypeEnum.IRIS, DatabaseCapabilityDialectFamily.GENERIC, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, true, false, false, false, false);
        register(result, DbTypeEnum.ACCESS, DatabaseCapabilityDialectFamily.SQLITE, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, true, false, false, false, false);
        register(result, DbTypeEnum.ATHENA, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, false, false, false, true, false, false, false, false);

        // Every row in this group disables all features and uses NONE quoting with PRESERVE case.
        // The rows must still be present, because leaving any constant out trips the coverage
        // check below.
        register(result, DbTypeEnum.ZOOKEEPER, DatabaseCapabilityDialectFamily.NOSQL, DatabaseCapabilityIdentifierQuote.NONE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, false, false, false, false, false);
        register(result, DbTypeEnum.RABBITMQ, DatabaseCapabilityDialectFamily.NOSQL, DatabaseCapabilityIdentifierQuote.NONE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, false, false, false, false, false);
        register(result, DbTypeEnum.ROCKETMQ, DatabaseCapabilityDialectFamily.NOSQL, DatabaseCapabilityIdentifierQuote.NONE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, false, false, false, false, false);
        register(result, DbTypeEnum.PULSAR, DatabaseCapabilityDialectFamily.NOSQL, DatabaseCapabilityIdentifierQuote.NONE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, false, false, false, false, false);
        register(result, DbTypeEnum.KAFKA, DatabaseCapabilityDialectFamily.NOSQL, DatabaseCapabilityIdentifierQuote.NONE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, false, false, false, false, false);
        register(result, DbTypeEnum.QDRANT, DatabaseCapabilityDialectFamily.NOSQL, DatabaseCapabilityIdentifierQuote.NONE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, false, false, false, false, false);
        register(result, DbTypeEnum.MILVUS, DatabaseCapabilityDialectFamily.NOSQL, DatabaseCapabilityIdentifierQuote.NONE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, false, false, false, false, false);
        register(result, DbTypeEnum.WEAVIATE, DatabaseCapabilityDialectFamily.NOSQL, DatabaseCapabilityIdentifierQuote.NONE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, false, false, false, false, false);
        register(result, DbTypeEnum.CHROMA, DatabaseCapabilityDialectFamily.NOSQL, DatabaseCapabilityIdentifierQuote.NONE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, false, false, false, false, false);
        register(result, DbTypeEnum.MONGODB_NATIVE, DatabaseCapabilityDialectFamily.NOSQL, DatabaseCapabilityIdentifierQuote.NONE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, false, false, false, false, false);
        register(result, DbTypeEnum.REDIS, DatabaseCapabilityDialectFamily.NOSQL, DatabaseCapabilityIdentifierQuote.NONE, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, false, false, false, false, false, false, false, false);

        // Most rows here use the EXPLAIN, export and cancellation pattern. The exceptions are one
        // all-true row, one export-only row and a final row that enables table editing, DDL and
        // export.
        register(result, DbTypeEnum.AURORA_POSTGRESQL, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.NEON, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.SUPABASE, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.TIMESCALEDB, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.EDB, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.CRATEDB, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.MATERIALIZE, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.RISINGWAVE, DatabaseCapabilityDialectFamily.POSTGRESQL, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.GREPTIMEDB, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.MATRIXONE, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.PERCONA, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, true, true, true, true, true, true, true, true);
        register(result, DbTypeEnum.AURORA_MYSQL, DatabaseCapabilityDialectFamily.MYSQL, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.AZURE_SQL, DatabaseCapabilityDialectFamily.SQLSERVER, DatabaseCapabilityIdentifierQuote.BRACKET, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.AZURE_SYNAPSE, DatabaseCapabilityDialectFamily.SQLSERVER, DatabaseCapabilityIdentifierQuote.BRACKET, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.BABELFISH, DatabaseCapabilityDialectFamily.SQLSERVER, DatabaseCapabilityIdentifierQuote.BRACKET, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.ORACLE_AUTONOMOUS, DatabaseCapabilityDialectFamily.ORACLE, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.UPPER, false, false, false, false, false, true, false, false, false, false);
        register(result, DbTypeEnum.SCYLLADB, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.PRESERVE, true, true, false, false, false, true, false, false, false, false);

        // The last row adds DDL, import and system schemas to the EXPLAIN, export and cancellation
        // set.
        register(result, DbTypeEnum.KYUUBI, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.STARBURST, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.DOUBLE_QUOTE, DatabaseCapabilityIdentifierCase.LOWER, false, false, true, false, false, true, false, false, false, true);
        register(result, DbTypeEnum.BYCONITY, DatabaseCapabilityDialectFamily.ANSI, DatabaseCapabilityIdentifierQuote.BACKTICK, DatabaseCapabilityIdentifierCase.PRESERVE, false, true, true, false, true, true, true, false, false, true);

        // EnumMap keys are distinct constants, so a size equal to values().length means every
        // constant was registered. Adding a constant to DbTypeEnum without a register row makes
        // this throw, which aborts class initialization.
        if (result.size() != DbTypeEnum.values().length) {
            throw new IllegalStateException("Database capability manifest must cover every DbTypeEnum");
        }
        // Map.copyOf returns an unmodifiable map that rejects null keys and values. It does not
        // keep EnumMap's declaration order, which is why all takes its order from
        // getSupportedTypes.
        return Map.copyOf(result);
    }

    /**
     * Adds one entry per call. The three enum arguments and ten flags are passed straight through,
     * while name, display name and schema strategy are read from the constant itself.
     */
    private static void register(EnumMap<DbTypeEnum, DatabaseCapabilityDto> target,
                                 DbTypeEnum dbType,
                                 DatabaseCapabilityDialectFamily dialectFamily,
                                 DatabaseCapabilityIdentifierQuote identifierQuote,
                                 DatabaseCapabilityIdentifierCase identifierCase,
                                 boolean tableDataEdit,
                                 boolean ddl,
                                 boolean explain,
                                 boolean routineExecution,
                                 boolean importData,
                                 boolean exportData,
                                 boolean systemSchemas,
                                 boolean crossDatabase,
                                 boolean transactions,
                                 boolean cancelQuery) {
        // put returns the earlier value for the key, which is how a second row for the same
        // constant is detected. The duplicate has already replaced the first entry when the
        // exception is thrown, but the exception aborts initialization, so this map is never
        // assigned to CAPABILITIES.
        DatabaseCapabilityDto previous = target.put(dbType, new DatabaseCapabilityDto(
                dbType.name(),
                dbType.getDisplayName(),
                true,
                dbType.getSchemaStrategy(),
                dialectFamily,
                identifierQuote,
                identifierCase,
                features(dbType, tableDataEdit, ddl, explain, routineExecution, importData, exportData,
                        systemSchemas, crossDatabase, transactions, cancelQuery)
        ));
        if (previous != null) {
            throw new IllegalStateException("Duplicate database capability entry: " + dbType);
        }
    }

    /**
     * Attaches a fixed label to each flag; the label appears in that feature's disabled reason.
     * The ten support calls are passed positionally to DatabaseCapabilityFeatures, so their order
     * must stay in step with that constructor and with register's parameter order, or a flag
     * silently lands on the wrong feature.
     */
    private static DatabaseCapabilityFeatures features(DbTypeEnum dbType,
                                                       boolean tableDataEdit,
                                                       boolean ddl,
                                                       boolean explain,
                                                       boolean routineExecution,
                                                       boolean importData,
                                                       boolean exportData,
                                                       boolean systemSchemas,
                                                       boolean crossDatabase,
                                                       boolean transactions,
                                                       boolean cancelQuery) {
        return new DatabaseCapabilityFeatures(
                support(dbType, "table data editing", tableDataEdit),
                support(dbType, "DDL", ddl),
                support(dbType, "EXPLAIN", explain),
                support(dbType, "routine execution", routineExecution),
                support(dbType, "data import", importData),
                support(dbType, "data export", exportData),
                support(dbType, "system schemas", systemSchemas),
                support(dbType, "cross-database operations", crossDatabase),
                support(dbType, "transactions", transactions),
                support(dbType, "query cancellation", cancelQuery)
        );
    }

    /**
     * A true flag yields the plain enabled marker. A false one builds a reason from the type's
     * display name, the feature label and a fixed suffix, so for a type displayed as Foo without
     * DDL the reason begins "Foo does not expose DDL in the current".
     */
    private static DatabaseCapabilitySupport support(DbTypeEnum dbType, String feature, boolean supported) {
        if (supported) {
            return DatabaseCapabilitySupport.enabled();
        }
        return DatabaseCapabilitySupport.disabled(dbType.getDisplayName()
                + " does not expose " + feature + " in the current MagicDB capability manifest.");
    }
}
