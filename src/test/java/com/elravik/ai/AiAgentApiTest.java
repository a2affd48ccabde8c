/*
 * Drives the agent run endpoint over server-sent events against a MariaDB data source and the
 * OpenAI-compatible stub registered by the base class. run posts a request and reads the response
 * line by line until the server closes the stream, keeping each data: payload as JSON. names and
 * first then pick events out of that list. The tests check the event order of a run that uses
 * tools, loop detection on a repeated failing tool, rejection of a blank prompt, the capabilities
 * list, and cancelling a run while the stub is set to delay.
 */
package com.elravik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The tool-calling agent over SSE, with the stand-in model and a MariaDB table. */
class AiAgentApiTest extends AiApiTestSupport {

    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * A JDK client with a line-by-line body handler lets the test react to events while the stream
     * is still open, which the cancel test needs.
     */
    final HttpClient http = HttpClient.newHttpClient();

    /** Starts a run; returns the SSE "data:" envelopes, calling onCreated with the runId when run.created arrives. */
    List<JsonNode> run(Map<String, Object> request, java.util.function.Consumer<String> onCreated) throws Exception {
        // The random-port root URI is borrowed from TestRestTemplate, since this client knows
        // nothing of the Spring test server.
        HttpRequest req = HttpRequest.newBuilder(URI.create(rest.getRootUri() + "/api/ai/agent/runs"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(request))).build();
        List<JsonNode> events = new ArrayList<>();
        // The iterator blocks on each line and ends when the server closes the stream, so run
        // returns only after the agent run has finished.
        Iterator<String> lines = http.send(req, HttpResponse.BodyHandlers.ofLines()).body().iterator();
        while (lines.hasNext()) {
            String line = lines.next();
            // Only data: lines are kept and other lines, such as blank separators, are dropped;
            // substring(5) leaves a leading space, which the JSON parser ignores.
            if (line.startsWith("data:")) {
                JsonNode event = JSON.readTree(line.substring(5));
                events.add(event);
                // The event name is read from the JSON envelope; path().asText() returns an empty
                // string for a missing field, so an envelope without event never matches.
                if ("run.created".equals(event.path("event").asText()) && onCreated != null) {
                    onCreated.accept(event.path("runId").asText());
                }
            }
        }
        return events;
    }

    static List<String> names(List<JsonNode> events) {
        return events.stream().map(e -> e.path("event").asText()).toList();
    }

    static JsonNode first(List<JsonNode> events, String name) {
        // The AssertionError lists every event name that did arrive, so a missing event is easy to
        // diagnose.
        return events.stream().filter(e -> name.equals(e.path("event").asText())).findFirst().orElseThrow(() -> new AssertionError(name + " in " + names(events)));
    }

    Map<String, Object> request(String prompt, long ds) {
        return Map.of("prompt", prompt, "provider", PROVIDER, "context", Map.of("dataSourceId", ds, "databaseName", "test"));
    }

    @Test
    void runCallsToolsAgainstDatabaseAndAnswers() throws Exception {
        long ds = mariaDataSource();
        runSql(ds, "DROP TABLE IF EXISTS ai_agent_orders; CREATE TABLE ai_agent_orders (id INT PRIMARY KEY, amount INT);"
                + " INSERT INTO ai_agent_orders VALUES (1, 10), (2, 20)");

        List<JsonNode> events = run(request("ai_agent_orders 表有哪些列", ds), null);
        List<String> names = names(events);
        // The first five envelopes must come in exactly this order; subList throws if fewer than
        // five arrived.
        assertEquals(List.of("run.created", "run.started", "turn.started", "model.started", "model.completed"), names.subList(0, 5));
        assertEquals("run.completed", names.get(names.size() - 1), names::toString);
        // toolName values are collected in arrival order, so the assertion also requires the table
        // list before the table detail.
        List<String> tools = events.stream().filter(e -> "tool.completed".equals(e.path("event").asText()))
                .map(e -> e.path("data").path("toolName").asText()).toList();
        assertEquals(List.of("metadata.tables", "metadata.table_detail"), tools, names::toString);
        assertTrue(names.contains("artifact.completed"));
        String answer = first(events, "message.completed").path("data").path("content").asText();
        assertTrue(answer.contains("ai_agent_orders") && answer.contains("amount"), answer);

        // Second run on the same table: the answer must report the 2 rows inserted above.
        List<JsonNode> query = run(request("执行 SELECT id, amount FROM ai_agent_orders ORDER BY id", ds), null);
        assertTrue(first(query, "message.completed").path("data").path("content").asText().contains("查询返回 2 行"), names(query)::toString);
        assertEquals("run.completed", names(query).get(names(query).size() - 1));

        // the explain tool lists each plan node once, as /api/sql/explain does
        String join = "SELECT a.id FROM ai_agent_orders a JOIN ai_agent_orders b ON b.amount = a.id";
        // The node count from the SQL explain endpoint is the reference for the agent's explain
        // artifact.
        Map<String, Object> plan = data(post("/api/sql/explain", Map.of("dataSourceId", ds, "databaseName", "test", "sql", join)));
        int planNodes = ((List<?>) plan.get("nodes")).size();
        JsonNode artifact = first(run(request("explain " + join, ds), null), "artifact.completed").path("data").path("artifact");
        // The self-join must give more than one node, so the equality check is not a trivial 1 ==
        // 1.
        assertTrue(planNodes > 1, plan::toString);
        assertEquals(planNodes, artifact.path("nodeCount").asInt(), artifact::toString);
    }

