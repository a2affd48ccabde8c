/*
 * Reads runtime figures from a configured MySQL-family or PostgreSQL-family server and can end a
 * session on it. Each public method first calls load, which rejects unknown ids and other database
 * types. It then builds a JdbcTemplate from a copy of the record with the password decrypted, and
 * branches on isMySql. The MySQL branch uses SHOW statements and mysql.slow_log. Anything else
 * that passed load is treated as PostgreSQL and queries pg_stat_activity, pg_settings and
 * pg_stat_database. Numeric text goes through toLong or toMillis, which return null or the raw
 * text instead of throwing.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.common.SqlDialectHelper;
import com.elravik.config.DynamicDataSource;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.MonitoringService;
import com.elravik.vo.ProcessListItem;
import com.elravik.vo.ServerStatusVO;
import com.elravik.vo.SlowQueryItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 性能监控：MySQL 系列与 PostgreSQL 系列的状态、会话、变量、慢查询与终止会话
 */
@Service
@RequiredArgsConstructor
public class MonitoringServiceImpl implements MonitoringService {

    private final DataSourceMapper dataSourceMapper;
    private final DataSourcePasswordCrypto passwordCrypto;

    @Override
    public ServerStatusVO getServerStatus(Long dataSourceId, String database) throws SQLException {
        DataSource config = load(dataSourceId);
        JdbcTemplate jdbc = jdbcTemplate(config, database);
        ServerStatusVO vo = new ServerStatusVO();
        vo.setDbType(config.getDbType());
        // Every SHOW GLOBAL STATUS row is kept in the status map, and the headline figures are
        // then picked from it; a missing or non-numeric entry leaves that figure null.
        if (isMySql(config)) {
            vo.setVersion(jdbc.queryForObject("SELECT VERSION()", String.class));
            jdbc.query("SHOW GLOBAL STATUS", rs -> {
                vo.getStatus().put(rs.getString(1), rs.getString(2));
            });
            Map<String, String> status = vo.getStatus();
            vo.setUptime(toLong(status.get("Uptime")));
            vo.setConnections(toLong(status.get("Threads_connected")));
            vo.setThreadsRunning(toLong(status.get("Threads_running")));
            vo.setQuestions(toLong(status.get("Questions")));
            // QPS is the lifetime average, Questions divided by Uptime; for example, 360000
            // questions over 3600 seconds gives 100.0. It is skipped when uptime is zero or
            // unknown, which avoids a division by zero.
            if (vo.getUptime() != null && vo.getUptime() > 0 && vo.getQuestions() != null) {
                vo.setQps((double) vo.getQuestions() / vo.getUptime());
            }
            return vo;
        }
        vo.setVersion(jdbc.queryForObject("SELECT version()", String.class));
        // PostgreSQL uptime is the whole number of seconds since the postmaster started.
        vo.setUptime(jdbc.queryForObject(
                "SELECT CAST(EXTRACT(EPOCH FROM (now() - pg_postmaster_start_time())) AS BIGINT)", Long.class));
        // connections counts every pg_stat_activity row across all databases, while threadsRunning
        // counts only rows in the active state.
        vo.setConnections(jdbc.queryForObject("SELECT count(*) FROM pg_stat_activity", Long.class));
        vo.setThreadsRunning(jdbc.queryForObject(
                "SELECT count(*) FROM pg_stat_activity WHERE state = 'active'", Long.class));
        // A blank database name counts as none, so the statistics row of the connection's current
        // database is used.
        String dbName = database == null || database.isBlank() ? null : database;
        List<Map<String, Object>> rows = dbName == null
                ? jdbc.queryForList("SELECT * FROM pg_stat_database WHERE datname = current_database()")
                : jdbc.queryForList("SELECT * FROM pg_stat_database WHERE datname = ?", dbName);
        if (!rows.isEmpty()) {
            // Every column of the first matching pg_stat_database row is copied into status as
            // text, and null values stay null.
            rows.get(0).forEach((k, v) -> vo.getStatus().put(k, v == null ? null : String.valueOf(v)));
            Long commits = toLong(vo.getStatus().get("xact_commit"));
            Long rollbacks = toLong(vo.getStatus().get("xact_rollback"));
            if (commits != null) {
                // Questions here is the committed plus rolled-back transactions of that one
                // database, with missing rollbacks counted as 0. For example, 9000 commits and
                // 1000 rollbacks over 100 seconds of uptime give a qps of 100.0.
                vo.setQuestions(commits + (rollbacks == null ? 0 : rollbacks));
                if (vo.getUptime() != null && vo.getUptime() > 0) {
                    vo.setQps((double) vo.getQuestions() / vo.getUptime());
                }
            }
        }
        return vo;
    }

