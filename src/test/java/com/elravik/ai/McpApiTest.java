/*
 * Exercises the MCP endpoint at /api/mcp over HTTP. A GET reads server info, and JSON-RPC 2.0
 * POSTs are built by rpc and sent by mcp. callTool unwraps a successful tools/call into the JSON
 * carried in its first text content item. The tests cover the handshake and tool list, tool calls
 * that reach MariaDB and the model provider, batches and JSON-RPC error codes, and header checks.
 * The token test changes the shared McpProperties bean in place and restores it in a finally
 * block, so other tests of the started application keep the open defaults.
 */
package com.elravik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elravik.mcp.McpProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/** The MCP endpoint (JSON-RPC 2.0 over streamable HTTP). */
class McpApiTest extends AiApiTestSupport {

    static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    McpProperties mcpProperties;

    /**
     * headerPairs is read as name, value, name, value, so an odd count throws at i + 1. Tests read
     * statuses such as 202, 400, 401 and 403 from the returned entity, so such answers come back
     * as values here.
     */
    ResponseEntity<JsonNode> mcp(Object body, String... headerPairs) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        for (int i = 0; i < headerPairs.length; i += 2) {
            headers.add(headerPairs[i], headerPairs[i + 1]);
        }
        return rest.postForEntity("/api/mcp", new HttpEntity<>(body, headers), JsonNode.class);
    }

    /**
     * Map.of refuses null values, which is why the params key is left out entirely when params is
     * null rather than being set to null.
     */
    static Map<String, Object> rpc(int id, String method, Object params) {
        return params == null ? Map.of("jsonrpc", "2.0", "id", id, "method", method)
                : Map.of("jsonrpc", "2.0", "id", id, "method", method, "params", params);
    }

    /**
     * A tool's output travels as text inside content[0], and for these tools that text is JSON, so
     * it is parsed a second time. isError is asserted first so a failing call prints the whole
     * result.
     */
    JsonNode callTool(String name, Map<String, Object> args) throws Exception {
        JsonNode result = mcp(rpc(5, "tools/call", Map.of("name", name, "arguments", args))).getBody().path("result");
        assertFalse(result.path("isError").asBoolean(), result::toString);
        return JSON.readTree(result.path("content").get(0).path("text").asText());
    }

    @Test
    void infoInitializeNotificationAndToolList() {
        JsonNode info = rest.getForObject("/api/mcp", JsonNode.class);
        assertEquals("streamable-http", info.path("transport").asText());
        // The tool count in the info document must agree with the size of the tools/list answer
        // below.
        assertEquals(26, info.path("tools").asInt());

        // A supported protocol version sent by the client is echoed back in the result.
        JsonNode init = mcp(rpc(1, "initialize", Map.of("protocolVersion", "2025-03-26", "capabilities", Map.of(),
                "clientInfo", Map.of("name", "t", "version", "1")))).getBody();
        assertEquals("2025-03-26", init.path("result").path("protocolVersion").asText());
        assertEquals("magic-sql-ai-mcp", init.path("result").path("serverInfo").path("name").asText());
        assertTrue(init.path("result").path("capabilities").has("tools"));
        // An unknown requested version gets the server's own version in reply instead of an error.
        JsonNode unknownVersion = mcp(rpc(1, "initialize", Map.of("protocolVersion", "1999-01-01"))).getBody();
        assertEquals("2025-11-25", unknownVersion.path("result").path("protocolVersion").asText());

        // A notification has no id, so there is no JSON-RPC response; the endpoint answers with
        // 202 Accepted and no result.
        assertEquals(202, mcp(Map.of("jsonrpc", "2.0", "method", "notifications/initialized")).getStatusCode().value());
        JsonNode tools = mcp(rpc(2, "tools/list", null)).getBody().path("result").path("tools");
        assertEquals(26, tools.size());
        // Every tool publishes an inputSchema; the first one is checked to be of type object.
        assertEquals("object", tools.get(0).path("inputSchema").path("type").asText());
        // ping answers with an empty result object.
        assertEquals("{}", mcp(rpc(3, "ping", null)).getBody().path("result").toString());
    }

    @Test
    void toolCallsAgainstMariaDbAndModel() throws Exception {
        long ds = mariaDataSource();
        // Dropping the table first lets reruns start from the single row inserted here.
        runSql(ds, "DROP TABLE IF EXISTS ai_mcp_items; CREATE TABLE ai_mcp_items (id INT PRIMARY KEY, label VARCHAR(20));"
                + " INSERT INTO ai_mcp_items VALUES (1, 'one')");
        JsonNode tables = callTool("metadata.tables", Map.of("dataSourceId", ds, "databaseName", "test"));
        assertTrue(tables.toString().contains("ai_mcp_items"), tables::toString);
        JsonNode rows = callTool("sql.execute_select", Map.of("dataSourceId", ds, "databaseName", "test",
                "sql", "SELECT label FROM ai_mcp_items"));
        assertEquals("one", rows.path("data").get(0).path("label").asText(), rows::toString);
        // ddl.export_table returns plain DDL text rather than JSON, so its content is read
        // directly instead of through callTool, which would try to parse it.
        JsonNode ddl = mcp(rpc(6, "tools/call", Map.of("name", "ddl.export_table", "arguments",
                Map.of("dataSourceId", ds, "databaseName", "test", "tableName", "ai_mcp_items")))).getBody();
        assertTrue(ddl.path("result").path("content").get(0).path("text").asText().contains("CREATE TABLE"), ddl::toString);
        // The explanation comes from the model behind PROVIDER. Only the mention of the table name
        // is checked, since the wording varies.
        JsonNode explained = mcp(rpc(7, "tools/call", Map.of("name", "ai.explain_sql", "arguments",
                Map.of("sql", "SELECT label FROM ai_mcp_items", "modelProvider", PROVIDER)))).getBody();
        assertTrue(explained.path("result").path("content").get(0).path("text").asText().contains("ai_mcp_items"), explained::toString);
    }

    @Test
    void batchAndJsonRpcErrors() {
        // A batch of three entries: ping, a notification and an unknown method. The notification
        // produces no entry, so two responses come back.
        JsonNode batch = mcp(List.of(rpc(1, "ping", null), Map.of("jsonrpc", "2.0", "method", "notifications/initialized"),
                rpc(2, "no/such", null))).getBody();
        assertEquals(2, batch.size());
        // The second response belongs to the unknown method and carries the standard
        // method-not-found code, -32601.
        assertEquals(-32601, batch.get(1).path("error").path("code").asInt());
        // An unknown tool name is a protocol error with invalid-params code -32602, not a tool
        // result flagged with isError.
        assertEquals(-32602, mcp(rpc(3, "tools/call", Map.of("name", "no.tool"))).getBody().path("error").path("code").asInt());
        // Missing required arguments for metadata.tables are likewise reported as -32602.
        assertEquals(-32602, mcp(rpc(4, "tools/call", Map.of("name", "metadata.tables", "arguments", Map.of())))
                .getBody().path("error").path("code").asInt());
        // An empty batch array is refused at the HTTP level with 400.
        assertEquals(400, mcp(List.of()).getStatusCode().value());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The raw string is sent as the body so that malformed JSON reaches the server, which
        // answers with parse-error code -32700.
        ResponseEntity<JsonNode> parse = rest.postForEntity("/api/mcp", new HttpEntity<>("{oops", headers), JsonNode.class);
        assertEquals(-32700, parse.getBody().path("error").path("code").asInt());
    }

    @Test
    void tokenOriginAndProtocolVersionChecks() {
        // A foreign Origin is refused with 403, while a localhost origin is accepted on any port.
        assertEquals(403, mcp(rpc(1, "ping", null), "Origin", "http://evil.example").getStatusCode().value());
        assertEquals(200, mcp(rpc(1, "ping", null), "Origin", "http://localhost:9999").getStatusCode().value());
        // An unsupported MCP-Protocol-Version header is refused with 400 on ordinary requests.
        // initialize still passes with the same header, because version negotiation happens there.
        assertEquals(400, mcp(rpc(1, "ping", null), "MCP-Protocol-Version", "1999-01-01").getStatusCode().value());
        assertEquals(200, mcp(rpc(1, "initialize", Map.of()), "MCP-Protocol-Version", "1999-01-01").getStatusCode().value());
        assertEquals(200, mcp(rpc(1, "ping", null), "MCP-Protocol-Version", "2025-06-18").getStatusCode().value());

        // Once a token is set, requests without it get 401. Both Authorization Bearer and
        // X-MCP-Token are accepted.
        mcpProperties.setAuthToken("mcp-secret");
        mcpProperties.setWriteEnabled(false);
        try {
            assertEquals(401, mcp(rpc(1, "ping", null)).getStatusCode().value());
            assertEquals(200, mcp(rpc(1, "ping", null), "Authorization", "Bearer mcp-secret").getStatusCode().value());
            // With writes disabled, sql.execute_update comes back as a tool error prefixed
            // MCP_WRITE_DISABLED even with empty arguments. Compared with the -32602 for
            // metadata.tables above, the write gate is checked before the arguments.
            JsonNode write = mcp(rpc(2, "tools/call", Map.of("name", "sql.execute_update", "arguments", Map.of())),
                    "X-MCP-Token", "mcp-secret").getBody().path("result");
            assertTrue(write.path("isError").asBoolean());
            assertTrue(write.path("content").get(0).path("text").asText().startsWith("MCP_WRITE_DISABLED"));
        } finally {
            mcpProperties.setAuthToken(null);
            mcpProperties.setWriteEnabled(true);
        }
    }
}
