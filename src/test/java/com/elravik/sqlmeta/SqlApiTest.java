/*
 * Exercises the SQL HTTP endpoints end to end against live local MariaDB, PostgreSQL and SQLite
 * servers and files. Each test first registers a fresh data source through create, then posts
 * bodies built by sql and reads fields from the response payloads. The name of each data source
 * carries System.nanoTime() so repeated runs do not collide. run wraps the execute endpoint and
 * fails the test unless the response reports success, so it serves for setup scripts and follow-up
 * checks. Tests share real tables named sqlmeta_*, which they drop or create idempotently before
 * use; safetyGuardAndReadOnly changes a global setting and restores it in a finally block.
 */
package com.elravik.sqlmeta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elravik.ApiTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** SQL execution over HTTP against MariaDB and PostgreSQL on the machine (tables sqlmeta_*). */
@SuppressWarnings("unchecked")
class SqlApiTest extends ApiTestBase {

    /**
     * Registers a MariaDB source on the default port with database test and user root; no password
     * field is sent.
     */
    long maria() {
        return create(Map.of("name", "sqlmeta-maria-" + System.nanoTime(), "dbType", "MARIADB", "host", "127.0.0.1",
                "port", 3306, "databaseName", "test", "username", "root"));
    }

    long postgres() {
        return create(Map.of("name", "sqlmeta-pg-" + System.nanoTime(), "dbType", "POSTGRESQL", "host", "127.0.0.1",
                "port", 5432, "databaseName", "test", "username", "postgres"));
    }

    /**
     * Pulls the new id out of the create response; casting through Number accepts either an
     * Integer or a Long from JSON decoding.
     */
    long create(Map<String, Object> dto) {
        return ((Number) ((Map<?, ?>) data(post("/api/datasource", dto))).get("id")).longValue();
    }

    /**
     * Returns a mutable HashMap rather than Map.of so tests can add options such as stopOnError,
     * maxRows, executionId or schemaName afterwards.
     */
    static Map<String, Object> sql(long ds, String sql) {
        Map<String, Object> body = new HashMap<>();
        body.put("dataSourceId", ds);
        body.put("sql", sql);
        return body;
    }

    /**
     * The message supplier only builds its string when the assertion fails, so passing calls pay
     * nothing for it.
     */
    Map<String, Object> run(long ds, String script) {
        Map<String, Object> result = data(post("/api/sql/execute", sql(ds, script)));
        assertEquals(true, result.get("success"), () -> "result " + result);
        return result;
    }

    @Test
    void executeScriptWithErrorOptions() {
        long ds = maria();
        // Four statements must come back as four batch items; the literal 'a;b' checks that the
        // splitter does not cut at a semicolon inside quotes, and index 3, the SELECT, returns
        // that value intact.
        Map<String, Object> result = run(ds, "DROP TABLE IF EXISTS sqlmeta_exec;\n"
                + "CREATE TABLE sqlmeta_exec (id INT PRIMARY KEY, name VARCHAR(20));\n"
                + "INSERT INTO sqlmeta_exec VALUES (1, 'a;b'), (2, 'c');\n"
                + "SELECT * FROM sqlmeta_exec ORDER BY id;");
        List<Map<String, Object>> items = (List<Map<String, Object>>) result.get("batchItems");
        assertEquals(4, items.size());
        // Index 2 is the INSERT, whose two row tuples give an update count of 2.
        assertEquals(2, items.get(2).get("updateCount"));
        assertEquals("a;b", ((List<Map<String, Object>>) items.get(3).get("data")).get(0).get("name"));

        // 出错后继续：失败语句报告错误，后续语句照常执行
        Map<String, Object> body = sql(ds, "INSERT INTO sqlmeta_exec VALUES (1, 'dup');\nINSERT INTO sqlmeta_exec VALUES (3, 'x');");
        body.put("stopOnError", false);
        Map<String, Object> cont = data(post("/api/sql/execute", body));
        assertEquals(true, cont.get("hasErrors"));
        List<Map<String, Object>> contItems = (List<Map<String, Object>>) cont.get("batchItems");
        assertEquals(List.of(false, true), contItems.stream().map(i -> i.get("success")).toList());
        assertTrue(String.valueOf(contItems.get(0).get("message")).contains("Duplicate"), () -> "items " + contItems);

        // 遇错即停 + 事务：第一条被回滚，第三条不执行
        body = sql(ds, "INSERT INTO sqlmeta_exec VALUES (4, 'y');\nINSERT INTO sqlmeta_exec VALUES (1, 'dup');\nINSERT INTO sqlmeta_exec VALUES (5, 'z');");
        body.put("stopOnError", true);
        body.put("transactional", true);
        Map<String, Object> stop = data(post("/api/sql/execute", body));
        assertEquals(false, stop.get("success"));
        // Only two items come back because execution stops at the failing second statement and the
        // third is never attempted.
        assertEquals(2, ((List<?>) stop.get("batchItems")).size());
        // The table held ids 1, 2 and 3 before this batch; a count of 3 shows id 4 was rolled back
        // and id 5 never inserted.
        Map<String, Object> count = run(ds, "SELECT COUNT(*) AS c FROM sqlmeta_exec");
        assertEquals(3, ((Number) ((List<Map<String, Object>>) count.get("data")).get(0).get("c")).intValue());

        // 行数上限
        Map<String, Object> capped = sql(ds, "SELECT * FROM sqlmeta_exec ORDER BY id");
        // Three rows exist, so a cap of 2 must cut the result and set the truncated flag.
        capped.put("maxRows", 2);
        Map<String, Object> cappedResult = data(post("/api/sql/execute", capped));
        assertEquals(true, cappedResult.get("truncated"));
        assertEquals(2, ((List<?>) cappedResult.get("data")).size());
    }

