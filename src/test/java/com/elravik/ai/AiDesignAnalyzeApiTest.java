/*
 * Covers the AI endpoints for table design (blocking and SSE), generator rule inference, result
 * analysis, ask-data, the /api/ai/execute dispatcher, chat history queries and call metrics.
 * Requests are built with body(), so the stub provider answers unless a test names another. Each
 * test checks the JSON fields the endpoints return. COLUMNS is one shared column profile, reused
 * by the analysis, ask-data and history tests.
 */
package com.elravik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/** Table design, rule inference, result analysis, ask-data, the snapshot dispatcher, history and metrics. */
class AiDesignAnalyzeApiTest extends AiApiTestSupport {

    /**
     * city has 2 nulls, which the analysis test expects to be reported; total carries a min and a
     * max instead.
     */
    static final List<Map<String, Object>> COLUMNS = List.of(
            Map.of("name", "city", "dataType", "VARCHAR", "nullCount", 2, "distinctCount", 3),
            Map.of("name", "total", "dataType", "INT", "nullCount", 0, "min", 1, "max", 9));

    @Test
    void designTableBlockingAndStreaming() {
        Map<String, Object> design = data(post("/api/ai/design-table", body("description", "会员表 ai_member 含 nickname email",
                "dbType", "MARIADB")));
        assertEquals("ai_member", design.get("tableName"));
        List<Map<String, Object>> columns = (List<Map<String, Object>>) design.get("columns");
        // The design is expected to add id, created_at and updated_at around the two columns named
        // in the description, with id as primary key.
        assertEquals(List.of("id", "nickname", "email", "created_at", "updated_at"), columns.stream().map(c -> c.get("name")).toList());
        assertEquals(true, columns.get(0).get("primaryKey"));
        assertTrue(String.valueOf(design.get("explanation")).contains("ai_member"));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Accepting text/event-stream makes postForObject return the whole SSE text as one String
        // once the stream ends.
        headers.setAccept(List.of(MediaType.TEXT_EVENT_STREAM));
        String stream = rest.postForObject("/api/ai/design-table/stream",
                new HttpEntity<>(body("description", "日志表 ai_log 含 level", "dbType", "POSTGRESQL"), headers), String.class);
        assertTrue(stream.contains("event:token") && stream.contains("event:complete"), stream);
        // The POSTGRESQL dbType must show up as a BIGSERIAL type in the streamed design.
        assertTrue(stream.contains("BIGSERIAL") && stream.contains("ai_log"), stream);
    }

    @Test
    void inferGeneratorRulesFromColumns() {
        Map<String, Object> result = data(post("/api/ai/infer-generator-rules", body("tableName", "ai_member", "columns", List.of(
                Map.of("name", "id", "dataType", "BIGINT"), Map.of("name", "email", "dataType", "VARCHAR"),
                Map.of("name", "age", "dataType", "INT")))));
        List<Map<String, Object>> rules = (List<Map<String, Object>>) result.get("rules");
        // One rule per input column in the same order: id is skipped, email gets a random email
        // and age a random int.
        assertEquals(List.of("SKIP", "RANDOM_EMAIL", "RANDOM_INT"), rules.stream().map(r -> r.get("ruleType")).toList());
        // params comes back as a JSON string, not an object, so it is compared as exact text,
        // including key order.
        assertEquals("{\"min\":1,\"max\":1000}", rules.get(2).get("params"));
    }