    @Override
    public List<ProcessListItem> getProcessList(Long dataSourceId) throws SQLException {
        DataSource config = load(dataSourceId);
        // No database override is passed, so the record's configured database is used for the
        // connection.
        JdbcTemplate jdbc = jdbcTemplate(config, null);
        if (isMySql(config)) {
            // Columns are read by the labels SHOW FULL PROCESSLIST uses, and a non-numeric Time
            // becomes null through toLong.
            return jdbc.query("SHOW FULL PROCESSLIST", (rs, i) -> {
                ProcessListItem item = new ProcessListItem();
                item.setId(rs.getString("Id"));
                item.setUser(rs.getString("User"));
                item.setHost(rs.getString("Host"));
                item.setDb(rs.getString("db"));
                item.setCommand(rs.getString("Command"));
                item.setTime(toLong(rs.getString("Time")));
                item.setState(rs.getString("State"));
                item.setInfo(rs.getString("Info"));
                return item;
            });
        }
        // PostgreSQL rows fill the same item fields: pid becomes the id and backend_type the
        // command. The time is the seconds since the current query started, or since the backend
        // started when no query has run.
        return jdbc.query("SELECT pid, usename, client_addr, datname, backend_type, "
                + "CAST(EXTRACT(EPOCH FROM (now() - COALESCE(query_start, backend_start))) AS BIGINT) AS seconds, "
                + "state, query FROM pg_stat_activity ORDER BY pid", (rs, i) -> {
            ProcessListItem item = new ProcessListItem();
            item.setId(rs.getString("pid"));
            item.setUser(rs.getString("usename"));
            item.setHost(rs.getString("client_addr"));
            item.setDb(rs.getString("datname"));
            item.setCommand(rs.getString("backend_type"));
            item.setTime(toLong(rs.getString("seconds")));
            item.setState(rs.getString("state"));
            item.setInfo(rs.getString("query"));
            return item;
        });
    }

    @Override
    public boolean killProcess(Long dataSourceId, String processId) throws SQLException {
        DataSource config = load(dataSourceId);
        long id;
        try {
            // The id is parsed to a long before anything is sent, so only a number reaches the
            // KILL statement or the function call; a null or blank id is reported as invalid. load
            // runs first, so an unknown data source is reported before a bad id.
            id = Long.parseLong(processId == null ? "" : processId.trim());
        } catch (NumberFormatException e) {
            throw new BusinessException("进程ID无效: " + processId);
        }
        JdbcTemplate jdbc = jdbcTemplate(config, null);
        if (isMySql(config)) {
            // KILL returns no result, so true is returned whenever the statement completes;
            // failures surface as exceptions from JdbcTemplate.
            jdbc.execute("KILL " + id);
            return true;
        }
        // pg_terminate_backend returns false when no signal was sent, for instance for an unknown
        // pid, and that false is passed on; a null result also yields false.
        Boolean killed = jdbc.queryForObject("SELECT pg_terminate_backend(?)", Boolean.class, (int) id);
        return Boolean.TRUE.equals(killed);
    }

    @Override
    public Map<String, String> getVariables(Long dataSourceId, String pattern) throws SQLException {
        DataSource config = load(dataSourceId);
        JdbcTemplate jdbc = jdbcTemplate(config, null);
        Map<String, String> variables = new LinkedHashMap<>();
        // A blank pattern means no filter. The pattern is SQL LIKE syntax on both branches, so
        // "%buffer%" matches any name containing buffer. The LinkedHashMap keeps the server's row
        // order, which is sorted by name on PostgreSQL.
        boolean filtered = pattern != null && !pattern.isBlank();
        if (isMySql(config)) {
            if (filtered) {
                jdbc.query("SHOW VARIABLES LIKE ?", rs -> {
                    variables.put(rs.getString(1), rs.getString(2));
                }, pattern);
            } else {
                jdbc.query("SHOW VARIABLES", rs -> {
                    variables.put(rs.getString(1), rs.getString(2));
                });
            }
            return variables;
        }
        if (filtered) {
            jdbc.query("SELECT name, setting FROM pg_settings WHERE name LIKE ? ORDER BY name", rs -> {
                variables.put(rs.getString(1), rs.getString(2));
            }, pattern);
        } else {
            jdbc.query("SELECT name, setting FROM pg_settings ORDER BY name", rs -> {
                variables.put(rs.getString(1), rs.getString(2));
            });
        }
        return variables;
    }

