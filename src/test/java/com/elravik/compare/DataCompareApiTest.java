/*
 * Exercises data compare over HTTP: full-table and selected-key comparison, repair-script
 * generation, script execution on the target, batch comparison of keyless tables with progress
 * polling, and row-limit truncation. The first test compares a MariaDB table with a PostgreSQL
 * table of different column types, feeds the reported diffs back to /scripts, runs them on the
 * target and compares again to zero differences. The second compares two MariaDB databases on one
 * connection. Each test drops and recreates its tables first, so it needs the local servers but
 * not the state of earlier runs.
 */
package com.elravik.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Data compare, repair scripts and their execution over HTTP (tables cmp_*). */
@SuppressWarnings("unchecked")
class DataCompareApiTest extends CompareTestSupport {

    @Test
    void compareAcrossTypesThenRepairTarget() throws Exception {
        // Source rows 1, 2 and 3 have mixed types, and row 3's name contains an escaped
        // apostrophe.
        exec("test", "DROP TABLE IF EXISTS cmp_rows",
                "CREATE TABLE cmp_rows (id INT PRIMARY KEY, Name VARCHAR(20), amount DECIMAL(10,2), created DATETIME, bin VARBINARY(4))",
                "INSERT INTO cmp_rows VALUES (1,'a',1.50,'2024-01-01 10:00:00',X'01'),(2,'b',2.00,'2024-01-02 10:00:00',X'02'),"
                        + "(3,'it''s',3,'2024-01-03 10:00:00',X'0303')");
        // The target differs on purpose: row 2 has name 'B', row 3 is missing and row 4 is extra;
        // row 1 holds equal values in other type forms (1.5 vs 1.50, bytea vs VARBINARY).
        exec(null, "CREATE SCHEMA IF NOT EXISTS cmp_tgt", "DROP TABLE IF EXISTS cmp_tgt.cmp_rows",
                "CREATE TABLE cmp_tgt.cmp_rows (id int PRIMARY KEY, name varchar(20), amount numeric(10,2), created timestamp, bin bytea)",
                "INSERT INTO cmp_tgt.cmp_rows VALUES (1,'a',1.5,'2024-01-01 10:00:00','\\x01'),(2,'B',2,'2024-01-02 10:00:00','\\x02'),"
                        + "(4,'d',4,'2024-01-04 10:00:00',NULL)");
        long maria = maria(), pg = postgres();
        Map<String, Object> body = sides(maria, "test", null, pg, "test", "cmp_tgt");
        body.put("tableName", "cmp_rows");

        Map<String, Object> result = data(post("/api/data-compare/compare", body));
        assertEquals(true, result.get("hasPrimaryKey"));
        // Expected: id 3 added (source only), id 4 deleted (target only), id 2 modified, and id 1
        // unchanged despite the type differences.
        assertEquals(Map.of("addedRows", 1, "deletedRows", 1, "modifiedRows", 1, "unchangedRows", 1), result.get("summary"));
        List<Map<String, Object>> diffs = (List<Map<String, Object>>) result.get("diffs");
        Map<String, Object> modified = diffs.stream().filter(d -> "MODIFIED".equals(d.get("diffType"))).findFirst().orElseThrow();
        assertEquals(Map.of("id", 2), modified.get("pkValues"));
        // The diff column keeps the source spelling Name, although the target column is name.
        assertEquals(List.of("Name"), modified.get("diffColumns"));

        // 选定主键比对
        Map<String, Object> rowsBody = sides(maria, "test", null, pg, "test", "cmp_tgt");
        rowsBody.put("tableName", "cmp_rows");
        rowsBody.put("keyColumns", List.of("id"));
        // Only keys 2 and 3 are compared: 2 differs and 3 exists only at the source, giving one
        // modified and one added.
        rowsBody.put("keys", List.of(Map.of("id", 2), Map.of("id", 3)));
        Map<String, Object> rows = data(post("/api/data-compare/compare-rows", rowsBody));
        assertEquals(Map.of("addedRows", 1, "deletedRows", 0, "modifiedRows", 1, "unchangedRows", 0), rows.get("summary"));

        // 修复脚本：INSERT / UPDATE / DELETE，在目标执行后再比对无差异
        Map<String, Object> scriptBody = sides(maria, "test", null, pg, "test", "cmp_tgt");
        scriptBody.put("tableName", "cmp_rows");
        // The three diffs from the first compare are sent back unchanged, one script each.
        scriptBody.put("selectedDiffs", diffs);
        List<String> scripts = (List<String>) ((Map<String, Object>) data(post("/api/data-compare/scripts", scriptBody))).get("scripts");
        assertEquals(3, scripts.size());
        // The UPDATE names the PostgreSQL schema and lowercase target columns in double quotes,
        // writes every non-key source column, and turns binary values into decode(..., 'hex').
        assertTrue(scripts.contains("UPDATE \"cmp_tgt\".\"cmp_rows\" SET \"name\" = 'b', \"amount\" = 2.0, "
                + "\"created\" = '2024-01-02 10:00:00', \"bin\" = decode('02', 'hex') WHERE \"id\" = 2;"), () -> "scripts " + scripts);
        // execute needs only the target side and the scripts.
        Map<String, Object> exec = Map.of("targetDataSourceId", body.get("targetDataSourceId"), "targetDatabaseName", "test",
                "targetSchemaName", "cmp_tgt", "scripts", scripts);
        Map<String, Object> executed = data(post("/api/data-compare/execute", exec));
        assertEquals(3, executed.get("success"), () -> "executed " + executed);
        assertEquals(0, executed.get("failed"));
        // The inserted row 3 keeps the apostrophe and both bytes (03 03).
        assertEquals(List.of(List.of(3, "it's", "0303")), query(null, "SELECT id, name, encode(bin, 'hex') FROM cmp_tgt.cmp_rows WHERE id = 3"));

        Map<String, Object> again = data(post("/api/data-compare/compare", body));
        // After the repair, all three source rows match and id 4 is gone.
        assertEquals(Map.of("addedRows", 0, "deletedRows", 0, "modifiedRows", 0, "unchangedRows", 3), again.get("summary"));

        // 比对写入工具使用记录
        Map<String, Object> records = data(get("/api/tool-records?toolType=DATA_COMPARE&dataSourceId=" + body.get("sourceDataSourceId")));
        List<Map<String, Object>> list = (List<Map<String, Object>>) records.get("records");
        assertEquals(3, list.size());
        assertEquals("{\"matched\":3,\"mismatched\":0}", list.stream().map(r -> r.get("resultSummary")).filter(r -> r.toString().contains(":3,")).findFirst().orElse(null));
    }

