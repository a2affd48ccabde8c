/*
 * Calls the agent tool registry directly, without HTTP, using a context bound to the MariaDB test
 * data source and the "test" database, and checks which arguments each tool refuses and with which
 * error code.
 */
package com.elravik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elravik.service.tool.AiToolContext;
import com.elravik.service.tool.AiToolRegistry;
import com.elravik.service.tool.AiToolResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Argument and read-only checks of the agent tools, on the started application with MariaDB. */
class AiToolRulesTest extends AiApiTestSupport {

    static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    AiToolRegistry registry;

    /**
     * The argument text is parsed by Jackson into a tree before it reaches the registry, so
     * malformed JSON here throws in the test rather than producing a tool error.
     */
    AiToolResult invoke(String tool, AiToolContext ctx, String args) throws Exception {
        return registry.invoke(tool, ctx, JSON.readTree(args));
    }

    @Test
    void sqlToolsAcceptOnlyOneReadOnlyStatementInTheRunScope() throws Exception {
        // The context carries the test data source id and the database name "test". Later calls
        // that name another data source are judged against this scope.
        AiToolContext ctx = AiToolContext.of(mariaDataSource(), "test", null);
        assertTrue(invoke("sql.execute_select", ctx, "{\"sql\":\"SELECT 1 AS one\"}").ok());

        // A DELETE sent to the select tool must come back as an argument error, not be executed,
        // so ai_agent_orders is left as it was.
        AiToolResult write = invoke("sql.execute_select", ctx, "{\"sql\":\"DELETE FROM ai_agent_orders\"}");
        assertEquals("TOOL_ARGUMENT_INVALID", write.errorCode());
        // Two statements in one string are refused. The message must contain the marker text, and
        // the assertion prints the message if it does not.
        AiToolResult two = invoke("sql.execute_select", ctx, "{\"sql\":\"SELECT 1; SELECT 2\"}");
        assertTrue(two.errorMessage().contains("单条"), two.errorMessage());
        // A dataSourceId of 99 differs from the context's own id, so the call leaves the run scope
        // and is refused with a message naming the field.
        AiToolResult scope = invoke("sql.execute_select", ctx, "{\"sql\":\"SELECT 1\",\"dataSourceId\":99}");
        assertTrue(scope.errorMessage().contains("dataSourceId"), scope.errorMessage());
        // With no data source in the context, metadata.tables fails its argument check even though
        // it received no arguments.
        AiToolResult noSource = invoke("metadata.tables", AiToolContext.of(null, null, null), "{}");
        assertEquals("TOOL_ARGUMENT_INVALID", noSource.errorCode());
        // The explain tool refuses the ANALYZE form. The error message is passed as the assertion
        // message.
        AiToolResult analyze = invoke("sql.explain", ctx, "{\"sql\":\"EXPLAIN ANALYZE SELECT 1\"}");
        assertEquals("TOOL_ARGUMENT_INVALID", analyze.errorCode(), analyze.errorMessage());
        // An unknown tool name gives TOOL_NOT_FOUND rather than an argument error.
        assertEquals("TOOL_NOT_FOUND", invoke("sql.drop", ctx, "{}").errorCode());
    }
}
