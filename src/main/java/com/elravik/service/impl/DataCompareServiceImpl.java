/*
 * Compares table data between two data sources and turns chosen differences into SQL for the
 * target. compareData and compareMultipleTables resolve both sides with side(), pick key columns,
 * and page each table into ordered row maps with fetchAll. diffRows then pairs those rows by a
 * canonical key string. compareRows does the same for a caller-given list of key values through
 * fetchByKey. generateDataSyncScripts renames the caller's selected diffs to target column
 * spelling, restores binary values and builds INSERT, UPDATE or DELETE text with literal().
 * Progress of multi-table runs is kept in progressMap, which is shared across calls and read by
 * getProgress.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.common.SqlDialectHelper;
import com.elravik.dto.DataCompareDTO;
import com.elravik.dto.DataCompareRowsDTO;
import com.elravik.dto.DataCompareScriptDTO;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataCompareService;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.MetadataService;
import com.elravik.vo.CompareProgressVO;
import com.elravik.vo.DataCompareResultVO;
import com.elravik.vo.MultiTableDataCompareResultVO;
import com.elravik.vo.SyncScriptResultVO;
import com.elravik.vo.TableVO;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 数据比对服务实现
 * 按主键（无主键时按全部字段）逐行比对两侧表数据，并生成目标库方言的修复脚本
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DataCompareServiceImpl implements DataCompareService {

    /**
     * buildScript matches these values after upper-casing the incoming type.
     */
    static final String ADDED = "ADDED", DELETED = "DELETED", MODIFIED = "MODIFIED";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final MetadataService metadataService;
    private final DataSourceMapper dataSourceMapper;
    private final DataSourcePasswordCrypto passwordCrypto;

    /** 比对进度（只保留最近的任务） */
    private final Map<String, CompareProgressVO> progressMap = Collections.synchronizedMap(
            new LinkedHashMap<>() {
                // Entries stay in insertion order, so the task put in earliest is evicted once the
                // map holds more than 200 tasks.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CompareProgressVO> eldest) {
                    return size() > 200;
                }
            });

    @Override
    public DataCompareResultVO compareData(DataCompareDTO dto) throws SQLException {
        // A blank name is rejected here, and a single-table compare records no progress.
        if (dto.getTableName() == null || dto.getTableName().isBlank()) {
            throw new BusinessException("请指定表名");
        }
        return compareTable(dto, dto.getTableName(), null);
    }

    @Override
    public MultiTableDataCompareResultVO compareMultipleTables(DataCompareDTO dto) throws SQLException {
        if (dto.getTableNames() == null || dto.getTableNames().isEmpty()) {
            throw new BusinessException("请选择要比对的表");
        }
        CompareProgressVO progress = new CompareProgressVO();
        // A caller-supplied id lets the client poll getProgress while this call is still running.
        // Without one, the first 8 characters of a random UUID are used, and reusing an id
        // replaces the earlier entry.
        progress.setTaskId(dto.getTaskId() != null && !dto.getTaskId().isBlank()
                ? dto.getTaskId() : UUID.randomUUID().toString().substring(0, 8));
        progress.setStatus("RUNNING");
        progressMap.put(progress.getTaskId(), progress);

        List<DataCompareResultVO> results = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // A failing table is recorded as "table: message" and the loop continues with the next
        // one.
        for (String table : dto.getTableNames()) {
            progress.setCurrentTable(table);
            try {
                results.add(compareTable(dto, table, progress));
            } catch (Exception e) {
                errors.add(table + ": " + e.getMessage());
            }
        }
        progress.setCurrentTable(null);
        // FAILED is set only when no table succeeded; a partial failure is still COMPLETED and its
        // errors are listed.
        progress.setStatus(results.isEmpty() ? "FAILED" : "COMPLETED");

        MultiTableDataCompareResultVO result = new MultiTableDataCompareResultVO();
        result.setTaskId(progress.getTaskId());
        result.setResults(results);
        result.setErrors(errors);
        return result;
    }

    @Override
    public CompareProgressVO getProgress(String taskId) {
        return progressMap.get(taskId);
    }

    private DataCompareResultVO compareTable(DataCompareDTO dto, String table, CompareProgressVO progress) throws SQLException {
        Side src = side(dto.getSourceDataSourceId(), dto.getSourceDatabaseName(), dto.getSourceSchemaName(), table);
        Side tgt = side(dto.getTargetDataSourceId(), dto.getTargetDatabaseName(), dto.getTargetSchemaName(), table);
        DataCompareResultVO result = newResult(src, tgt, table);

        // Keys are the source primary-key columns that also exist in the target. With none, or
        // with useAllColumnsAsKey, every common column becomes the key. Because key and compared
        // columns are then the same, a changed row cannot be MODIFIED and instead shows up as one
        // ADDED plus one DELETED row.
        List<String> columns = commonColumns(src, tgt);
        List<String> keys = src.meta.getColumns().stream()
                .filter(c -> Boolean.TRUE.equals(c.getPrimaryKey()) && columns.contains(c.getColumnName()))
                .map(TableVO.ColumnVO::getColumnName).collect(Collectors.toList());
        boolean hasKey = !keys.isEmpty() && !Boolean.TRUE.equals(dto.getUseAllColumnsAsKey());
        if (!hasKey) keys = new ArrayList<>(columns);
        result.setHasPrimaryKey(hasKey);
        result.setPrimaryKeyColumns(keys);

        result.setSourceRowCount(count(src));
        result.setTargetRowCount(count(tgt));
        // Batch size defaults to 1000, and a null maxRows means no row limit.
        int batchSize = dto.getBatchSize() == null || dto.getBatchSize() <= 0 ? 1000 : dto.getBatchSize();
        Integer maxRows = dto.getMaxRows() != null && dto.getMaxRows() > 0 ? dto.getMaxRows() : null;
        // For example, maxRows 500 with 800 source rows marks the result truncated even if the
        // target has only 300 rows.
        result.setTruncated(maxRows != null && (result.getSourceRowCount() > maxRows || result.getTargetRowCount() > maxRows));

        // Only source rows advance processedRows, so progress reflects the source table alone.
        List<Map<String, Object>> srcRows = fetchAll(src, columns, keys, batchSize, maxRows, progress);
        List<Map<String, Object>> tgtRows = fetchAll(tgt, columns, keys, batchSize, maxRows, null);
        diffRows(result, srcRows, tgtRows, keys, columns);
        return result;
    }

    /**
     * Here the caller names the key columns, which are matched case-insensitively against the
     * common columns, and an unknown key name is an error.
     */
    @Override
    public DataCompareResultVO compareRows(DataCompareRowsDTO dto) throws SQLException {
        Side src = side(dto.getSourceDataSourceId(), dto.getSourceDatabaseName(), dto.getSourceSchemaName(), dto.getTableName());
        Side tgt = side(dto.getTargetDataSourceId(), dto.getTargetDatabaseName(), dto.getTargetSchemaName(), dto.getTableName());
        DataCompareResultVO result = newResult(src, tgt, dto.getTableName());
        List<String> columns = commonColumns(src, tgt);
        List<String> keys = new ArrayList<>();
        for (String k : dto.getKeyColumns()) {
            String name = findIgnoreCase(columns, k);
            if (name == null) throw new BusinessException("定位字段不存在: " + k);
            keys.add(name);
        }
        List<String> compareColumns = columns;
        if (dto.getCompareColumns() != null && !dto.getCompareColumns().isEmpty()) {
            // Unknown compare column names are silently dropped. If all of them are dropped, every
            // matched row counts as unchanged.
            compareColumns = dto.getCompareColumns().stream().map(c -> findIgnoreCase(columns, c))
                    .filter(c -> c != null).collect(Collectors.toList());
        }
        result.setHasPrimaryKey(true);
        result.setPrimaryKeyColumns(keys);

        List<Map<String, Object>> srcRows = new ArrayList<>();
        List<Map<String, Object>> tgtRows = new ArrayList<>();
        // Key values are read from each map case-insensitively, and each map costs one query per
        // side. A missing value binds null, and "= ?" never matches null in SQL. The same key
        // given twice fetches its rows twice.
        for (Map<String, Object> key : dto.getKeys()) {
            List<Object> args = new ArrayList<>();
            for (String k : keys) args.add(valueIgnoreCase(key, k));
            srcRows.addAll(fetchByKey(src, columns, keys, args));
            tgtRows.addAll(fetchByKey(tgt, columns, keys, args));
        }
        result.setSourceRowCount(srcRows.size());
        result.setTargetRowCount(tgtRows.size());
        diffRows(result, srcRows, tgtRows, keys, compareColumns);
        return result;
    }

    @Override
    public SyncScriptResultVO generateDataSyncScripts(DataCompareScriptDTO dto) throws SQLException {
        // The script is written in the target's dialect because it runs on the target table.
        DataSource target = config(dto.getTargetDataSourceId());
        String dbType = target.getDbType();
        String table = SyncServiceImpl.qualify(dto.getTableName(), dto.getTargetSchemaName(), dbType);
        List<String> scripts = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // 二进制列的值经 JSON 往返后是 Base64 文本，按目标列类型还原为字节
        TableVO meta = metadataService.getTableDetail(dto.getTargetDataSourceId(), dto.getTargetDatabaseName(),
                dto.getTargetSchemaName(), dto.getTableName());
        // A column counts as binary when its type name contains one of those words, for example
        // varbinary, longblob or bytea.
        List<String> binaryColumns = meta == null || meta.getColumns() == null ? List.of() : meta.getColumns().stream()
                .filter(c -> c.getDataType() != null && c.getDataType().toLowerCase(Locale.ROOT).matches(".*(binary|blob|bytea|raw|image).*"))
                .map(c -> c.getColumnName().toLowerCase(Locale.ROOT)).toList();
        // 脚本在目标表上执行，字段名按目标表的写法（两侧字段名可能只差大小写）
        Map<String, String> targetNames = meta == null || meta.getColumns() == null ? Map.of() : meta.getColumns().stream()
                .collect(Collectors.toMap(c -> c.getColumnName().toLowerCase(Locale.ROOT), TableVO.ColumnVO::getColumnName, (a, b) -> a));
        for (DataCompareScriptDTO.SelectedDiff diff : dto.getSelectedDiffs()) {
            // Key names are renamed as well, so WHERE clauses use the target spelling, and names
            // the target lacks keep their original spelling.
            diff.setPkValues(targetNamed(diff.getPkValues(), targetNames));
            diff.setSourceValues(targetNamed(diff.getSourceValues(), targetNames));
            if (diff.getSourceValues() != null) {
                // Only String values in binary columns are decoded, and text that is not valid
                // Base64 makes the decoder throw.
                diff.getSourceValues().replaceAll((c, v) -> v instanceof String text
                        && binaryColumns.contains(c.toLowerCase(Locale.ROOT)) ? Base64.getDecoder().decode(text) : v);
            }
            String sql = buildScript(diff, table, dbType);
            // A diff that cannot be scripted adds a warning and does not stop the remaining diffs.
            if (sql == null) {
                warnings.add("无法生成脚本: " + diff.getDiffType() + " " + diff.getPkValues());
            } else {
                scripts.add(sql);
            }
        }
        SyncScriptResultVO result = new SyncScriptResultVO();
        result.setTargetDbType(dbType);
        result.setScripts(scripts);
        result.setWarnings(warnings);
        return result;
    }

    /**
     * Returns a new insertion-ordered map, so the caller's map keeps its keys and column order is
     * preserved.
     */
    private static Map<String, Object> targetNamed(Map<String, Object> values, Map<String, String> targetNames) {
        if (values == null) return null;
        Map<String, Object> named = new LinkedHashMap<>();
        values.forEach((c, v) -> named.put(targetNames.getOrDefault(c.toLowerCase(Locale.ROOT), c), v));
        return named;
    }

    /** 源独有行 INSERT，差异行 UPDATE（按定位字段），目标独有行 DELETE */
    static String buildScript(DataCompareScriptDTO.SelectedDiff diff, String table, String dbType) {
        // Upper-casing lets "added" match, while a null type becomes "" and falls to the default
        // branch.
        String type = diff.getDiffType() == null ? "" : diff.getDiffType().toUpperCase(Locale.ROOT);
        Map<String, Object> pk = diff.getPkValues() == null ? Map.of() : diff.getPkValues();
        Map<String, Object> values = diff.getSourceValues() == null ? Map.of() : diff.getSourceValues();
        switch (type) {
            case ADDED -> {
                // The column list and the VALUES list iterate the same map, so their positions
                // line up.
                if (values.isEmpty()) return null;
                return "INSERT INTO " + table + " ("
                        + values.keySet().stream().map(c -> SqlDialectHelper.q(c, dbType)).collect(Collectors.joining(", "))
                        + ") VALUES ("
                        + values.values().stream().map(v -> literal(v, dbType)).collect(Collectors.joining(", ")) + ");";
            }
            case MODIFIED -> {
                // Key columns are left out of SET, matched case-insensitively. For example, pk
                // {id=1} with values {ID=1, name=a} gives SET name = 'a' WHERE id = 1, with the
                // names quoted by the dialect helper.
                String set = values.entrySet().stream()
                        .filter(e -> pk.keySet().stream().noneMatch(k -> k.equalsIgnoreCase(e.getKey())))
                        .map(e -> SqlDialectHelper.q(e.getKey(), dbType) + " = " + literal(e.getValue(), dbType))
                        .collect(Collectors.joining(", "));
                // Returning null here means no UPDATE is ever produced without a SET list or a
                // WHERE clause.
                if (set.isEmpty() || pk.isEmpty()) return null;
                return "UPDATE " + table + " SET " + set + " WHERE " + where(pk, dbType) + ";";
            }
            case DELETED -> {
                // A DELETE without key values would clear the table, so none is produced.
                if (pk.isEmpty()) return null;
                return "DELETE FROM " + table + " WHERE " + where(pk, dbType) + ";";
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * A null key value becomes IS NULL, because "= NULL" never matches a row.
     */
    private static String where(Map<String, Object> pk, String dbType) {
        return pk.entrySet().stream()
                .map(e -> SqlDialectHelper.q(e.getKey(), dbType)
                        + (e.getValue() == null ? " IS NULL" : " = " + literal(e.getValue(), dbType)))
                .collect(Collectors.joining(" AND "));
    }

    /** 值转 SQL 字面量（目标库方言） */
    static String literal(Object v, String dbType) {
        // Booleans become TRUE/FALSE for the PG family and 1/0 elsewhere.
        if (v == null) return "NULL";
        if (v instanceof Boolean b) {
            return SqlDialectHelper.isPGFamily(dbType) ? (b ? "TRUE" : "FALSE") : (b ? "1" : "0");
        }
        // toPlainString avoids exponent form, so 1E+3 is written as 1000.
        if (v instanceof BigDecimal d) return d.toPlainString();
        if (v instanceof Number) return v.toString();
        if (v instanceof byte[] bytes) return binaryLiteral(bytes, dbType);
        String s = v.toString();
        // Single quotes are doubled, so O'Brien becomes 'O''Brien'. MySQL-family targets also get
        // backslashes doubled, because MySQL treats a backslash as an escape inside string
        // literals by default.
        s = s.replace("'", "''");
        if (SqlDialectHelper.isMySQLFamily(dbType)) s = s.replace("\\", "\\\\");
        return "'" + s + "'";
    }

    /** 二进制值转目标库方言的十六进制字面量 */
    private static String binaryLiteral(byte[] bytes, String dbType) {
        // For bytes 0A FF the hex is 0AFF, which is written as decode('0AFF', 'hex') for PG,
        // HEXTORAW('0AFF') for Oracle, 0x0AFF for SQL Server and X'0AFF' otherwise.
        String hex = HexFormat.of().withUpperCase().formatHex(bytes);
        if (SqlDialectHelper.isPGFamily(dbType)) return "decode('" + hex + "', 'hex')";
        if (SqlDialectHelper.isOracleFamily(dbType)) return "HEXTORAW('" + hex + "')";
        if (SyncServiceImpl.isSqlServer(dbType)) return "0x" + hex;
        return "X'" + hex + "'";
    }

    // ==================== 行比对 ====================

    /** 按定位字段配对两侧行：源独有 ADDED，目标独有 DELETED，值不同 MODIFIED */
    static void diffRows(DataCompareResultVO result, List<Map<String, Object>> srcRows, List<Map<String, Object>> tgtRows,
                         List<String> keys, List<String> compareColumns) {
        // Target rows are grouped in lists, so duplicate keys on both sides pair up one to one.
        Map<String, List<Map<String, Object>>> targetByKey = new LinkedHashMap<>();
        for (Map<String, Object> row : tgtRows) targetByKey.computeIfAbsent(rowKey(row, keys), k -> new ArrayList<>()).add(row);

        DataCompareResultVO.RowDiffSummary summary = new DataCompareResultVO.RowDiffSummary();
        List<DataCompareResultVO.RowDiff> diffs = new ArrayList<>();
        for (Map<String, Object> s : srcRows) {
            List<Map<String, Object>> matches = targetByKey.get(rowKey(s, keys));
            if (matches == null || matches.isEmpty()) {
                DataCompareResultVO.RowDiff d = rowDiff(ADDED, s, keys);
                d.setSourceValues(s);
                diffs.add(d);
                summary.setAddedRows(summary.getAddedRows() + 1);
                continue;
            }
            // Removing the match consumes it, so whatever is left afterwards is target-only.
            Map<String, Object> t = matches.remove(0);
            List<String> changed = new ArrayList<>();
            for (String c : compareColumns) {
                // Values are compared through canonical(), so 1.50 and 1.5, or true and 1, count
                // as equal.
                if (!canonical(s.get(c)).equals(canonical(t.get(c)))) changed.add(c);
            }
            if (changed.isEmpty()) {
                summary.setUnchangedRows(summary.getUnchangedRows() + 1);
            } else {
                DataCompareResultVO.RowDiff d = rowDiff(MODIFIED, s, keys);
                d.setSourceValues(s);
                d.setTargetValues(t);
                d.setDiffColumns(changed);
                diffs.add(d);
                summary.setModifiedRows(summary.getModifiedRows() + 1);
            }
        }
        // The leftover target rows become DELETED, in the order their keys first appeared.
        for (List<Map<String, Object>> rest : targetByKey.values()) {
            for (Map<String, Object> t : rest) {
                DataCompareResultVO.RowDiff d = rowDiff(DELETED, t, keys);
                d.setTargetValues(t);
                diffs.add(d);
                summary.setDeletedRows(summary.getDeletedRows() + 1);
            }
        }
        result.setSummary(summary);
        result.setDiffs(diffs);
    }

    private static DataCompareResultVO.RowDiff rowDiff(String type, Map<String, Object> row, List<String> keys) {
        DataCompareResultVO.RowDiff d = new DataCompareResultVO.RowDiff();
        d.setDiffType(type);
        Map<String, Object> pk = new LinkedHashMap<>();
        // The key map uses the key column names as they appear in the row maps.
        for (String k : keys) pk.put(k, row.get(k));
        d.setPkValues(pk);
        d.setRowData(row);
        return d;
    }

    /**
     * Each value is prefixed with its length and a colon, so the boundary between key parts is
     * unambiguous even when a value contains those characters.
     */
    private static String rowKey(Map<String, Object> row, List<String> keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            String v = canonical(row.get(k));
            sb.append(v.length()).append(':').append(v);
        }
        return sb.toString();
    }

    /** 比对用的规范值：数字去尾零、布尔按 1/0，使不同库的同值相等 */
    static String canonical(Object v) {
        // null maps to "NULL", while the string "NULL" becomes "S:NULL", so the two stay distinct.
        // Numbers and booleans share the "N:" prefix, so true equals 1, while the string "1"
        // becomes "S:1" and does not equal the number.
        if (v == null) return "NULL";
        if (v instanceof Boolean b) return "N:" + (b ? "1" : "0");
        if (v instanceof Number n) {
            try {
                // Values such as NaN or Infinity are not valid BigDecimal text and fall back to
                // their own toString.
                return "N:" + new BigDecimal(n.toString()).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                return "N:" + n;
            }
        }
        if (v instanceof byte[] bytes) return "B:" + Base64.getEncoder().encodeToString(bytes);
        return "S:" + v;
    }

    /** JDBC 值转为可展示、可回传生成脚本的值（日期时间统一为文本） */
    static Object displayValue(Object v) throws SQLException {
        // Dates and times become text so they survive the JSON round trip and compare as strings
        // across databases. Blob and Clob contents are read fully, and toIntExact throws if their
        // length exceeds the int range.
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof byte[]) return v;
        if (v instanceof Timestamp ts) return dateTime(ts.toLocalDateTime());
        if (v instanceof LocalDateTime ldt) return dateTime(ldt);
        if (v instanceof java.sql.Date d) return d.toLocalDate().toString();
        if (v instanceof Time t) return t.toLocalTime().toString();
        if (v instanceof Blob blob) return blob.getBytes(1L, Math.toIntExact(blob.length()));
        if (v instanceof Clob clob) return clob.getSubString(1L, Math.toIntExact(clob.length()));
        return v.toString();
    }

    /** yyyy-MM-dd HH:mm:ss，有小数秒时追加（去掉末尾的 0） */
    private static String dateTime(LocalDateTime t) {
        // For example, 120000000 nanoseconds is written as ".12" after the seconds.
        String text = DATE_TIME.format(t);
        if (t.getNano() == 0) return text;
        return text + "." + String.format("%09d", t.getNano()).replaceAll("0+$", "");
    }

    // ==================== 取数 ====================

    private record Side(String dbType, JdbcTemplate jdbc, String table, TableVO meta, Map<String, String> columnNames) {}

    /**
     * The result bundles a JdbcTemplate for the given database, the qualified table name and a map
     * from lower-case to actual column names.
     */
    private Side side(Long dataSourceId, String databaseName, String schemaName, String table) throws SQLException {
        DataSource config = config(dataSourceId);
        TableVO meta = metadataService.getTableDetail(dataSourceId, databaseName, schemaName, table);
        if (meta == null || meta.getColumns() == null || meta.getColumns().isEmpty()) {
            throw new BusinessException("表不存在或没有字段: " + table);
        }
        Map<String, String> names = new LinkedHashMap<>();
        for (TableVO.ColumnVO c : meta.getColumns()) names.put(c.getColumnName().toLowerCase(Locale.ROOT), c.getColumnName());
        String dbType = config.getDbType();
        // For Oracle-family sources with no schema given, the database name is used as the schema.
        String schema = schemaName != null && !schemaName.isBlank() ? schemaName
                : SqlDialectHelper.isOracleFamily(dbType) ? databaseName : null;
        JdbcTemplate jdbc = SyncServiceImpl.jdbcTemplate(config, passwordCrypto, databaseName);
        return new Side(dbType, jdbc, SyncServiceImpl.qualify(meta.getTableName(), schema, dbType), meta, names);
    }

    private DataSource config(Long dataSourceId) {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) throw new BusinessException("数据源不存在: " + dataSourceId);
        return config;
    }

    /**
     * The column lists come from the two sides' metadata in declared order, not from the common
     * columns alone.
     */
    private static DataCompareResultVO newResult(Side src, Side tgt, String table) {
        DataCompareResultVO result = new DataCompareResultVO();
        result.setSourceDbType(src.dbType);
        result.setTargetDbType(tgt.dbType);
        result.setTableName(table);
        result.setSourceColumns(new ArrayList<>(src.columnNames.values()));
        result.setTargetColumns(new ArrayList<>(tgt.columnNames.values()));
        return result;
    }

    /** 两侧都有的字段（按源表字段名与顺序） */
    private static List<String> commonColumns(Side src, Side tgt) {
        // Columns match case-insensitively but keep the source spelling, so source UserId and
        // target userid give UserId.
        List<String> columns = src.columnNames.values().stream()
                .filter(c -> tgt.columnNames.containsKey(c.toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        if (columns.isEmpty()) throw new BusinessException("源表与目标表没有同名字段");
        return columns;
    }

    private static long count(Side side) {
        // A null count result is read as 0.
        Long n = side.jdbc.queryForObject("SELECT COUNT(*) FROM " + side.table, Long.class);
        return n == null ? 0 : n;
    }

    private static List<Map<String, Object>> fetchAll(Side side, List<String> columns, List<String> keys,
                                                      int batchSize, Integer maxRows, CompareProgressVO progress) {
        // Ordering by the key columns keeps paging stable between queries.
        String select = "SELECT " + columnList(side, columns) + " FROM " + side.table + " ORDER BY "
                + keys.stream().map(k -> quoted(side, k)).collect(Collectors.joining(", "));
        List<Map<String, Object>> rows = new ArrayList<>();
        int offset = 0;
        while (maxRows == null || rows.size() < maxRows) {
            // With batch 1000 and maxRows 2500, the limits are 1000, 1000 and then 500, after
            // which the loop ends.
            int limit = maxRows == null ? batchSize : Math.min(batchSize, maxRows - rows.size());
            List<Map<String, Object>> batch = side.jdbc.query(page(select, side.dbType, offset, limit),
                    (rs, i) -> toRow(rs, columns));
            rows.addAll(batch);
            if (progress != null) progress.setProcessedRows(progress.getProcessedRows() + batch.size());
            // A short batch means the table is exhausted. When the row count is an exact multiple
            // of the limit, one final empty query ends the loop.
            if (batch.size() < limit) break;
            offset += batch.size();
        }
        return rows;
    }

    private static List<Map<String, Object>> fetchByKey(Side side, List<String> columns, List<String> keys, List<Object> args) {
        // Key values are bound as parameters rather than inlined.
        String sql = "SELECT " + columnList(side, columns) + " FROM " + side.table + " WHERE "
                + keys.stream().map(k -> quoted(side, k) + " = ?").collect(Collectors.joining(" AND "));
        return side.jdbc.query(sql, (rs, i) -> toRow(rs, columns), args.toArray());
    }

    private static Map<String, Object> toRow(java.sql.ResultSet rs, List<String> columns) throws SQLException {
        Map<String, Object> row = new LinkedHashMap<>();
        // Result-set positions follow the same order as columnList, so index i+1 is column i.
        for (int i = 0; i < columns.size(); i++) row.put(columns.get(i), displayValue(rs.getObject(i + 1)));
        return row;
    }

    private static String columnList(Side side, List<String> columns) {
        return columns.stream().map(c -> quoted(side, c)).collect(Collectors.joining(", "));
    }

    private static String quoted(Side side, String sourceColumn) {
        // Source column names are turned into this side's spelling through the lower-case map,
        // which works because callers pass only common columns.
        return SqlDialectHelper.q(side.columnNames.get(sourceColumn.toLowerCase(Locale.ROOT)), side.dbType);
    }

    /** 分页：Oracle 用 ROWNUM，SQL Server 用 OFFSET/FETCH，其余 LIMIT/OFFSET */
    static String page(String sql, String dbType, int offset, int limit) {
        if (SqlDialectHelper.isOracleFamily(dbType)) {
            // With offset 1000 and limit 1000 this keeps rows 1001 to 2000, through ROWNUM <= 2000
            // and rn_ > 1000.
            return "SELECT * FROM (SELECT t_.*, ROWNUM rn_ FROM (" + sql + ") t_ WHERE ROWNUM <= " + (offset + limit)
                    + ") WHERE rn_ > " + offset;
        }
        if (SyncServiceImpl.isSqlServer(dbType) || "DB2".equalsIgnoreCase(dbType)) {
            // OFFSET/FETCH needs the ORDER BY that fetchAll always adds.
            return sql + " OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
        }
        return sql + " LIMIT " + limit + " OFFSET " + offset;
    }

    /**
     * Returns the stored spelling of the first case-insensitive match, or null when there is none.
     */
    private static String findIgnoreCase(List<String> names, String name) {
        for (String n : names) if (n.equalsIgnoreCase(name)) return n;
        return null;
    }

    /**
     * Returns the first entry whose key matches case-insensitively, or null when none matches.
     */
    private static Object valueIgnoreCase(Map<String, Object> map, String key) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
        }
        return null;
    }
}
