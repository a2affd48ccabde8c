/*
 * Checks test-data generation: rule inference from column definitions, synchronous inserts that
 * follow each rule, preview without writes, and background tasks with cancel and delete. rule
 * builds one non-nullable column rule from a name, a type and alternating parameter keys and
 * values. request wraps rules into a body for the test database with batch size 10. Tests create
 * their own tables through exec and read results back through rows on MariaDB and PostgreSQL.
 */
package com.elravik.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Test-data generation (/api/data-generator) against MariaDB and PostgreSQL. */
class DataGeneratorApiTest extends ExportApiTestSupport {

    static Map<String, Object> rule(String column, String type, String... params) {
        Map<String, Object> rule = new HashMap<>();
        rule.put("columnName", column);
        rule.put("ruleType", type);
        rule.put("nullable", false);
        Map<String, String> p = new HashMap<>();
        // params are read in pairs: ("min", "5", "max", "7") becomes {min=5, max=7}. An odd count
        // throws on the last key.
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        rule.put("params", p);
        return rule;
    }

    static Map<String, Object> request(long ds, String table, int rows, List<Map<String, Object>> rules) {
        Map<String, Object> body = new HashMap<>();
        body.put("dataSourceId", ds);
        body.put("databaseName", "test");
        body.put("tableName", table);
        body.put("rowCount", rows);
        body.put("batchSize", 10);
        body.put("rules", rules);
        return body;
    }

    @Test
    void infersRulesAndInsertsRowsPerRulesOnMariaDb() throws Exception {
        exec(false, "test", "DROP TABLE IF EXISTS exp_gen_users;\n"
                + "CREATE TABLE exp_gen_users (id INT PRIMARY KEY, user_name VARCHAR(50), email VARCHAR(100), "
                + "score INT, kind VARCHAR(10), created DATE, lvl TINYINT)");
        long ds = maria("test");
        List<Map<String, Object>> inferred = data(get("/api/data-generator/infer-rules?dataSourceId=" + ds
                + "&databaseName=test&tableName=exp_gen_users"));
        // toMap would throw if two rules named the same column.
        Map<String, Object> types = inferred.stream().collect(Collectors.toMap(r -> (String) r.get("columnName"), r -> r.get("ruleType")));
        // kind (VARCHAR(10)) is inferred as RANDOM_NAME, and lvl (TINYINT) as RANDOM_INT like
        // score.
        assertEquals(Map.of("id", "SEQUENCE", "user_name", "RANDOM_NAME", "email", "RANDOM_EMAIL",
                "score", "RANDOM_INT", "kind", "RANDOM_NAME", "created", "RANDOM_DATE", "lvl", "RANDOM_INT"), types);

        List<Map<String, Object>> rules = List.of(rule("id", "SEQUENCE", "start", "1"), rule("user_name", "FIXED", "value", "bob"),
                rule("email", "RANDOM_EMAIL"), rule("score", "RANDOM_INT", "min", "5", "max", "7"),
                rule("kind", "DICTIONARY", "values", "A, B"), rule("created", "RANDOM_DATE", "min", "2024-01-01", "max", "2024-01-03"),
                rule("lvl", "RANDOM_INT", "min", "0", "max", "255"));
        // 25 rows with the explicit rules below; the reply is the inserted row count.
        Integer inserted = data(post("/api/data-generator/execute", request(ds, "exp_gen_users", 25, rules)));
        assertEquals(25, inserted);
        List<List<String>> rows = rows(false, "test", "SELECT id, user_name, email, score, kind, created FROM exp_gen_users ORDER BY id");
        assertEquals(25, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            List<String> r = rows.get(i);
            // SEQUENCE from 1 gives consecutive ids, so row i has id i+1.
            assertEquals(String.valueOf(i + 1), r.get(0));
            assertEquals("bob", r.get(1));
            // Emails are five lowercase letters, then @, then a lowercase domain.
            assertTrue(r.get(2).matches("[a-z]{5}@[a-z0-9.]+"), r.get(2));
            assertTrue(Set.of("5", "6", "7").contains(r.get(3)), r.get(3));
            assertTrue(Set.of("A", "B").contains(r.get(4)), r.get(4));
            // With min 2024-01-01 and max 2024-01-03, only the 1st and 2nd are accepted.
            assertTrue(Set.of("2024-01-01", "2024-01-02").contains(r.get(5)), r.get(5));
        }

        // a second run continues the sequence above the existing maximum
        assertEquals(5, (Integer) data(post("/api/data-generator/execute", request(ds, "exp_gen_users", 5, rules))));
        assertEquals(List.of(List.of("30")), rows(false, "test", "SELECT MAX(id) FROM exp_gen_users"));

        // another database of the connection: written there, and the connection's own pool stays on test
        recreateDatabase(false, "exp_gen_other");
        exec(false, "exp_gen_other", "CREATE TABLE g (id INT PRIMARY KEY, v VARCHAR(10))");
        Map<String, Object> other = request(ds, "g", 2, List.of(rule("id", "SEQUENCE", "start", "1"), rule("v", "FIXED", "value", "x")));
        other.put("databaseName", "exp_gen_other");
        assertEquals(2, (Integer) data(post("/api/data-generator/execute", other)));
        assertEquals(List.of(List.of("2")), rows(false, "exp_gen_other", "SELECT COUNT(*) FROM g"));
        // After writing into exp_gen_other, a plain query on the data source still reports test as
        // its database.
        Map<String, Object> current = data(post("/api/sql/execute", Map.of("dataSourceId", ds, "sql", "SELECT DATABASE() AS d")));
        assertEquals("test", ((List<Map<String, Object>>) current.get("data")).get(0).get("d"));

        // PostgreSQL integer columns take DICTIONARY (status-like column) and FIXED text values
        exec(true, "test", "DROP SCHEMA IF EXISTS exp_gen_s CASCADE;\nCREATE SCHEMA exp_gen_s;\n"
                + "CREATE TABLE exp_gen_s.st (id serial PRIMARY KEY, status int, qty int NOT NULL)");
        // id is skipped so serial fills it, status is limited to 0 or 1, and qty receives the text
        // "4" in an integer column.
        Map<String, Object> pg = request(postgres("test"), "st", 5, List.of(rule("id", "SKIP"),
                rule("status", "RANDOM_INT", "min", "0", "max", "1"), rule("qty", "FIXED", "value", "4")));
        // schemaName places the table name in exp_gen_s rather than the default schema.
        pg.put("schemaName", "exp_gen_s");
        assertEquals(5, (Integer) data(post("/api/data-generator/execute", pg)));
        for (List<String> r : rows(true, "test", "SELECT status, qty FROM exp_gen_s.st")) {
            assertTrue(Set.of("0", "1").contains(r.get(0)), () -> "" + r);
            assertEquals("4", r.get(1));
        }
    }