    @Test
    void compareBatchWithoutKeyAndProgress() throws Exception {
        exec("test", "CREATE DATABASE IF NOT EXISTS cmp_tgt");
        for (String db : List.of("test", "cmp_tgt")) {
            exec(db, "DROP TABLE IF EXISTS cmp_nokey", "CREATE TABLE cmp_nokey (a INT, b VARCHAR(10))");
        }
        // The source holds (2,'y') twice; the target holds it once, plus (3,'z') that the source
        // lacks.
        exec("test", "INSERT INTO cmp_nokey VALUES (1,'x'),(2,'y'),(2,'y')");
        exec("cmp_tgt", "INSERT INTO cmp_nokey VALUES (1,'x'),(3,'z'),(2,'y')");
        long ds = maria();
        Map<String, Object> body = sides(ds, "test", null, ds, "cmp_tgt", null);
        // cmp_missing does not exist, so it lands in errors while cmp_nokey still produces a
        // result.
        body.put("tableNames", List.of("cmp_nokey", "cmp_missing"));
        // batchSize 1 reads the rows in one-row batches; a fixed taskId lets progress be polled by
        // a known name.
        body.put("batchSize", 1);
        body.put("taskId", "cmp-batch-poll");

        Map<String, Object> batch = data(post("/api/data-compare/compare-batch", body));
        List<Map<String, Object>> results = (List<Map<String, Object>>) batch.get("results");
        assertEquals(1, results.size());
        assertEquals(1, ((List<?>) batch.get("errors")).size());
        Map<String, Object> nokey = results.get(0);
        assertFalse((Boolean) nokey.get("hasPrimaryKey"));
        // With no primary key, all columns (a, b) serve as the row key.
        assertEquals(List.of("a", "b"), nokey.get("primaryKeyColumns"));
        // 重复行逐一配对：多出的 (2,'y') 记为新增
        assertEquals(Map.of("addedRows", 1, "deletedRows", 1, "modifiedRows", 0, "unchangedRows", 2), nokey.get("summary"));

        assertEquals("cmp-batch-poll", batch.get("taskId"));
        Map<String, Object> progress = data(get("/api/data-compare/progress/cmp-batch-poll"));
        assertEquals("COMPLETED", progress.get("status"));
        // processedRows 3 equals the source row count.
        assertEquals(3, ((Number) progress.get("processedRows")).intValue());

        // maxRows 截断
        body.put("tableName", "cmp_nokey");
        // maxRows 2 of 3 source rows sets truncated, while sourceRowCount still reports all 3.
        body.put("maxRows", 2);
        body.put("batchSize", 10);
        Map<String, Object> truncated = data(post("/api/data-compare/compare", body));
        assertEquals(true, truncated.get("truncated"));
        assertEquals(3, ((Number) truncated.get("sourceRowCount")).intValue());
    }
}
