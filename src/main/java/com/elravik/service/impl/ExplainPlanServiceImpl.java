/*
 * Builds an execution plan for a user's SQL statement against a stored data source, without
 * running the statement itself. `explain` strips and checks any leading EXPLAIN, loads the source
 * and decrypts its password into a copy, and gets a template switched to the requested database
 * and schema. It registers the execution id, then runs a dialect-specific method on one
 * connection. Every statement goes through `ExplainSession`, which applies the timeout and
 * attaches the statement to the registration. Each dialect method turns the output into a flat
 * list of `PlanNode`s with depths plus raw text, and several fall back to a simpler EXPLAIN when
 * their richer form fails.
 */
package com.elravik.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.common.DbContextSwitcher;
import com.elravik.config.DynamicDataSource;
import com.elravik.dto.SqlExecuteDTO;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.ExplainPlanService;
import com.elravik.service.SqlExecutionRegistries;
import com.elravik.service.SqlExecutionRegistry;
import com.elravik.vo.ExplainPlanVO;
import com.elravik.vo.ExplainPlanVO.PlanNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ExplainPlanServiceImpl implements ExplainPlanService {

    /**
     * Used when the request gives no timeout or a value of zero or less.
     */
    private static final int DEFAULT_QUERY_TIMEOUT_SECS = 30;
    private static final String SQL_TRIVIA =
            "(?:(?:\\s+)|(?:--[^\\n]*(?:\\n|$))|(?:/\\*[\\s\\S]*?\\*/))*";
    /**
     * Strips comments and whitespace before the first keyword; here a `--` comment only counts
     * when it ends in a newline.
     */
    private static final Pattern LEADING_COMMENTS = Pattern.compile(
            "^(\\s*(--[^\\n]*\\n|/\\*[\\s\\S]*?\\*/))*\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * Matches `EXPLAIN ANALYZE` and also an option list holding the word, e.g. `explain (format
     * json, analyze) select 1`; the word boundaries keep a longer word such as ANALYZED from
     * matching.
     */
    private static final Pattern EXPLAIN_ANALYZE_HEAD = Pattern.compile(
            "^EXPLAIN\\b" + SQL_TRIVIA + "(?:ANALYZE\\b|\\([^)]*\\bANALYZE\\b[^)]*\\))", Pattern.CASE_INSENSITIVE);
    /**
     * Matches the EXPLAIN keyword plus any trailing trivia, so removing it leaves the inner query.
     */
    private static final Pattern STATIC_EXPLAIN_PREFIX = Pattern.compile(
            "^EXPLAIN\\b" + SQL_TRIVIA, Pattern.CASE_INSENSITIVE);

    private final DataSourceMapper dataSourceMapper;
    private final DataSourcePasswordCrypto passwordCrypto;
    private final SqlExecutionRegistry executionRegistry;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Spring uses this constructor, which wires in the shared execution registry.
     */
    @Autowired
    public ExplainPlanServiceImpl(
            DataSourceMapper dataSourceMapper,
            DataSourcePasswordCrypto passwordCrypto) {
        this(dataSourceMapper, passwordCrypto, SqlExecutionRegistries.shared());
    }

    /**
     * Package-private constructor taking the registry directly, so a different registry can be
     * supplied.
     */
    ExplainPlanServiceImpl(
            DataSourceMapper dataSourceMapper,
            DataSourcePasswordCrypto passwordCrypto,
            SqlExecutionRegistry executionRegistry) {
        this.dataSourceMapper = dataSourceMapper;
        this.passwordCrypto = passwordCrypto;
        this.executionRegistry = executionRegistry;
    }

    @Override
    public ExplainPlanVO explain(SqlExecuteDTO dto) {
        // Validation runs before any lookup, so empty SQL or EXPLAIN ANALYZE is rejected without
        // touching the metadata store or the target database.
        String coreSql = normalizeStaticSql(dto.getSql());
        DataSource ds = dataSourceMapper.selectById(dto.getDataSourceId());
        if (ds == null) throw new BusinessException("数据源不存在");
        // Only the copy gets the plain password; the `ds` object from the mapper is not changed
        // here.
        DataSource decrypted = withDecryptedPassword(ds);

        // A blank database name counts as none, so the source's own default database is used.
        String targetDb = (dto.getDatabaseName() != null && !dto.getDatabaseName().isBlank())
                ? dto.getDatabaseName() : null;
        JdbcTemplate jdbc;
        try {
            // A SQLException while building the template becomes a BusinessException that carries
            // the driver's message.
            jdbc = DbContextSwitcher.onContext(DynamicDataSource.getJdbcTemplate(decrypted, targetDb),
                    ds.getDbType(), targetDb, dto.getSchemaName());
        } catch (SQLException e) {
            throw new BusinessException("获取数据源连接失败: " + e.getMessage());
        }
        // Upper-cased with `Locale.ROOT` so the substring checks below do not depend on the
        // server's locale.
        String dbType = ds.getDbType().toUpperCase(Locale.ROOT);
        int queryTimeoutSecs = dto.getTimeoutSecs() != null && dto.getTimeoutSecs() > 0
                ? dto.getTimeoutSecs() : DEFAULT_QUERY_TIMEOUT_SECS;
        // A client-supplied id is trimmed; otherwise each call gets a fresh random id with an
        // `explain-` prefix.
        String executionId = dto.getExecutionId() != null && !dto.getExecutionId().isBlank()
                ? dto.getExecutionId().trim()
                : "explain-" + UUID.randomUUID();

        SqlExecutionRegistry.Registration registration;
        try {
            // `register` reporting IllegalStateException is treated as the same id already running
            // and returned as a 409 error.
            registration = executionRegistry.register(executionId, dto.getDataSourceId(), targetDb);
        } catch (IllegalStateException alreadyRunning) {
            throw new BusinessException(409, "该执行标识正在使用中，请勿重复提交同一次执行");
        }
        // Try-with-resources closes the registration whether the plan is returned or an exception
        // escapes, so the id is freed either way.
        try (registration) {
            // Every statement of one plan runs on this single connection, which keeps Oracle's
            // plan table and SQL Server's SHOWPLAN setting visible to the next statement.
            return jdbc.execute((Connection connection) -> {
                ExplainSession session = new ExplainSession(connection, queryTimeoutSecs, registration);
                // Routing uses substring tests in a fixed order, and the first group whose
                // substring the type contains wins; only OCEANBASE and EDB must match exactly.
                if (dbType.contains("MYSQL") || dbType.contains("MARIADB") || dbType.contains("TIDB")
                        || dbType.contains("DORIS") || dbType.contains("STARROCKS") || dbType.contains("PERCONA")
                        || dbType.contains("MATRIXONE") || dbType.contains("GREPTIMEDB") || "OCEANBASE".equals(dbType)) {
                    return explainMySQL(session, coreSql);
                }
                if (dbType.contains("POSTGRESQL") || dbType.contains("OPENGAUSS") || dbType.contains("GAUSSDB")
                        || dbType.contains("COCKROACHDB") || dbType.contains("TIMESCALEDB") || dbType.equals("EDB")
                        || dbType.contains("NEON") || dbType.contains("SUPABASE") || dbType.contains("RISINGWAVE")
                        || dbType.contains("MATERIALIZE") || dbType.contains("CRATEDB")) {
                    return explainPostgres(session, coreSql);
                }
                if (dbType.contains("SQLITE") || dbType.contains("DUCKDB")) return explainSQLite(session, coreSql);
                if (dbType.contains("ORACLE") || dbType.contains("DM") || dbType.contains("KINGBASE"))
                    return explainOracle(session, coreSql, dbType);
                if (dbType.contains("SQLSERVER") || dbType.contains("AZURE_SQL") || dbType.contains("AZURE_SYNAPSE")
                        || dbType.contains("BABELFISH")) return explainSqlServer(session, coreSql);
                if (dbType.contains("CLICKHOUSE") || dbType.contains("BYCONITY")) return explainClickHouse(session, coreSql);
                // Types that match no group get a plain `EXPLAIN`.
                return explainText(session, coreSql);
            });
        }
    }

    private String normalizeStaticSql(String sql) {
        if (sql == null || sql.isBlank()) throw new BusinessException("SQL 为空");
        String probe = sql.trim();
        String headProbe = LEADING_COMMENTS.matcher(probe).replaceFirst("");
        if (EXPLAIN_ANALYZE_HEAD.matcher(headProbe).find()) {
            throw new BusinessException("禁止 EXPLAIN ANALYZE：执行计划只能使用静态 EXPLAIN");
        }
        String coreSql = STATIC_EXPLAIN_PREFIX.matcher(headProbe).replaceFirst("").trim();
        // Catches `EXPLAIN` on its own or followed only by comments.
        if (coreSql.isBlank()) throw new BusinessException("EXPLAIN 后缺少查询语句");
        return coreSql.equals(headProbe.trim()) ? sql.trim() : coreSql;
    }

    // ── MySQL / MariaDB / TiDB / Doris / StarRocks / PerconaServer / OceanBase / MatrixOne / GreptimeDB ──
    // FORMAT=JSON 不可用时降级为 tabular 格式
    private ExplainPlanVO explainMySQL(ExplainSession session, String sql) {
        ExplainPlanVO vo = new ExplainPlanVO();
        try {
            // `queryForObject` reads the first column of the first row, which holds the whole JSON
            // document.
            String json = session.queryForObject("EXPLAIN FORMAT=JSON " + sql, String.class);
            vo.setRawText(json);
            JsonNode root = objectMapper.readTree(json);
            // `path` yields a missing node instead of null when `query_block` is absent;
            // `parseMySQLBlock` then returns null.
            JsonNode qBlock = root.path("query_block");
            AtomicInteger seq = new AtomicInteger(0);
            List<PlanNode> nodes = new ArrayList<>();
            // One counter shared across the recursion gives ids n1, n2, … in visiting order.
            PlanNode rootNode = parseMySQLBlock(qBlock, 0, seq, nodes);
            if (rootNode != null) nodes.add(0, rootNode);
            List<PlanNode> flat = new ArrayList<>();
            // Flattens parent before children and rewrites each depth from its nesting level.
            flattenTree(nodes, 0, flat);
            // JSON that parsed but yielded no nodes, such as output without `query_block`, is
            // retried in tabular form.
            if (flat.isEmpty() && json != null && !json.isBlank()) {
                return explainMySQLTabular(session, sql);
            }
            vo.setNodes(flat);
        } catch (Exception e) {
            // 不支持 FORMAT=JSON 时降级为 tabular 格式
            return explainMySQLTabular(session, sql);
        }
        return vo;
    }

    /**
     * A block holding `nested_loop` becomes a join node whose children are the `table` entries of
     * each item; any other block is read directly as one table access.
     */
    private PlanNode parseMySQLBlock(JsonNode block, int depth, AtomicInteger seq, List<PlanNode> siblings) {
        if (block == null || block.isMissingNode()) return null;
        if (block.has("nested_loop")) {
            PlanNode join = new PlanNode();
            join.setId("n" + seq.incrementAndGet());
            join.setOperation("NESTED LOOP JOIN");
            join.setDepth(depth);
            join.setChildren(new ArrayList<>());
            // An item without a `table` key gives a missing node, returns null, and is skipped.
            for (JsonNode item : block.get("nested_loop")) {
                PlanNode child = parseMySQLBlock(item.path("table"), depth + 1, seq, join.getChildren());
                if (child != null) join.getChildren().add(child);
            }
            return join;
        }
        PlanNode node = new PlanNode();
        node.setId("n" + seq.incrementAndGet());
        node.setDepth(depth);
        node.setAttributes(new LinkedHashMap<>());
        node.setChildren(new ArrayList<>());
        String tableName = block.path("table_name").asText(null);
        node.setTable(tableName);
        String accessType = block.path("access_type").asText(null);
        node.setType(accessType);
        // Reading `access_type` with a "" default keeps `resolveOperation` on its switch; "ALL"
        // maps to "FULL TABLE SCAN", and an absent value becomes "".
        node.setOperation(resolveOperation(block.path("access_type").asText("")));
        JsonNode rows = block.path("rows_examined_per_scan");
        if (!rows.isMissingNode()) node.setRows(rows.asLong());
        JsonNode cost = block.path("cost_info").path("read_cost");
        if (!cost.isMissingNode()) {
            // `read_cost` is read as text and parsed; text that is not a number leaves the cost
            // null instead of failing the plan.
            try { node.setCost(Double.parseDouble(cost.asText())); } catch (Exception ignored) {}
        }
        String extra = buildMySQLExtra(block);
        node.setExtra(extra);
        // The node is flagged for a full scan (`all`) or for filesort in the extra text.
        node.setWarn(isWarnNode(node.getType(), extra));
        // 处理 attached_subqueries
        if (block.has("attached_subqueries")) {
            for (JsonNode sub : block.get("attached_subqueries")) {
                PlanNode child = parseMySQLBlock(sub.path("query_block"), depth + 1, seq, node.getChildren());
                if (child != null) node.getChildren().add(child);
            }
        }
        return node;
    }

    /**
     * Rebuilds an Extra-style summary from JSON flags; for example, a true `using_filesort` plus
     * any `attached_condition` gives "Using filesort; Using where".
     */
    private String buildMySQLExtra(JsonNode block) {
        List<String> parts = new ArrayList<>();
        if (block.path("using_filesort").asBoolean(false)) parts.add("Using filesort");
        if (block.path("using_temporary_table").asBoolean(false)) parts.add("Using temporary");
        if (block.path("using_index").asBoolean(false)) parts.add("Using index");
        JsonNode cond = block.path("attached_condition");
        if (!cond.isMissingNode()) parts.add("Using where");
        return String.join("; ", parts);
    }

    // 降级：FORMAT=JSON 不可用时使用 tabular 格式
    private ExplainPlanVO explainMySQLTabular(ExplainSession session, String sql) {
        ExplainPlanVO vo = new ExplainPlanVO();
        // Keys are the column labels as returned, so "id", "table", "type", "rows" and "Extra"
        // must match exactly.
        List<Map<String, Object>> rows = session.queryForList("EXPLAIN " + sql);
        StringBuilder sb = new StringBuilder();
        List<PlanNode> nodes = new ArrayList<>();
        int depth = 0;
        for (Map<String, Object> row : rows) {
            PlanNode node = new PlanNode();
            // The row position is used only when there is no `id` column at all; a column present
            // with a null value becomes the text "null".
            node.setId(String.valueOf(row.getOrDefault("id", depth)));
            node.setTable(String.valueOf(row.getOrDefault("table", "")));
            node.setType(String.valueOf(row.getOrDefault("type", "")));
            node.setOperation(resolveOperation(node.getType()));
            Object rowsVal = row.get("rows");
            // Parsed from the value's text, so any numeric type works, e.g. a BigInteger 42
            // becomes 42.
            if (rowsVal != null) node.setRows(Long.parseLong(rowsVal.toString()));
            node.setExtra(String.valueOf(row.getOrDefault("Extra", "")));
            node.setWarn(isWarnNode(node.getType(), node.getExtra()));
            // Depth is simply the row position: 0 for the first row, 1 for the second, and so on.
            node.setDepth(depth++);
            node.setChildren(new ArrayList<>());
            nodes.add(node);
            // The raw text is each row map's `toString`, one per line.
            sb.append(row).append("\n");
        }
        vo.setNodes(nodes);
        vo.setRawText(sb.toString());
        return vo;
    }

    // ── PostgreSQL / openGauss / CockroachDB / TimescaleDB ──
    private ExplainPlanVO explainPostgres(ExplainSession session, String sql) {
        ExplainPlanVO vo = new ExplainPlanVO();
        try {
            // PostgreSQL-style JSON output is one row with one column, and the first value is
            // taken.
            List<Map<String, Object>> rows = session.queryForList("EXPLAIN (FORMAT JSON) " + sql);
            String json = String.valueOf(rows.get(0).values().iterator().next());
            vo.setRawText(json);
            JsonNode arr = objectMapper.readTree(json);
            // The result is a JSON array, and its first element's `Plan` is the root.
            JsonNode planRoot = arr.get(0).path("Plan");
            List<PlanNode> flat = new ArrayList<>();
            parsePgNode(planRoot, 0, flat);
            // Percent is relative to the largest total cost; costs 10 and 40 give 25 and 100. An
            // empty list defaults to 1, and all-zero costs leave percent unset.
            double maxCost = flat.stream().mapToDouble(n -> n.getCost()!=null?n.getCost():0).max().orElse(1);
            flat.forEach(n -> { if (n.getCost()!=null && maxCost>0) n.setPercent(n.getCost()/maxCost*100); });
            vo.setNodes(flat);
        } catch (Exception e) {
            return explainText(session, sql);
        }
        return vo;
    }

    /**
     * Adds the node before its children, so the list is in parent-first order and the root gets id
     * n0 because ids come from the current list size.
     */
    private void parsePgNode(JsonNode plan, int depth, List<PlanNode> flat) {
        if (plan == null || plan.isMissingNode()) return;
        PlanNode node = new PlanNode();
        node.setId("n" + flat.size());
        node.setDepth(depth);
        node.setOperation(plan.path("Node Type").asText(""));
        node.setTable(plan.path("Relation Name").asText(null));
        // `type` carries the scan direction, such as Forward, and is null when the plan has none.
        node.setType(plan.path("Scan Direction").asText(null));
        // Absent row and cost figures become 0, not null.
        node.setRows(plan.path("Plan Rows").asLong(0));
        node.setCost(plan.path("Total Cost").asDouble(0));
        // collect extra info
        List<String> extras = new ArrayList<>();
        if (plan.has("Filter")) extras.add("Filter: " + plan.get("Filter").asText());
        if (plan.has("Index Cond")) extras.add("Index Cond: " + plan.get("Index Cond").asText());
        if (plan.has("Hash Cond")) extras.add("Hash Cond: " + plan.get("Hash Cond").asText());
        node.setExtra(String.join("; ", extras));
        String op = node.getOperation().toLowerCase();
        // Flags sequential scans and any operator whose name contains "hash", such as Hash Join or
        // HashAggregate.
        node.setWarn(op.contains("seq scan") || op.contains("hash"));
        node.setChildren(new ArrayList<>());
        flat.add(node);
        if (plan.has("Plans")) {
            for (JsonNode child : plan.get("Plans")) {
                parsePgNode(child, depth + 1, flat);
            }
        }
    }

    // ── SQLite / DuckDB ──
    private ExplainPlanVO explainSQLite(ExplainSession session, String sql) {
        ExplainPlanVO vo = new ExplainPlanVO();
        try {
            // Reads `EXPLAIN QUERY PLAN` rows, which carry id, parent and detail columns.
            List<Map<String, Object>> rows = session.queryForList("EXPLAIN QUERY PLAN " + sql);
            StringBuilder sb = new StringBuilder();
            List<PlanNode> nodes = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                PlanNode n = new PlanNode();
                n.setId(String.valueOf(row.getOrDefault("id", nodes.size())));
                int depth = 0;
                Object parentId = row.get("parent");
                if (parentId == null) parentId = row.get("parent_id");
                if (parentId != null) {
                    String pid = parentId.toString();
                    // Depth is one plus the number of earlier nodes whose id equals the parent;
                    // parent 0 with no node "0" gives 1, and one matching earlier node gives 2.
                    depth = (int) nodes.stream().filter(x -> pid.equals(x.getId())).count() + 1;
                }
                n.setDepth(depth);
                // Accepts the detail column as either `detail` or `Detail`.
                String detail = String.valueOf(row.getOrDefault("detail", row.getOrDefault("Detail", "")));
                n.setOperation(detail);
                // "SCAN t" is flagged, while "SEARCH t USING INDEX" and "SCAN t USING COVERING
                // INDEX" are not.
                n.setWarn(detail.toLowerCase().contains("scan") && !detail.toLowerCase().contains("index"));
                n.setChildren(new ArrayList<>());
                nodes.add(n);
                sb.append(detail).append("\n");
            }
            vo.setNodes(nodes); vo.setRawText(sb.toString());
        } catch (Exception e) {
            return explainText(session, sql);
        }
        return vo;
    }

    // ── Oracle / 达梦 DM / 人大金仓 Kingbase ──
    private ExplainPlanVO explainOracle(ExplainSession session, String sql) {
        // Delegates with the type fixed to ORACLE, so the DM check never fires on this path.
        return explainOracle(session, sql, "ORACLE");
    }

    private ExplainPlanVO explainOracle(ExplainSession session, String sql, String dbType) {
        // 达梦 DM 不支持执行计划查询，直接报错
        if (dbType.contains("DM")) {
            throw new BusinessException("DM 当前部署不支持执行计划查询（ET 未开启且无 V$ 权限）");
        }
        ExplainPlanVO vo = new ExplainPlanVO();
        try {
            // `EXPLAIN PLAN FOR` fills the plan table and `DBMS_XPLAN.DISPLAY` reads it back; both
            // must run on the same connection, which the session provides.
            session.execute("EXPLAIN PLAN FOR " + sql);
            List<Map<String, Object>> rows = session.queryForList("SELECT plan_table_output FROM TABLE(DBMS_XPLAN.DISPLAY())");
            StringBuilder sb = new StringBuilder();
            List<PlanNode> nodes = new ArrayList<>();
            int i = 0;
            for (Map<String, Object> row : rows) {
                String line = String.valueOf(row.values().iterator().next());
                sb.append(line).append("\n");
                // Only table rows starting with "|" become nodes; dashed separator lines and the
                // surrounding text lines stay in the raw text only.
                if (line.startsWith("|") && !line.contains("---")) {
                    PlanNode n = new PlanNode();
                    n.setId("n"+i); n.setDepth(i++);
                    // Removing every pipe leaves the row's cells joined as one operation string;
                    // depth is the row's position among kept rows.
                    n.setOperation(line.replaceAll("\\|","").trim());
                    n.setWarn(line.toUpperCase(Locale.ROOT).contains("TABLE ACCESS FULL"));
                    n.setChildren(new ArrayList<>());
                    nodes.add(n);
                }
            }
            vo.setRawText(sb.toString()); vo.setNodes(nodes);
        } catch (Exception e) {
            // DBMS_XPLAN.DISPLAY() 不可用时降级为文本 EXPLAIN
            try {
                return explainText(session, sql);
            } catch (Exception e2) {
                throw new BusinessException("EXPLAIN 执行失败: " + e.getMessage());
            }
        }
        return vo;
    }

    private ExplainPlanVO explainSqlServer(ExplainSession session, String sql) {
        try {
            // Both SET statements and the query share one statement object so the showplan setting
            // applies to the query.
            return session.withStatement(statement -> {
                boolean showplanEnabled = false;
                try {
                    // With SHOWPLAN_TEXT on, SQL Server returns the plan as text rows instead of
                    // running the query.
                    statement.execute("SET SHOWPLAN_TEXT ON");
                    showplanEnabled = true;
                    List<Map<String, Object>> rows = session.queryForList(statement, sql);
                    ExplainPlanVO vo = new ExplainPlanVO();
                    StringBuilder sb = new StringBuilder();
                    List<PlanNode> nodes = new ArrayList<>();
                    int i = 0;
                    for (Map<String, Object> row : rows) {
                        String line = String.valueOf(row.values().iterator().next());
                        sb.append(line).append("\n");
                        // Blank lines go into the raw text but produce no node.
                        if (!line.isBlank()) {
                            // Indentation counts leading whitespace characters; four spaces give
                            // depth 2.
                            int indent = line.length() - line.stripLeading().length();
                            PlanNode n = new PlanNode();
                            n.setId("n"+i++); n.setDepth(indent/2); n.setOperation(line.strip());
                            String upper = line.toUpperCase(Locale.ROOT);
                            n.setWarn(upper.contains("TABLE SCAN") || upper.contains("CLUSTERED INDEX SCAN"));
                            n.setChildren(new ArrayList<>());
                            nodes.add(n);
                        }
                    }
                    vo.setRawText(sb.toString()); vo.setNodes(nodes);
                    return vo;
                } finally {
                    // Turned off only if turning it on succeeded, so the connection is not left in
                    // showplan mode after an error.
                    if (showplanEnabled) statement.execute("SET SHOWPLAN_TEXT OFF");
                }
            });
        } catch (Exception e) {
            // Failures are reported directly, with no fallback format for this dialect.
            throw new BusinessException("EXPLAIN 执行失败: " + e.getMessage());
        }
    }

    private ExplainPlanVO explainClickHouse(ExplainSession session, String sql) {
        ExplainPlanVO vo = new ExplainPlanVO();
        try {
            // Output is one line per step, nested by indentation, and depth is taken as two
            // characters per level.
            List<Map<String, Object>> rows = session.queryForList("EXPLAIN PLAN " + sql);
            StringBuilder sb = new StringBuilder();
            List<PlanNode> nodes = new ArrayList<>();
            int i = 0;
            for (Map<String, Object> row : rows) {
                String line = String.valueOf(row.values().iterator().next());
                sb.append(line).append("\n");
                int indent = line.length() - line.stripLeading().length();
                PlanNode n = new PlanNode();
                n.setId("n"+i++); n.setDepth(indent/2); n.setOperation(line.strip());
                // No warning rule applies here, so every node keeps the default flag.
                n.setChildren(new ArrayList<>());
                nodes.add(n);
            }
            vo.setRawText(sb.toString()); vo.setNodes(nodes);
        } catch (Exception e) {
            throw new BusinessException("EXPLAIN 执行失败: " + e.getMessage());
        }
        return vo;
    }

    // ── Fallback: 纯文本 EXPLAIN（未知数据库类型）──
    private ExplainPlanVO explainText(ExplainSession session, String sql) {
        ExplainPlanVO vo = new ExplainPlanVO();
        try {
            List<Map<String, Object>> rows = session.queryForList("EXPLAIN " + sql);
            StringBuilder sb = new StringBuilder();
            List<PlanNode> nodes = new ArrayList<>();
            int i = 0;
            for (Map<String, Object> row : rows) {
                // Joins every column of the row with spaces; the fold starts from "", so values
                // "a" and 1 give " a 1", trimmed to "a 1".
                sb.append(row.values().stream().map(String::valueOf).reduce("",(a,b)->a+" "+b).trim()).append("\n");
                // 为执行计划文本添加可视化节点
                PlanNode n = new PlanNode();
                n.setId("n"+i);
                n.setDepth(i++);
                // Only the first column becomes the operation; depth is the row position.
                n.setOperation(String.valueOf(row.values().iterator().next()));
                n.setChildren(new ArrayList<>());
                nodes.add(n);
            }
            vo.setRawText(sb.toString());
            vo.setNodes(nodes);
        } catch (Exception e) {
            throw new BusinessException("EXPLAIN 执行失败: " + e.getMessage());
        }
        return vo;
    }

    /**
     * Binds one connection, the timeout and the registration so every statement of a plan shares
     * them; it is created inside the connection callback and lives only for that call.
     */
    private static final class ExplainSession {
        private final Connection connection;
        private final int queryTimeoutSecs;
        private final SqlExecutionRegistry.Registration registration;

        private ExplainSession(
                Connection connection, int queryTimeoutSecs, SqlExecutionRegistry.Registration registration) {
            this.connection = connection;
            this.queryTimeoutSecs = queryTimeoutSecs;
            this.registration = registration;
        }

        /**
         * Returns the first column of the first row as text; an empty result raises an error, and
         * the class argument is not used.
         */
        private String queryForObject(String sql, Class<String> ignoredType) {
            return withStatement(statement -> {
                try (ResultSet resultSet = statement.executeQuery(sql)) {
                    if (!resultSet.next()) throw new SQLException("EXPLAIN 未返回结果");
                    Object value = resultSet.getObject(1);
                    return value == null ? null : String.valueOf(value);
                }
            });
        }

        private List<Map<String, Object>> queryForList(String sql) {
            return withStatement(statement -> queryForList(statement, sql));
        }

        /**
         * Reads all rows into insertion-ordered maps keyed by column label, falling back to the
         * column name when the label is blank; a repeated label keeps the last column's value.
         */
        private List<Map<String, Object>> queryForList(Statement statement, String sql) throws SQLException {
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                ResultSetMetaData metadata = resultSet.getMetaData();
                int columnCount = metadata.getColumnCount();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int column = 1; column <= columnCount; column++) {
                        String label = metadata.getColumnLabel(column);
                        if (label == null || label.isBlank()) label = metadata.getColumnName(column);
                        row.put(label, resultSet.getObject(column));
                    }
                    rows.add(row);
                }
                return rows;
            }
        }

        /**
         * Runs a statement whose result is discarded.
         */
        private void execute(String sql) {
            withStatement(statement -> {
                statement.execute(sql);
                return null;
            });
        }

        /**
         * Each call creates a fresh statement with the timeout applied and closes it afterwards.
         * The cancel check comes after `attach`, so a cancellation recorded earlier still stops
         * the statement before it runs, and `detach` always runs before the statement is closed.
         */
        private <T> T withStatement(StatementOperation<T> operation) {
            try (Statement statement = connection.createStatement()) {
                statement.setQueryTimeout(queryTimeoutSecs);
                registration.attach(statement);
                try {
                    if (registration.isCancelRequested()) {
                        throw new SQLException("EXPLAIN 已取消");
                    }
                    return operation.apply(statement);
                } finally {
                    registration.detach();
                }
            } catch (SQLException e) {
                // Errors, including those from closing the statement, are rethrown unchecked so
                // callers need no throws clause; the dialect methods catch them as plain
                // exceptions.
                throw new ExplainJdbcException(e);
            }
        }
    }

    /**
     * A callback like a function over a Statement, except that it may throw SQLException.
     */
    @FunctionalInterface
    private interface StatementOperation<T> {
        T apply(Statement statement) throws SQLException;
    }

    /**
     * Keeps the driver's message as its own, so `e.getMessage()` in the BusinessException texts
     * shows the database error.
     */
    private static final class ExplainJdbcException extends RuntimeException {
        private ExplainJdbcException(SQLException cause) {
            super(cause.getMessage(), cause);
        }
    }

    /**
     * Maps MySQL access types to readable labels; unknown types are upper-cased (e.g.
     * "index_merge" becomes "INDEX_MERGE"), and null gives "SCAN".
     */
    private String resolveOperation(String accessType) {
        if (accessType == null) return "SCAN";
        return switch (accessType.toLowerCase()) {
            case "all" -> "FULL TABLE SCAN";
            case "index" -> "INDEX SCAN";
            case "range" -> "INDEX RANGE SCAN";
            case "ref","eq_ref" -> "INDEX LOOKUP";
            case "const","system" -> "CONST LOOKUP";
            default -> accessType.toUpperCase();
        };
    }

    /**
     * ("ALL", "") and ("ref", "Using filesort") are both flagged; a null access type is never
     * flagged, even with filesort.
     */
    private boolean isWarnNode(String accessType, String extra) {
        if (accessType == null) return false;
        String t = accessType.toLowerCase();
        return t.equals("all") || (extra != null && extra.contains("filesort"));
    }

    /**
     * Parent-first traversal that overwrites each depth with the nesting level while leaving the
     * children lists in place, so nodes appear both in the flat list and under their parents.
     */
    private void flattenTree(List<PlanNode> nodes, int depth, List<PlanNode> out) {
        for (PlanNode n : nodes) {
            n.setDepth(depth);
            out.add(n);
            if (n.getChildren() != null && !n.getChildren().isEmpty()) {
                flattenTree(n.getChildren(), depth+1, out);
            }
        }
    }

    /**
     * Copies the entity's properties into a new object and replaces only the password with the
     * decrypted value, or with whatever `decryptIfPresent` returns for an absent one.
     */
    private DataSource withDecryptedPassword(DataSource ds) {
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(ds, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(ds.getPassword()));
        return copy;
    }
}