    @Test
    void previewShowsEachRuleTypeWithoutWriting() throws Exception {
        exec(true, "test", "DROP TABLE IF EXISTS exp_gen_preview;\n"
                + "CREATE TABLE exp_gen_preview (seq INT, phone VARCHAR(20), uid VARCHAR(36), flag BOOLEAN, "
                + "price NUMERIC(8,2), at TIMESTAMP, note VARCHAR(10))");
        long ds = postgres("test");
        List<Map<String, Object>> rules = new ArrayList<>(List.of(rule("seq", "SEQUENCE", "start", "100"), rule("phone", "RANDOM_PHONE"),
                rule("uid", "UUID"), rule("flag", "BOOLEAN"), rule("price", "RANDOM_DECIMAL", "min", "1", "max", "2", "scale", "1"),
                rule("at", "RANDOM_DATETIME", "min", "2024-05-01 10:00:00", "max", "2024-05-01 10:00:00"), rule("note", "SKIP")));
        // rowCount is 50, yet the preview returns only 10 rows.
        List<Map<String, Object>> preview = data(post("/api/data-generator/preview", request(ds, "exp_gen_preview", 50, rules)));
        assertEquals(10, preview.size());
        for (int i = 0; i < preview.size(); i++) {
            Map<String, Object> row = preview.get(i);
            // The sequence starts at 100 and steps by 1 per preview row.
            assertEquals(100 + i, ((Number) row.get("seq")).intValue());
            // Phones are 11 digits: a 1, then 3 to 9, then nine more digits.
            assertTrue(((String) row.get("phone")).matches("1[3-9]\\d{9}"), () -> "" + row);
            assertEquals(36, ((String) row.get("uid")).length());
            assertTrue(row.get("flag") instanceof Boolean);
            double price = ((Number) row.get("price")).doubleValue();
            // Price lies in [1, 2] with at most one decimal, shown by price*10 being a whole
            // number; for example, 1.3 gives 13.
            assertTrue(price >= 1 && price <= 2 && Math.round(price * 10) == price * 10, () -> "" + row);
            // min equals max, so every datetime is on 2024-05-01.
            assertTrue(String.valueOf(row.get("at")).startsWith("2024-05-01"), () -> "" + row);
            // A SKIP column is left out of the preview row.
            assertTrue(!row.containsKey("note"));
        }
        // The preview wrote nothing to the table.
        assertEquals(List.of(List.of("0")), rows(true, "test", "SELECT COUNT(*) FROM exp_gen_preview"));

        // an empty parent table stays empty too
        exec(true, "test", "DROP TABLE IF EXISTS exp_gen_child;\nDROP TABLE IF EXISTS exp_gen_parent;\n"
                + "CREATE TABLE exp_gen_parent (id INT PRIMARY KEY);\nCREATE TABLE exp_gen_child (id INT, pid INT REFERENCES exp_gen_parent (id))");
        // Previewing a child whose pid references an empty parent must not insert parent rows.
        data(post("/api/data-generator/preview", request(ds, "exp_gen_child", 5, List.of(rule("id", "SEQUENCE"), rule("pid", "RANDOM_INT")))));
        assertEquals(List.of(List.of("0")), rows(true, "test", "SELECT COUNT(*) FROM exp_gen_parent"));
    }

