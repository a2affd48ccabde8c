/*
 * Drives the import task endpoints end to end against local databases. Each test creates a task,
 * either from a JSON list of SQL batches or from a multipart file upload, then polls it with
 * awaitTask until it reaches a final status. It then checks both the task counters and the rows
 * actually written. Tasks use PER_BATCH_BEST_EFFORT, under which a failing batch is recorded while
 * later batches still commit, as the retry test shows.
 */
package com.elravik.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/** Background imports (/api/import/tasks): SQL batches, CSV and JSON uploads, cancel and retry. */
class ImportTaskApiTest extends ExportApiTestSupport {

    /**
     * The row range comes from the index. For example, index 1 with 2 rows gives sourceStartRow 11
     * and sourceEndRow 12.
     */
    static Map<String, Object> batch(int index, int rows, String sql) {
        return Map.of("index", index, "sourceStartRow", index * 10 + 1, "sourceEndRow", index * 10 + rows,
                "rowCount", rows, "sql", sql);
    }

    static Map<String, Object> create(long ds, String db, List<Map<String, Object>> batches) {
        Map<String, Object> body = new HashMap<>();
        body.put("dataSourceId", ds);
        body.put("databaseName", db);
        body.put("fileName", "rows.sql");
        body.put("importType", "SQL");
        body.put("transactionMode", "PER_BATCH_BEST_EFFORT");
        body.put("batches", batches);
        return body;
    }

    Map<String, Object> awaitTask(String id) throws Exception {
        // These four statuses end the wait; any other status, such as RUNNING, keeps the poll
        // going.
        return await(() -> data(get("/api/import/tasks/" + id)), "COMPLETED", "COMPLETED_WITH_ERRORS", "FAILED", "CANCELED");
    }

    Map<String, Object> upload(long ds, String table, String type, String fileName, byte[] content) {
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // The anonymous subclass supplies a file name, since Spring's multipart encoding sends a
        // part as a file only when its resource reports a filename.
        parts.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        // The request part is JSON text with its own content type. databaseName is fixed to test,
        // and batchSize 2 splits a three-row CSV into two units, as checked later.
        parts.add("request", new HttpEntity<>("{\"dataSourceId\":" + ds + ",\"databaseName\":\"test\",\"tableName\":\"" + table
                + "\",\"fileName\":\"" + fileName + "\",\"importType\":\"" + type
                + "\",\"transactionMode\":\"PER_BATCH_BEST_EFFORT\",\"batchSize\":2}", json));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // Returns the whole response envelope; callers unwrap it with data.
        return rest.postForObject("/api/import/tasks/upload", new HttpEntity<>(parts, headers), Map.class);
    }

    @Test
    void sqlBatchesRunAndFailedBatchIsRetried() throws Exception {
        // Dropping and recreating the table lets the test be rerun from an empty state.
        exec(false, "test", "DROP TABLE IF EXISTS exp_imp_sql;\nCREATE TABLE exp_imp_sql (id INT PRIMARY KEY, name VARCHAR(20))");
        long ds = maria("test");
        // Batch 1 repeats primary key 1, so only it fails while batches 0 and 2 commit. That gives
        // 2 successful units, 1 failed unit and 2 + 1 = 3 rows.
        List<Map<String, Object>> batches = List.of(
                batch(0, 2, "INSERT INTO exp_imp_sql VALUES (1, 'a'), (2, 'b')"),
                batch(1, 2, "INSERT INTO exp_imp_sql VALUES (3, 'c'), (1, 'dup')"),
                batch(2, 1, "INSERT INTO exp_imp_sql VALUES (4, 'd')"));
        String id = (String) ((Map<String, Object>) data(post("/api/import/tasks", create(ds, "test", batches)))).get("taskId");
        Map<String, Object> done = awaitTask(id);
        assertEquals("COMPLETED_WITH_ERRORS", done.get("status"), () -> "" + done);
        assertEquals(List.of(2, 1, 3), List.of(done.get("successUnits"), done.get("failedUnits"), done.get("successRows")));
        List<Map<String, Object>> failed = (List<Map<String, Object>>) done.get("failedBatches");
        assertEquals(1, failed.size());
        assertEquals(1, failed.get(0).get("index"));
        assertTrue(((List<?>) data(get("/api/import/tasks?dataSourceId=" + ds))).size() >= 1);

        // Deleting row 1 lets the retried batch insert (3,'c') and (1,'dup') without a key
        // conflict, so the retry task completes fully.
        exec(false, "test", "DELETE FROM exp_imp_sql WHERE id = 1");
        // The retry runs as a new task id that links back to the original through retryOfTaskId.
        Map<String, Object> retry = data(post("/api/import/tasks/" + id + "/retry-failed", null));
        assertEquals(id, retry.get("retryOfTaskId"));
        assertEquals("COMPLETED", awaitTask((String) retry.get("taskId")).get("status"));
        assertEquals(List.of(List.of("1", "dup"), List.of("2", "b"), List.of("3", "c"), List.of("4", "d")),
                rows(false, "test", "SELECT id, name FROM exp_imp_sql ORDER BY id"));
        // The retry task has no failed batches left, so asking to retry it again is answered with
        // code 409.
        assertEquals(409, post("/api/import/tasks/" + retry.get("taskId") + "/retry-failed", null).get("code"));
    }

