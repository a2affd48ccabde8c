/*
 * Checks the SQL-focused AI endpoints against the stub. It covers generation and explanation
 * (blocking and SSE), fixing, optimizing and rewriting, and migration rewrite both by rules alone
 * and with AI. It also covers risk checks, plan explanation, index generation, next-query
 * suggestions and inline completion. Blocking calls go through data() and read fields of the
 * returned map. Streaming calls use sse(), which returns the whole event stream as text for
 * substring checks.
 */
package com.elravik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/** SQL generation, explanation, fixing, optimizing, rewriting and checks against the stand-in. */
class AiSqlApiTest extends AiApiTestSupport {

    /**
     * Sent as schemaContext; the fix and completion tests expect answers built from these names,
     * such as customer and ai_customers.
     */
    static final String SCHEMA = "表 ai_orders(id INT, customer VARCHAR(50), amount DECIMAL(10,2))\n"
            + "表 ai_customers(id INT, name VARCHAR(50))";

    String sse(String path, Map<String, Object> body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // With text/event-stream accepted, postForObject returns the complete SSE body as one
        // String after the server ends the stream.
        headers.setAccept(List.of(MediaType.TEXT_EVENT_STREAM));
        return rest.postForObject(path, new HttpEntity<>(body, headers), String.class);
    }

    @Test
    void generateSqlBlockingAndStreaming() {
        Map<String, Object> result = data(post("/api/ai/generate-sql", body("dataSourceId", 1, "dbType", "MARIADB",
                "description", "列出 ai_orders 的 customer 和 amount", "schemaContext", SCHEMA)));
        // The exact SQL text is compared, including LIMIT 100 and the trailing semicolon.
        assertEquals("SELECT customer, amount FROM ai_orders LIMIT 100;", result.get("sql"));
        assertEquals(true, ((Map<?, ?>) result.get("safetyCheck")).get("readOnly"));
        assertTrue(((Number) ((Map<?, ?>) result.get("tokenUsage")).get("totalTokens")).intValue() > 0);

        String stream = sse("/api/ai/generate-sql/stream", body("dataSourceId", 1, "dbType", "MARIADB",
                "description", "ai_customers 有多少", "schemaContext", SCHEMA));
        assertTrue(stream.contains("event:token"), stream);
        // complete must come after the first token, and the final SQL is searched for only from
        // the complete event onward.
        int complete = stream.indexOf("event:complete");
        assertTrue(complete > stream.indexOf("event:token"), stream);
        assertTrue(stream.substring(complete).contains("SELECT COUNT(*) FROM ai_customers;"), stream);
    }

    @Test
    void explainSqlBlockingAndStreaming() {
        String text = data(post("/api/ai/explain-sql", body("sql", "SELECT * FROM ai_orders WHERE amount > 10")));
        assertTrue(text.contains("ai_orders") && text.contains("amount"), text);
        // A DELETE without WHERE, whose explanation is expected to mention affecting the whole
        // table.
        String stream = sse("/api/ai/explain-sql/stream", body("sql", "DELETE FROM ai_orders"));
        assertTrue(stream.contains("event:token") && stream.contains("event:done"), stream);
        assertTrue(stream.contains("整表"), stream);
    }

    @Test
    void fixOptimizeAndRewrite() {
        Map<String, Object> fixed = data(post("/api/ai/fix-sql", body("sql", "SELECT custmer FORM ai_orders",
                "errorMessage", "Unknown column 'custmer' in 'field list'", "dbType", "MARIADB", "schemaContext", SCHEMA)));
        // Both the misspelled column and the misspelled FROM keyword must be corrected.
        assertEquals("SELECT customer FROM ai_orders", fixed.get("fixedSql"));
        assertNotNull(fixed.get("reason"));

        Map<String, Object> optimized = data(post("/api/ai/optimize-sql", body("sql", "SELECT * FROM ai_orders WHERE customer = 'x'",
                "dbType", "MARIADB")));
        // SELECT * without a limit must come back ending in LIMIT 1000, with an index suggested on
        // the filtered customer column.
        assertTrue(String.valueOf(optimized.get("optimizedSql")).endsWith("LIMIT 1000;"), optimized::toString);
        assertTrue(String.valueOf(optimized.get("indexSuggestions")).contains("CREATE INDEX idx_ai_orders_customer"), optimized::toString);

        Map<String, Object> rewritten = data(post("/api/ai/rewrite-sql", body("sql", "SELECT * FROM ai_orders",
                "rewriteType", "ADD_PAGINATION", "dbType", "MARIADB")));
        // ADD_PAGINATION on MARIADB must append LIMIT 20 OFFSET 0, and the rewrite type is echoed
        // back.
        assertEquals("SELECT * FROM ai_orders LIMIT 20 OFFSET 0;", rewritten.get("rewrittenSql"));
        assertEquals("ADD_PAGINATION", rewritten.get("rewriteType"));
    }

