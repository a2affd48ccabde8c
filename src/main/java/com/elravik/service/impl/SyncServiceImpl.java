/*
 * Compares the table structures of two data sources and turns the differences into DDL for the
 * target dialect, then runs it. compare lists the tables on both sides, matches them
 * case-insensitively, loads each table's detail and passes it to compareTable, which produces ADD,
 * DROP or MODIFY diffs for columns and indexes. generateSyncScripts reruns that comparison while
 * collecting the table details, and renders CREATE, DROP or ALTER statements from them.
 * executeSyncScripts runs a list of statements over one target connection and then clears the
 * metadata caches, so the next comparison re-reads structure. Type, default and nullability rules
 * are shared by comparison and DDL generation, so changing one affects both what counts as a
 * difference and what is emitted.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.common.DbContextSwitcher;
import com.elravik.common.SqlDialectHelper;
import com.elravik.common.TypeMappingHelper;
import com.elravik.config.DynamicDataSource;
import com.elravik.dto.SyncCompareDTO;
import com.elravik.dto.SyncExecuteDTO;
import com.elravik.dto.SyncScriptDTO;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.MetadataService;
import com.elravik.service.SyncService;
import com.elravik.vo.SyncCompareResultVO;
import com.elravik.vo.SyncExecuteResultVO;
import com.elravik.vo.SyncScriptResultVO;
import com.elravik.vo.TableVO;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 双库结构对比与同步服务实现
 * 对比表/字段/索引，按目标库方言生成 DDL，并在目标库执行
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SyncServiceImpl implements SyncService {

    /**
     * Diff kinds for tables, columns and indexes; they are matched with switch and equals, so
     * every diff type must be one of these exact strings.
     */
    static final String ADD = "ADD", DROP = "DROP", MODIFY = "MODIFY";

    private final MetadataService metadataService;
    private final DataSourceMapper dataSourceMapper;
    /**
     * Decrypts the stored target password just before a connection is requested in jdbcTemplate.
     */
    private final DataSourcePasswordCrypto passwordCrypto;
    /**
     * Used only to clear the table-list and table-detail caches after scripts have run.
     */
    private final CacheManager cacheManager;

    @Override
    public SyncCompareResultVO compareStructure(SyncCompareDTO dto) throws SQLException {
        // Passing null detail maps makes compare skip collecting table details; only
        // generateSyncScripts passes maps.
        return compare(dto, null, null);
    }

    /** 对比结构；sourceDetails/targetDetails 非空时收集表详情供生成脚本使用 */
    private SyncCompareResultVO compare(SyncCompareDTO dto, Map<String, TableVO> sourceDetails,
                                        Map<String, TableVO> targetDetails) throws SQLException {
        // Resolving both types first means an unknown data source id fails with BusinessException
        // before any metadata is read.
        String srcType = dbType(dto.getSourceDataSourceId());
        String tgtType = dbType(dto.getTargetDataSourceId());
        SyncCompareResultVO result = new SyncCompareResultVO();
        result.setSourceDbType(srcType);
        result.setTargetDbType(tgtType);
        List<String> warnings = new ArrayList<>();

        List<String> srcTables = metadataService.getTables(dto.getSourceDataSourceId(),
                dto.getSourceDatabaseName(), dto.getSourceSchemaName());
        List<String> tgtTables = metadataService.getTables(dto.getTargetDataSourceId(),
                dto.getTargetDatabaseName(), dto.getTargetSchemaName());
        // Lower-cased keys let "Users" on one side match "users" on the other; if one side lists
        // two names differing only in case, the first one listed wins.
        Map<String, String> srcByLower = byLower(srcTables);
        Map<String, String> tgtByLower = byLower(tgtTables);

        // 指定表时只对比这些表；未指定时对比两侧全部表
        List<String> names = new ArrayList<>();
        // With a selection, names are used as given, so a name absent on both sides becomes a
        // warning. Without one, source tables come first, then target-only tables; for example,
        // source [a, b] and target [B, c] give [a, b, c].
        boolean selected = dto.getTableNames() != null && !dto.getTableNames().isEmpty();
        if (selected) {
            names.addAll(dto.getTableNames());
        } else {
            names.addAll(srcTables);
            for (String t : tgtTables) {
                if (!srcByLower.containsKey(lower(t))) names.add(t);
            }
        }

        List<SyncCompareResultVO.TableDiff> diffs = new ArrayList<>();
        SyncCompareResultVO.SyncSummary summary = new SyncCompareResultVO.SyncSummary();
        for (String name : names) {
            String src = srcByLower.get(lower(name));
            String tgt = tgtByLower.get(lower(name));
            if (src == null && tgt == null) {
                warnings.add("表不存在: " + name);
                continue;
            }
            // An exception for one table marks the result partial and becomes a warning, so the
            // remaining tables are still compared.
            try {
                TableVO srcTable = src == null ? null : metadataService.getTableDetail(dto.getSourceDataSourceId(),
                        dto.getSourceDatabaseName(), dto.getSourceSchemaName(), src);
                TableVO tgtTable = tgt == null ? null : metadataService.getTableDetail(dto.getTargetDataSourceId(),
                        dto.getTargetDatabaseName(), dto.getTargetSchemaName(), tgt);
                // Callers pass both maps or neither. Details are keyed by the lower-cased name,
                // which equals the lower-cased table name of the diff that generateSyncScripts
                // later looks up.
                if (sourceDetails != null) {
                    if (srcTable != null) sourceDetails.put(lower(name), srcTable);
                    if (tgtTable != null) targetDetails.put(lower(name), tgtTable);
                }
                SyncCompareResultVO.TableDiff diff = compareTable(srcTable, tgtTable, srcType, tgtType);
                // Null means the table exists on both sides with no column or index change, so it
                // is not counted in the summary.
                if (diff == null) continue;
                diffs.add(diff);
                switch (diff.getDiffType()) {
                    case ADD -> summary.setTablesToAdd(summary.getTablesToAdd() + 1);
                    case DROP -> summary.setTablesToDrop(summary.getTablesToDrop() + 1);
                    default -> summary.setTablesToModify(summary.getTablesToModify() + 1);
                }
                // An added table adds all of its source columns here and no index changes; a
                // dropped table adds nothing, because compareTable leaves both lists empty for it.
                summary.setTotalColumnChanges(summary.getTotalColumnChanges() + diff.getColumnDiffs().size());
                summary.setTotalIndexChanges(summary.getTotalIndexChanges() + diff.getIndexDiffs().size());
            } catch (Exception e) {
                result.setPartial(true);
                warnings.add("表 " + name + " 对比失败: " + e.getMessage());
            }
        }
        result.setTableDiffs(diffs);
        result.setSummary(summary);
        result.setWarnings(warnings);
        return result;
    }

    /** 对比单表；无差异返回 null */
    static SyncCompareResultVO.TableDiff compareTable(TableVO src, TableVO tgt, String srcType, String tgtType) {
        SyncCompareResultVO.TableDiff diff = new SyncCompareResultVO.TableDiff();
        diff.setTableName(src != null ? src.getTableName() : tgt.getTableName());
        diff.setSourceComment(src != null ? src.getTableComment() : null);
        diff.setTargetComment(tgt != null ? tgt.getTableComment() : null);
        List<SyncCompareResultVO.ColumnDiff> columnDiffs = new ArrayList<>();
        List<SyncCompareResultVO.IndexDiff> indexDiffs = new ArrayList<>();
        diff.setColumnDiffs(columnDiffs);
        diff.setIndexDiffs(indexDiffs);
        // For a table missing on the target, every source column becomes an ADD column diff while
        // index diffs stay empty; createTableSql builds the indexes straight from the source
        // detail.
        if (tgt == null) {
            diff.setDiffType(ADD);
            for (TableVO.ColumnVO c : columns(src)) columnDiffs.add(columnDiff(ADD, c, null, srcType, tgtType));
            return diff;
        }
        if (src == null) {
            diff.setDiffType(DROP);
            return diff;
        }
        diff.setDiffType(MODIFY);

        Map<String, TableVO.ColumnVO> tgtCols = new LinkedHashMap<>();
        for (TableVO.ColumnVO c : columns(tgt)) tgtCols.put(lower(c.getColumnName()), c);
        // Removing each matched target column leaves only target-only columns in tgtCols, and
        // these become DROPs in target order. For example, source (id, name) and target (ID, age)
        // give a compared id, an ADD for name and a DROP for age.
        for (TableVO.ColumnVO sc : columns(src)) {
            TableVO.ColumnVO tc = tgtCols.remove(lower(sc.getColumnName()));
            if (tc == null) {
                columnDiffs.add(columnDiff(ADD, sc, null, srcType, tgtType));
            } else if (!sameColumn(sc, tc, srcType, tgtType)) {
                columnDiffs.add(columnDiff(MODIFY, sc, tc, srcType, tgtType));
            }
        }
        for (TableVO.ColumnVO tc : tgtCols.values()) columnDiffs.add(columnDiff(DROP, null, tc, srcType, tgtType));

        Map<String, TableVO.IndexVO> tgtIdx = new LinkedHashMap<>();
        for (TableVO.IndexVO i : indexes(tgt)) tgtIdx.put(lower(i.getIndexName()), i);
        // An index with the same lower-cased name is MODIFY when its uniqueness differs (null
        // counts as non-unique) or when its lower-cased column list differs in content or order.
        for (TableVO.IndexVO si : indexes(src)) {
            TableVO.IndexVO ti = tgtIdx.remove(lower(si.getIndexName()));
            if (ti == null) {
                indexDiffs.add(indexDiff(ADD, si, null));
            } else if (Boolean.TRUE.equals(si.getUnique()) != Boolean.TRUE.equals(ti.getUnique())
                    || !lowerList(si.getColumnNames()).equals(lowerList(ti.getColumnNames()))) {
                indexDiffs.add(indexDiff(MODIFY, si, ti));
            }
        }
        for (TableVO.IndexVO ti : tgtIdx.values()) indexDiffs.add(indexDiff(DROP, null, ti));
        return columnDiffs.isEmpty() && indexDiffs.isEmpty() ? null : diff;
    }

    @Override
    public SyncScriptResultVO generateSyncScripts(SyncScriptDTO dto) throws SQLException {
        SyncCompareDTO compareDto = new SyncCompareDTO();
        // Copies the same-named properties, that is the source and target coordinates and the
        // table selection, from the script request into a comparison request.
        BeanUtils.copyProperties(dto, compareDto);
        Map<String, TableVO> srcDetails = new LinkedHashMap<>();
        Map<String, TableVO> tgtDetails = new LinkedHashMap<>();
        SyncCompareResultVO compare = compare(compareDto, srcDetails, tgtDetails);
        String srcType = compare.getSourceDbType();
        String tgtType = compare.getTargetDbType();
        // Generated names are qualified with the target schema only; the source schema is used
        // only to read metadata.
        String schema = dto.getTargetSchemaName();

        List<String> scripts = new ArrayList<>();
        // Starts from the comparison warnings; alterTableSql appends a warning for each column
        // change it cannot express.
        List<String> warnings = new ArrayList<>(compare.getWarnings());
        for (SyncCompareResultVO.TableDiff diff : compare.getTableDiffs()) {
            String key = lower(diff.getTableName());
            TableVO src = srcDetails.get(key);
            TableVO tgt = tgtDetails.get(key);
            // Statements follow diff order. An ADD diff always has a source detail and a DROP diff
            // always has a target detail, because compare stored whichever side existed.
            switch (diff.getDiffType()) {
                case ADD -> scripts.addAll(createTableSql(src, schema, srcType, tgtType));
                case DROP -> scripts.add("DROP TABLE " + qualify(tgt.getTableName(), schema, tgtType) + ";");
                default -> scripts.addAll(alterTableSql(diff, src, tgt, schema, srcType, tgtType, warnings));
            }
        }
        SyncScriptResultVO result = new SyncScriptResultVO();
        result.setTargetDbType(tgtType);
        result.setScripts(scripts);
        result.setWarnings(warnings);
        return result;
    }

    @Override
    public SyncExecuteResultVO executeSyncScripts(SyncExecuteDTO dto) {
        // Only the target data source is needed; scripts are taken as given and are not
        // regenerated or checked against a comparison.
        DataSource config = dataSourceMapper.selectById(dto.getTargetDataSourceId());
        if (config == null) throw new BusinessException("数据源不存在: " + dto.getTargetDataSourceId());
        // 借出的连接先切换库/schema，归还前恢复
        JdbcTemplate jdbc = DbContextSwitcher.onContext(jdbcTemplate(config, passwordCrypto, dto.getTargetDatabaseName()),
                config.getDbType(), dto.getTargetDatabaseName(), dto.getTargetSchemaName());
        SyncExecuteResultVO result = new SyncExecuteResultVO();
        List<String> errors = new ArrayList<>();
        // 同一连接上逐条执行，单条失败不影响后续脚本
        jdbc.execute((ConnectionCallback<Void>) conn -> {
            try (Statement st = conn.createStatement()) {
                // Each entry is trimmed of trailing semicolons; blank entries are skipped and
                // counted as neither success nor failure. A failed statement adds the SQL and the
                // driver message to errors.
                for (String script : dto.getScripts()) {
                    String sql = stripTerminator(script);
                    if (sql.isEmpty()) continue;
                    try {
                        st.execute(sql);
                        result.setSuccess(result.getSuccess() + 1);
                    } catch (SQLException e) {
                        result.setFailed(result.getFailed() + 1);
                        errors.add(sql + " -> " + e.getMessage());
                    }
                }
            }
            return null;
        });
        result.setErrors(errors);
        // 结构已变更：清除表列表与表详情缓存，之后的对比读取最新结构
        for (String cache : List.of("meta-tables", "meta-table-detail")) {
            // Caches are cleared even when every statement failed; a cache name the manager does
            // not know is skipped.
            Cache c = cacheManager.getCache(cache);
            if (c != null) c.clear();
        }
        return result;
    }

    // ==================== DDL 生成 ====================

    static List<String> createTableSql(TableVO src, String schema, String srcType, String tgtType) {
        // Order of output: the CREATE TABLE with column definitions and a composite PRIMARY KEY
        // clause built from columns flagged as primary key, in column order; then comments; then
        // secondary indexes. The MySQL family gets inline COMMENT clauses, the PG and Oracle
        // families get separate COMMENT ON statements, and other dialects get no comments.
        List<String> sqls = new ArrayList<>();
        boolean mysql = SqlDialectHelper.isMySQLFamily(tgtType);
        String table = qualify(src.getTableName(), schema, tgtType);
        List<String> defs = new ArrayList<>();
        List<String> pk = new ArrayList<>();
        for (TableVO.ColumnVO c : columns(src)) {
            String def = "  " + columnDefinition(c, srcType, tgtType);
            if (mysql && c.getColumnComment() != null && !c.getColumnComment().isBlank()) {
                def += " COMMENT '" + SqlDialectHelper.escapeComment(c.getColumnComment()) + "'";
            }
            defs.add(def);
            if (Boolean.TRUE.equals(c.getPrimaryKey())) pk.add(SqlDialectHelper.q(c.getColumnName(), tgtType));
        }
        if (!pk.isEmpty()) defs.add("  PRIMARY KEY (" + String.join(", ", pk) + ")");
        String create = "CREATE TABLE " + table + " (\n" + String.join(",\n", defs) + "\n)";
        if (mysql && src.getTableComment() != null && !src.getTableComment().isBlank()) {
            create += " COMMENT='" + SqlDialectHelper.escapeComment(src.getTableComment()) + "'";
        }
        sqls.add(create + ";");
        if (!mysql && (SqlDialectHelper.isPGFamily(tgtType) || SqlDialectHelper.isOracleFamily(tgtType))) {
            if (src.getTableComment() != null && !src.getTableComment().isBlank()) {
                sqls.add("COMMENT ON TABLE " + table + " IS '" + SqlDialectHelper.escapeComment(src.getTableComment()) + "';");
            }
            for (TableVO.ColumnVO c : columns(src)) {
                if (c.getColumnComment() != null && !c.getColumnComment().isBlank()) {
                    sqls.add("COMMENT ON COLUMN " + table + "." + SqlDialectHelper.q(c.getColumnName(), tgtType)
                            + " IS '" + SqlDialectHelper.escapeComment(c.getColumnComment()) + "';");
                }
            }
        }
        // indexes() skips primary-key indexes and indexes without columns, so the key is created
        // only through the PRIMARY KEY clause; index names are kept as in the source.
        for (TableVO.IndexVO i : indexes(src)) sqls.add(createIndexSql(i, src.getTableName(), schema, tgtType));
        return sqls;
    }

    private static List<String> alterTableSql(SyncCompareResultVO.TableDiff diff, TableVO src, TableVO tgt,
                                              String schema, String srcType, String tgtType, List<String> warnings) {
        // Steps: drop changed and removed indexes, apply column ADD, DROP and MODIFY in diff
        // order, then create added and changed indexes. A MODIFY index is therefore dropped and
        // recreated from its source definition.
        List<String> sqls = new ArrayList<>();
        String table = qualify(tgt.getTableName(), schema, tgtType);
        Map<String, TableVO.ColumnVO> srcCols = new LinkedHashMap<>();
        for (TableVO.ColumnVO c : columns(src)) srcCols.put(lower(c.getColumnName()), c);
        Map<String, TableVO.ColumnVO> tgtCols = new LinkedHashMap<>();
        for (TableVO.ColumnVO c : columns(tgt)) tgtCols.put(lower(c.getColumnName()), c);

        // 先删除/变更索引，避免索引引用待删除的字段
        for (SyncCompareResultVO.IndexDiff d : diff.getIndexDiffs()) {
            // Both DROP and MODIFY index diffs are dropped here; MODIFY ones are recreated after
            // the column changes.
            if (!ADD.equals(d.getDiffType())) sqls.add(dropIndexSql(d.getIndexName(), tgt.getTableName(), schema, tgtType));
        }
        for (SyncCompareResultVO.ColumnDiff d : diff.getColumnDiffs()) {
            switch (d.getDiffType()) {
                // Lookups succeed because ADD and MODIFY column names come from the source detail
                // and DROP names from the target detail, and both maps are keyed by lower-cased
                // name.
                case ADD -> sqls.add(addColumnSql(table, srcCols.get(lower(d.getColumnName())), srcType, tgtType));
                case DROP -> sqls.add("ALTER TABLE " + table + " DROP COLUMN "
                        + SqlDialectHelper.q(tgtCols.get(lower(d.getColumnName())).getColumnName(), tgtType) + ";");
                default -> {
                    List<String> modify = modifyColumnSql(table, srcCols.get(lower(d.getColumnName())),
                            tgtCols.get(lower(d.getColumnName())), srcType, tgtType);
                    // An empty list means the target dialect gets no generated statement (SQLite,
                    // for example), so the change is reported rather than silently lost.
                    if (modify.isEmpty()) warnings.add(tgtType + " 不支持修改字段，请手动处理: " + d.getColumnName());
                    sqls.addAll(modify);
                }
            }
        }
        Map<String, TableVO.IndexVO> srcIdx = new LinkedHashMap<>();
        for (TableVO.IndexVO i : indexes(src)) srcIdx.put(lower(i.getIndexName()), i);
        for (SyncCompareResultVO.IndexDiff d : diff.getIndexDiffs()) {
            if (!DROP.equals(d.getDiffType())) {
                // The index is rebuilt from the source definition but placed on the target table's
                // name.
                sqls.add(createIndexSql(srcIdx.get(lower(d.getIndexName())), tgt.getTableName(), schema, tgtType));
            }
        }
        return sqls;
    }

    /**
     * Oracle wraps the definition in parentheses, SQL Server uses ADD without COLUMN, and every
     * other dialect uses ADD COLUMN, for example ALTER TABLE t ADD (c NUMBER(10) NOT NULL); on
     * Oracle.
     */
    static String addColumnSql(String table, TableVO.ColumnVO c, String srcType, String tgtType) {
        if (SqlDialectHelper.isOracleFamily(tgtType)) {
            return "ALTER TABLE " + table + " ADD (" + columnDefinition(c, srcType, tgtType) + ");";
        }
        if (isSqlServer(tgtType)) {
            return "ALTER TABLE " + table + " ADD " + columnDefinition(c, srcType, tgtType) + ";";
        }
        return "ALTER TABLE " + table + " ADD COLUMN " + columnDefinition(c, srcType, tgtType) + ";";
    }

    /**
     * The desired state comes from src; tgt supplies the column name to address and its current
     * state, which decides the clauses needed on Oracle and in the generic branch. On MySQL the
     * whole definition is restated with the target's existing comment appended, since MODIFY
     * COLUMN replaces the full definition, including the comment.
     */
    static List<String> modifyColumnSql(String table, TableVO.ColumnVO src, TableVO.ColumnVO tgt,
                                        String srcType, String tgtType) {
        String col = SqlDialectHelper.q(tgt.getColumnName(), tgtType);
        String type = targetColumnType(src, srcType, tgtType);
        // A null nullable flag counts as NOT NULL, the same reading columnDefinition uses.
        boolean notNull = !Boolean.TRUE.equals(src.getNullable());
        String def = defaultSql(src.getDefaultValue(), type, srcType, tgtType);
        if (SqlDialectHelper.isMySQLFamily(tgtType)) {
            String comment = tgt.getColumnComment() != null && !tgt.getColumnComment().isBlank()
                    ? " COMMENT '" + SqlDialectHelper.escapeComment(tgt.getColumnComment()) + "'" : "";
            return List.of("ALTER TABLE " + table + " MODIFY COLUMN " + columnDefinition(src, srcType, tgtType) + comment + ";");
        }
        if (SqlDialectHelper.isOracleFamily(tgtType)) {
            // Oracle 中可空性未变时重复声明会报错，只在变化时带上 NULL / NOT NULL
            String nullability = Objects.equals(src.getNullable(), tgt.getNullable()) ? "" : notNull ? " NOT NULL" : " NULL";
            return List.of("ALTER TABLE " + table + " MODIFY (" + col + " " + type
                    + (def != null ? " DEFAULT " + def : "") + nullability + ");");
        }
        // SQL Server restates type and nullability every time and emits no default change.
        if (isSqlServer(tgtType)) {
            return List.of("ALTER TABLE " + table + " ALTER COLUMN " + col + " " + type + (notNull ? " NOT NULL" : " NULL") + ";");
        }
        if ("SQLITE".equalsIgnoreCase(tgtType)) {
            return List.of();
        }
        // PG family and other dialects: one statement per attribute that actually changed. A PG
        // type change adds a cast of existing values, for example ALTER TABLE t ALTER COLUMN c
        // TYPE bigint USING c::bigint.
        List<String> sqls = new ArrayList<>();
        String prefix = "ALTER TABLE " + table + " ALTER COLUMN " + col;
        if (!sameType(src, tgt, srcType, tgtType)) {
            sqls.add(prefix + " TYPE " + type + (SqlDialectHelper.isPGFamily(tgtType)
                    ? " USING " + col + "::" + type : "") + ";");
        }
        if (!Objects.equals(Boolean.TRUE.equals(src.getNullable()), Boolean.TRUE.equals(tgt.getNullable()))) {
            sqls.add(prefix + (notNull ? " SET NOT NULL;" : " DROP NOT NULL;"));
        }
        // Each side's default is normalized with its own database type; when the source has no
        // default, the result is DROP DEFAULT.
        if (!Objects.equals(normalizeDefault(src.getDefaultValue(), srcType), normalizeDefault(tgt.getDefaultValue(), tgtType))) {
            sqls.add(prefix + (def != null ? " SET DEFAULT " + def + ";" : " DROP DEFAULT;"));
        }
        return sqls;
    }

    /**
     * Columns are quoted in stored order; the index name is not schema-qualified, only the table
     * is.
     */
    static String createIndexSql(TableVO.IndexVO i, String tableName, String schema, String tgtType) {
        String cols = i.getColumnNames().stream().map(c -> SqlDialectHelper.q(c, tgtType)).collect(Collectors.joining(", "));
        return "CREATE " + (Boolean.TRUE.equals(i.getUnique()) ? "UNIQUE " : "") + "INDEX "
                + SqlDialectHelper.q(i.getIndexName(), tgtType) + " ON " + qualify(tableName, schema, tgtType)
                + " (" + cols + ");";
    }

    /**
     * MySQL and SQL Server scope index names to a table (DROP INDEX i ON t); other dialects
     * qualify the index name with the schema, for example DROP INDEX s.i on PG.
     */
    static String dropIndexSql(String indexName, String tableName, String schema, String tgtType) {
        if (SqlDialectHelper.isMySQLFamily(tgtType) || isSqlServer(tgtType)) {
            return "DROP INDEX " + SqlDialectHelper.q(indexName, tgtType) + " ON " + qualify(tableName, schema, tgtType) + ";";
        }
        return "DROP INDEX " + qualify(indexName, schema, tgtType) + ";";
    }

    /** 字段定义：名称 类型 [NOT NULL] [DEFAULT] / 自增 */
    static String columnDefinition(TableVO.ColumnVO c, String srcType, String tgtType) {
        // Auto-increment handling: MySQL always gets NOT NULL AUTO_INCREMENT, SQL Server always
        // gets IDENTITY(1,1) NOT NULL, and PG is handled here only when the mapped type contains
        // SERIAL. Every other case goes to nullabilityAndDefaultSql, with the default suppressed
        // for auto-increment columns.
        String type = targetColumnType(c, srcType, tgtType);
        StringBuilder sb = new StringBuilder(SqlDialectHelper.q(c.getColumnName(), tgtType)).append(' ').append(type);
        boolean autoInc = Boolean.TRUE.equals(c.getAutoIncrement());
        boolean notNull = !Boolean.TRUE.equals(c.getNullable());
        if (autoInc && SqlDialectHelper.isMySQLFamily(tgtType)) {
            sb.append(" NOT NULL AUTO_INCREMENT");
        } else if (autoInc && isSqlServer(tgtType)) {
            sb.append(" IDENTITY(1,1) NOT NULL");
        } else if (autoInc && SqlDialectHelper.isPGFamily(tgtType) && type.toUpperCase(Locale.ROOT).contains("SERIAL")) {
            sb.append(notNull ? " NOT NULL" : "");
        } else {
            sb.append(SqlDialectHelper.nullabilityAndDefaultSql(tgtType, notNull,
                    autoInc ? null : defaultSql(c.getDefaultValue(), type, srcType, tgtType)));
        }
        return sb.toString();
    }

    /** 目标库字段类型：先做跨库类型映射，不带长度时按源字段长度补齐 */
    static String targetColumnType(TableVO.ColumnVO c, String srcType, String tgtType) {
        // A mapped type that already has parentheses is used as is. Otherwise a copy carrying the
        // mapped type is rendered, so the caller's column keeps its source type for later
        // comparison and DDL.
        String mapped = TypeMappingHelper.mapType(c.getDataType(), srcType, tgtType).getTargetType();
        if (mapped.indexOf('(') >= 0) return mapped;
        TableVO.ColumnVO copy = new TableVO.ColumnVO();
        BeanUtils.copyProperties(c, copy);
        copy.setDataType(mapped);
        return SqlDialectHelper.colTypeSql(copy, tgtType);
    }

    /** 源默认值转换为目标字段类型 type 的默认值表达式；无默认值返回 null */
    static String defaultSql(String raw, String type, String srcType, String tgtType) {
        // Quoting is checked on the raw value after cast stripping, because normalizeDefault has
        // already removed the quotes. For example, the PG default 'abc'::character varying becomes
        // value abc, which is quoted, so a PG target gets 'abc'.
        String value = normalizeDefault(raw, srcType);
        if (value == null) return null;
        boolean quoted = isQuoted(stripCast(raw.trim()));
        if (SqlDialectHelper.isPGFamily(tgtType)) {
            // On a PG target, a 0 or 1 default on BOOLEAN becomes FALSE or TRUE; a CURRENT_
            // function call from a non-PG source loses its parentheses, so current_timestamp()
            // becomes current_timestamp.
            if ("BOOLEAN".equalsIgnoreCase(type) && value.matches("[01]")) return "1".equals(value) ? "TRUE" : "FALSE";
            if (quoted) return "'" + value.replace("'", "''") + "'";
            if (!SqlDialectHelper.isPGFamily(srcType) && value.endsWith("()") && value.toUpperCase(Locale.ROOT).startsWith("CURRENT_")) {
                return value.substring(0, value.length() - 2);
            }
            return value;
        }
        // On other targets a quoted number such as '10' stays quoted; unquoted true or false
        // becomes 1 or 0; anything else goes to defaultValueSql.
        if (quoted && value.matches("-?\\d+(\\.\\d+)?")) return "'" + value + "'";
        // PG 布尔默认值在其他库按 1 / 0 表示
        if (!quoted && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
            return value.equalsIgnoreCase("true") ? "1" : "0";
        }
        return SqlDialectHelper.defaultValueSql(value, tgtType);
    }

    /** 默认值归一化：去掉 PG 类型转换和字符串引号，NULL / 序列视为无默认值 */
    static String normalizeDefault(String raw, String dbType) {
        // No default, blank, NULL and sequence defaults all give null. For example,
        // nextval('seq'::regclass) gives null, NULL::character varying gives null, and the SQL
        // Server style ('abc') gives abc, with doubled single quotes collapsed to one.
        if (raw == null) return null;
        String v = stripCast(raw.trim());
        if (v.isEmpty() || v.equalsIgnoreCase("NULL") || v.toLowerCase(Locale.ROOT).startsWith("nextval(")) return null;
        if (isQuoted(v)) return v.substring(1, v.length() - 1).replace("''", "'");
        return v;
    }

    private static String stripCast(String v) {
        // Removes one pair of parentheses around the whole value, then a trailing PG cast with an
        // optional array suffix; for example, 'x'::character varying becomes 'x', and ('abc')
        // becomes 'abc'.
        return v.replaceAll("^\\((.*)\\)$", "$1").replaceAll("::[a-zA-Z_ ]+(\\[\\])?$", "");
    }

    private static boolean isQuoted(String v) {
        // At least two characters are required, so a lone quote is not treated as a quoted value.
        return v.length() >= 2 && v.startsWith("'") && v.endsWith("'");
    }

    // ==================== 对比规则 ====================

    static boolean sameColumn(TableVO.ColumnVO s, TableVO.ColumnVO t, String srcType, String tgtType) {
        // Checks run in order: type, then nullability (null counts as not nullable), then default.
        // Defaults are ignored when either side auto-increments, so generated-value defaults such
        // as sequences never create a difference; comments are never compared.
        if (!sameType(s, t, srcType, tgtType)) return false;
        if (Boolean.TRUE.equals(s.getNullable()) != Boolean.TRUE.equals(t.getNullable())) return false;
        if (Boolean.TRUE.equals(s.getAutoIncrement()) || Boolean.TRUE.equals(t.getAutoIncrement())) return true;
        return Objects.equals(comparableDefault(s.getDefaultValue(), srcType), comparableDefault(t.getDefaultValue(), tgtType));
    }

    private static String comparableDefault(String raw, String dbType) {
        // Both sides are reduced to one canonical upper-case form; for example, 10.50 becomes
        // 10.5, LOCALTIMESTAMP(3) becomes CURRENT_TIMESTAMP, and gen_random_uuid() becomes
        // GEN_RANDOM_UUID.
        String v = normalizeDefault(raw, dbType);
        if (v == null) return null;
        v = v.toUpperCase(Locale.ROOT);
        // 跨库等价写法：0 / 0.00、true / 1、now() / CURRENT_TIMESTAMP(6)
        if (v.matches("-?\\d+(\\.\\d+)?")) return new java.math.BigDecimal(v).stripTrailingZeros().toPlainString();
        if (v.equals("TRUE") || v.equals("FALSE")) return v.equals("TRUE") ? "1" : "0";
        if (v.matches("(NOW|CURRENT_TIMESTAMP|LOCALTIMESTAMP)(\\(\\d*\\))?")) return "CURRENT_TIMESTAMP";
        return v.endsWith("()") ? v.substring(0, v.length() - 2) : v;
    }

    /** 类型对比：同种库比较类型名与长度；跨库先映射到通用类型再比较 */
    static boolean sameType(TableVO.ColumnVO s, TableVO.ColumnVO t, String srcType, String tgtType) {
        // Databases are "the same" only when the type strings match case-insensitively. Across
        // databases, both signatures are first mapped to ANSI; if they differ, the source type is
        // mapped into the target dialect, then to ANSI, and compared with the target's ANSI
        // signature again.
        boolean cross = !srcType.equalsIgnoreCase(tgtType);
        String target = typeSignature(t, tgtType, cross);
        if (typeSignature(s, srcType, cross).equals(target)) return true;
        if (!cross) return false;
        // 源类型按同步规则映射到目标库后再比较（如 timestamptz → DATETIME(6)）
        TableVO.ColumnVO mapped = new TableVO.ColumnVO();
        BeanUtils.copyProperties(s, mapped);
        mapped.setDataType(TypeMappingHelper.mapType(s.getDataType(), srcType, tgtType).getTargetType());
        return typeSignature(mapped, tgtType, true).equals(target);
    }

    private static String typeSignature(TableVO.ColumnVO c, String dbType, boolean toCommon) {
        // A null type counts as empty. Size is appended only when the type has no parentheses and
        // needsSize reports that it takes one, except FLOAT, DOUBLE and REAL; for example, DECIMAL
        // with size 10 and 2 digits gives DECIMAL(10,2), and with 0 digits gives DECIMAL(10).
        String type = c.getDataType() == null ? "" : c.getDataType();
        if (toCommon) {
            type = TypeMappingHelper.mapType(type, dbType, "ANSI").getTargetType();
        }
        String upper = type.toUpperCase(Locale.ROOT);
        if (upper.indexOf('(') < 0 && SqlDialectHelper.needsSize(upper)
                && !upper.equals("FLOAT") && !upper.equals("DOUBLE") && !upper.equals("REAL")) {
            upper += "(" + c.getColumnSize() + (c.getDecimalDigits() != null && c.getDecimalDigits() > 0
                    ? "," + c.getDecimalDigits() : "") + ")";
        }
        return upper;
    }

    private static SyncCompareResultVO.ColumnDiff columnDiff(String type, TableVO.ColumnVO s, TableVO.ColumnVO t,
                                                             String srcType, String tgtType) {
        // Each side's type is rendered in its own dialect; raw defaults and nullable flags are
        // kept as read.
        SyncCompareResultVO.ColumnDiff d = new SyncCompareResultVO.ColumnDiff();
        d.setDiffType(type);
        d.setColumnName(s != null ? s.getColumnName() : t.getColumnName());
        if (s != null) {
            d.setSourceType(SqlDialectHelper.colTypeSql(s, srcType));
            d.setSourceNullable(s.getNullable());
            d.setSourceDefault(s.getDefaultValue());
        }
        if (t != null) {
            d.setTargetType(SqlDialectHelper.colTypeSql(t, tgtType));
            d.setTargetNullable(t.getNullable());
            d.setTargetDefault(t.getDefaultValue());
        }
        return d;
    }

    private static SyncCompareResultVO.IndexDiff indexDiff(String type, TableVO.IndexVO s, TableVO.IndexVO t) {
        // Each side's uniqueness and column list are stored as read, with no lower-casing.
        SyncCompareResultVO.IndexDiff d = new SyncCompareResultVO.IndexDiff();
        d.setDiffType(type);
        d.setIndexName(s != null ? s.getIndexName() : t.getIndexName());
        if (s != null) {
            d.setSourceUnique(s.getUnique());
            d.setSourceColumns(s.getColumnNames());
        }
        if (t != null) {
            d.setTargetUnique(t.getUnique());
            d.setTargetColumns(t.getColumnNames());
        }
        return d;
    }

    // ==================== 工具方法 ====================

    private static List<TableVO.ColumnVO> columns(TableVO t) {
        // A null column list is treated as empty.
        return t.getColumns() == null ? List.of() : t.getColumns();
    }

    /** 参与对比的索引：排除主键索引（主键随字段定义同步） */
    private static List<TableVO.IndexVO> indexes(TableVO t) {
        // Indexes without column names are excluded as well, so createIndexSql never receives an
        // empty column list.
        if (t.getIndices() == null) return List.of();
        return t.getIndices().stream()
                .filter(i -> !Boolean.TRUE.equals(i.getPrimaryKey()) && !"PRIMARY".equalsIgnoreCase(i.getIndexName()))
                .filter(i -> i.getColumnNames() != null && !i.getColumnNames().isEmpty())
                .toList();
    }

    private static List<String> lowerList(List<String> names) {
        // A null list gives an empty list, so two indexes with no column names compare as equal.
        return names == null ? List.of() : names.stream().map(SyncServiceImpl::lower).toList();
    }

    private static Map<String, String> byLower(List<String> names) {
        Map<String, String> m = new LinkedHashMap<>();
        // putIfAbsent keeps the first spelling when names differ only in case.
        for (String n : names) m.putIfAbsent(lower(n), n);
        return m;
    }

    static String lower(String s) {
        // Null maps to an empty string, so every null name shares one key.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    static boolean isSqlServer(String dbType) {
        // Matches the three SQL Server-style type names case-insensitively; null is never SQL
        // Server.
        return dbType != null && Set.of("SQLSERVER", "AZURE_SQL", "AZURE_SYNAPSE").contains(dbType.toUpperCase(Locale.ROOT));
    }

    /** schema 限定表名（PG / Oracle / SQL Server 系） */
    static String qualify(String name, String schema, String dbType) {
        // Schema qualification applies only to the PG, Oracle and SQL Server families with a
        // non-blank schema; MySQL and others get just the quoted name.
        if (schema != null && !schema.isBlank() && (SqlDialectHelper.isPGFamily(dbType)
                || SqlDialectHelper.isOracleFamily(dbType) || isSqlServer(dbType))) {
            return SqlDialectHelper.q(schema, dbType) + "." + SqlDialectHelper.q(name, dbType);
        }
        return SqlDialectHelper.q(name, dbType);
    }

    private static String stripTerminator(String script) {
        // Repeated trailing semicolons are all removed, for example "SELECT 1 ; ;" becomes "SELECT
        // 1"; null becomes empty, which the caller skips.
        String sql = script == null ? "" : script.trim();
        while (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1).trim();
        return sql;
    }

    private String dbType(Long dataSourceId) {
        // Every call reads the data source again; an unknown id throws BusinessException.
        DataSource ds = dataSourceMapper.selectById(dataSourceId);
        if (ds == null) throw new BusinessException("数据源不存在: " + dataSourceId);
        return ds.getDbType();
    }

    /** 取数据源连接：复制配置并解密口令后从连接池获取 JdbcTemplate */
    static JdbcTemplate jdbcTemplate(DataSource config, DataSourcePasswordCrypto crypto, String databaseName) {
        // The decrypted password is set on a copy, leaving the mapper's entity as read. Any
        // failure to obtain the template is rethrown as BusinessException carrying only the
        // message.
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(config, copy);
        copy.setPassword(crypto.decryptIfPresent(config.getPassword()));
        try {
            return DynamicDataSource.getJdbcTemplate(copy, databaseName);
        } catch (Exception e) {
            throw new BusinessException("获取连接失败: " + e.getMessage());
        }
    }
}