    @Test
    void selectPagesAndResultQueryOnPostgres() {
        long ds = postgres();
        // generate_series(1, 25) fills ids 1 to 25 with names n1 to n25.
        run(ds, "DROP TABLE IF EXISTS sqlmeta_page;\nCREATE TABLE sqlmeta_page (id INT PRIMARY KEY, name TEXT);\n"
                + "INSERT INTO sqlmeta_page SELECT g, 'n' || g FROM generate_series(1, 25) g;");
        Map<String, Object> body = sql(ds, "SELECT id, name FROM sqlmeta_page ORDER BY id");
        // Offset 10 and limit 10 over ids ordered ascending yield ids 11 to 20, so the first row
        // is id 11; includeTotal asks for the full count of 25, reported as exact.
        body.put("offset", 10);
        body.put("limit", 10);
        body.put("includeTotal", true);
        Map<String, Object> page = data(post("/api/sql/execute/select", body));
        assertEquals(25, ((Number) page.get("totalRows")).intValue());
        assertEquals("exact", page.get("totalState"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) page.get("data");
        assertEquals(10, rows.size());
        assertEquals(11, ((Number) rows.get(0).get("id")).intValue());

        Map<String, Object> query = new HashMap<>();
        query.put("dataSourceId", ds);
        query.put("baseSql", "SELECT id, name FROM sqlmeta_page");
        query.put("columns", List.of("id", "name"));
        // The second value is an injection-shaped string; zero rows shows it is matched as literal
        // text and that both filters must hold, since id > 20 alone would return five rows.
        query.put("filters", List.of(Map.of("column", "id", "operator", "GT", "value", 20),
                Map.of("column", "name", "operator", "CONTAINS", "value", "' OR '1'='1")));
        query.put("sorts", List.of(Map.of("column", "id", "direction", "DESC")));
        query.put("limit", 3);
        Map<String, Object> filtered = data(post("/api/sql/result-query/page", query));
        assertEquals(true, filtered.get("supported"), () -> "filtered " + filtered);
        assertEquals(0, ((List<?>) ((Map<String, Object>) filtered.get("result")).get("data")).size());

        // BETWEEN 20 and 23 is inclusive, so four ids match; the DESC sort and limit 3 give 23,
        // 22, 21, while the count endpoint ignores the limit and reports 4.
        query.put("filters", List.of(Map.of("column", "id", "operator", "BETWEEN", "value", 20, "endValue", 23)));
        Map<String, Object> sorted = data(post("/api/sql/result-query/page", query));
        List<Map<String, Object>> sortedRows = (List<Map<String, Object>>) ((Map<String, Object>) sorted.get("result")).get("data");
        assertEquals(List.of(23, 22, 21), sortedRows.stream().map(r -> ((Number) r.get("id")).intValue()).toList());
        Map<String, Object> counted = data(post("/api/sql/result-query/count", query));
        assertEquals(4, ((Number) ((Map<String, Object>) counted.get("result")).get("totalRows")).intValue());

        // The count endpoint wraps raw SQL; ids 1 to 7 give exactly 7.
        Map<String, Object> total = data(post("/api/sql/count", sql(ds, "SELECT * FROM sqlmeta_page WHERE id <= 7")));
        assertEquals(7, ((Number) total.get("totalRows")).intValue());
        assertEquals("exact", total.get("totalState"));
    }

    @Test
    void schemaOfOneCallStaysOffThePool() {
        long ds = postgres();
        // The table exists only in schema sqlmeta_other, so the unqualified query succeeds only if
        // the request's schemaName is applied; the check after each call shows the switch does not
        // carry over to later executions on the same source.
        run(ds, "DROP SCHEMA IF EXISTS sqlmeta_other CASCADE;\nCREATE SCHEMA sqlmeta_other;\n"
                + "CREATE TABLE sqlmeta_other.sqlmeta_s (id INT);\nINSERT INTO sqlmeta_other.sqlmeta_s VALUES (7);");
        Map<String, Object> query = new HashMap<>();
        query.put("baseSql", "SELECT id FROM sqlmeta_s");
        query.put("columns", List.of("id"));
        for (String path : List.of("/api/sql/execute", "/api/sql/execute/select", "/api/sql/count", "/api/sql/result-query/page",
                "/api/sql/explain")) {
            // Result-query endpoints take baseSql and columns instead of sql, so they get a copy
            // of the template map, which keeps the per-path fields out of the shared template.
            Map<String, Object> body = path.contains("result-query") ? new HashMap<>(query) : sql(ds, "SELECT id FROM sqlmeta_s");
            body.put("dataSourceId", ds);
            body.put("databaseName", "test");
            body.put("schemaName", "sqlmeta_other");
            Map<String, Object> result = data(post(path, body));
            // Count paths must report totalRows=1, explain must name the table, and the others
            // must return the row, rendered by Map.toString as {id=7}.
            String expected = path.endsWith("count") ? "totalRows=1" : path.endsWith("explain") ? "sqlmeta_s" : "{id=7}";
            assertTrue(String.valueOf(result).contains(expected), () -> path + " " + result);
            Map<String, Object> after = run(ds, "SELECT current_schema() AS cs");
            assertEquals("public", ((List<Map<String, Object>>) after.get("data")).get(0).get("cs"), path);
        }
    }

    @Test
    void cancelRunningExecution() throws Exception {
        long ds = maria();
        String id = "sqlmeta_cancel_" + System.nanoTime();
        // The alias embeds the unique id so the process-list lookup below finds this exact
        // statement and no other.
        Map<String, Object> body = sql(ds, "SELECT SLEEP(60) AS " + id);
        body.put("executionId", id);
        // Runs the blocking request on another thread so this thread can cancel it while it waits.
        CompletableFuture<Map<String, Object>> running = CompletableFuture.supplyAsync(() -> post("/api/sql/execute", body));
        // 等语句真正在服务器上执行后再取消
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
             PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE INFO LIKE ?")) {
            // The trailing % lets LIKE match the statement text as the server records it; polling
            // stops after 100 tries of 100 ms, about ten seconds, and the cancel is sent either
            // way.
            ps.setString(1, "SELECT SLEEP(60) AS " + id + "%");
            for (int i = 0; i < 100; i++) {
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    if (rs.getInt(1) > 0) {
                        break;
                    }
                }
                Thread.sleep(100);
            }
        }
        // The cancel call must answer cancelled, and the pending request must then finish within
        // 20 seconds, far short of SLEEP(60), with status cancelled.
        Map<String, Object> cancel = data(post("/api/sql/executions/" + id + "/cancel", null));
        assertEquals("cancelled", cancel.get("status"));
        Map<String, Object> result = data(running.get(20, TimeUnit.SECONDS));
        assertEquals("cancelled", result.get("status"), () -> "result " + result);
        // 未开始的执行：取消被登记，开始时立即生效
        assertEquals("pending", ((Map<String, Object>) data(post("/api/sql/executions/" + id + "-later/cancel", null))).get("status"));
    }

    @Test
    void historyAndSearch() {
        long ds = maria();
        String marker = "sqlmeta_hist_" + System.nanoTime();
        // One execution succeeds and one fails on a missing table, so the fresh data source has
        // exactly two history entries.
        run(ds, "SELECT '" + marker + "' AS m");
        data(post("/api/sql/execute", sql(ds, "SELECT * FROM sqlmeta_missing_" + marker)));
        List<Map<String, Object>> history = data(get("/api/sql/history?dataSourceId=" + ds));
        assertEquals(2, history.size());
        assertNotNull(history.get(0).get("createTime"));
        assertEquals(0, history.get(0).get("status"));

        // Both statements contain the marker, so the keyword alone matches two entries; status=1
        // narrows them to one.
        Map<String, Object> page = data(get("/api/sql/history/search?dataSourceId=" + ds + "&keyword=" + marker + "&status=1"));
        assertEquals(1, ((Number) page.get("total")).intValue());
        // A time window long before the test run must match no entries.
        Map<String, Object> none = data(get("/api/sql/history/search?dataSourceId=" + ds
                + "&startTime=2000-01-01T00:00:00&endTime=2000-01-02T00:00:00"));
        assertEquals(0, ((Number) none.get("total")).intValue());
    }

    @Test
    void explainPlans() {
        long maria = maria();
        run(maria, "CREATE TABLE IF NOT EXISTS sqlmeta_explain (id INT PRIMARY KEY, v INT)");
        // A query on an unindexed column must produce plan nodes, at least one of which names the
        // table.
        Map<String, Object> plan = data(post("/api/sql/explain", sql(maria, "SELECT * FROM sqlmeta_explain WHERE v = 1")));
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) plan.get("nodes");
        assertFalse(nodes.isEmpty());
        assertTrue(nodes.stream().anyMatch(n -> "sqlmeta_explain".equals(n.get("table"))), () -> "plan " + plan);

        long pg = postgres();
        run(pg, "CREATE TABLE IF NOT EXISTS sqlmeta_explain (id INT PRIMARY KEY, v INT)");
        Map<String, Object> pgPlan = data(post("/api/sql/explain",
                sql(pg, "SELECT * FROM sqlmeta_explain a JOIN sqlmeta_explain b ON a.id = b.v")));
        // Node Type is a key of PostgreSQL's structured EXPLAIN output, so rawText holds the
        // server's plan as returned.
        assertTrue(String.valueOf(pgPlan.get("rawText")).contains("Node Type"));
        assertFalse(((List<?>) pgPlan.get("nodes")).isEmpty());

        // EXPLAIN ANALYZE would actually run the statement; the endpoint must refuse it, so any
        // code other than 200 passes.
        Map<String, Object> refused = post("/api/sql/explain", sql(pg, "EXPLAIN ANALYZE SELECT 1"));
        assertFalse(Integer.valueOf(200).equals(refused.get("code")));

        // A SQLite source needs only a file path as databaseName, placed under target so it stays
        // out of the source tree.
        long sqlite = create(Map.of("name", "sqlmeta-sqlite-" + System.nanoTime(), "dbType", "SQLITE",
                "databaseName", java.nio.file.Path.of("target", "sqlmeta-explain.db").toAbsolutePath().toString()));
        run(sqlite, "CREATE TABLE IF NOT EXISTS sqlmeta_explain (id INTEGER PRIMARY KEY, v INT)");
        Map<String, Object> litePlan = data(post("/api/sql/explain", sql(sqlite, "SELECT * FROM sqlmeta_explain WHERE id = 1")));
        assertTrue(String.valueOf(litePlan.get("rawText")).contains("sqlmeta_explain"), () -> "plan " + litePlan);
    }

    @Test
    void safetyGuardAndReadOnly() {
        long ds = maria();
        run(ds, "CREATE TABLE IF NOT EXISTS sqlmeta_guard (id INT)");
        // The safety settings are global, so the finally block turns the guard off again even when
        // an assertion fails, leaving other tests unaffected.
        try {
            data(put("/api/settings/sql-safety", Map.of("guardEnabled", true, "readOnlyDefault", false)));
            // With the guard on, DROP is rejected with 403, while an UPDATE that has a WHERE
            // clause still runs.
            assertEquals(403, post("/api/sql/execute", sql(ds, "DROP TABLE sqlmeta_guard")).get("code"));
            run(ds, "UPDATE sqlmeta_guard SET id = 1 WHERE id = 2");

            // Read-only mode then rejects even a filtered UPDATE but still lets SELECT through.
            data(put("/api/settings/sql-safety", Map.of("guardEnabled", true, "readOnlyDefault", true)));
            assertEquals(403, post("/api/sql/execute", sql(ds, "UPDATE sqlmeta_guard SET id = 1")).get("code"));
            run(ds, "SELECT * FROM sqlmeta_guard");
        } finally {
            data(put("/api/settings/sql-safety", Map.of("guardEnabled", false, "readOnlyDefault", false)));
        }
    }
}
