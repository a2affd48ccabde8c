/*
 * One capability the agent can call. definition describes it to the registry, and execute runs it
 * on JSON arguments.
 */
package com.elravik.service.tool;

import com.fasterxml.jackson.databind.JsonNode;
import com.elravik.dto.agent.AiToolDefinition;

public interface AiTool {

    AiToolDefinition definition();

    AiToolResult execute(AiToolContext context, JsonNode arguments) throws Exception;
}
