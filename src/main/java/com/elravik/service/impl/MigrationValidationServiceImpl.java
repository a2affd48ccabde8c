/*
 * Checks whether tables copied between two stored data sources still match. It loads both
 * connection configs, decrypts each password into a copy, and builds one JdbcTemplate per side.
 * Each table is first screened by row count. If the counts agree, its rows are read as
 * order-independent canonical strings, sorted and compared, either in full or as a deterministic
 * sample. Table and column names are checked against a strict pattern and quoted for each dialect
 * before being concatenated into SQL. A failing table is recorded as inconsistent and the
 * remaining tables are still checked.
 */
package com.elravik.service.impl;

import com.elravik.config.DynamicDataSource;
import com.elravik.dto.MigrationValidationDTO;
import com.elravik.entity.DataSource;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.DataSourceService;
import com.elravik.service.MigrationValidationService;
import com.elravik.vo.MigrationValidationResultVO;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 迁移一致性校验服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationValidationServiceImpl implements MigrationValidationService {

    /**
     * Caps the rows compared per table, and only applies when sampling. Example: 1,000,000 rows at
     * rate 0.05 requests 50,000 rows, which is cut to 10,000.
     */
    private static final int MAX_SAMPLE_ROWS = 10_000;
    /**
     * Matches one name part without dots: a letter or underscore, then letters, digits,
     * underscore, $ or #. No part can contain a backtick, bracket, double quote, dot or space, so
     * wrapping it in delimiters never needs escaping.
     */
    private static final Pattern IDENTIFIER_SEGMENT =
            Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_$#]*");

    /**
     * Looks up stored connection configs by id; the crypto service below turns their stored
     * passwords into usable ones.
     */
    private final DataSourceService dataSourceService;
    private final DataSourcePasswordCrypto passwordCrypto;

    @Override
    public MigrationValidationResultVO validate(MigrationValidationDTO dto) {
        if (dto == null || dto.getTables() == null) {
            throw new IllegalArgumentException("校验请求和表列表不能为空");
        }
        // The rate is checked before any database access; null means a full comparison.
        double samplingRate = normalizeSamplingRate(dto.getSamplingRate());

        log.info("开始迁移一致性校验: {} 张表", dto.getTables().size());

        try {
            // 获取源和目标数据源原始配置(用于获取dbType)
            DataSource sourceDs = dataSourceService.getById(dto.getSourceConnectionId());
            DataSource targetDs = dataSourceService.getById(dto.getTargetConnectionId());
            // Missing configs raise IllegalArgumentException, which the catch below rethrows as is
            // instead of wrapping it.
            if (sourceDs == null) throw new IllegalArgumentException("源数据源不存在: " + dto.getSourceConnectionId());
            if (targetDs == null) throw new IllegalArgumentException("目标数据源不存在: " + dto.getTargetConnectionId());

            // 创建解密密码的副本,用于JDBC连接
            DataSource sourceDsCopy = new DataSource();
            // The decrypted password is set on a separate object, so the entity returned by
            // getById keeps its stored value.
            BeanUtils.copyProperties(sourceDs, sourceDsCopy);
            sourceDsCopy.setPassword(passwordCrypto.decryptIfPresent(sourceDs.getPassword()));

            DataSource targetDsCopy = new DataSource();
            BeanUtils.copyProperties(targetDs, targetDsCopy);
            targetDsCopy.setPassword(passwordCrypto.decryptIfPresent(targetDs.getPassword()));

            JdbcTemplate sourceJdbc = DynamicDataSource.getJdbcTemplate(
                    sourceDsCopy, dto.getSourceDatabase());
            JdbcTemplate targetJdbc = DynamicDataSource.getJdbcTemplate(
                    targetDsCopy, dto.getTargetDatabase());

            // 逐表校验(使用数据源配置的dbType生成对应方言的SQL)
            List<MigrationValidationResultVO.TableValidationResult> tableResults = new ArrayList<>();
            int consistentCount = 0;
            int inconsistentCount = 0;

            // Every entry is checked, duplicates included, so consistent plus inconsistent always
            // equals the list size reported as totalTables.
            for (String tableName : dto.getTables()) {
                try {
                    MigrationValidationResultVO.TableValidationResult result =
                            validateTable(sourceJdbc, targetJdbc,
                                    sourceDs.getDbType(), targetDs.getDbType(), tableName,
                                    samplingRate, dto.getPrimaryKeyColumns());
                    tableResults.add(result);
                    // A null consistent flag counts as inconsistent.
                    if (Boolean.TRUE.equals(result.getConsistent())) {
                        consistentCount++;
                    } else {
                        inconsistentCount++;
                    }
                } catch (Exception e) {
                    // Errors here include bad table or key names and SQL failures. The table is
                    // reported with no row counts, and the loop moves on.
                    log.error("校验表 {} 失败: {}", tableName, e.getMessage(), e);
                    tableResults.add(MigrationValidationResultVO.TableValidationResult.builder()
                            .tableName(tableName)
                            .consistent(false)
                            .diffSummary("校验失败: " + e.getMessage())
                            .build());
                    inconsistentCount++;
                }
            }

            return MigrationValidationResultVO.builder()
                    .totalTables(dto.getTables().size())
                    .consistentTables(consistentCount)
                    .inconsistentTables(inconsistentCount)
                    .tableResults(tableResults)
                    .build();

        } catch (IllegalArgumentException e) {
            // Only setup failures reach this point, because per-table errors are caught inside the
            // loop; everything other than argument errors is wrapped.
            throw e;
        } catch (Exception e) {
            log.error("迁移一致性校验失败", e);
            throw new RuntimeException("校验失败: " + e.getMessage(), e);
        }
    }

    /**
     * 校验单张表的一致性
     */
    private MigrationValidationResultVO.TableValidationResult validateTable(
            JdbcTemplate sourceJdbc, JdbcTemplate targetJdbc,
            String sourceDbType, String targetDbType,
            String tableName, double samplingRate, List<String> primaryKeyColumns) {
        // 1. 先比较行数(快速筛查)
        String sourceCountSql = buildCountSql(sourceDbType, tableName);
        String targetCountSql = buildCountSql(targetDbType, tableName);

        Long sourceCountValue = sourceJdbc.queryForObject(sourceCountSql, Long.class);
        Long targetCountValue = targetJdbc.queryForObject(targetCountSql, Long.class);
        // A null count is treated as an empty table.
        long sourceCount = sourceCountValue == null ? 0 : sourceCountValue;
        long targetCount = targetCountValue == null ? 0 : targetCountValue;

        // A positive value means the target has extra rows. Example: source 100 and target 97 give
        // -3, which %+d prints as -3.
        long rowCountDiff = targetCount - sourceCount;
        // A count mismatch returns at once, without reading any row content.
        if (rowCountDiff != 0) {
            return MigrationValidationResultVO.TableValidationResult.builder()
                    .tableName(tableName)
                    .consistent(false)
                    .sourceRowCount(sourceCount)
                    .targetRowCount(targetCount)
                    .rowCountDiff(rowCountDiff)
                    .diffSummary(String.format("行数不一致: 源 %d 行, 目标 %d 行, 差异 %+d 行",
                            sourceCount, targetCount, rowCountDiff))
                    .build();
        }

        boolean sampled = samplingRate < 1.0d;
        // Integer.MAX_VALUE serves as "no limit" both here and in queryCanonicalRows.
        int sampleLimit = sampled ? sampleLimit(sourceCount, samplingRate) : Integer.MAX_VALUE;
        List<String> primaryKeys = normalizedPrimaryKeys(primaryKeyColumns);
        // Key-ordered sampling needs both a rate below 1 and at least one key. Sampling without
        // keys scans the whole table.
        boolean primaryKeySample = sampled && !primaryKeys.isEmpty();

        String sourceDataSql = buildDataSql(sourceDbType, tableName,
                primaryKeys, primaryKeySample, sampleLimit);
        String targetDataSql = buildDataSql(targetDbType, tableName,
                primaryKeys, primaryKeySample, sampleLimit);

        // Key sampling is already limited by the SQL and a full check keeps every row. Only
        // keyless sampling trims rows in memory.
        int retainedRows = sampled && !primaryKeySample ? sampleLimit : Integer.MAX_VALUE;
        List<String> sourceRows = queryCanonicalRows(sourceJdbc, sourceDataSql, retainedRows);
        List<String> targetRows = queryCanonicalRows(targetJdbc, targetDataSql, retainedRows);
        // Sorting makes the equality check ignore the order in which the database returns rows,
        // and countInconsistentRows depends on it.
        sourceRows.sort(Comparator.naturalOrder());
        targetRows.sort(Comparator.naturalOrder());

        // List equality also compares how many times each row occurs, so duplicated rows count as
        // differences.
        boolean consistent = sourceRows.equals(targetRows);
        long inconsistentRows = consistent
                ? 0
                : countInconsistentRows(sourceRows, targetRows);
        String summary = buildContentSummary(consistent, sampled, primaryKeySample,
                sourceRows.size(), sourceCount, samplingRate, inconsistentRows);

        return MigrationValidationResultVO.TableValidationResult.builder()
                .tableName(tableName)
                .consistent(consistent)
                .sourceRowCount(sourceCount)
                .targetRowCount(targetCount)
                .rowCountDiff(0L)
                .diffSummary(summary)
                .sampleInconsistentRows(inconsistentRows)
                .build();
    }

    private double normalizeSamplingRate(Double samplingRate) {
        if (samplingRate == null) {
            return 1.0d;
        }
        // Rejects NaN, infinities, zero, negative values and values above 1.
        if (!Double.isFinite(samplingRate) || samplingRate <= 0.0d || samplingRate > 1.0d) {
            throw new IllegalArgumentException("samplingRate 必须大于 0 且小于等于 1");
        }
        return samplingRate;
    }

    private int sampleLimit(long rowCount, double samplingRate) {
        if (rowCount == 0) {
            // An empty table yields limit 0. The queries then return nothing and both sides
            // compare as empty.
            return 0;
        }
        // Rounding up keeps small rates from selecting nothing. Example: 3 rows at 0.1 gives
        // ceil(0.3) = 1, and 250 rows at 0.5 gives 125.
        long requested = Math.max(1L, (long) Math.ceil(rowCount * samplingRate));
        // After the cap the value is at most 10,000, so the int cast cannot overflow.
        return (int) Math.min(MAX_SAMPLE_ROWS, requested);
    }

    /**
     * Key columns keep the caller's order, which becomes the ORDER BY order. A null or empty list
     * means no keys.
     */
    private List<String> normalizedPrimaryKeys(List<String> primaryKeyColumns) {
        if (primaryKeyColumns == null || primaryKeyColumns.isEmpty()) {
            return List.of();
        }
        List<String> normalized = new ArrayList<>(primaryKeyColumns.size());
        for (String column : primaryKeyColumns) {
            if (column == null || column.isBlank()) {
                // This runs inside the per-table try, so one bad key name makes every table fail
                // with the same message.
                throw new IllegalArgumentException("主键列名不能为空");
            }
            validateIdentifierSegment(column);
            normalized.add(column);
        }
        return normalized;
    }

    /**
     * 构建行数查询SQL
     */
    private String buildCountSql(String dbType, String tableName) {
        // Uses the same validation and quoting as the data query, so an invalid name fails here
        // before any data is read.
        return "SELECT COUNT(*) FROM " + quoteQualifiedIdentifier(tableName, dbType);
    }

    private String buildDataSql(String dbType, String tableName, List<String> primaryKeyColumns,
                                boolean primaryKeySample, int sampleLimit) {
        String quotedTable = quoteQualifiedIdentifier(tableName, dbType);
        // No ORDER BY is needed here because the rows are sorted in memory afterwards.
        if (!primaryKeySample) {
            return "SELECT * FROM " + quotedTable;
        }
        // Both sides order by the same quoted key list, so each picks the rows that come first in
        // key order. orElseThrow cannot fire, because key sampling implies at least one key.
        String orderBy = primaryKeyColumns.stream()
                .map(column -> quoteIdentifierSegment(column, dbType))
                .reduce((left, right) -> left + ", " + right)
                .orElseThrow();
        if (isDbType(dbType, "SQLSERVER")) {
            return "SELECT TOP (" + sampleLimit + ") * FROM " + quotedTable
                    + " ORDER BY " + orderBy;
        }
        if (isDbType(dbType, "INFORMIX", "GBASE8S")) {
            return "SELECT FIRST " + sampleLimit + " * FROM " + quotedTable
                    + " ORDER BY " + orderBy;
        }
        String ordered = "SELECT * FROM " + quotedTable + " ORDER BY " + orderBy;
        // ROWNUM is applied outside an ordered subquery. At a single query level it would be
        // assigned before ORDER BY.
        if (isDbType(dbType, "ORACLE", "DM", "DAMENG")) {
            return "SELECT * FROM (" + ordered + ") WHERE ROWNUM <= " + sampleLimit;
        }
        if (isDbType(dbType, "DB2", "DB2_AS400")) {
            return ordered + " FETCH FIRST " + sampleLimit + " ROWS ONLY";
        }
        // Any dialect not matched above, including a null type, gets LIMIT.
        return ordered + " LIMIT " + sampleLimit;
    }

    private List<String> queryCanonicalRows(JdbcTemplate jdbc, String sql,
                                            int retainedLimit) {
        // Metadata and column order are read once per result set, not per row.
        return jdbc.query(sql, rs -> {
            ResultSetMetaData metadata = rs.getMetaData();
            List<Integer> columnIndexes = sortedColumnIndexes(metadata);
            if (retainedLimit == Integer.MAX_VALUE) {
                List<String> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(canonicalRow(rs, metadata, columnIndexes));
                }
                return rows;
            }

            // 保留规范化内容最小的 retainedLimit 行，作为确定性样本
            PriorityQueue<String> retained = new PriorityQueue<>(
                    Math.max(1, retainedLimit), Comparator.reverseOrder());
            while (rs.next()) {
                String row = canonicalRow(rs, metadata, columnIndexes);
                if (retained.size() < retainedLimit) {
                    retained.offer(row);
                } else if (retainedLimit > 0 && row.compareTo(retained.peek()) < 0) {
                    retained.poll();
                    retained.offer(row);
                }
            }
            // Heap order is not sorted order; the caller sorts.
            return new ArrayList<>(retained);
        });
    }

    /**
     * 跨源比较前固定按列名排序，避免源/目标 SELECT * 的物理列顺序差异被误判为内容差异。
     */
    private List<Integer> sortedColumnIndexes(ResultSetMetaData metadata) throws SQLException {
        List<Integer> indexes = new ArrayList<>(metadata.getColumnCount());
        for (int index = 1; index <= metadata.getColumnCount(); index++) {
            indexes.add(index);
        }
        // Sorts by lower-cased label, with the original position breaking ties between duplicate
        // labels. Example: ID, Name, age becomes age, ID, Name.
        indexes.sort(Comparator
                .comparing((Integer index) -> columnLabel(metadata, index)
                        .toLowerCase(Locale.ROOT))
                .thenComparingInt(Integer::intValue));
        return indexes;
    }

    private String columnLabel(ResultSetMetaData metadata, int index) {
        try {
            // Wraps the checked exception because the Comparator lambda in sortedColumnIndexes
            // cannot throw SQLException.
            return metadata.getColumnLabel(index);
        } catch (SQLException e) {
            throw new IllegalStateException("读取列元数据失败", e);
        }
    }

    /**
     * 返回带长度前缀的行表示，长度前缀保证列边界不可伪造。
     */
    private String canonicalRow(ResultSet rs, ResultSetMetaData metadata,
                                List<Integer> columnIndexes) throws SQLException {
        StringBuilder row = new StringBuilder();
        for (Integer index : columnIndexes) {
            // The label is part of the row, so equal values under different column names do not
            // match. Example: label "id" with value "N:7" appends "2:id3:N:7".
            String label = metadata.getColumnLabel(index).toLowerCase(Locale.ROOT);
            String value = canonicalValue(rs.getObject(index));
            appendLengthPrefixed(row, label);
            appendLengthPrefixed(row, value);
        }
        return row.toString();
    }

    /** 将常见 JDBC 类型统一到稳定表示，避免驱动包装类差异造成误报。 */
    private String canonicalValue(Object value) throws SQLException {
        if (value == null) {
            // The null marker has no type prefix, so it never equals a string "NULL", which
            // becomes "S:NULL".
            return "NULL";
        }
        if (value instanceof byte[] bytes) {
            // Byte arrays and BLOBs share the "B:" Base64 form, so equal bytes match whichever
            // type the driver returns.
            return "B:" + Base64.getEncoder().encodeToString(bytes);
        }
        if (value instanceof Blob blob) {
            // The whole LOB is read into memory. toIntExact throws ArithmeticException for lengths
            // above Integer.MAX_VALUE, and that marks the table as failed.
            return "B:" + Base64.getEncoder().encodeToString(blob.getBytes(
                    1L, Math.toIntExact(blob.length())));
        }
        if (value instanceof Clob clob) {
            return "S:" + clob.getSubString(1L, Math.toIntExact(clob.length()));
        }
        if (value instanceof Number number) {
            try {
                // Removing trailing zeros makes 10, 10.0 and BigDecimal 10.00 all give "N:10".
                // Values such as a double NaN or Infinity fail to parse and use the fallback
                // below.
                BigDecimal decimal = new BigDecimal(number.toString()).stripTrailingZeros();
                return "N:" + decimal.toPlainString();
            } catch (NumberFormatException ignored) {
                return "N:" + number;
            }
        }
        if (value instanceof Timestamp timestamp) {
            // Converted to local date-time in the JVM default zone; dates get "D:" and times share
            // the "T:" prefix.
            return "T:" + timestamp.toLocalDateTime();
        }
        if (value instanceof Date date) {
            return "D:" + date.toLocalDate();
        }
        if (value instanceof Time time) {
            return "T:" + time.toLocalTime();
        }
        // Strings and all other types use toString, so Boolean true and the number 1 stay
        // different.
        return "S:" + value;
    }

    private void appendLengthPrefixed(StringBuilder target, String value) {
        // The length counts UTF-16 chars, so a value containing "3:" cannot shift where the next
        // field starts.
        target.append(value.length()).append(':').append(value);
    }

    /**
     * Walks both sorted lists together, counting rows found on one side only, and returns the
     * larger count. Example: source [a, b, c] and target [a, c, d] give b and d, so the result is
     * 1. A changed row appears once on each side and counts once.
     */
    private long countInconsistentRows(List<String> sourceRows, List<String> targetRows) {
        int sourceIndex = 0;
        int targetIndex = 0;
        long sourceOnly = 0;
        long targetOnly = 0;
        while (sourceIndex < sourceRows.size() && targetIndex < targetRows.size()) {
            int comparison = sourceRows.get(sourceIndex).compareTo(targetRows.get(targetIndex));
            if (comparison == 0) {
                sourceIndex++;
                targetIndex++;
            } else if (comparison < 0) {
                sourceOnly++;
                sourceIndex++;
            } else {
                targetOnly++;
                targetIndex++;
            }
        }
        // Rows left over after one list runs out belong to the other side only.
        sourceOnly += sourceRows.size() - sourceIndex;
        targetOnly += targetRows.size() - targetIndex;
        return Math.max(sourceOnly, targetOnly);
    }

    private String buildContentSummary(boolean consistent, boolean sampled,
                                       boolean primaryKeySample, int comparedRows,
                                       long totalRows, double samplingRate,
                                       long inconsistentRows) {
        if (!sampled) {
            // A full check that matches returns a null summary.
            return consistent ? null : "数据内容不一致: " + inconsistentRows + " 行存在差异";
        }
        String strategy = primaryKeySample
                ? "按主键排序"
                : "无主键，扫描全表后按规范化行内容确定性选样";
        String prefix = consistent
                ? "确定性抽样一致"
                : "抽样数据不一致: " + inconsistentRows + " 行存在差异";
        // Locale.ROOT keeps '.' as the decimal point; the rate prints with four digits, e.g. 0.05
        // becomes 0.0500.
        return String.format(Locale.ROOT,
                "%s；比较 %d/%d 行（抽样率 %.4f，%s，单表最多 %d 行）",
                prefix, comparedRows, totalRows, samplingRate, strategy, MAX_SAMPLE_ROWS);
    }

    private String quoteQualifiedIdentifier(String identifier, String dbType) {
        if (identifier == null || identifier.isBlank()) {
            throw new IllegalArgumentException("表名不能为空");
        }
        // The -1 limit keeps empty parts, so "a..b" or a trailing dot fails validation instead of
        // being dropped. Example: "sales.orders" on MySQL becomes `sales`.`orders`.
        String[] segments = identifier.split("\\.", -1);
        List<String> quoted = new ArrayList<>(segments.length);
        for (String segment : segments) {
            validateIdentifierSegment(segment);
            quoted.add(quoteIdentifierSegment(segment, dbType));
        }
        return String.join(".", quoted);
    }

    private void validateIdentifierSegment(String identifier) {
        // Names over 128 chars are rejected before the pattern is tried.
        if (identifier.length() > 128
                || !IDENTIFIER_SEGMENT.matcher(identifier).matches()) {
            throw new IllegalArgumentException("非法标识符: " + identifier);
        }
    }

    private String quoteIdentifierSegment(String identifier, String dbType) {
        // Backticks for the MySQL-like types and brackets for the SQL Server-like ones. Everything
        // else, including a null type, gets double quotes.
        if (isDbType(dbType,
                "MYSQL", "MARIADB", "TIDB",
                "DORIS", "STARROCKS",
                "PERCONA", "MATRIXONE",
                "GREPTIMEDB", "AURORA_MYSQL")) {
            return "`" + identifier + "`";
        }
        if (isDbType(dbType,
                "SQLSERVER", "AZURE_SQL",
                "AZURE_SYNAPSE", "BABELFISH")) {
            return "[" + identifier + "]";
        }
        return "\"" + identifier + "\"";
    }

    private boolean isDbType(String actual, String... expected) {
        // Matching ignores case, and a null type never matches, so it always falls through to the
        // default branches.
        if (actual == null) {
            return false;
        }
        for (String candidate : expected) {
            if (actual.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }
}