    @Test
    void analyzeAskDataAndSnapshotDispatch() {
        Map<String, Object> analysis = data(post("/api/ai/analyze-result", body("sql", "SELECT city, total FROM ai_sales",
                "dbType", "MARIADB", "rowCount", 12, "columns", COLUMNS)));
        // The 12 rows come from rowCount in the request, and the 2 empty values from COLUMNS.
        assertTrue(String.valueOf(analysis.get("overview")).contains("共 12 行"), analysis::toString);
        assertTrue(String.valueOf(analysis.get("anomalies")).contains("city 有 2 个空值"), analysis::toString);

        long ds = mariaDataSource();
        // The executed SQL and rows are supplied by the request; the used tables and columns are
        // expected to be taken from that SQL text.
        Map<String, Object> ask = data(post("/api/ai/ask-data", body("dataSourceId", ds, "question", "哪个 city 最多",
                "executedSql", "SELECT city, total FROM ai_sales", "rowCount", 12, "columns", COLUMNS,
                "sampleRows", List.of(Map.of("city", "x", "total", 3)))));
        assertTrue(String.valueOf(ask.get("answer")).contains("哪个 city 最多"), ask::toString);
        assertEquals(List.of("ai_sales"), ask.get("usedTables"));
        assertEquals(List.of("city", "total"), ask.get("usedColumns"));
        // Matches the single sample row sent.
        assertEquals(1, ask.get("sampleRowCount"));

        // A REDIS dbType is refused with code 400, so post is used instead of data to read the
        // error.
        Map<String, Object> notSql = post("/api/ai/ask-data", body("dbType", "REDIS", "question", "q"));
        assertEquals(400, notSql.get("code"));

        // dispatcher: selectedSql + errorMessage -> fix; selectedSql alone -> explain text
        Map<String, Object> fix = data(post("/api/ai/execute", body("selectedSql", "SELCT 1", "errorMessage", "syntax error")));
        assertEquals("SELECT 1", fix.get("fixedSql"));
        Object explained = data(post("/api/ai/execute", body("selectedSql", "SELECT * FROM ai_sales")));
        // The explain branch returns plain text, so data is a String here rather than a map.
        assertTrue(explained instanceof String s && s.contains("ai_sales"));
        assertTrue(String.valueOf(post("/api/ai/execute", body()).get("message")).contains("无法从 AiContextSnapshot"));
    }

    @Test
    void chatHistoryIsRecordedQueriedAndDeleted() {
        // A unique marker lets the keyword search isolate this test's rows from history left by
        // other tests in the shared database.
        String marker = "hist" + System.nanoTime();
        data(post("/api/ai/generate-sql", body("dataSourceId", 1, "description", "count " + marker)));
        data(post("/api/ai/analyze-result", body("sql", "SELECT 1", "question", "why " + marker, "columns", COLUMNS)));

        Map<String, Object> page = data(post("/api/ai-chat-history/query", Map.of("keyword", marker, "pageNum", 1, "pageSize", 10)));
        List<Map<String, Object>> list = (List<Map<String, Object>>) page.get("list");
        // Two calls give two rows; the analysis call, made second, is expected first in the list.
        assertEquals(2, ((Number) page.get("total")).intValue());
        assertEquals("result-question", list.get(0).get("scene"));
        assertEquals("SUCCESS", list.get(1).get("status"));

        Map<String, Object> scoped = data(post("/api/ai-chat-history/query",
                Map.of("keyword", marker, "scenes", List.of("sql-generate"), "pageNum", 1, "pageSize", 1)));
        assertEquals(1, ((Number) scoped.get("total")).intValue());
        // Page 2 of size 1 still holds one row, since total is 2.
        Map<String, Object> paged = data(post("/api/ai-chat-history/query", Map.of("keyword", marker, "pageNum", 2, "pageSize", 1)));
        assertEquals(1, ((List<?>) paged.get("list")).size());
        // A startTime far in the future excludes every row.
        Map<String, Object> future = data(post("/api/ai-chat-history/query", Map.of("keyword", marker, "startTime", "2999-01-01T00:00:00")));
        assertEquals(0, ((Number) future.get("total")).intValue());

        // Delete takes a JSON array of the ids found above; afterwards the keyword finds nothing.
        data(post("/api/ai-chat-history/delete", list.stream().map(r -> r.get("id")).toList()));
        assertEquals(0, ((Number) ((Map<?, ?>) data(post("/api/ai-chat-history/query", Map.of("keyword", marker)))).get("total")).intValue());
    }

    @Test
    void metricsCountCallsAndReset() {
        // Metrics are global to the shared application, so they are reset before counting.
        data(post("/api/ai/metrics/reset", null));
        data(post("/api/ai/explain-sql", body("sql", "SELECT 1")));
        // The seeded openai provider has no key, so this call fails. post is used so that the
        // failure does not trip data's assertion, and it still counts as one call.
        post("/api/ai/explain-sql", Map.of("sql", "SELECT 1", "modelProvider", "openai"));
        Map<String, Object> metrics = data(get("/api/ai/metrics"));
        assertEquals(2, ((Number) metrics.get("totalCalls")).intValue(), metrics::toString);
        assertEquals(1, ((Number) metrics.get("failedCalls")).intValue(), metrics::toString);
        data(post("/api/ai/metrics/reset", null));
        assertEquals(0, ((Number) ((Map<?, ?>) data(get("/api/ai/metrics"))).get("totalCalls")).intValue());
    }
}
