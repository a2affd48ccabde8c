/*
 * Exercises data transfer and migration over HTTP between MariaDB and PostgreSQL. The first test
 * runs precheck and preview, then several asynchronous transfers: MariaDB to PostgreSQL, back
 * again with a new target table, MariaDB to MariaDB, and PostgreSQL schema to schema with and
 * without data. The transfer helpers poll each run until COMPLETED. A second test shows precheck
 * blocking a Redis source and a table with a GEOMETRY column. The migration test covers assess,
 * execute with structure, data, indexes and foreign keys, validate, and detection of a target row
 * changed after migration.
 */
package com.elravik.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Data transfer (precheck, preview, execute, progress) and migration (assess, execute, validate) over HTTP, tables cmp_*. */
@SuppressWarnings("unchecked")
class TransferMigrationApiTest extends CompareTestSupport {

    /**
     * Expected cmp_items content in id order as JDBC returns it from either database; BigDecimal
     * equality depends on scale, so price must come back as 1.50, not 1.5.
     */
    static final List<List<Object>> ROWS = List.of(List.of(1, "a", new BigDecimal("1.50"), "a"), List.of(2, "it's", new BigDecimal("2.00"), "b"));

    @Test
    void precheckPreviewAndTransferToPostgresAndBack() throws Exception {
        exec("", "CREATE DATABASE IF NOT EXISTS cmp_xfer");
        exec("cmp_xfer", "DROP TABLE IF EXISTS cmp_items",
                "CREATE TABLE cmp_items (id INT PRIMARY KEY, name VARCHAR(20) NOT NULL, price DECIMAL(10,2), kind ENUM('a','b'))",
                "INSERT INTO cmp_items VALUES (1,'a',1.50,'a'),(2,'it''s',2.00,'b')");
        exec(null, "DROP SCHEMA IF EXISTS cmp_xfer CASCADE", "CREATE SCHEMA cmp_xfer");
        long maria = maria(), pg = postgres();
        Map<String, Object> body = sides(maria, "cmp_xfer", null, pg, "test", "cmp_xfer");
        // createTargetTable makes the transfer create cmp_items in the target schema.
        body.put("tables", List.of(Map.of("sourceTableName", "cmp_items", "createTargetTable", true)));

        Map<String, Object> precheck = data(post("/api/data-transfer/migration-precheck", body));
        // MANUAL with blocked false: the precheck flags something for review but does not block
        // the run.
        assertEquals("MANUAL", precheck.get("status"));
        assertEquals(false, precheck.get("blocked"));
        List<Map<String, Object>> cols = (List<Map<String, Object>>) ((List<Map<String, Object>>) precheck.get("tables")).get(0).get("columnMappings");
        // Mapped types in column order; the ENUM column kind becomes VARCHAR.
        assertEquals(List.of("INTEGER", "VARCHAR", "NUMERIC", "VARCHAR"), cols.stream().map(c -> c.get("targetType")).toList());

        Map<String, Object> preview = data(post("/api/data-transfer/preview", body));
        List<String> warnings = (List<String>) ((List<Map<String, Object>>) preview.get("tables")).get(0).get("warnings");
        // Exactly one warning, and it concerns the ENUM column kind.
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).startsWith("kind: ENUM"), () -> "warnings " + warnings);

        transfer(body);
        assertEquals(ROWS, query(null, "SELECT id, name, price, kind FROM cmp_xfer.cmp_items ORDER BY id"));

        // 反向：PostgreSQL → MariaDB，目标建表
        exec("cmp_xfer", "DROP TABLE IF EXISTS cmp_items_back");
        // The reverse copy gets an explicit targetTableName, and the MariaDB table is dropped
        // first so the transfer creates it anew.
        Map<String, Object> back = sides(pg, "test", "cmp_xfer", maria, "cmp_xfer", null);
        back.put("tables", List.of(Map.of("sourceTableName", "cmp_items", "targetTableName", "cmp_items_back", "createTargetTable", true)));
        transfer(back);
        assertEquals(ROWS, query("cmp_xfer", "SELECT id, name, price, kind FROM cmp_items_back ORDER BY id"));

        // 同类库：MariaDB 之间建表，ENUM 带上取值
        exec("cmp_xfer", "DROP TABLE IF EXISTS cmp_items_enum");
        Map<String, Object> copy = sides(maria, "cmp_xfer", null, maria, "cmp_xfer", null);
        copy.put("tables", List.of(Map.of("sourceTableName", "cmp_items", "targetTableName", "cmp_items_enum", "createTargetTable", true)));
        transfer(copy);
        // A MariaDB-to-MariaDB copy keeps the full ENUM definition with its values.
        assertEquals(List.of(List.of("enum('a','b')")), query("cmp_xfer", "SELECT COLUMN_TYPE FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA = 'cmp_xfer' AND TABLE_NAME = 'cmp_items_enum' AND COLUMN_NAME = 'kind'"));

        // 同类库：PostgreSQL schema 之间只建表，无长度类型不追加长度
        exec(null, "DROP SCHEMA IF EXISTS cmp_xfer2 CASCADE", "CREATE SCHEMA cmp_xfer2",
                "CREATE TABLE cmp_xfer.cmp_docs (id int PRIMARY KEY, doc jsonb, ok bool, at timestamptz, tag varchar(5), uid uuid)",
                "INSERT INTO cmp_xfer.cmp_docs VALUES (1, '{\"k\": 1}', true, now(), 'a', 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11'), "
                        + "(2, '[1, 2]', false, now(), 'b', 'b0eebc99-9c0b-4ef8-bb6d-6bb9bd380a12')");
        // The source cmp_docs covers jsonb, bool, timestamptz, varchar and uuid columns.
        Map<String, Object> same = sides(pg, "test", "cmp_xfer", pg, "test", "cmp_xfer2");
        same.put("tables", List.of(Map.of("sourceTableName", "cmp_docs", "createTargetTable", true)));
        // With transferData false, only the table is created, so the run is expected to move 0
        // rows.
        same.put("transferData", false);
        transfer(same, 0);
        // data_type omits lengths, so varchar(5) is listed as character varying.
        assertEquals(List.of(List.of("integer"), List.of("jsonb"), List.of("boolean"), List.of("timestamp with time zone"),
                List.of("character varying"), List.of("uuid")), query(null, "SELECT data_type::text FROM information_schema.columns "
                + "WHERE table_schema = 'cmp_xfer2' AND table_name = 'cmp_docs' ORDER BY ordinal_position"));

        // 写入已有表：jsonb / uuid 值按目标列类型写入
        same.put("transferData", true);
        // createTargetTable false writes into the table the previous run created.
        same.put("tables", List.of(Map.of("sourceTableName", "cmp_docs", "createTargetTable", false)));
        transfer(same);
        // doc and uid are cast to text on both sides so the comparison sees plain strings.
        assertEquals(query(null, "SELECT id, doc::text, uid::text FROM cmp_xfer.cmp_docs ORDER BY id"),
                query(null, "SELECT id, doc::text, uid::text FROM cmp_xfer2.cmp_docs ORDER BY id"));
    }

    private void transfer(Map<String, Object> body) throws Exception {
        // By default, two rows are expected, matching ROWS.
        transfer(body, 2);
    }

    private void transfer(Map<String, Object> body, long rows) throws Exception {
        // The task id names the run; the loop below polls its progress.
        String taskId = (String) ((Map<String, Object>) data(post("/api/data-transfer/execute", body))).get("taskId");
        Map<String, Object> progress = Map.of();
        // Polls at most 100 times, 100 ms apart (about 10 s), and stops on COMPLETED or on any
        // status containing FAIL; progress starts empty, so the first poll always happens.
        for (int i = 0; i < 100 && !"COMPLETED".equals(progress.get("status")) && !String.valueOf(progress.get("status")).contains("FAIL"); i++) {
            Thread.sleep(100);
            progress = data(get("/api/data-transfer/progress/" + taskId));
        }
        // After a timeout the last progress map is shown in the failure message.
        assertEquals("COMPLETED", progress.get("status"), "progress " + progress);
        // The count is compared as a long, whatever numeric type JSON parsing produced.
        assertEquals(rows, ((Number) progress.get("totalRowsTransferred")).longValue());
    }

    @Test
    void precheckBlocksNonRelationalSourceAndUnsupportedColumns() throws Exception {
        // The Redis source is saved without a database name.
        Map<String, Object> redis = new HashMap<>(Map.of("name", "cmp-redis-" + System.nanoTime(), "dbType", "REDIS",
                "host", "127.0.0.1", "port", 6379));
        long redisId = ((Number) ((Map<?, ?>) data(post("/api/datasource", redis))).get("id")).longValue();
        long pg = postgres();
        // The Redis side passes null database and schema; precheck must block it with an
        // UNSUPPORTED_SOURCE issue.
        Map<String, Object> blocked = data(post("/api/data-transfer/migration-precheck", sides(redisId, null, null, pg, "test", "cmp_xfer")));
        assertEquals(true, blocked.get("blocked"));
        assertEquals(false, blocked.get("supported"));
        assertEquals("UNSUPPORTED_SOURCE", ((List<Map<String, Object>>) blocked.get("issues")).get(0).get("code"));

        exec("", "CREATE DATABASE IF NOT EXISTS cmp_xfer");
        // One table with a GEOMETRY and a JSON column; the precheck must mark the run BLOCKED.
        exec("cmp_xfer", "DROP TABLE IF EXISTS cmp_geo", "CREATE TABLE cmp_geo (id INT PRIMARY KEY, g GEOMETRY, j JSON)");
        Map<String, Object> body = sides(maria(), "cmp_xfer", null, pg, "test", "public");
        body.put("tables", List.of(Map.of("sourceTableName", "cmp_geo")));
        Map<String, Object> geo = data(post("/api/data-transfer/migration-precheck", body));
        assertEquals("BLOCKED", geo.get("status"));
        assertEquals(1, geo.get("blockedCount"));
        assertEquals(1, geo.get("okCount"));
        assertEquals(true, geo.get("blocked"));
    }

    @Test
    void assessExecuteAndValidateMigration() throws Exception {
        exec("", "CREATE DATABASE IF NOT EXISTS cmp_mig");
        // cmp_child is dropped before cmp_parent because of its foreign key.
        exec("cmp_mig", "DROP TABLE IF EXISTS cmp_child", "DROP TABLE IF EXISTS cmp_parent", "DROP TABLE IF EXISTS cmp_flags",
                "DROP TABLE IF EXISTS cmp_docs", "CREATE TABLE cmp_flags (id INT PRIMARY KEY, active TINYINT(1) NOT NULL DEFAULT 1, "
                        + "status TINYINT NOT NULL DEFAULT 0, lvl MEDIUMINT, f DOUBLE, created DATETIME DEFAULT CURRENT_TIMESTAMP)",
                "INSERT INTO cmp_flags (id, active, status, lvl, f) VALUES (1,0,3,70000,1.5)",
                "CREATE TABLE cmp_docs (id INT PRIMARY KEY, doc TEXT, uid CHAR(36))",
                "INSERT INTO cmp_docs VALUES (1,'{\"a\": 1}','6f1c2a9e-8f43-4d1e-9a51-0d9b7c7e2b11'),(2,'[2, 3]',NULL)",
                "CREATE TABLE cmp_parent (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), created DATETIME, hits INT UNSIGNED)",
                "CREATE TABLE cmp_child (id INT PRIMARY KEY, parent_id INT, note TEXT, KEY idx_cmp_child_parent (parent_id), "
                        + "CONSTRAINT fk_cmp_child FOREIGN KEY (parent_id) REFERENCES cmp_parent (id))",
                "INSERT INTO cmp_parent VALUES (1,'p1','2024-01-01 10:00:00',5),(2,'p2','2024-01-02 10:00:00',7)",
                "INSERT INTO cmp_child VALUES (1,1,'c1'),(2,2,'c2'),(3,2,'c3')");
        // cmp_docs already exists in PostgreSQL with jsonb and uuid columns, so the later
        // data-only run writes text values into those types.
        exec(null, "DROP SCHEMA IF EXISTS cmp_mig CASCADE", "CREATE SCHEMA cmp_mig",
                "CREATE TABLE cmp_mig.cmp_docs (id int PRIMARY KEY, doc jsonb, uid uuid)");
        long maria = maria(), pg = postgres();

        // Assessment needs only the source and the target database type, with no target
        // connection.
        Map<String, Object> report = data(post("/api/migration/assess",
                Map.of("sourceConnectionId", maria, "sourceDatabase", "cmp_mig", "targetDbType", "POSTGRESQL")));
        List<Map<String, Object>> typeIssues = (List<Map<String, Object>>) report.get("typeIssues");
        Map<String, Object> datetime = typeIssues.stream().filter(t -> "DATETIME".equals(t.get("sourceType"))).findFirst().orElseThrow();
        assertEquals("TIMESTAMP", datetime.get("targetType"));
        assertEquals("MEDIUM", datetime.get("risk"));
        // Both DATETIME columns are listed as table.column.
        assertEquals(List.of("cmp_flags.created", "cmp_parent.created"), datetime.get("affectedColumns"));

        // A HashMap so that later steps can change tables and options with putAll; Map.of takes at
        // most ten pairs, so conflictStrategy is added separately.
        Map<String, Object> execute = new HashMap<>(Map.of("sourceConnectionId", maria, "sourceDatabase", "cmp_mig",
                "targetConnectionId", pg, "targetDatabase", "test", "targetSchema", "cmp_mig",
                "tables", List.of("cmp_parent", "cmp_child", "cmp_flags"), "migrateStructure", true, "migrateData", true,
                "migrateIndexes", true, "migrateForeignKeys", true));
        execute.put("conflictStrategy", "FAIL");
        Map<String, Object> executed = data(post("/api/migration/execute", execute));
        assertEquals("COMPLETED", executed.get("phase"), () -> "executed " + executed);
        // Tables succeed in the requested order, parent before child.
        assertEquals(List.of("cmp_parent", "cmp_child", "cmp_flags"), executed.get("successTables"));
        assertEquals(List.of(List.of(3L)), query(null, "SELECT count(*) FROM cmp_mig.cmp_child"));
        // Inserting only id shows which column defaults were carried over.
        exec(null, "INSERT INTO cmp_mig.cmp_flags (id) VALUES (2)");
        // Row 1 shows the converted values (active 0 as false, MEDIUMINT 70000 intact); row 2
        // shows defaults carried over (active true, status 0, created set), and f became double
        // precision.
        assertEquals(List.of(List.of(1, false, 3, 70000, 1.5, true, "double precision"), List.of(2, true, 0, 0, 0.0, true, "double precision")),
                query(null, "SELECT id, active, status, coalesce(lvl, 0), coalesce(f, 0), created IS NOT NULL, pg_typeof(f)::text "
                        + "FROM cmp_mig.cmp_flags ORDER BY id"));
        // The second run copies data only into the existing cmp_docs, with SKIP on conflict.
        execute.putAll(Map.of("tables", List.of("cmp_docs"), "migrateStructure", false, "conflictStrategy", "SKIP"));
        assertEquals(List.of("cmp_docs"), ((Map<?, ?>) data(post("/api/migration/execute", execute))).get("successTables"));
        // MariaDB TEXT and CHAR values must equal the jsonb and uuid values cast to text,
        // including the NULL uid.
        assertEquals(query("cmp_mig", "SELECT id, doc, uid FROM cmp_docs ORDER BY id"),
                query(null, "SELECT id, doc::text, uid::text FROM cmp_mig.cmp_docs ORDER BY id"));
        // Only the secondary index is checked; the primary-key index cmp_child_pkey is excluded.
        assertEquals(List.of(List.of("idx_cmp_child_parent")), query(null, "SELECT indexname::text FROM pg_indexes "
                + "WHERE schemaname = 'cmp_mig' AND tablename = 'cmp_child' AND indexname <> 'cmp_child_pkey'"));
        // The foreign key keeps its source name.
        assertEquals(List.of(List.of("fk_cmp_child")), query(null, "SELECT conname::text FROM pg_constraint WHERE contype = 'f' "
                + "AND conrelid = 'cmp_mig.cmp_child'::regclass"));

        Map<String, Object> validate = Map.of("sourceConnectionId", maria, "sourceDatabase", "cmp_mig",
                "targetConnectionId", pg, "targetDatabase", "test", "tables", List.of("cmp_mig.cmp_parent", "cmp_mig.cmp_child"));
        Map<String, Object> valid = data(post("/api/migration/validate", validate));
        assertEquals(2, valid.get("consistentTables"), () -> "validate " + valid);

        // Changing one target row makes cmp_parent inconsistent, with one sampled mismatch.
        exec(null, "UPDATE cmp_mig.cmp_parent SET name = 'changed' WHERE id = 2");
        Map<String, Object> changed = data(post("/api/migration/validate", validate));
        assertEquals(1, changed.get("inconsistentTables"));
        Map<String, Object> parent = ((List<Map<String, Object>>) changed.get("tableResults")).get(0);
        assertEquals(false, parent.get("consistent"));
        assertEquals(1, ((Number) parent.get("sampleInconsistentRows")).intValue());
    }
}