    @Test
    void csvAndJsonUploadsLandInTheTable() throws Exception {
        exec(true, "test", "DROP TABLE IF EXISTS exp_imp_file;\nCREATE TABLE exp_imp_file (id INT, name VARCHAR(50), note VARCHAR(50))");
        long ds = postgres("test");
        // BOM, semicolon delimiter detected from the header, quoted delimiter, \N as NULL
        String csv = "\uFEFFid;name;note\n1;\"x;y\";\\N\n2;plain;\"say \"\"hi\"\"\"\n3;;last\n";
        Map<String, Object> csvTask = data(upload(ds, "exp_imp_file", "CSV", "rows.csv", csv.getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> csvDone = awaitTask((String) csvTask.get("taskId"));
        assertEquals("COMPLETED", csvDone.get("status"), () -> "" + csvDone);
        // Three data rows with batchSize 2 make two units.
        assertEquals(2, csvDone.get("totalUnits"));

        // Keys missing from a JSON object leave their columns NULL, as the expected rows for ids 4
        // and 5 show.
        String json = "[{\"id\": 4, \"name\": \"j\"}, {\"id\": 5, \"note\": \"only note\"}]";
        Map<String, Object> jsonTask = data(upload(ds, "exp_imp_file", "JSON", "rows.json", json.getBytes(StandardCharsets.UTF_8)));
        assertEquals("COMPLETED", awaitTask((String) jsonTask.get("taskId")).get("status"));

        List<List<String>> expected = new ArrayList<>();
        expected.add(java.util.Arrays.asList("1", "x;y", null));
        expected.add(java.util.Arrays.asList("2", "plain", "say \"hi\""));
        expected.add(java.util.Arrays.asList("3", "", "last"));
        expected.add(java.util.Arrays.asList("4", "j", null));
        expected.add(java.util.Arrays.asList("5", null, "only note"));
        assertEquals(expected, rows(true, "test", "SELECT id, name, note FROM exp_imp_file ORDER BY id"));
    }

    @Test
    void cancelStopsARunningImport() throws Exception {
        long ds = postgres("test");
        List<Map<String, Object>> batches = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Each batch sleeps 0.2 s, so the twenty batches take about four seconds, which leaves
            // time to cancel mid-run.
            batches.add(batch(i, 1, "SELECT pg_sleep(0.2)"));
        }
        String id = (String) ((Map<String, Object>) data(post("/api/import/tasks", create(ds, "test", batches)))).get("taskId");
        // Waiting for RUNNING first ensures the cancel reaches a task that has started.
        await(() -> data(get("/api/import/tasks/" + id)), "RUNNING");
        Map<String, Object> cancel = data(post("/api/import/tasks/" + id + "/cancel", null));
        // The cancel call may answer while the worker is still stopping, so either CANCELING or
        // CANCELED is accepted.
        assertTrue(List.of("CANCELING", "CANCELED").contains(cancel.get("status")), () -> "" + cancel);
        Map<String, Object> done = awaitTask(id);
        assertEquals("CANCELED", done.get("status"));
        // Fewer than 20 completed units shows the remaining batches were skipped.
        assertTrue((Integer) done.get("completedUnits") < 20);
    }
}