    @Test
    void repeatedFailingToolCallIsStoppedAsLoop() throws Exception {
        long ds = mariaDataSource();
        // Selecting from a missing table makes the tool fail; the run must end with run.failed
        // carrying TOOL_LOOP_DETECTED after exactly two tool.failed events.
        List<JsonNode> events = run(request("执行 SELECT * FROM ai_agent_missing_table", ds), null);
        JsonNode failed = events.get(events.size() - 1);
        assertEquals("run.failed", failed.path("event").asText(), names(events)::toString);
        assertEquals("TOOL_LOOP_DETECTED", failed.path("data").path("errorCode").asText());
        assertEquals(2, names(events).stream().filter("tool.failed"::equals).count());
    }

    @Test
    void blankPromptIsRejectedAndCapabilitiesListed() throws Exception {
        // A blank prompt with no provider or context yields a single envelope, run.failed with
        // INVALID_REQUEST, and never run.created.
        List<JsonNode> events = run(Map.of("prompt", "  "), null);
        assertEquals(1, events.size());
        assertEquals("run.failed", events.get(0).path("event").asText());
        assertEquals("INVALID_REQUEST", events.get(0).path("data").path("errorCode").asText());

        Map<String, Object> caps = data(get("/api/ai/agent/capabilities"));
        assertEquals(java.util.Set.of("metadata.tables", "metadata.table_detail", "sql.execute_select", "sql.explain"),
                new java.util.HashSet<>((List<?>) caps.get("tools")));
        // Cancelling an unknown run id answers code 200 with accepted false, not an error.
        assertEquals(false, ((Map<?, ?>) data(post("/api/ai/agent/runs/run-unknown/cancel", null))).get("accepted"));
    }

    @Test
    void cancelEndsRunWithRunCancelled() throws Exception {
        // The stub is static and shared, so its 3000 ms delay is reset to 0 in finally; the cancel
        // is sent 300 ms after run.created, well inside that delay.
        STUB.setDelayMillis(3000);
        try {
            // A thread-safe list, because the canceller thread writes it and the test thread reads
            // it afterwards.
            List<Map<String, Object>> cancelled = new java.util.concurrent.CopyOnWriteArrayList<>();
            List<Thread> cancellers = new ArrayList<>();
            // The callback runs on the test thread while it is still reading the stream, so the
            // DELETE has to go out from a separate thread.
            List<JsonNode> events = run(Map.of("prompt", "hello", "provider", PROVIDER), runId -> {
                Thread canceller = new Thread(() -> {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {
                    }
                    cancelled.add(data(call(org.springframework.http.HttpMethod.DELETE, "/api/ai/agent/runs/" + runId, null)));
                });
                cancellers.add(canceller);
                canceller.start();
            });
            // run has already returned, but the cancel response may still be in flight; the join
            // makes sure it is recorded, and the 10 s cap keeps a hung request from stalling the
            // test.
            cancellers.get(0).join(10_000);
            assertEquals("run.cancelled", events.get(events.size() - 1).path("event").asText(), names(events)::toString);
            assertEquals(true, cancelled.get(0).get("accepted"));
        } finally {
            STUB.setDelayMillis(0);
        }
    }
}