    @Override
    public List<SlowQueryItem> getSlowQueries(Long dataSourceId, String database, int limit) throws SQLException {
        DataSource config = load(dataSourceId);
        JdbcTemplate jdbc = jdbcTemplate(config, database);
        // A zero or negative limit falls back to 20.
        int max = limit <= 0 ? 20 : limit;
        boolean filtered = database != null && !database.isBlank();
        List<SlowQueryItem> items = new ArrayList<>();
        if (isMySql(config)) {
            String sql = "SELECT sql_text, query_time, rows_examined, rows_sent, db, start_time FROM mysql.slow_log"
                    + (filtered ? " WHERE db = ?" : "") + " ORDER BY query_time DESC LIMIT ?";
            // The argument order must match the placeholders: the database comes before the limit
            // when the filter is on.
            Object[] args = filtered ? new Object[]{database, max} : new Object[]{max};
            jdbc.query(sql, rs -> {
                SlowQueryItem item = new SlowQueryItem();
                item.setSqlText(rs.getString("sql_text"));
                // query_time arrives as text and is turned into milliseconds; the row counts and
                // start time are passed through as strings.
                item.setExecutionTimeMs(toMillis(rs.getString("query_time")));
                item.setRowsExamined(rs.getString("rows_examined"));
                item.setRowsSent(rs.getString("rows_sent"));
                item.setSchema(rs.getString("db"));
                item.setStartTime(rs.getString("start_time"));
                items.add(item);
            }, args);
            return items;
        }
        // PostgreSQL：当前仍在执行的语句按已执行时长排序
        String sql = "SELECT query, CAST(EXTRACT(EPOCH FROM (now() - query_start)) * 1000 AS BIGINT) AS elapsed_ms, "
                + "datname, query_start FROM pg_stat_activity WHERE state = 'active' AND query_start IS NOT NULL"
                + " AND pid <> pg_backend_pid()"
                + (filtered ? " AND datname = ?" : "") + " ORDER BY query_start LIMIT ?";
        // Ordering by query_start ascending lists the longest-running statements first. The
        // monitoring session itself is excluded through pg_backend_pid, and elapsed_ms is already
        // in milliseconds, so no conversion follows.
        Object[] args = filtered ? new Object[]{database, max} : new Object[]{max};
        jdbc.query(sql, rs -> {
            SlowQueryItem item = new SlowQueryItem();
            item.setSqlText(rs.getString("query"));
            item.setExecutionTimeMs(rs.getString("elapsed_ms"));
            item.setSchema(rs.getString("datname"));
            item.setStartTime(rs.getString("query_start"));
            items.add(item);
        }, args);
        return items;
    }

    private DataSource load(Long dataSourceId) {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        String dbType = config.getDbType();
        // A missing type or one outside both families is rejected here, so every later false
        // result from isMySql can be treated as PostgreSQL.
        if (dbType == null || !(SqlDialectHelper.isMySQLFamily(dbType) || SqlDialectHelper.isPGFamily(dbType))) {
            throw new BusinessException("性能监控仅支持 MySQL 系列与 PostgreSQL 系列数据库，当前类型: " + dbType);
        }
        return config;
    }

    private boolean isMySql(DataSource config) {
        return SqlDialectHelper.isMySQLFamily(config.getDbType());
    }

    private JdbcTemplate jdbcTemplate(DataSource config, String database) throws SQLException {
        // The decrypted password is set only on a copy, so the entity returned by the mapper keeps
        // its stored password value.
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(config, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(config.getPassword()));
        // A blank database argument falls back to the database configured on the record.
        String target = database == null || database.isBlank() ? config.getDatabaseName() : database;
        return DynamicDataSource.getJdbcTemplate(copy, target);
    }

    private static Long toLong(String value) {
        // Blank, missing or non-numeric text, such as a status value of "OFF", yields null instead
        // of an exception.
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * mysql.slow_log.query_time 为 TIME 类型（HH:MM:SS[.ffffff]），换算为毫秒
     */
    private static String toMillis(String queryTime) {
        if (queryTime == null) {
            return null;
        }
        // Example: "00:01:02.5" splits into 0, 1 and 2.5, which gives 62.5 seconds and the text
        // "62500". A value without exactly three colon-separated parts, or with a non-numeric
        // part, is returned unchanged rather than failing the row.
        String[] parts = queryTime.trim().split(":");
        if (parts.length != 3) {
            return queryTime;
        }
        try {
            double seconds = Integer.parseInt(parts[0]) * 3600d + Integer.parseInt(parts[1]) * 60d + Double.parseDouble(parts[2]);
            return String.valueOf(Math.round(seconds * 1000));
        } catch (NumberFormatException e) {
            return queryTime;
        }
    }
}
