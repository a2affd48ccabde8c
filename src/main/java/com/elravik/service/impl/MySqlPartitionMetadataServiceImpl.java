/*
 * Reads partition metadata for one table of a MySQL-family data source from
 * information_schema.PARTITIONS and returns one entry per partition, in declared order.
 * getPartitions validates its arguments, loads the stored data source, rejects types outside the
 * MySQL family, builds a JdbcTemplate from a copy carrying the decrypted password, and binds
 * schema and table into the query. mapRows groups the rows by partition name. Rows that name a
 * subpartition become children, and their statistics are rolled up into the parent. SQLExceptions
 * raised inside the computeIfAbsent function are wrapped in an unchecked exception, because that
 * function cannot throw checked ones.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.config.DynamicDataSource;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.MySqlPartitionMetadataService;
import com.elravik.vo.mysql.MySqlPartitionVO;
import com.elravik.vo.mysql.MySqlSubpartitionVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MySqlPartitionMetadataServiceImpl implements MySqlPartitionMetadataService {

    /**
     * Ordering by partition and then subpartition ordinal lets the LinkedHashMap in mapRows keep
     * partitions in declared order and append children in order. Rows with no partition name are
     * dropped, so a table without partitions yields an empty list.
     */
    static final String PARTITIONS_SQL = "SELECT PARTITION_NAME, SUBPARTITION_NAME, " +
            "PARTITION_ORDINAL_POSITION, SUBPARTITION_ORDINAL_POSITION, " +
            "PARTITION_METHOD, SUBPARTITION_METHOD, PARTITION_EXPRESSION, SUBPARTITION_EXPRESSION, " +
            "PARTITION_DESCRIPTION, TABLE_ROWS, AVG_ROW_LENGTH, DATA_LENGTH, MAX_DATA_LENGTH, " +
            "INDEX_LENGTH, DATA_FREE, CREATE_TIME, UPDATE_TIME, CHECK_TIME, CHECKSUM, " +
            "PARTITION_COMMENT, NODEGROUP, TABLESPACE_NAME " +
            "FROM information_schema.PARTITIONS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? " +
            "AND PARTITION_NAME IS NOT NULL " +
            "ORDER BY PARTITION_ORDINAL_POSITION, SUBPARTITION_ORDINAL_POSITION";

    private final DataSourceMapper dataSourceMapper;
    private final DataSourcePasswordCrypto passwordCrypto;

    @Override
    public List<MySqlPartitionVO> getPartitions(Long dataSourceId, String databaseName, String tableName) throws SQLException {
        if (dataSourceId == null) {
            throw new BusinessException("数据源不能为空");
        }
        String database = requireText(databaseName, "数据库名不能为空");
        String table = requireText(tableName, "表名不能为空");
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        if (!isNativeMySql(config.getDbType())) {
            throw new BusinessException("当前仅支持 MySQL 兼容分区元数据");
        }
        JdbcTemplate jdbc = jdbcTemplate(config);
        // The cast fixes the lambda as the statement setter, which binds the trimmed schema and
        // table to the two placeholders. mapRows then consumes the whole result set and returns
        // the list.
        return jdbc.query(PARTITIONS_SQL, (PreparedStatementSetter) statement -> {
            statement.setString(1, database);
            statement.setString(2, table);
        }, MySqlPartitionMetadataServiceImpl::mapRows);
    }

    /**
     * The check is case-insensitive and ignores spaces, underscores and hyphens. For example, "
     * Percona_Server-for MySQL" normalizes to PERCONASERVERFORMYSQL and is accepted, while "MySQL
     * 8" becomes MYSQL8 and is rejected. Locale.ROOT keeps upper-casing independent of the JVM's
     * default locale.
     */
    static boolean isNativeMySql(String dbType) {
        if (dbType == null) {
            return false;
        }
        String normalized = dbType.trim().toUpperCase(Locale.ROOT).replaceAll("[ _-]", "");
        return normalized.equals("MYSQL")
                || normalized.equals("MARIADB")
                || normalized.equals("PERCONA")
                || normalized.equals("PERCONASERVERFORMYSQL");
    }

    /**
     * Worked example: rows (p0, sp0, 10 rows), (p0, sp1, 5 rows) and (p1, no subpartition, 7 rows)
     * give p0 with two children and TABLE_ROWS 15, then p1 with 7 rows and no children.
     */
    static List<MySqlPartitionVO> mapRows(ResultSet rs) throws SQLException {
        Map<String, MySqlPartitionVO> partitions = new LinkedHashMap<>();
        while (rs.next()) {
            String partitionName = rs.getString("PARTITION_NAME");
            if (partitionName == null || partitionName.isBlank()) {
                continue;
            }
            // The first row seen for a name creates the partition, so its method, expression and
            // other partition-level fields come from that row. Later rows with the same name reuse
            // the entry.
            MySqlPartitionVO partition = partitions.computeIfAbsent(partitionName, ignored -> mapPartition(rs));
            String subpartitionName = rs.getString("SUBPARTITION_NAME");
            if (subpartitionName != null && !subpartitionName.isBlank()) {
                // Subpartition rows carry the stats; roll them up into the parent partition.
                MySqlSubpartitionVO subpartition = mapSubpartition(rs);
                partition.getSubpartitions().add(subpartition);
                aggregatePartitionStats(partition, subpartition);
            }
        }
        return new ArrayList<>(partitions.values());
    }

    /**
     * Stats are copied only for a row without a subpartition. Otherwise they stay null, so sum()
     * in aggregatePartitionStats starts from the first child's values rather than adding the child
     * row twice.
     */
    private static MySqlPartitionVO mapPartition(ResultSet rs) {
        MySqlPartitionVO vo = new MySqlPartitionVO();
        try {
            vo.setPartitionName(rs.getString("PARTITION_NAME"));
            vo.setOrdinalPosition(getInteger(rs, "PARTITION_ORDINAL_POSITION"));
            vo.setMethod(rs.getString("PARTITION_METHOD"));
            vo.setExpression(rs.getString("PARTITION_EXPRESSION"));
            vo.setDescription(rs.getString("PARTITION_DESCRIPTION"));
            vo.setComment(rs.getString("PARTITION_COMMENT"));
            vo.setNodegroup(rs.getString("NODEGROUP"));
            vo.setTablespaceName(rs.getString("TABLESPACE_NAME"));
            if (rs.getString("SUBPARTITION_NAME") == null) {
                copyStats(vo, rs);
            }
            return vo;
        } catch (SQLException e) {
            // This runs inside computeIfAbsent, whose function cannot throw SQLException. The
            // unchecked wrapper carries the cause out of mapRows instead.
            throw new PartitionMetadataMappingException(e);
        }
    }

    /**
     * Description, comment, nodegroup and tablespace are read from the same PARTITION_* and shared
     * columns that the parent uses, taken from this row.
     */
    private static MySqlSubpartitionVO mapSubpartition(ResultSet rs) {
        try {
            MySqlSubpartitionVO vo = new MySqlSubpartitionVO();
            vo.setSubpartitionName(rs.getString("SUBPARTITION_NAME"));
            vo.setOrdinalPosition(getInteger(rs, "SUBPARTITION_ORDINAL_POSITION"));
            vo.setMethod(rs.getString("SUBPARTITION_METHOD"));
            vo.setExpression(rs.getString("SUBPARTITION_EXPRESSION"));
            vo.setDescription(rs.getString("PARTITION_DESCRIPTION"));
            vo.setComment(rs.getString("PARTITION_COMMENT"));
            vo.setNodegroup(rs.getString("NODEGROUP"));
            vo.setTablespaceName(rs.getString("TABLESPACE_NAME"));
            copyStats(vo, rs);
            return vo;
        } catch (SQLException e) {
            throw new PartitionMetadataMappingException(e);
        }
    }

    /**
     * Additive figures, including MAX_DATA_LENGTH and CHECKSUM, are summed across children.
     * AVG_ROW_LENGTH and the three timestamps keep the first non-null child value rather than an
     * average or the latest time.
     */
    private static void aggregatePartitionStats(MySqlPartitionVO partition, MySqlSubpartitionVO child) {
        partition.setTableRows(sum(partition.getTableRows(), child.getTableRows()));
        partition.setDataLength(sum(partition.getDataLength(), child.getDataLength()));
        partition.setMaxDataLength(sum(partition.getMaxDataLength(), child.getMaxDataLength()));
        partition.setIndexLength(sum(partition.getIndexLength(), child.getIndexLength()));
        partition.setDataFree(sum(partition.getDataFree(), child.getDataFree()));
        partition.setChecksum(sum(partition.getChecksum(), child.getChecksum()));
        if (partition.getAvgRowLength() == null) {
            partition.setAvgRowLength(child.getAvgRowLength());
        }
        if (partition.getCreateTime() == null) {
            partition.setCreateTime(child.getCreateTime());
        }
        if (partition.getUpdateTime() == null) {
            partition.setUpdateTime(child.getUpdateTime());
        }
        if (partition.getCheckTime() == null) {
            partition.setCheckTime(child.getCheckTime());
        }
    }

    /**
     * Both overloads copy the same ten columns into the two VO types; a column added to one needs
     * adding to the other.
     */
    private static void copyStats(MySqlPartitionVO vo, ResultSet rs) throws SQLException {
        vo.setTableRows(getLong(rs, "TABLE_ROWS"));
        vo.setAvgRowLength(getLong(rs, "AVG_ROW_LENGTH"));
        vo.setDataLength(getLong(rs, "DATA_LENGTH"));
        vo.setMaxDataLength(getLong(rs, "MAX_DATA_LENGTH"));
        vo.setIndexLength(getLong(rs, "INDEX_LENGTH"));
        vo.setDataFree(getLong(rs, "DATA_FREE"));
        vo.setCreateTime(getDateTime(rs, "CREATE_TIME"));
        vo.setUpdateTime(getDateTime(rs, "UPDATE_TIME"));
        vo.setCheckTime(getDateTime(rs, "CHECK_TIME"));
        vo.setChecksum(getLong(rs, "CHECKSUM"));
    }

    private static void copyStats(MySqlSubpartitionVO vo, ResultSet rs) throws SQLException {
        vo.setTableRows(getLong(rs, "TABLE_ROWS"));
        vo.setAvgRowLength(getLong(rs, "AVG_ROW_LENGTH"));
        vo.setDataLength(getLong(rs, "DATA_LENGTH"));
        vo.setMaxDataLength(getLong(rs, "MAX_DATA_LENGTH"));
        vo.setIndexLength(getLong(rs, "INDEX_LENGTH"));
        vo.setDataFree(getLong(rs, "DATA_FREE"));
        vo.setCreateTime(getDateTime(rs, "CREATE_TIME"));
        vo.setUpdateTime(getDateTime(rs, "UPDATE_TIME"));
        vo.setCheckTime(getDateTime(rs, "CHECK_TIME"));
        vo.setChecksum(getLong(rs, "CHECKSUM"));
    }

    /**
     * Null means no value. Example: sum(null, 5) is 5, sum(3, null) is 3, and sum(null, null)
     * stays null, so a parent with no reported stats keeps null.
     */
    private static Long sum(Long left, Long right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return left + right;
    }

    private static Integer getInteger(ResultSet rs, String column) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is needed to tell a NULL apart from a real
        // zero.
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    private static Long getLong(ResultSet rs, String column) throws SQLException {
        // As in getInteger, wasNull separates SQL NULL from a stored 0.
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    private static LocalDateTime getDateTime(ResultSet rs, String column) throws SQLException {
        Timestamp value = rs.getTimestamp(column);
        // toLocalDateTime keeps the timestamp's fields as seen in the JVM default time zone.
        return value == null ? null : value.toLocalDateTime();
    }

    /**
     * The mapper-loaded entity is copied so the decrypted password is set only on the copy. The
     * connection targets the data source's configured database; the requested schema is used only
     * as a query parameter.
     */
    private JdbcTemplate jdbcTemplate(DataSource config) {
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(config, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(config.getPassword()));
        try {
            return DynamicDataSource.getJdbcTemplate(copy, config.getDatabaseName());
        } catch (SQLException e) {
            // The driver's message is appended so the caller sees why the connection failed.
            throw new BusinessException("获取 MySQL 连接失败: " + e.getMessage());
        }
    }

    /**
     * Null and blank values are rejected with the given message. Otherwise the trimmed value is
     * returned, and that is what gets bound into the query.
     */
    private static String requireText(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new BusinessException(message);
        }
        return value.trim();
    }

    /**
     * Lets mapping failures leave the computeIfAbsent function and still keep the original
     * SQLException as the cause.
     */
    static class PartitionMetadataMappingException extends RuntimeException {
        PartitionMetadataMappingException(SQLException cause) {
            super(cause);
        }
    }
}
