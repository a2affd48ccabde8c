/*
 * Looks up the parameter list of a stored procedure or function in a configured data source and
 * returns it as RoutineParameterVO objects in one common shape: name, type, mode, ordinal and
 * default knowledge. The full entry point reads the data source's type and picks a dialect branch.
 * It builds a catalog query whose values are bound, runs it through a JdbcTemplate made from a
 * decrypted copy of the data source config, and maps the rows. For PostgreSQL-like types the rows
 * are candidate overloads, and one is chosen by signature before mapping. The query builders, row
 * mappers and dialect helpers are static and never touch the injected mapper or crypto service, so
 * they work without a database.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.config.DynamicDataSource;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.RoutineParameterMetadataService;
import com.elravik.utils.SqlIdentifierUtils;
import com.elravik.vo.RoutineParameterVO;

import java.sql.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 读取存储过程/函数的参数元数据（parameter_name / data_type / mode / default）。
 *
 * <ul>
 *   <li>Oracle 家族（ORACLE / DM / OceanBase-Oracle）：查 {@code ALL_ARGUMENTS}</li>
 *   <li>SQL Server：查 {@code sys.parameters}</li>
 *   <li>PostgreSQL 家族：查 {@code pg_catalog.pg_proc}，按签名选中重载后还原参数与类型</li>
 * </ul>
 *
 * <p>其他数据库类型返回空列表。外部值一律通过 bind 传入；SQL Server 的库名是标识符，
 * 经 {@link SqlIdentifierUtils#quoteId} 拼接到标识符位置。</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RoutineParameterMetadataServiceImpl implements RoutineParameterMetadataService {

    /**
     * Read twice per lookup: once by resolveDbType and once more by getJdbcTemplate, each with its
     * own selectById call.
     */
    private final DataSourceMapper dataSourceMapper;
    /**
     * Used only in getJdbcTemplate, to turn the stored password into the one the connection needs.
     */
    private final DataSourcePasswordCrypto passwordCrypto;

    /** 参数模式：入参。 */
    public static final String MODE_IN = "IN";
    /** 参数模式：出参。 */
    public static final String MODE_OUT = "OUT";
    /** 参数模式：入出参。 */
    public static final String MODE_INOUT = "INOUT";
    /** 参数模式：TABLE 返回列（PostgreSQL {@code proargmodes = 't'}）。 */
    public static final String MODE_TABLE = "TABLE";
    /** 参数模式：Oracle {@code POSITION=0} 的特殊行——函数返回值，不算真实入参。 */
    public static final String MODE_RETURN = "RETURN";
    /** 参数模式：未知。 */
    public static final String MODE_UNKNOWN = "UNKNOWN";

    /** 默认值已知：有默认值。 */
    public static final String DEFAULT_YES = "YES";
    /** 默认值已知：无默认值。 */
    public static final String DEFAULT_NO = "NO";
    /** 默认值已知：未知。 */
    public static final String DEFAULT_UNKNOWN = "UNKNOWN";

    /** Oracle 函数返回值行在缺少参数名时使用的名称。 */
    public static final String RETURN_LABEL = "RETURN_VALUE";

    /** Oracle 家族数据库类型标注。这些库都用 ALL_ARGUMENTS 元数据视图。 */
    private static final Set<String> ORACLE_FAMILY = Set.of("ORACLE", "OCEANBASEORACLE", "DM");
    /** PostgreSQL 家族数据库类型标注。均按 pg_catalog 查询。 */
    private static final Set<String> POSTGRES_FAMILY =
            Set.of("POSTGRESQL", "OPENGAUSS", "GAUSSDB", "KINGBASE", "COCKROACHDB");

    /**
     * Passes null subprogramId and overload. For an Oracle routine inside a package, that makes
     * the query add 1 = 0 and return no rows; for routines outside packages the nulls have no
     * effect.
     */
    @Override
    public List<RoutineParameterVO> getRoutineParameters(Long dataSourceId,
                                                         String databaseName,
                                                         String schemaName,
                                                         String routineName,
                                                         String packageName) throws SQLException {
        return getRoutineParameters(dataSourceId, databaseName, schemaName, routineName,
                packageName, null, null);
    }

    /**
     * Passes null objectKind and argSignature, so a PostgreSQL lookup matches both functions and
     * procedures and throws when the name has more than one overload.
     */
    @Override
    public List<RoutineParameterVO> getRoutineParameters(Long dataSourceId,
                                                         String databaseName,
                                                         String schemaName,
                                                         String routineName,
                                                         String packageName,
                                                         Integer subprogramId,
                                                         String overload) throws SQLException {
        return getRoutineParameters(dataSourceId, databaseName, schemaName, routineName,
                packageName, subprogramId, overload, null, null);
    }

    /**
     * 完整参数入口。
     *
     * <p>Oracle 家族包内同名子程序必须用 SUBPROGRAM_ID（+OVERLOAD 消歧）锁定，
     * 不能把多个重载的参数合并成同一个列表。</p>
     *
     * <p>PostgreSQL 家族用 objectKind 过滤过程/函数，用 argSignature 选中重载。</p>
     *
     * <p><b>缓存键必须含所有会改变查询结果的参数。</b></p>
     */
    @Override
    @Cacheable(value = "meta-routine-parameters",
            key = "#dataSourceId + ':' + (#databaseName ?: '') + ':' + (#schemaName ?: '') "
                    + "+ ':' + (#routineName ?: '') + ':' + (#packageName ?: '') "
                    + "+ ':' + (#subprogramId ?: '') + ':' + (#overload ?: '') "
                    + "+ ':' + (#objectKind ?: '') + ':' + (#argSignature ?: '')")
    public List<RoutineParameterVO> getRoutineParameters(Long dataSourceId,
                                                         String databaseName,
                                                         String schemaName,
                                                         String routineName,
                                                         String packageName,
                                                         Integer subprogramId,
                                                         String overload,
                                                         String objectKind,
                                                         String argSignature) throws SQLException {
        // A null or blank routine name returns an empty list before the data source is read, so
        // even an unknown data source id raises no error on this path.
        if (routineName == null || routineName.isBlank()) {
            return Collections.emptyList();
        }
        // Throws BusinessException when the data source row is missing; a null type becomes an
        // empty string, which matches no family and falls through to the empty list without
        // opening a connection.
        String dbType = resolveDbType(dataSourceId);

        if (isOracleFamily(dbType)) {
            // Each branch obtains its own JdbcTemplate, so unsupported database types never reach
            // getJdbcTemplate.
            JdbcTemplate jdbc = getJdbcTemplate(dataSourceId, databaseName);
            // The owner comes from the schema, then the database name, then the session user, and
            // is upper-cased.
            String owner = resolveOracleOwner(jdbc, schemaName, databaseName);
            // The owner is empty only when the session-user query returned null; a failed query
            // throws instead.
            if (owner.isEmpty()) {
                log.warn("[metadata] getRoutineParameters skipped: oracle owner unresolved dataSourceId={}", dataSourceId);
                return Collections.emptyList();
            }
            ParameterQuery query = oracleParameterQuery(owner, routineName, packageName, subprogramId, overload);
            // The args list is in the same order as the placeholders, so converting it to an array
            // binds each value to its own placeholder.
            List<Map<String, Object>> rows = jdbc.queryForList(query.sql(), query.args().toArray());
            return mapOracleRows(rows);
        }

        if (isSqlServer(dbType)) {
            JdbcTemplate jdbc = getJdbcTemplate(dataSourceId, databaseName);
            // A blank schema becomes dbo, and a blank database name leaves the catalog views
            // unprefixed.
            ParameterQuery query = sqlServerParameterQuery(databaseName, effectiveSqlServerSchema(schemaName), routineName);
            List<Map<String, Object>> rows = jdbc.queryForList(query.sql(), query.args().toArray());
            return mapSqlServerRows(rows);
        }

        if (isPostgresFamily(dbType)) {
            JdbcTemplate jdbc = getJdbcTemplate(dataSourceId, databaseName);
            // A blank schema falls back to public; unlike the Oracle branch nothing is
            // upper-cased, so the schema and routine names must match the catalog's stored case.
            String effectiveSchema = (schemaName == null || schemaName.isBlank()) ? "public" : schemaName;
            ParameterQuery query = postgresParameterQuery(effectiveSchema, routineName, objectKind);
            List<Map<String, Object>> rows = jdbc.queryForList(query.sql(), query.args().toArray());
            // Throws BusinessException for no rows, an unmatched signature, or several overloads
            // without a signature, so this branch never answers a missing routine with an empty
            // list the way the others do.
            Map<String, Object> routine = selectPostgresRoutine(rows, routineName, argSignature);
            return mapPostgresRoutine(routine);
        }

        // Any type outside the three families gets an empty list.
        return Collections.emptyList();
    }

    /** 查询 SQL 与对应的 bind 参数。 */
    public record ParameterQuery(String sql, List<Object> args) {
    }

    /** Oracle 参数查询入口——委托给带 subprogramId / overload 的重载。 */
    public static ParameterQuery oracleParameterQuery(String owner, String routineName, String packageName) {
        // With both nulls, a package routine yields the 1 = 0 filter and therefore no rows.
        return oracleParameterQuery(owner, routineName, packageName, null, null);
    }

    /**
     * Oracle 参数查询——给出 owner/routine/package/subprogramId/overload，输出 SQL + args（value bind）。
     *
     * <ul>
     *   <li>package 为空 → 独立过程，加 {@code PACKAGE_NAME IS NULL}；</li>
     *   <li>package 非空 → 加 {@code PACKAGE_NAME = ?} 与 {@code SUBPROGRAM_ID = ?}；
     *       overload 非空加 {@code OVERLOAD = ?}，否则加 {@code OVERLOAD IS NULL}；</li>
     *   <li>package 非空但缺 subprogramId → 加 {@code 1 = 0}，不返回任何行，宁缺不误选同名重载。</li>
     * </ul>
     * 结果按 SEQUENCE 排序。
     */
    public static ParameterQuery oracleParameterQuery(String owner, String routineName,
                                                      String packageName, Integer subprogramId, String overload) {
        // Owner and routine name go first because their placeholders sit in the fixed WHERE text
        // before the appended filters; every later value is added in the same order as its filter
        // text.
        List<Object> args = new ArrayList<>();
        args.add(owner);
        args.add(routineName);
        StringBuilder filters = new StringBuilder();
        if (packageName != null && !packageName.isBlank()) {
            filters.append("AND PACKAGE_NAME = ? ");
            args.add(packageName);
            // Example: package PKG with subprogramId null gives args [owner, name, PKG] and the
            // filter text AND PACKAGE_NAME = ? AND 1 = 0.
            if (subprogramId == null) {
                filters.append("AND 1 = 0 ");
            } else {
                filters.append("AND SUBPROGRAM_ID = ? ");
                args.add(subprogramId);
                // Example: subprogramId 3 and overload 2 give args [owner, name, PKG, 3, 2] and
                // three bound filters; a blank overload is treated like null.
                if (overload != null && !overload.isBlank()) {
                    filters.append("AND OVERLOAD = ? ");
                    args.add(overload);
                } else {
                    // Without an overload, only the subprogram whose OVERLOAD column is null
                    // matches.
                    filters.append("AND OVERLOAD IS NULL ");
                }
            }
        } else {
            filters.append("AND PACKAGE_NAME IS NULL ");
        }
        // DATA_LEVEL = 0 keeps only top-level arguments and leaves out the nested attribute rows
        // ALL_ARGUMENTS lists for composite types. The routine name is bound exactly as given,
        // without the upper-casing the owner gets.
        String sql = "SELECT ARGUMENT_NAME, DATA_TYPE, IN_OUT, POSITION, SEQUENCE, DEFAULTED, "
                + "OVERLOAD, SUBPROGRAM_ID, TYPE_OWNER, TYPE_NAME, TYPE_SUBNAME "
                + "FROM ALL_ARGUMENTS "
                + "WHERE OWNER = ? AND OBJECT_NAME = ? AND DATA_LEVEL = 0 "
                + filters
                + "ORDER BY SEQUENCE";
        return new ParameterQuery(sql, args);
    }

    /**
     * SQL Server 参数查询——schema / routine name 走 bind；database 是标识符，
     * 经 {@link #sqlServerCatalogPrefix} 引用后作为 catalog 前缀拼接。
     */
    public static ParameterQuery sqlServerParameterQuery(String databaseName, String schemaName, String routineName) {
        // The same prefix, either empty or a quoted database name plus a dot, is put on all three
        // catalog views so they are read from one database.
        String catalog = sqlServerCatalogPrefix(databaseName);
        // parameter_id > 0 drops the id-0 row, which sys.parameters uses for a function's return
        // value, and the type list keeps only procedure and function objects.
        String sql = "SELECT p.name AS parameter_name, TYPE_NAME(p.user_type_id) AS data_type, "
                + "p.max_length, p.precision, p.scale, p.is_output, p.parameter_id, "
                + "p.has_default_value, p.default_value "
                + "FROM " + catalog + "sys.parameters p "
                + "JOIN " + catalog + "sys.objects o ON o.object_id = p.object_id "
                + "JOIN " + catalog + "sys.schemas s ON s.schema_id = o.schema_id "
                + "WHERE o.type IN ('P', 'PC', 'FN', 'IF', 'TF', 'FS', 'FT') "
                + "AND s.name = ? AND o.name = ? AND p.parameter_id > 0 "
                + "ORDER BY p.parameter_id";
        // List.of throws on null elements, so callers must pass a non-null schema and routine
        // name; the entry point guarantees both.
        return new ParameterQuery(sql, List.of(schemaName, routineName));
    }

    /**
     * PostgreSQL 参数查询（返回同名候选重载列表，由调用方按签名选中）。
     *
     * <p>objectKind 为 function / procedure 时按 {@code prokind} 过滤；schema/routine 一律 bind。</p>
     */
    public static ParameterQuery postgresParameterQuery(String schemaName, String routineName, String objectKind) {
        // objectKind is trimmed and lower-cased, so " Procedure " still filters; null or any other
        // value adds no prokind filter.
        String kindFilter = switch (objectKind == null ? "" : objectKind.trim().toLowerCase(Locale.ROOT)) {
            case "function" -> " AND p.prokind = 'f'";
            case "procedure" -> " AND p.prokind = 'p'";
            default -> "";
        };
        // arg_type_names expands proallargtypes when present, which includes OUT and TABLE
        // columns, and otherwise proargtypes, which has inputs only. Each type is formatted in
        // ordinal order, so its indexes line up with proargnames and proargmodes in
        // mapPostgresRoutine. ORDER BY p.oid gives the candidates a stable order.
        String sql = "SELECT p.oid, p.proargnames, p.proallargtypes, p.proargtypes::oid[] AS proargtypes, "
                + "p.proargmodes, p.prokind, pg_catalog.pg_get_function_identity_arguments(p.oid) AS identity_args, "
                + "pg_catalog.oidvectortypes(p.proargtypes) AS arg_types, "
                + "ARRAY(SELECT pg_catalog.format_type(pt.oid, NULL) "
                + "FROM pg_catalog.unnest(COALESCE(p.proallargtypes, p.proargtypes::oid[])) "
                + "WITH ORDINALITY AS a(type_oid, ord) "
                + "JOIN pg_catalog.pg_type pt ON pt.oid = a.type_oid "
                + "ORDER BY a.ord) AS arg_type_names "
                + "FROM pg_catalog.pg_proc p "
                + "JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace "
                + "WHERE n.nspname = ? AND p.proname = ?" + kindFilter + " ORDER BY p.oid";
        return new ParameterQuery(sql, List.of(schemaName, routineName));
    }

    /**
     * Oracle 的 POSITION=0 是函数返回值行。
     * 缺少参数名时 name 置为 {@code RETURN_VALUE}，mode 置为 {@code RETURN}。
     */
    public static List<RoutineParameterVO> mapOracleRows(List<Map<String, Object>> rows) {
        // Null rows give an empty, mutable list.
        List<RoutineParameterVO> result = new ArrayList<>();
        if (rows == null) {
            return result;
        }
        for (Map<String, Object> row : rows) {
            // Upper-casing the keys of each row makes lookups work whatever column-name case the
            // driver returns.
            Map<String, Object> r = caseInsensitive(row);
            Integer position = asInt(r.get("POSITION"));
            // Only a POSITION of exactly 0 marks the return row; a null position is treated as an
            // ordinary argument.
            boolean isReturn = position != null && position == 0;
            String rawName = trimToNull(asString(r.get("ARGUMENT_NAME")));
            // The ordinal is POSITION unchanged, so the return row has ordinal 0, and packageName
            // stays null even though the query filtered on it.
            result.add(RoutineParameterVO.builder()
                    .name(oracleParameterName(rawName, position, isReturn))
                    .dataType(oracleDataType(
                            trimToNull(asString(r.get("DATA_TYPE"))),
                            trimToNull(asString(r.get("TYPE_OWNER"))),
                            trimToNull(asString(r.get("TYPE_NAME"))),
                            trimToNull(asString(r.get("TYPE_SUBNAME")))))
                    .mode(isReturn ? RoutineParameterMetadataServiceImpl.MODE_RETURN
                            : oracleMode(asString(r.get("IN_OUT"))))
                    .ordinal(position)
                    .defaultKnowledge(oracleDefaultKnowledge(asString(r.get("DEFAULTED"))))
                    // 不输出默认值字面量。
                    .defaultValue(null)
                    .packageName(null)
                    .overload(trimToNull(asString(r.get("OVERLOAD"))))
                    .subprogramId(asInt(r.get("SUBPROGRAM_ID")))
                    .build());
        }
        return result;
    }

    /** SQL Server 参数映射。 */
    public static List<RoutineParameterVO> mapSqlServerRows(List<Map<String, Object>> rows) {
        // Null rows give an empty, mutable list.
        List<RoutineParameterVO> result = new ArrayList<>();
        if (rows == null) {
            return result;
        }
        for (Map<String, Object> row : rows) {
            Map<String, Object> r = caseInsensitive(row);
            // The query keeps only parameter_id above 0, so ordinals start at 1.
            Integer ordinal = asInt(r.get("PARAMETER_ID"));
            String rawName = trimToNull(asString(r.get("PARAMETER_NAME")));
            // A false or missing flag reports UNKNOWN, not NO: has_default_value false gives
            // defaultKnowledge UNKNOWN and defaultValue null.
            boolean hasDefault = asBool(r.get("HAS_DEFAULT_VALUE"));
            // Only this dialect fills maxLength, precision and scale; the data type is the name
            // returned by TYPE_NAME.
            result.add(RoutineParameterVO.builder()
                    // 参数名缺失时 fallback 给 arg<N>。
                    .name(rawName != null ? rawName : fallbackName(ordinal))
                    .dataType(trimToNull(asString(r.get("DATA_TYPE"))))
                    .mode(sqlServerMode(r.get("IS_OUTPUT")))
                    .defaultKnowledge(hasDefault ? RoutineParameterMetadataServiceImpl.DEFAULT_YES
                            : RoutineParameterMetadataServiceImpl.DEFAULT_UNKNOWN)
                    .defaultValue(hasDefault ? asString(r.get("DEFAULT_VALUE")) : null)
                    .ordinal(ordinal)
                    .packageName(null)
                    .overload(null)
                    .subprogramId(null)
                    .maxLength(asInt(r.get("MAX_LENGTH")))
                    .precision(asInt(r.get("PRECISION")))
                    .scale(asInt(r.get("SCALE")))
                    .build());
        }
        return result;
    }

    /**
     * 在 pg_catalog 返回的候选重载里挑出 {@code argSignature} 命中的一个
     * （如 {@code argSignature=integer,text}）。未传 argSignature 时，
     * 同名存在多个重载就抛异常——抛异常比盲挑安全。
     */
    public static Map<String, Object> selectPostgresRoutine(List<Map<String, Object>> rows,
                                                             String routineName,
                                                             String argSignature) {
        // An empty candidate list is an error here, which is why the PostgreSQL branch never
        // returns an empty list for a missing routine.
        if (rows == null || rows.isEmpty()) {
            throw new BusinessException("未找到 PostgreSQL routine: " + routineName);
        }
        // Null and blank signatures both normalize to an empty string and go to the unsigned path.
        String wanted = normalizePostgresSignature(argSignature);
        if (!wanted.isEmpty()) {
            for (Map<String, Object> row : rows) {
                Map<String, Object> normalized = caseInsensitive(row);
                // Example: argSignature INT4, text normalizes to integer,text, and a row with
                // arg_types integer, text normalizes to the same string, so that row matches.
                if (wanted.equals(normalizePostgresSignature(asString(normalized.get("ARG_TYPES"))))
                        || wanted.equals(normalizePostgresSignature(asString(normalized.get("IDENTITY_ARGS"))))) {
                    // Returns the caller's original row, not the upper-cased copy; the first match
                    // in oid order wins.
                    return row;
                }
            }
            // The message lists every candidate so the caller can pick a valid signature.
            throw new BusinessException("未找到匹配签名的 PostgreSQL 重载: " + routineName
                    + "(" + argSignature + ")。可用重载: " + postgresSignatures(rows, routineName));
        }
        // With no signature, a single candidate is accepted and more than one is refused.
        if (rows.size() > 1) {
            throw new BusinessException("PostgreSQL routine 存在多个重载，请指定 argSignature。可用重载: "
                    + postgresSignatures(rows, routineName));
        }
        return rows.get(0);
    }

    /**
     * Builds one entry per formatted type, with names and modes read at the same index; missing
     * names become arg<N>. Example: types [integer, text] with null names and modes give arg1 IN
     * integer and arg2 IN text. A null row fails inside caseInsensitive, but selectPostgresRoutine
     * never returns null.
     */
    public static List<RoutineParameterVO> mapPostgresRoutine(Map<String, Object> row) {
        Map<String, Object> normalized = caseInsensitive(row);
        List<String> names = postgresArrayStrings(normalized.get("PROARGNAMES"));
        List<String> types = postgresArrayStrings(normalized.get("ARG_TYPE_NAMES"));
        // A null proargmodes becomes an empty list and triggers the all-IN rule below.
        List<String> modes = postgresArrayStrings(normalized.get("PROARGMODES"));
        List<RoutineParameterVO> result = new ArrayList<>(types.size());
        for (int i = 0; i < types.size(); i++) {
            int ordinal = i + 1;
            // A names array shorter than the types, or a blank or null entry, leaves the name null
            // so the fallback applies.
            String name = i < names.size() ? trimToNull(names.get(i)) : null;
            // proargmodes 为空表示全部是 IN 参数。
            String mode = modes.isEmpty() || i >= modes.size()
                    ? RoutineParameterMetadataServiceImpl.MODE_IN
                    : postgresMode(modes.get(i));
            result.add(RoutineParameterVO.builder()
                    .name(name != null ? name : fallbackName(ordinal))
                    .dataType(trimToNull(types.get(i)))
                    .mode(mode)
                    .ordinal(ordinal)
                    // 默认值不解析，全部按 UNKNOWN 输出。
                    .defaultKnowledge(RoutineParameterMetadataServiceImpl.DEFAULT_UNKNOWN)
                    .defaultValue(null)
                    .packageName(null)
                    .overload(null)
                    .subprogramId(null)
                    .build());
        }
        return result;
    }

    // -------- 方言 helper --------

    /** PostgreSQL proargmodes 映射；variadic 视为 IN。 */
    public static String postgresMode(String mode) {
        if (mode == null || mode.isBlank()) {
            return RoutineParameterMetadataServiceImpl.MODE_UNKNOWN;
        }
        // Accepts both the single-letter catalog codes and spelled-out words, case-insensitively.
        return switch (mode.trim().toLowerCase(Locale.ROOT)) {
            case "i", "in", "v", "variadic" -> RoutineParameterMetadataServiceImpl.MODE_IN;
            case "o", "out" -> RoutineParameterMetadataServiceImpl.MODE_OUT;
            case "b", "inout", "in/out" -> RoutineParameterMetadataServiceImpl.MODE_INOUT;
            case "t", "table" -> RoutineParameterMetadataServiceImpl.MODE_TABLE;
            default -> RoutineParameterMetadataServiceImpl.MODE_UNKNOWN;
        };
    }

    /** Oracle 参数名：有名用原名，返回值行用 {@code RETURN_VALUE}，其余按位置兜底。 */
    public static String oracleParameterName(String rawName, Integer position, boolean isReturn) {
        if (rawName != null) {
            return rawName;
        }
        // A nameless non-return row with a null position becomes arg0.
        return isReturn ? RoutineParameterMetadataServiceImpl.RETURN_LABEL : fallbackName(position);
    }

    /** 参数名缺失时按位置生成 {@code arg<N>}。 */
    static String fallbackName(Integer ordinal) {
        // Example: ordinal 3 gives arg3, and null gives arg0.
        return "arg" + (ordinal == null ? 0 : ordinal);
    }

    /**
     * Oracle 参数类型串。
     *
     * <p>{@code DATA_TYPE} 为空时，用 {@code TYPE_OWNER.TYPE_NAME.TYPE_SUBNAME} 中非空的部分拼出类型名。</p>
     */
    public static String oracleDataType(String dataType, String typeOwner, String typeName, String typeSubname) {
        // A non-null DATA_TYPE always wins, even when type-owner columns are also set.
        if (dataType != null) {
            return dataType;
        }
        List<String> parts = new ArrayList<>();
        if (typeOwner != null) {
            parts.add(typeOwner);
        }
        if (typeName != null) {
            parts.add(typeName);
        }
        if (typeSubname != null) {
            parts.add(typeSubname);
        }
        // Example: owner HR, name EMP_T and null subname give HR.EMP_T; all three null give null.
        return parts.isEmpty() ? null : String.join(".", parts);
    }

    /**
     * Maps IN_OUT text; null and unrecognized values give UNKNOWN.
     */
    public static String oracleMode(String inOut) {
        if (inOut == null) {
            return RoutineParameterMetadataServiceImpl.MODE_UNKNOWN;
        }
        // Removing spaces turns IN OUT into INOUT; the IN/OUT spelling is also listed, so both
        // reach MODE_INOUT.
        String norm = inOut.trim().toUpperCase(Locale.ROOT).replace(" ", "");
        return switch (norm) {
            case RoutineParameterMetadataServiceImpl.MODE_IN -> RoutineParameterMetadataServiceImpl.MODE_IN;
            case RoutineParameterMetadataServiceImpl.MODE_OUT -> RoutineParameterMetadataServiceImpl.MODE_OUT;
            case "INOUT", "IN/OUT" -> RoutineParameterMetadataServiceImpl.MODE_INOUT;
            default -> RoutineParameterMetadataServiceImpl.MODE_UNKNOWN;
        };
    }

    /**
     * Oracle DEFAULTED 映射：{@code Y}/{@code YES} → 有默认值，
     * {@code N}/{@code NO} → 没有，空值或其他值一律 UNKNOWN。
     */
    public static String oracleDefaultKnowledge(String defaulted) {
        if (defaulted == null) {
            return RoutineParameterMetadataServiceImpl.DEFAULT_UNKNOWN;
        }
        // Matching is trimmed and case-insensitive, so " y " counts as YES.
        return switch (defaulted.trim().toUpperCase(Locale.ROOT)) {
            case "Y", "YES" -> RoutineParameterMetadataServiceImpl.DEFAULT_YES;
            case "N", "NO" -> RoutineParameterMetadataServiceImpl.DEFAULT_NO;
            default -> RoutineParameterMetadataServiceImpl.DEFAULT_UNKNOWN;
        };
    }

    /**
     * SQL Server {@code is_output} 映射。
     *
     * <p>SQL Server 的输出参数同时可传入值，因此标为 {@link RoutineParameterMetadataServiceImpl#MODE_INOUT}。</p>
     */
    public static String sqlServerMode(Object isOutput) {
        // Null is kept apart from false, so a missing column gives UNKNOWN rather than IN.
        if (isOutput == null) {
            return RoutineParameterMetadataServiceImpl.MODE_UNKNOWN;
        }
        // A value asBool doesn't recognize as true, such as the text yes, counts as not output and
        // maps to IN.
        return asBool(isOutput) ? RoutineParameterMetadataServiceImpl.MODE_INOUT : RoutineParameterMetadataServiceImpl.MODE_IN;
    }

    /** 拼接到标识符位置的 database 前缀。空白返回空串，即沿用连接的 catalog。 */
    static String sqlServerCatalogPrefix(String databaseName) {
        if (databaseName == null || databaseName.isBlank()) {
            return "";
        }
        // The identifier is quoted for the SQLSERVER dialect, and the trailing dot lets it go
        // straight before sys.
        return SqlIdentifierUtils.quoteId(databaseName, "SQLSERVER") + ".";
    }

    /** SQL Server 的 schema 未指定时默认 {@code dbo}。 */
    static String effectiveSqlServerSchema(String schemaName) {
        return (schemaName == null || schemaName.isBlank()) ? "dbo" : schemaName;
    }

    /** 把行内 key 统一转为大写，使取值不受驱动返回的字段名大小写影响。 */
    private static Map<String, Object> caseInsensitive(Map<String, Object> row) {
        // LinkedHashMap keeps the column order; keys that differ only in case collapse to one,
        // with the later value winning, and a null key becomes an empty string.
        Map<String, Object> normalized = new LinkedHashMap<>();
        row.forEach((k, v) -> normalized.put(k == null ? "" : k.toUpperCase(Locale.ROOT), v));
        return normalized;
    }

    /**
     * Builds name(identity) for each candidate, joined by "; ", for use in error messages only.
     */
    private static String postgresSignatures(List<Map<String, Object>> rows, String routineName) {
        return rows.stream()
                .map(row -> {
                    Map<String, Object> normalized = caseInsensitive(row);
                    String identity = asString(normalized.get("IDENTITY_ARGS"));
                    return routineName + "(" + (identity == null ? "" : identity) + ")";
                })
                .collect(Collectors.joining("; "));
    }

    /**
     * Both signatures being compared go through this, so the result must be identical for
     * equivalent inputs. Example: Foo( INT4 ,  bool ) loses its wrapper, commas and spaces
     * collapse to int4,bool, and the aliases turn it into integer,boolean.
     */
    static String normalizePostgresSignature(String signature) {
        if (signature == null) {
            return "";
        }
        String normalized = signature.trim().toLowerCase(Locale.ROOT);
        int open = normalized.indexOf('(');
        int close = normalized.lastIndexOf(')');
        // The outer name( ... ) wrapper is stripped only when the text ends at the last
        // parenthesis and the part before the first one has no space, so a multi-word type name
        // keeps its parentheses.
        if (open >= 0 && close == normalized.length() - 1
                && (open == 0 || !normalized.substring(0, open).contains(" "))) {
            normalized = normalized.substring(open + 1, close);
        }
        // The lookarounds replace an alias only as a whole token, so int4range or bigint8x stay
        // unchanged.
        return normalized.replaceAll("\\s*,\\s*", ",")
                .replaceAll("\\s+", " ")
                .trim()
                // 把常用类型别名换成 PostgreSQL 的标准类型名，便于与 catalog 返回的签名比较。
                .replaceAll("(?<![a-z0-9_])int4(?![a-z0-9_])", "integer")
                .replaceAll("(?<![a-z0-9_])int8(?![a-z0-9_])", "bigint")
                .replaceAll("(?<![a-z0-9_])bool(?![a-z0-9_])", "boolean")
                // 只替换不带长度的 varchar。
                .replaceAll("(?<![a-z0-9_])varchar(?![a-z0-9_(])", "character varying");
    }

    /**
     * Accepts a JDBC array, any Java array, or array text, and returns the elements as strings;
     * null gives an empty list.
     */
    static List<String> postgresArrayStrings(Object raw) {
        if (raw == null) {
            return List.of();
        }
        Object array = raw;
        // Failure to read the JDBC array is rethrown as BusinessException.
        if (raw instanceof Array sqlArray) {
            try {
                array = sqlArray.getArray();
            } catch (SQLException e) {
                throw new BusinessException("解析 PostgreSQL 参数数组失败: " + e.getMessage());
            }
        }
        // Reflection handles both object and primitive arrays; null elements stay null so indexes
        // stay aligned across names, types and modes.
        if (array != null && array.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(array);
            List<String> result = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                Object value = java.lang.reflect.Array.get(array, i);
                result.add(value == null ? null : String.valueOf(value));
            }
            return result;
        }
        // Anything that isn't an array is turned into text and parsed as an array literal.
        return parsePostgresArrayLiteral(String.valueOf(array));
    }

    /**
     * Parses text of the form {a,b,...} into its elements.
     */
    private static List<String> parsePostgresArrayLiteral(String literal) {
        String body = literal == null ? "" : literal.trim();
        // The braces are removed only when both are present; otherwise the whole text is parsed as
        // the body.
        if (body.startsWith("{") && body.endsWith("}")) {
            body = body.substring(1, body.length() - 1);
        }
        // {} and empty text give an empty list.
        if (body.isEmpty()) {
            return List.of();
        }
        List<String> values = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean escaped = false;
        // A backslash makes the next character literal, double quotes toggle quoting and are
        // dropped, and only commas outside quotes split. Example: {a,"b,c",NULL} gives [a, b,c,
        // null].
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            if (escaped) {
                current.append(ch);
                escaped = false;
            } else if (ch == '\\') {
                escaped = true;
            } else if (ch == '"') {
                quoted = !quoted;
            } else if (ch == ',' && !quoted) {
                values.add(postgresArrayValue(current.toString()));
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        // The last element has no trailing comma, so it is added after the loop; {a} gives [a].
        values.add(postgresArrayValue(current.toString()));
        return values;
    }

    private static String postgresArrayValue(String value) {
        String normalized = value.trim();
        // The bare word NULL becomes a Java null; surrounding spaces are trimmed first.
        return "NULL".equals(normalized) ? null : normalized;
    }

    // -------- 基础类型 coercion --------

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // A whitespace-only value becomes null, so callers treat it as absent.
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** Integer coercion —— null 或无法解析为 int 的字符串返回 null。 */
    private static Integer asInt(Object value) {
        if (value == null) {
            return null;
        }
        // Numbers use intValue, so a decimal such as 3.9 becomes 3.
        if (value instanceof Number n) {
            return n.intValue();
        }
        try {
            // Text is trimmed first, so " 12" parses as 12, and text that isn't an integer gives
            // null.
            return Integer.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null is false, numbers are true when non-zero, and text is true only for 1, true or Y in any
     * case.
     */
    private static boolean asBool(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            return n.intValue() != 0;
        }
        String s = String.valueOf(value).trim();
        // Example: Y and true count as true, while yes and T count as false.
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s);
    }

    // -------- owner/库解析 --------

    /**
     * 依次取 schemaName、databaseName 作为 owner；都未指定时查询当前用户。
     * 返回大写 owner；未得到返回空串。
     */
    private String resolveOracleOwner(JdbcTemplate jdbc, String schemaName, String databaseName) {
        // The schema name takes precedence; the database name is used only when the schema is
        // blank.
        String owner = schemaName;
        if (owner == null || owner.isBlank()) {
            owner = databaseName;
        }
        if (owner == null || owner.isBlank()) {
            try {
                // Asks the database for the session user when neither name was given.
                owner = jdbc.queryForObject("SELECT USER FROM DUAL", String.class);
            } catch (Exception e) {
                log.warn("[metadata] resolve oracle owner failed: {}", e.getMessage());
                // A failed lookup is thrown as BusinessException rather than returned as an empty
                // owner.
                throw new BusinessException("解析 Oracle owner 失败: " + e.getMessage());
            }
        }
        // Upper-cased before binding, so hr matches HR; a null user becomes an empty string, which
        // the caller treats as unresolved.
        return owner == null ? "" : owner.toUpperCase(Locale.ROOT);
    }

    static boolean isOracleFamily(String dbType) {
        // Underscores are removed before matching, so OCEANBASE_ORACLE and oceanbase_oracle match;
        // hyphens and spaces are kept.
        return dbType != null && ORACLE_FAMILY.contains(dbType.toUpperCase(Locale.ROOT).replace("_", ""));
    }

    static boolean isSqlServer(String dbType) {
        // Underscores are removed, so SQL_SERVER and sqlserver both match.
        return dbType != null && "SQLSERVER".equals(dbType.toUpperCase(Locale.ROOT).replace("_", ""));
    }

    static boolean isPostgresFamily(String dbType) {
        // Underscores, hyphens and spaces are all removed, so open-gauss and Cockroach DB match
        // the family.
        return dbType != null && POSTGRES_FAMILY.contains(dbType.toUpperCase(Locale.ROOT)
                .replace("_", "").replace("-", "").replace(" ", ""));
    }

    /** 从数据源表得到 DB 类型（大写）。数据源不存在抛 BusinessException。 */
    private String resolveDbType(Long dataSourceId) {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        // A null type becomes an empty string so the family checks get a non-null value.
        return config.getDbType() == null ? "" : config.getDbType().toUpperCase(Locale.ROOT);
    }

    /** 取所给库的 {@link JdbcTemplate}：复制数据源配置并解密密码后再获取，不改动原实体。 */
    private JdbcTemplate getJdbcTemplate(Long dataSourceId, String databaseName) {
        // Reads the data source row again instead of reusing the one resolveDbType loaded.
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        // Copying the properties keeps the decrypted password off the entity the mapper returned.
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(config, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(config.getPassword()));
        try {
            // The database name is passed through as given, and a connection failure is rethrown
            // as BusinessException.
            return DynamicDataSource.getJdbcTemplate(copy, databaseName);
        } catch (SQLException e) {
            throw new BusinessException("获取连接失败: " + e.getMessage());
        }
    }
}