    @Test
    void backgroundTasksRunCancelAndDelete() throws Exception {
        exec(true, "test", "DROP TABLE IF EXISTS exp_gen_tasks;\nCREATE TABLE exp_gen_tasks (id BIGINT PRIMARY KEY, v VARCHAR(40))");
        long ds = postgres("test");
        List<Map<String, Object>> rules = List.of(rule("id", "SEQUENCE", "start", "1"), rule("v", "UUID"));
        // 40 rows in batches of 10 as a background task.
        Map<String, Object> task = data(post("/api/data-generator/tasks", request(ds, "exp_gen_tasks", 40, rules)));
        String id = (String) task.get("taskId");
        Map<String, Object> done = await(() -> data(get("/api/data-generator/tasks/" + id)), "SUCCESS", "FAILED");
        assertEquals("SUCCESS", done.get("status"), () -> "" + done);
        // insertedRows on the task matches the 40 rows found in the table.
        assertEquals(40, ((Number) done.get("insertedRows")).intValue());
        assertEquals(List.of(List.of("40")), rows(true, "test", "SELECT COUNT(*) FROM exp_gen_tasks"));
        assertTrue(((List<Map<String, Object>>) data(get("/api/data-generator/tasks"))).stream().anyMatch(t -> id.equals(t.get("taskId"))));

        // a large task is cancelled while it runs and stops short of its row count
        Map<String, Object> big = request(ds, "exp_gen_tasks", 2_000_000, rules);
        // Two million rows in batches of 100 keep the task running long enough to cancel it
        // mid-run.
        big.put("batchSize", 100);
        String bigId = (String) ((Map<String, Object>) data(post("/api/data-generator/tasks", big))).get("taskId");
        await(() -> data(get("/api/data-generator/tasks/" + bigId)), "RUNNING");
        // A running task cannot be deleted: 409.
        assertEquals(409, delete("/api/data-generator/tasks/" + bigId).get("code"));
        data(post("/api/data-generator/tasks/" + bigId + "/cancel", null));
        // SUCCESS and FAILED are also accepted, so the wait ends even if cancel comes too late;
        // the status assertion then fails.
        Map<String, Object> cancelled = await(() -> data(get("/api/data-generator/tasks/" + bigId)), "CANCELLED", "SUCCESS", "FAILED");
        assertEquals("CANCELLED", cancelled.get("status"));
        // 2,000,040 is the 40 earlier rows plus the full two million, so a smaller count shows the
        // task stopped short.
        assertTrue(Long.parseLong(rows(true, "test", "SELECT COUNT(*) FROM exp_gen_tasks").get(0).get(0)) < 2_000_040);

        // Once cancelled the task can be deleted, after which lookups answer 404.
        data(delete("/api/data-generator/tasks/" + bigId));
        assertEquals(404, get("/api/data-generator/tasks/" + bigId).get("code"));
    }
}