    @Test
    void migrationRewriteByRulesAndWithAi() {
        // Rules alone: IFNULL becomes NVL, NOW() becomes SYSDATE and backticks become double
        // quotes, with no manual review flagged.
        Map<String, Object> rules = data(post("/api/migration/rewrite", Map.of("sourceSql", "SELECT IFNULL(`a`, 0), NOW() FROM t",
                "sourceDbType", "MYSQL", "targetDbType", "ORACLE")));
        assertEquals("SELECT NVL(\"a\", 0), SYSDATE FROM t", rules.get("rewrittenSql"));
        assertEquals(false, rules.get("requiresManualReview"));

        // Counting stub requests before and after proves that useAi makes exactly one model call.
        int before = STUB.requests().size();
        Map<String, Object> ai = data(post("/api/migration/rewrite", Map.of("sourceSql",
                "CREATE PROCEDURE p()\nBEGIN\n  SELECT NOW();\nEND", "sourceDbType", "MYSQL", "targetDbType", "ORACLE",
                "objectType", "procedure", "useAi", true, "modelProvider", PROVIDER)));
        assertEquals(before + 1, STUB.requests().size());
        // The procedure is expected back with SYSDATE and flattened onto one line.
        assertEquals("CREATE PROCEDURE p() BEGIN SELECT SYSDATE; END;", ai.get("rewrittenSql"));
        assertTrue(String.valueOf(ai.get("explanation")).contains("AI 已对规则引擎改写后的 SQL"), ai::toString);
    }

    @Test
    void riskCheckExplainPlanAndIndexes() {
        // HIGH is sent as safetyRiskLevel and expected back as riskLevel, with the single no-WHERE
        // reason.
        Map<String, Object> risk = data(post("/api/ai/risk-check-sql", body("sql", "DELETE FROM ai_orders", "safetyRiskLevel", "HIGH")));
        assertEquals("HIGH", risk.get("riskLevel"));
        assertEquals(List.of("没有 WHERE 条件，会影响整表"), risk.get("reasons"));

        Map<String, Object> plan = data(post("/api/ai/explain-plan", body("sql", "SELECT * FROM ai_orders o JOIN ai_customers c ON c.id = o.id WHERE o.amount > 5",
                "explainPlan", "id=1 table=o type=ALL rows=1000")));
        assertEquals("1 个 JOIN", plan.get("joinCost"));
        assertEquals(List.of("为 amount 建索引"), plan.get("indexSuggestions"));
        assertFalse(((List<?>) plan.get("bottlenecks")).isEmpty());

        Map<String, Object> idx = data(post("/api/ai/generate-index", body("sql", "SELECT * FROM ai_orders WHERE customer = 'a' AND amount > 1")));
        List<Map<String, Object>> suggestions = (List<Map<String, Object>>) idx.get("suggestions");
        // Two predicates give two suggestions, customer first and then amount; the second is
        // checked as exact DDL.
        assertEquals(2, suggestions.size());
        assertEquals("CREATE INDEX idx_ai_orders_amount ON ai_orders (amount)", suggestions.get(1).get("ddl"));
        assertNotNull(suggestions.get(0).get("writeCost"));
    }

    @Test
    void nextQueryAndInlineCompletion() {
        Map<String, Object> next = data(post("/api/ai/generate-next-query", body("executedSql", "SELECT * FROM ai_orders",
                "intent", "看总数", "rowCount", 3)));
        List<Map<String, Object>> candidates = (List<Map<String, Object>>) next.get("candidates");
        // The first candidate must count rows and repeat the intent in its explanation.
        assertEquals("SELECT COUNT(*) FROM ai_orders;", candidates.get(0).get("sql"));
        assertTrue(String.valueOf(candidates.get(0).get("explanation")).contains("看总数"));

        Map<String, Object> inline = data(post("/api/ai/inline-complete", body("sqlPrefix", "SELECT * FROM ai_cu",
                "sqlSuffix", "", "schemaContext", SCHEMA)));
        // Only the part missing after the prefix ai_cu is returned, completing ai_customers from
        // SCHEMA.
        assertEquals("stomers", inline.get("completion"));
    }
}
