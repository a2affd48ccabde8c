/*
 * Checks schema compare and structure sync over HTTP, from a MariaDB source database to a second
 * MariaDB database and to a PostgreSQL schema. sourceTables rebuilds the two source tables, and
 * each test rebuilds its target with deliberate differences. syncAndRecheck then generates sync
 * scripts, runs them on the target and expects a second compare to report no table differences.
 * The source columns carry defaults, a comment, an index, auto-increment, ENUM and TINYINT(1), so
 * the scripts must translate each of them.
 */
package com.elravik.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Schema compare and structure sync over HTTP: MariaDB cmp_src to MariaDB cmp_synct and to PostgreSQL schema cmp_sync. */
@SuppressWarnings("unchecked")
class SchemaSyncApiTest extends CompareTestSupport {

    static void sourceTables() throws Exception {
        exec("", "CREATE DATABASE IF NOT EXISTS cmp_src", "CREATE DATABASE IF NOT EXISTS cmp_synct");
        // cmp_sync has an auto-increment key, a default on name, columns score and note and the
        // index idx_cmp_sync_name; cmp_sync_new has a comment with an apostrophe and an ENUM
        // column.
        exec("cmp_src", "DROP TABLE IF EXISTS cmp_sync", "DROP TABLE IF EXISTS cmp_sync_new",
                "CREATE TABLE cmp_sync (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(30) NOT NULL DEFAULT 'n', "
                        + "score DECIMAL(8,2), note TEXT, KEY idx_cmp_sync_name (name))",
                "CREATE TABLE cmp_sync_new (id INT PRIMARY KEY, v VARCHAR(10) COMMENT 'it''s v', "
                        + "active TINYINT(1) NOT NULL DEFAULT 1, kind ENUM('a','b') DEFAULT 'a')");
    }

    @Test
    void schemaCompareAndSyncAcrossTypes() throws Exception {
        sourceTables();
        // The PostgreSQL cmp_sync has a shorter name without a default, lacks score and note, and
        // has old_col with its own index; cmp_sync_new is absent.
        exec(null, "DROP SCHEMA IF EXISTS cmp_sync CASCADE", "CREATE SCHEMA cmp_sync",
                "CREATE TABLE cmp_sync.cmp_sync (id serial PRIMARY KEY, name varchar(20), old_col int)",
                "CREATE INDEX idx_cmp_sync_old ON cmp_sync.cmp_sync (old_col)");
        Map<String, Object> body = sides(maria(), "cmp_src", null, postgres(), "test", "cmp_sync");

        Map<String, Object> schema = data(post("/api/schema-compare", body));
        List<Map<String, Object>> tables = (List<Map<String, Object>>) schema.get("tableDiffs");
        // At table level, the existing table is MODIFY and the missing one ADD.
        assertEquals(Map.of("cmp_sync", "MODIFY", "cmp_sync_new", "ADD"),
                tables.stream().collect(Collectors.toMap(t -> (String) t.get("tableName"), t -> (String) t.get("diffType"))));
        Map<String, Object> modified = tables.stream().filter(t -> "MODIFY".equals(t.get("diffType"))).findFirst().orElseThrow();
        // name differs from the source, score and note are missing, and old_col exists only at the
        // target; id has no entry although serial and AUTO_INCREMENT differ.
        assertEquals(Map.of("name", "MODIFY", "score", "ADD", "note", "ADD", "old_col", "DROP"), diffTypes(modified, "columnDiffs", "columnName"));
        assertEquals(Map.of("idx_cmp_sync_name", "ADD", "idx_cmp_sync_old", "DROP"), diffTypes(modified, "indexDiffs", "indexName"));

        // The cross-type sync must produce at least four scripts.
        syncAndRecheck(body, 4);
        // Column 2 of the new table is v, whose comment must reach PostgreSQL with its apostrophe
        // intact.
        assertEquals(List.of(List.of("it's v")), query(null, "SELECT col_description('cmp_sync.cmp_sync_new'::regclass, 2)"));
    }

    @Test
    void syncSameType() throws Exception {
        sourceTables();
        // The MariaDB target also has cmp_sync_old, which exists only there.
        exec("cmp_synct", "DROP TABLE IF EXISTS cmp_sync", "DROP TABLE IF EXISTS cmp_sync_new", "DROP TABLE IF EXISTS cmp_sync_old",
                "CREATE TABLE cmp_sync (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), old_col INT, KEY idx_cmp_sync_old (old_col))",
                "CREATE TABLE cmp_sync_old (id INT)");
        long ds = maria();
        Map<String, Object> body = sides(ds, "cmp_src", null, ds, "cmp_synct", null);

        Map<String, Object> compare = data(post("/api/sync/compare", body));
        // The 8 column changes are the four on cmp_sync (name changed, score and note added,
        // old_col dropped) plus the four columns of the new table; the 2 index changes are
        // idx_cmp_sync_name added and idx_cmp_sync_old dropped.
        assertEquals(Map.of("tablesToAdd", 1, "tablesToDrop", 1, "tablesToModify", 1, "totalColumnChanges", 8, "totalIndexChanges", 2),
                compare.get("summary"));

        // Limiting the sync to the two source tables leaves cmp_sync_old alone, and the recheck
        // uses the same list.
        body.put("tableNames", List.of("cmp_sync", "cmp_sync_new"));
        syncAndRecheck(body, 2);
        // Quotes are removed from the reported default, so only the value n is compared.
        assertEquals(List.of(List.of("n")), query("cmp_synct", "SELECT COLUMN_DEFAULT FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA='cmp_synct' AND TABLE_NAME='cmp_sync' AND COLUMN_NAME='name'").stream()
                .map(r -> List.<Object>of(String.valueOf(r.get(0)).replace("'", ""))).toList());
    }

    /** scripts → execute → compare of the synced tables finds no difference */
    private void syncAndRecheck(Map<String, Object> body, int minScripts) {
        // Fills in the table list when the caller gave none, so the recheck compares the same
        // tables.
        if (!body.containsKey("tableNames")) body.put("tableNames", List.of("cmp_sync", "cmp_sync_new"));
        List<String> scripts = (List<String>) ((Map<String, Object>) data(post("/api/sync/scripts", body))).get("scripts");
        assertTrue(scripts.size() >= minScripts, () -> "scripts " + scripts);
        Map<String, Object> exec = Map.of("targetDataSourceId", body.get("targetDataSourceId"),
                "targetDatabaseName", body.get("targetDatabaseName"),
                "targetSchemaName", body.get("targetSchemaName") == null ? "" : body.get("targetSchemaName"), "scripts", scripts);
        Map<String, Object> executed = data(post("/api/sync/execute", exec));
        assertEquals(0, executed.get("failed"), () -> "scripts " + scripts + " result " + executed);
        assertEquals(scripts.size(), executed.get("success"));
        Map<String, Object> again = data(post("/api/sync/compare", body));
        // The recheck reuses body, so it compares exactly the synced tables.
        assertEquals(List.of(), again.get("tableDiffs"), () -> "scripts " + scripts);
    }

    /**
     * Maps each diff's name to its diffType; toMap throws if a name appears twice.
     */
    private static Map<String, String> diffTypes(Map<String, Object> table, String list, String name) {
        return ((List<Map<String, Object>>) table.get(list)).stream()
                .collect(Collectors.toMap(d -> (String) d.get(name), d -> (String) d.get("diffType")));
    }
}
