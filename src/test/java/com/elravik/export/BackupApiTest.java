/*
 * Checks the backup and restore endpoints on databases that each test creates. source builds a
 * child table whose name sorts before its parent, and fills it with binary, decimal, timestamp,
 * boolean and escaped text plus a row of nulls. content reads both tables back in a fixed order,
 * so a source and its restored copy can be compared as plain lists. task posts a background BACKUP
 * or RESTORE and waits for an end status. The restore test runs the same steps on MariaDB and then
 * PostgreSQL, recreating its databases on each pass.
 */
package com.elravik.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/** Database backup and restore (/api/backup) on MariaDB and PostgreSQL databases made for the test. */
class BackupApiTest extends ExportApiTestSupport {

    /**
     * Holds a quote, a semicolon, a backslash, double quotes and a newline, so the dump has to
     * escape each of them. The expected dump text has the quote doubled, the backslash doubled and
     * the newline kept literal.
     */
    static final String NOTE = "it's; a \\ \"note\"\nline2";

    /** Source database: the child table sorts before its parent, values of several types. */
    static void source(boolean pg, String db) throws Exception {
        // Dropping and recreating first lets reruns start from an empty database.
        recreateDatabase(pg, db);
        String bin = pg ? "BYTEA" : "VARBINARY(8)";
        String ts = pg ? "TIMESTAMP" : "DATETIME";
        // The parent key auto-generates (SERIAL or AUTO_INCREMENT), which the restore test relies
        // on when it inserts a row without an id.
        exec(pg, db, "CREATE TABLE exp_b_parent (id " + (pg ? "SERIAL" : "INT AUTO_INCREMENT") + " PRIMARY KEY, name VARCHAR(50));\n"
                + "CREATE TABLE exp_a_child (id INT PRIMARY KEY, parent_id INT, "
                + "raw " + bin + ", price DECIMAL(10,2), at " + ts + ", flag BOOLEAN, note TEXT"
                + ", FOREIGN KEY (parent_id) REFERENCES exp_b_parent(id))");
        try (var c = jdbc(pg, db); var ps = c.prepareStatement("INSERT INTO exp_a_child VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            // Parent ids 1 and 2 are given explicitly. A restored copy is later expected to
            // generate 3 next, so the restore must carry the key counter forward.
            c.createStatement().execute("INSERT INTO exp_b_parent VALUES (1, 'p1'), (2, NULL)");
            // Row 10 references parent 1 with bytes 00 01 ff, price -3.25 and the leap-day
            // timestamp.
            ps.setInt(1, 10); ps.setInt(2, 1); ps.setBytes(3, new byte[]{0, 1, (byte) 0xff}); ps.setBigDecimal(4, new java.math.BigDecimal("-3.25"));
            ps.setTimestamp(5, java.sql.Timestamp.valueOf("2024-02-29 13:45:07")); ps.setBoolean(6, true); ps.setString(7, NOTE);
            ps.executeUpdate();
            // Row 11 is null in every nullable column; only flag stays set (false). Together with
            // the two parents this gives 4 rows in 2 tables.
            ps.setInt(1, 11); ps.setNull(2, java.sql.Types.INTEGER); ps.setNull(3, java.sql.Types.BINARY); ps.setNull(4, java.sql.Types.DECIMAL);
            ps.setNull(5, java.sql.Types.TIMESTAMP); ps.setBoolean(6, false); ps.setNull(7, java.sql.Types.VARCHAR);
            ps.executeUpdate();
        }
    }

    static List<List<String>> content(boolean pg, String db) throws Exception {
        // Parent rows come first, then child rows, each ordered by id, so both databases yield
        // lists in the same order.
        List<List<String>> all = new java.util.ArrayList<>(rows(pg, db, "SELECT id, name FROM exp_b_parent ORDER BY id"));
        // The binary column is read as hex text, which makes the MariaDB and PostgreSQL results
        // comparable as strings.
        all.addAll(rows(pg, db, "SELECT id, parent_id, " + (pg ? "encode(raw, 'hex')" : "HEX(raw)")
                + ", price, at, flag, note FROM exp_a_child ORDER BY id"));
        return all;
    }

    Map<String, Object> task(Map<String, Object> body) throws Exception {
        // Only taskId is taken from the creation reply; the task's state is then read back through
        // the task endpoint.
        String id = (String) ((Map<String, Object>) data(post("/api/backup/tasks", body))).get("taskId");
        // Waiting accepts any end status, so a failed or canceled task reaches the caller's status
        // assertion instead of hanging.
        return await(() -> data(get("/api/backup/tasks/" + id)), "COMPLETED", "FAILED", "CANCELED");
    }

    @Test
    void createListDownloadAndDeleteBackups() throws Exception {
        source(false, "exp_bk_src");
        long ds = maria("exp_bk_src");
        // The synchronous create takes its options as query parameters and returns the backup
        // record in the body.
        ResponseEntity<Map> created = rest.postForEntity("/api/backup/create?dataSourceId=" + ds
                + "&databaseName=exp_bk_src&name=plain", null, Map.class);
        Map<String, Object> plain = data((Map<String, Object>) created.getBody());
        assertEquals("success", plain.get("status"));
        assertEquals(2, plain.get("tableCount"));
        assertEquals(4, ((Number) plain.get("rowCount")).intValue());
        String dump = rest.getForObject("/api/backup/download/" + plain.get("id"), String.class);
        // the referenced table is created and filled before the table that references it
        assertTrue(dump.indexOf("CREATE TABLE `exp_b_parent`") < dump.indexOf("CREATE TABLE `exp_a_child`"), dump);
        assertTrue(dump.indexOf("INSERT INTO `exp_b_parent`") < dump.indexOf("INSERT INTO `exp_a_child`"), dump);
        // Checks value formatting in the dump: binary as X'0001ff', the timestamp with a ".0"
        // suffix, and true written as 1.
        assertTrue(dump.contains("X'0001ff', -3.25, '2024-02-29 13:45:07.0', 1, 'it''s; a \\\\ \"note\"\nline2');"), dump);

        // With compressed=true and includeData=false, the download is gzip and holds table
        // definitions without any INSERT.
        Map<String, Object> zipped = data((Map<String, Object>) rest.postForEntity("/api/backup/create?dataSourceId=" + ds
                + "&databaseName=exp_bk_src&compressed=true&includeData=false", null, Map.class).getBody());
        byte[] gz = rest.getForObject("/api/backup/download/" + zipped.get("id"), byte[].class);
        String structure = new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(structure.contains("CREATE TABLE `exp_a_child`") && !structure.contains("INSERT INTO"), structure);

        List<Map<String, Object>> list = data(get("/api/backup/list?dataSourceId=" + ds));
        // The list is newest first, so the compressed backup comes before the plain one.
        assertEquals(List.of(zipped.get("id"), plain.get("id")), list.stream().map(b -> b.get("id")).toList());
        data(delete("/api/backup/" + plain.get("id")));
        assertEquals(1, ((List<?>) data(get("/api/backup/list?dataSourceId=" + ds))).size());
        // After deletion the download of that backup answers 404.
        assertEquals(404, rest.getForEntity("/api/backup/download/" + plain.get("id"), String.class).getStatusCode().value());
    }

    @Test
    void failedBackupAnswersWithServerError() {
        // Uses a connection on the test database but names a database that was never created, so
        // creation has to fail.
        long ds = maria("test");
        ResponseEntity<Map> failed = rest.postForEntity("/api/backup/create?dataSourceId=" + ds
                + "&databaseName=exp_bk_missing", null, Map.class);
        // The failure shows up both as HTTP 500 and as code 500 in the body, with a message.
        assertEquals(500, failed.getStatusCode().value());
        assertEquals(500, failed.getBody().get("code"));
        assertNotNull(failed.getBody().get("message"));
    }

    @Test
    void backupTaskThenRestoreIntoEmptyDatabaseOnMariaDbAndPostgres() throws Exception {
        // First pass is MariaDB (false), second PostgreSQL (true).
        for (boolean pg : new boolean[]{false, true}) {
            source(pg, "exp_bk_tsrc");
            recreateDatabase(pg, "exp_bk_tdst");
            long src = pg ? postgres("exp_bk_tsrc") : maria("exp_bk_tsrc");
            long dst = pg ? postgres("exp_bk_tdst") : maria("exp_bk_tdst");
            // a connection saved on another database backs up the named one
            Map<String, Object> other = data(post("/api/backup/create?dataSourceId=" + (pg ? postgres("test") : maria("test"))
                    + "&databaseName=exp_bk_tsrc", null));
            // tableCount 2 shows the named database was dumped rather than the connection's own
            // test database.
            assertEquals(2, other.get("tableCount"), () -> "" + other);
            Map<String, Object> body = new HashMap<>(Map.of("taskType", "BACKUP", "dataSourceId", src,
                    "databaseName", "exp_bk_tsrc", "compressed", true));
            Map<String, Object> backup = task(body);
            assertEquals("COMPLETED", backup.get("status"), () -> "" + backup);
            assertEquals(100, backup.get("progress"));
            // completedUnits equals the two tables of the source.
            assertEquals(2, ((Number) backup.get("completedUnits")).intValue());
            Object backupId = backup.get("backupId");
            // resultReference carries the backup id as text.
            assertEquals(String.valueOf(backupId), backup.get("resultReference"));

            Map<String, Object> restore = task(Map.of("taskType", "RESTORE", "dataSourceId", dst,
                    "databaseName", "exp_bk_tdst", "backupId", backupId));
            assertEquals("COMPLETED", restore.get("status"), () -> "" + restore);
            // The restored copy must match the source row for row, including the nulls and the hex
            // bytes.
            assertEquals(content(pg, "exp_bk_tsrc"), content(pg, "exp_bk_tdst"));
            // Exactly one foreign key on exp_a_child in the restored database. The query is
            // limited to the current database because information_schema spans every database.
            assertEquals(List.of(List.of("1")), rows(pg, "exp_bk_tdst", "SELECT COUNT(*) FROM information_schema.table_constraints"
                    + " WHERE constraint_type = 'FOREIGN KEY' AND table_name = 'exp_a_child' AND "
                    + (pg ? "table_catalog = current_database()" : "table_schema = DATABASE()")));
            // the restored auto-increment key continues after the restored rows
            exec(pg, "exp_bk_tdst", "INSERT INTO exp_b_parent (name) VALUES ('new')");
            // The generated id is 3, after the restored ids 1 and 2.
            assertEquals(List.of(List.of("3")), rows(pg, "exp_bk_tdst", "SELECT id FROM exp_b_parent WHERE name = 'new'"));

            // replaying into a database that already holds the tables fails with the statement's error
            Map<String, Object> again = task(Map.of("taskType", "RESTORE", "dataSourceId", dst,
                    "databaseName", "exp_bk_tdst", "backupId", backupId));
            assertEquals("FAILED", again.get("status"));
            // The error message names the table whose creation failed.
            assertTrue(String.valueOf(again.get("errorMessage")).contains("exp_b_parent"), () -> "" + again);
            // A restore of an unknown backup id is refused up front with 404.
            assertEquals(404, post("/api/backup/tasks", Map.of("taskType", "RESTORE", "dataSourceId", dst,
                    "databaseName", "exp_bk_tdst", "backupId", 987654321)).get("code"));

            List<Map<String, Object>> tasks = data(get("/api/backup/tasks?dataSourceId=" + dst));
            // Task list for the target connection, newest first: the failed replay, then the first
            // restore.
            assertEquals(List.of(again.get("taskId"), restore.get("taskId")), tasks.stream().map(t -> t.get("taskId")).toList());
            // a finished task is not changed by cancel and can be deleted
            assertEquals("COMPLETED", ((Map<String, Object>) data(post("/api/backup/tasks/" + restore.get("taskId") + "/cancel", null))).get("status"));
            data(delete("/api/backup/tasks/" + restore.get("taskId")));
            assertEquals(404, get("/api/backup/tasks/" + restore.get("taskId")).get("code"));
        }
    }

    @Test
    void cancelStopsARunningRestore() throws Exception {
        // Restoring 30000 PostgreSQL rows takes long enough for the task to be seen RUNNING and
        // then canceled.
        recreateDatabase(true, "exp_bk_big");
        recreateDatabase(true, "exp_bk_bigdst");
        exec(true, "exp_bk_big", "CREATE TABLE exp_big (id INT PRIMARY KEY, v TEXT);\n"
                + "INSERT INTO exp_big SELECT g, md5(g::text) FROM generate_series(1, 30000) g");
        Map<String, Object> backup = task(Map.of("taskType", "BACKUP", "dataSourceId", postgres("exp_bk_big"), "databaseName", "exp_bk_big"));
        long dst = postgres("exp_bk_bigdst");
        String id = (String) ((Map<String, Object>) data(post("/api/backup/tasks", Map.of("taskType", "RESTORE",
                "dataSourceId", dst, "databaseName", "exp_bk_bigdst", "backupId", backup.get("backupId"))))).get("taskId");
        await(() -> data(get("/api/backup/tasks/" + id)), "RUNNING");
        // A running task cannot be deleted: 409.
        assertEquals(409, delete("/api/backup/tasks/" + id).get("code"));
        Map<String, Object> cancel = data(post("/api/backup/tasks/" + id + "/cancel", null));
        // The cancel reply may already be CANCELED or still CANCELING.
        assertTrue(List.of("CANCELING", "CANCELED").contains(cancel.get("status")), () -> "" + cancel);
        // COMPLETED and FAILED are also accepted, so the wait ends even if cancel loses the race;
        // the assertion then reports the task.
        Map<String, Object> done = await(() -> data(get("/api/backup/tasks/" + id)), "CANCELED", "COMPLETED", "FAILED");
        assertEquals("CANCELED", done.get("status"), () -> "" + done);
        // Fewer units done than planned shows the restore stopped before the end.
        assertTrue(((Number) done.get("completedUnits")).longValue() < ((Number) done.get("totalUnits")).longValue(), () -> "" + done);
    }
}
