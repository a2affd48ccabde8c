/*
 * Lists stored routines (procedures, functions, packages and package bodies) for a configured data
 * source, and the member subprograms of an Oracle-style package. getObjects turns the requested
 * kind into a list of kinds and looks up the data source's type. It then runs an ALL_OBJECTS query
 * for the Oracle family or a sys.objects query for SQL Server, and otherwise falls back to
 * MetadataService name lists; row mappers turn the results into DbObjectInfoVO. getPackageMembers
 * runs one query on ALL_PROCEDURES and one on ALL_ARGUMENTS and merges them by subprogram id and
 * overload. The query builders and row mappers are static and take no connection, while both
 * public entry points cache their results under a key built from all of their arguments.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.config.DynamicDataSource;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.DatabaseObjectMetadataService;
import com.elravik.service.MetadataService;
import com.elravik.utils.SqlIdentifierUtils;
import com.elravik.vo.DbObjectInfoVO;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class DatabaseObjectMetadataServiceImpl implements DatabaseObjectMetadataService {

    private static final Logger log = LoggerFactory.getLogger(DatabaseObjectMetadataServiceImpl.class);

    private final DataSourceMapper dataSourceMapper;
    private final DataSourcePasswordCrypto passwordCrypto;
    private final MetadataService metadataService;

    public static final String KIND_FUNCTION = "function";
    public static final String KIND_PROCEDURE = "procedure";
    public static final String KIND_PACKAGE = "package";
    public static final String KIND_PACKAGE_BODY = "package_body";

    /**
     * Compared against the type after uppercasing and removing underscores, so "oceanbase_oracle"
     * matches "OCEANBASEORACLE".
     */
    private static final Set<String> ORACLE_FAMILY = Set.of("ORACLE", "OCEANBASEORACLE", "DM");
    /**
     * Also the order in which kinds are returned when the caller asks for all of them.
     */
    private static final List<String> ROUTINE_KINDS =
            List.of(KIND_PROCEDURE, KIND_FUNCTION, KIND_PACKAGE, KIND_PACKAGE_BODY);
    /**
     * SQL Server codes for CLR-backed routines; sqlServerEditable reports these as not editable.
     */
    private static final Set<String> SQLSERVER_CLR_TYPES = Set.of("PC", "FS", "FT", "FA", "AF");
    /**
     * Maps a kind to the ALL_OBJECTS.OBJECT_TYPE value; on the way back normalizeKind turns
     * "PACKAGE BODY" into "package_body", so the mapping round-trips.
     */
    private static final Map<String, String> ORACLE_TYPE_BY_KIND = Map.of(
            KIND_FUNCTION, "FUNCTION",
            KIND_PROCEDURE, "PROCEDURE",
            KIND_PACKAGE, "PACKAGE",
            KIND_PACKAGE_BODY, "PACKAGE BODY"
    );
    /**
     * Has no entries for the package kinds, so those kinds yield no SQL Server type codes.
     */
    private static final Map<String, List<String>> SQLSERVER_TYPES_BY_KIND = Map.of(
            KIND_FUNCTION, List.of("FN", "IF", "TF", "FS", "FT"),
            KIND_PROCEDURE, List.of("P", "PC")
    );

    /**
     * Null parts of the cache key become empty strings, so null and "" share an entry; for example
     * (5, null, "HR", null) caches under "5::HR:".
     */
    @Override
    @Cacheable(
            value = "meta-objects",
            key = "#dataSourceId + ':' + (#databaseName ?: '') + ':' + (#schemaName ?: '') + ':' + (#objectKind ?: '')"
    )
    public List<DbObjectInfoVO> getObjects(Long dataSourceId, String databaseName, String schemaName, String objectKind) throws SQLException {
        // An unknown kind gives an empty list, so the method returns before any data source lookup
        // or connection.
        List<String> kinds = resolveKinds(objectKind);
        if (kinds.isEmpty()) {
            return Collections.emptyList();
        }
        // Throws BusinessException when the data source id has no configuration row.
        String dbType = resolveDbType(dataSourceId);
        if (isOracleFamily(dbType)) {
            JdbcTemplate jdbc = getJdbcTemplate(dataSourceId);
            String owner = resolveOracleOwner(jdbc, schemaName, databaseName);
            // The owner is empty only when schema and database are both blank and the session-user
            // query failed or returned null.
            if (owner.isEmpty()) {
                log.warn("[metadata] getObjects skipped: oracle owner unresolved dataSourceId={}", dataSourceId);
                return Collections.emptyList();
            }
            ObjectQuery query = oracleObjectQuery(owner, kinds);
            return mapOracleRows(jdbc.queryForList(query.sql(), query.args().toArray()));
        }
        if (isSqlServer(dbType)) {
            // SQL Server has no package objects; an empty type list would produce "IN ()"
            if (sqlServerTypes(kinds).isEmpty()) {
                return Collections.emptyList();
            }
            JdbcTemplate jdbc = getJdbcTemplate(dataSourceId);
            // A blank schema defaults to "dbo" here, while the database name only controls the
            // catalog prefix.
            ObjectQuery query = sqlServerObjectQuery(databaseName, effectiveSqlServerSchema(schemaName), kinds);
            return mapSqlServerRows(jdbc.queryForList(query.sql(), query.args().toArray()));
        }
        // Any other database type, including an empty type, is served by name lists from
        // MetadataService.
        return fallbackObjects(dataSourceId, databaseName, schemaName, kinds);
    }

    /**
     * Uses the same key shape as getObjects, with the package name in the last slot, in a separate
     * cache.
     */
    @Override
    @Cacheable(
            value = "meta-package-members",
            key = "#dataSourceId + ':' + (#databaseName ?: '') + ':' + (#schemaName ?: '') + ':' + (#packageName ?: '')"
    )
    public List<DbObjectInfoVO> getPackageMembers(Long dataSourceId, String databaseName, String schemaName,
                                                  String packageName) throws SQLException {
        String pkg = trimToNull(packageName);
        if (pkg == null) {
            log.warn("[metadata] getPackageMembers skipped: blank packageName dataSourceId={}", dataSourceId);
            return Collections.emptyList();
        }
        String dbType = resolveDbType(dataSourceId);
        // Only the Oracle family has packages here; every other type gets an empty list without a
        // connection being opened.
        if (!isOracleFamily(dbType)) {
            return Collections.emptyList();
        }
        JdbcTemplate jdbc = getJdbcTemplate(dataSourceId);
        String owner = resolveOracleOwner(jdbc, schemaName, databaseName);
        if (owner.isEmpty()) {
            log.warn("[metadata] getPackageMembers skipped: oracle owner unresolved dataSourceId={}", dataSourceId);
            return Collections.emptyList();
        }
        // Members and their arguments are fetched as two flat queries and joined in memory by
        // mergePackageMembers.
        ObjectQuery memberQuery = oraclePackageMemberQuery(owner, pkg);
        List<Map<String, Object>> memberRows = jdbc.queryForList(memberQuery.sql(), memberQuery.args().toArray());
        ObjectQuery argQuery = oraclePackageArgumentQuery(owner, pkg);
        List<Map<String, Object>> argRows = jdbc.queryForList(argQuery.sql(), argQuery.args().toArray());
        return mergePackageMembers(owner, pkg, memberRows, argRows);
    }

    /**
     * PROCEDURE_NAME IS NOT NULL and SUBPROGRAM_ID > 0 drop the row that describes the package
     * itself, leaving one row per member, ordered by subprogram id.
     */
    public static ObjectQuery oraclePackageMemberQuery(String owner, String packageName) {
        String sql = "SELECT OBJECT_NAME AS package_name, PROCEDURE_NAME AS routine_name, OWNER, SUBPROGRAM_ID, OVERLOAD"
                + " FROM ALL_PROCEDURES"
                + " WHERE OWNER = ? AND OBJECT_NAME = ? AND PROCEDURE_NAME IS NOT NULL AND SUBPROGRAM_ID > 0"
                + " ORDER BY SUBPROGRAM_ID";
        return new ObjectQuery(sql, List.of(owner, packageName));
    }

    /**
     * DATA_LEVEL = 0 keeps only top-level arguments, and ordering by POSITION puts a function's
     * return row (position 0) first within each member.
     */
    public static ObjectQuery oraclePackageArgumentQuery(String owner, String packageName) {
        String sql = "SELECT OBJECT_NAME AS routine_name, SUBPROGRAM_ID, OVERLOAD, POSITION, SEQUENCE, ARGUMENT_NAME, DATA_TYPE, IN_OUT"
                + " FROM ALL_ARGUMENTS"
                + " WHERE OWNER = ? AND PACKAGE_NAME = ? AND DATA_LEVEL = 0"
                + " ORDER BY SUBPROGRAM_ID, POSITION";
        return new ObjectQuery(sql, List.of(owner, packageName));
    }

    /**
     * Groups argument rows by memberKey and then walks the member rows in their given order. A
     * member counts as a function when any of its arguments has POSITION 0. For example, member id
     * 3 with overload "2" has key "3/2", and argument rows at positions 0 NUMBER and 1 VARCHAR2
     * make it a function with signature "(VARCHAR2) RETURN NUMBER".
     */
    public static List<DbObjectInfoVO> mergePackageMembers(String owner, String packageName,
                                                           List<Map<String, Object>> memberRows,
                                                           List<Map<String, Object>> argRows) {
        Map<String, List<Map<String, Object>>> argsByMember = new LinkedHashMap<>();
        // Null argument rows are treated as empty, so every member falls back to a procedure with
        // signature "()".
        for (Map<String, Object> raw : argRows == null ? List.<Map<String, Object>>of() : argRows) {
            // Keys are uppercased so lookups work whichever case the driver returns column labels
            // in.
            Map<String, Object> row = caseInsensitive(raw);
            argsByMember.computeIfAbsent(memberKey(row.get("SUBPROGRAM_ID"), row.get("OVERLOAD")),
                    k -> new ArrayList<>()).add(row);
        }
        List<DbObjectInfoVO> result = new ArrayList<>();
        for (Map<String, Object> raw : memberRows == null ? List.<Map<String, Object>>of() : memberRows) {
            Map<String, Object> row = caseInsensitive(raw);
            Integer subprogramId = asInteger(row.get("SUBPROGRAM_ID"));
            String overload = trimToNull(asString(row.get("OVERLOAD")));
            // A member without matching argument rows gets an empty list, which makes it a
            // procedure.
            List<Map<String, Object>> args = argsByMember.getOrDefault(memberKey(subprogramId, overload), List.of());
            boolean isFunction = args.stream().anyMatch(a -> {
                Integer position = asInteger(a.get("POSITION"));
                return position != null && position == 0;
            });
            String rowOwner = trimToNull(asString(row.get("OWNER")));
            result.add(DbObjectInfoVO.builder()
                    .name(trimToNull(asString(row.get("ROUTINE_NAME"))))
                    .objectType(isFunction ? KIND_FUNCTION : KIND_PROCEDURE)
                    .schemaName(rowOwner != null ? rowOwner : trimToNull(owner))
                    .packageName(trimToNull(asString(row.get("PACKAGE_NAME"))) != null
                            ? trimToNull(asString(row.get("PACKAGE_NAME"))) : trimToNull(packageName))
                    .subprogramId(subprogramId)
                    .overload(overload)
                    .signature(buildMemberSignature(isFunction, args))
                    .editable(Boolean.FALSE)
                    .build());
        }
        return result;
    }

    /**
     * Builds "(in1, in2, ...)" from every argument row that is not position 0, in list order,
     * using "?" when DATA_TYPE is blank. " RETURN type" is appended only for a function whose
     * position-0 row has a data type; for example, rows 0 NUMBER and 1 null give "(?) RETURN
     * NUMBER".
     */
    static String buildMemberSignature(boolean isFunction, List<Map<String, Object>> args) {
        List<String> inputs = new ArrayList<>();
        String returnType = null;
        for (Map<String, Object> arg : args) {
            Integer position = asInteger(arg.get("POSITION"));
            String dataType = trimToNull(asString(arg.get("DATA_TYPE")));
            if (position != null && position == 0) {
                returnType = dataType;
            } else {
                inputs.add(dataType != null ? dataType : "?");
            }
        }
        String base = "(" + String.join(", ", inputs) + ")";
        if (isFunction && returnType != null) {
            return base + " RETURN " + returnType;
        }
        return base;
    }

    // Key identifying one package member: subprogram id plus overload number
    private static String memberKey(Object subprogramId, Object overload) {
        Integer id = asInteger(subprogramId);
        String ov = trimToNull(asString(overload));
        // Null parts become empty, so (3, null) gives "3/", and member and argument rows with a
        // blank overload still meet on the same key.
        return (id == null ? "" : String.valueOf(id)) + "/" + (ov == null ? "" : ov);
    }

    /**
     * Numbers such as the BigDecimal values JDBC returns for NUMBER columns are cut to int,
     * strings are parsed after trimming, and anything unparseable becomes null.
     */
    private static Integer asInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The owner is always the first bind argument, followed by one placeholder and argument per
     * known kind, in the order of kinds; unknown kinds are skipped.
     */
    public static ObjectQuery oracleObjectQuery(String owner, List<String> kinds) {
        List<Object> args = new ArrayList<>();
        args.add(owner);
        StringBuilder placeholders = new StringBuilder();
        for (String kind : kinds) {
            String oracleType = ORACLE_TYPE_BY_KIND.get(kind);
            if (oracleType == null) {
                continue;
            }
            if (placeholders.length() > 0) {
                placeholders.append(", ");
            }
            placeholders.append('?');
            args.add(oracleType);
        }
        String sql = "SELECT OBJECT_NAME, OBJECT_TYPE, OWNER, STATUS, CREATED, LAST_DDL_TIME"
                + " FROM ALL_OBJECTS"
                + " WHERE OWNER = ? AND OBJECT_TYPE IN (" + placeholders + ")"
                + " ORDER BY CASE OBJECT_TYPE WHEN 'PROCEDURE' THEN 0 WHEN 'FUNCTION' THEN 1"
                + " WHEN 'PACKAGE' THEN 2 WHEN 'PACKAGE BODY' THEN 3 ELSE 9 END, OBJECT_NAME";
        return new ObjectQuery(sql, args);
    }

    /**
     * Type codes are bound first and the schema last, matching the placeholder order in the SQL,
     * where the IN list comes before "s.name = ?". The catalog is an identifier and cannot be
     * bound, so it is concatenated as a quoted prefix.
     */
    public static ObjectQuery sqlServerObjectQuery(String databaseName, String schemaName, List<String> kinds) {
        String catalog = sqlServerCatalogPrefix(databaseName);
        List<Object> args = new ArrayList<>();
        StringBuilder placeholders = new StringBuilder();
        for (String type : sqlServerTypes(kinds)) {
            if (placeholders.length() > 0) {
                placeholders.append(", ");
            }
            placeholders.append('?');
            args.add(type);
        }
        args.add(schemaName);
        String sql = "SELECT o.name AS object_name, o.type AS object_type, s.name AS schema_name, o.create_date AS created_at, o.modify_date AS updated_at,"
                + " p.value AS object_comment FROM " + catalog + "sys.objects o"
                + " JOIN " + catalog + "sys.schemas s ON o.schema_id = s.schema_id"
                + " OUTER APPLY (SELECT TOP 1 CAST(ep.value AS NVARCHAR(MAX)) AS value FROM " + catalog + "sys.extended_properties ep"
                + " WHERE ep.class = 1 AND ep.major_id = o.object_id AND ep.minor_id = 0 AND ep.name = 'MS_Description') p"
                + " WHERE o.type IN (" + placeholders + ") AND s.name = ?"
                + " ORDER BY CASE WHEN o.type IN ('P', 'PC') THEN 1 ELSE 2 END, o.name";
        return new ObjectQuery(sql, args);
    }

    /**
     * Flattens kinds into type codes without duplicates, in first-seen order; for example,
     * [procedure, function] gives P, PC, FN, IF, TF, FS, FT.
     */
    public static List<String> sqlServerTypes(List<String> kinds) {
        List<String> types = new ArrayList<>();
        for (String kind : kinds) {
            for (String type : SQLSERVER_TYPES_BY_KIND.getOrDefault(kind, List.of())) {
                if (!types.contains(type)) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    /**
     * Null, blank or "all" in any case means every kind. Otherwise the input is normalized, so
     * "Package Body" becomes "package_body", and a kind outside ROUTINE_KINDS such as "trigger"
     * gives an empty list.
     */
    public static List<String> resolveKinds(String objectKind) {
        if (objectKind == null || objectKind.isBlank() || "all".equalsIgnoreCase(objectKind.trim())) {
            return ROUTINE_KINDS;
        }
        String normalized = normalizeKind(objectKind);
        return ROUTINE_KINDS.contains(normalized) ? List.of(normalized) : List.of();
    }

    public static String normalizeKind(String raw) {
        if (raw == null) {
            return "";
        }
        // For example, " Package-Body " becomes "package_body".
        return raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    /**
     * Column labels are uppercased before lookup. The signature holds the raw Oracle type while
     * objectType holds its normalized kind, and every Oracle row is marked editable.
     */
    public static List<DbObjectInfoVO> mapOracleRows(List<Map<String, Object>> rows) {
        List<DbObjectInfoVO> result = new ArrayList<>();
        if (rows == null) {
            return result;
        }
        for (Map<String, Object> row : rows) {
            Map<String, Object> r = caseInsensitive(row);
            String rawType = asString(r.get("OBJECT_TYPE"));
            result.add(DbObjectInfoVO.builder()
                    .name(asString(r.get("OBJECT_NAME")))
                    .objectType(normalizeKind(rawType))
                    .schemaName(asString(r.get("OWNER")))
                    .valid(oracleValid(asString(r.get("STATUS"))))
                    .signature(rawType)
                    .comment(null)
                    .createdAt(toIso(r.get("CREATED")))
                    .updatedAt(toIso(r.get("LAST_DDL_TIME")))
                    .editable(Boolean.TRUE)
                    .build());
        }
        return result;
    }

    /**
     * Reads the aliases chosen in sqlServerObjectQuery. valid stays null because that query
     * selects no status, and editability depends on whether the type code is a CLR one.
     */
    public static List<DbObjectInfoVO> mapSqlServerRows(List<Map<String, Object>> rows) {
        List<DbObjectInfoVO> result = new ArrayList<>();
        if (rows == null) {
            return result;
        }
        for (Map<String, Object> row : rows) {
            Map<String, Object> r = caseInsensitive(row);
            String rawType = trimToNull(asString(r.get("OBJECT_TYPE")));
            result.add(DbObjectInfoVO.builder()
                    .name(asString(r.get("OBJECT_NAME")))
                    .objectType(sqlServerKind(rawType))
                    .schemaName(asString(r.get("SCHEMA_NAME")))
                    .valid(null)
                    .signature(rawType)
                    .comment(trimToNull(asString(r.get("OBJECT_COMMENT"))))
                    .createdAt(toIso(r.get("CREATED_AT")))
                    .updatedAt(toIso(r.get("UPDATED_AT")))
                    .editable(sqlServerEditable(rawType))
                    .build());
        }
        return result;
    }

    /**
     * Type codes outside the known procedure and function sets give null.
     */
    public static String sqlServerKind(String rawType) {
        if (rawType == null) {
            return null;
        }
        return switch (rawType.trim().toUpperCase(Locale.ROOT)) {
            case "P", "PC" -> KIND_PROCEDURE;
            case "FN", "IF", "TF", "FS", "FT" -> KIND_FUNCTION;
            default -> null;
        };
    }

    /**
     * For example, "P" gives true and "PC" gives false, while a null code gives null.
     */
    public static Boolean sqlServerEditable(String rawType) {
        if (rawType == null) {
            return null;
        }
        return !SQLSERVER_CLR_TYPES.contains(rawType.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Statuses other than VALID or INVALID, case-insensitive, give null.
     */
    public static Boolean oracleValid(String status) {
        if (status == null) {
            return null;
        }
        String s = status.trim().toUpperCase(Locale.ROOT);
        if ("VALID".equals(s)) {
            return Boolean.TRUE;
        }
        if ("INVALID".equals(s)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * The order of checks matters: Timestamp and java.sql.Date both extend java.util.Date, so they
     * must be caught before the generic branch. Date-only values become midnight, conversions use
     * the JVM default time zone, and unrecognized types give null.
     */
    public static String toIso(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Timestamp ts) {
            return ts.toLocalDateTime().toString();
        }
        if (value instanceof LocalDateTime ldt) {
            return ldt.toString();
        }
        if (value instanceof LocalDate ld) {
            return ld.atStartOfDay().toString();
        }
        if (value instanceof Date d) {
            return d.toLocalDate().atStartOfDay().toString();
        }
        if (value instanceof java.util.Date d) {
            return new Timestamp(d.getTime()).toLocalDateTime().toString();
        }
        return null;
    }

    /**
     * A blank database name gives no prefix, so the query runs against the connection's current
     * database.
     */
    static String sqlServerCatalogPrefix(String databaseName) {
        if (databaseName == null || databaseName.isBlank()) {
            return "";
        }
        return SqlIdentifierUtils.quoteId(databaseName, "SQLSERVER") + ".";
    }

    static String effectiveSqlServerSchema(String schemaName) {
        return (schemaName != null && !schemaName.isBlank()) ? schemaName : "dbo";
    }

    /**
     * Copies the row with uppercased keys and null keys mapped to ""; if two keys differ only in
     * case, the later one wins.
     */
    private static Map<String, Object> caseInsensitive(Map<String, Object> row) {
        Map<String, Object> normalized = new LinkedHashMap<>();
        row.forEach((k, v) -> normalized.put(k == null ? "" : k.toUpperCase(Locale.ROOT), v));
        return normalized;
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Package kinds are ignored here. Procedures come before functions, and each entry carries
     * only name, kind and the requested schema.
     */
    private List<DbObjectInfoVO> fallbackObjects(Long dataSourceId, String databaseName, String schemaName, List<String> kinds) throws SQLException {
        List<DbObjectInfoVO> result = new ArrayList<>();
        if (kinds.contains(KIND_PROCEDURE)) {
            for (String name : safeNames(metadataService.getProcedures(dataSourceId, databaseName, schemaName))) {
                result.add(simple(name, KIND_PROCEDURE, schemaName));
            }
        }
        if (kinds.contains(KIND_FUNCTION)) {
            for (String name : safeNames(metadataService.getFunctions(dataSourceId, databaseName, schemaName))) {
                result.add(simple(name, KIND_FUNCTION, schemaName));
            }
        }
        return result;
    }

    private static List<String> safeNames(List<String> names) {
        return names == null ? List.of() : names;
    }

    private static DbObjectInfoVO simple(String name, String objectType, String schemaName) {
        return DbObjectInfoVO.builder().name(name).objectType(objectType).schemaName(schemaName).build();
    }

    /**
     * Tries the schema name, then the database name, then the session user. Query failures are
     * logged and swallowed, and the result is uppercased, with "" meaning unresolved.
     */
    private String resolveOracleOwner(JdbcTemplate jdbc, String schemaName, String databaseName) {
        String owner = schemaName;
        if (owner == null || owner.isBlank()) {
            owner = databaseName;
        }
        if (owner == null || owner.isBlank()) {
            try {
                owner = jdbc.queryForObject("SELECT USER FROM DUAL", String.class);
            } catch (Exception e) {
                log.warn("[metadata] resolve oracle owner failed: {}", e.getMessage());
            }
        }
        return owner == null ? "" : owner.toUpperCase(Locale.ROOT);
    }

    static boolean isOracleFamily(String dbType) {
        // For example, "oceanbase_oracle" becomes "OCEANBASEORACLE", which is in the set.
        return dbType != null && ORACLE_FAMILY.contains(dbType.toUpperCase(Locale.ROOT).replace("_", ""));
    }

    static boolean isSqlServer(String dbType) {
        // Accepts both "sqlserver" and "sql_server" in any case.
        return dbType != null && "SQLSERVER".equals(dbType.toUpperCase(Locale.ROOT).replace("_", ""));
    }

    private String resolveDbType(Long dataSourceId) {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        // A missing type becomes "", which matches neither family and so leads getObjects to the
        // fallback.
        return config.getDbType() == null ? "" : config.getDbType().toUpperCase(Locale.ROOT);
    }

    /**
     * Decrypts the password onto a property copy, so the object the mapper returned keeps its
     * stored form; a connection failure is rethrown as BusinessException with the driver message.
     */
    private JdbcTemplate getJdbcTemplate(Long dataSourceId) {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(config, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(config.getPassword()));
        try {
            return DynamicDataSource.getJdbcTemplate(copy);
        } catch (SQLException e) {
            throw new BusinessException("获取连接失败: " + e.getMessage());
        }
    }

    public DatabaseObjectMetadataServiceImpl(
            final DataSourceMapper dataSourceMapper,
            final DataSourcePasswordCrypto passwordCrypto,
            final MetadataService metadataService) {
        this.dataSourceMapper = dataSourceMapper;
        this.passwordCrypto = passwordCrypto;
        this.metadataService = metadataService;
    }

    /**
     * SQL text with "?" placeholders, plus the bind arguments in the same order.
     */
    public record ObjectQuery(String sql, List<Object> args) {}
}
