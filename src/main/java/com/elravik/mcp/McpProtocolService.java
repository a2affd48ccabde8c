/*
 * Dispatches incoming MCP JSON-RPC messages. handle reads the method, id and params, drops
 * notifications, and routes initialize, ping, tools/list and tools/call to private builders that
 * return a complete response node. Tool listing and execution go to the tool service, and the
 * server name and version come from the properties. Tool outcomes are wrapped as one text content
 * item with an isError flag, so tool failures come back as results, while bad params, unknown
 * tools and unknown methods come back as JSON-RPC errors.
 */
package com.elravik.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * MCP JSON-RPC 2.0 分发：initialize / ping / tools/list / tools/call 与通知。
 */
@Service
public class McpProtocolService {

    private static final Logger log = LoggerFactory.getLogger(McpProtocolService.class);

    /**
     * Standard JSON-RPC 2.0 error codes.
     */
    public static final int PARSE_ERROR = -32700;
    public static final int INVALID_REQUEST = -32600;
    public static final int METHOD_NOT_FOUND = -32601;
    public static final int INVALID_PARAMS = -32602;
    public static final int INTERNAL_ERROR = -32603;

    private final McpToolService toolService;
    private final McpProperties properties;
    private final ObjectMapper objectMapper;

    public McpProtocolService(McpToolService toolService, McpProperties properties, ObjectMapper objectMapper) {
        this.toolService = toolService;
        this.properties = properties;
        this.objectMapper = objectMapper;
    }

    /**
     * 处理一条 JSON-RPC 消息；通知（无 id 或 notifications/*）返回 null。
     */
    public JsonNode handle(JsonNode message) {
        // A missing method raises no exception: path().asText() yields empty text, and with an id
        // present the message ends in the method-not-found error.
        String method = message.path("method").asText();
        JsonNode id = message.get("id");
        // A message counts as a notification when it has no id, or when its method is under
        // notifications/ even if it has an id; either way no response is returned.
        boolean notification = id == null || method.startsWith("notifications/");
        JsonNode params = message.get("params");
        // params may be absent or JSON null; any other non-object is rejected, but silently for
        // notifications because they never get a reply.
        if (params != null && !params.isNull() && !params.isObject()) {
            return notification ? null : error(id, INVALID_PARAMS, "Invalid params: params must be an object");
        }
        if (notification) {
            log.debug("MCP notification {}", method);
            return null;
        }
        // Each case yields a complete response; tools/call builds its own because its outcome may
        // be either an error or a result.
        return switch (method) {
            case "initialize" -> McpJsonRpc.result(objectMapper, id, initialize(params));
            case "ping" -> McpJsonRpc.result(objectMapper, id, objectMapper.createObjectNode());
            case "tools/list" -> McpJsonRpc.result(objectMapper, id, listTools());
            case "tools/call" -> callTool(id, params);
            default -> error(id, METHOD_NOT_FOUND, "Method not found: " + method);
        };
    }

    /**
     * Builds an error response with this service's mapper; public so it can be used outside
     * handle.
     */
    public JsonNode error(JsonNode id, int code, String message) {
        return McpJsonRpc.error(objectMapper, id, code, message);
    }

    private JsonNode initialize(JsonNode params) {
        // When protocolVersion is absent, asText(null) gives null and negotiation returns the
        // latest version; e.g. a request for 2024-11-05 is answered with 2024-11-05, and a request
        // for 2023-01-01 is answered with 2025-11-25.
        String requested = params == null ? null : params.path("protocolVersion").asText(null);
        ObjectNode result = objectMapper.createObjectNode();
        result.put("protocolVersion", McpProtocolVersions.negotiate(requested));
        ObjectNode capabilities = result.putObject("capabilities");
        // Declares tool support with listChanged false, so clients are not told to expect changes
        // to the tool list at runtime.
        capabilities.putObject("tools").put("listChanged", false);
        ObjectNode serverInfo = result.putObject("serverInfo");
        serverInfo.put("name", properties.getServerName());
        serverInfo.put("version", properties.getServerVersion());
        return result;
    }

    private JsonNode listTools() {
        ObjectNode result = objectMapper.createObjectNode();
        ArrayNode tools = result.putArray("tools");
        // Copies only name, description and input schema; the read or write access level is not
        // sent to clients.
        for (McpToolDefinition tool : toolService.listTools()) {
            ObjectNode node = tools.addObject();
            node.put("name", tool.name());
            node.put("description", tool.description());
            node.set("inputSchema", tool.inputSchema());
        }
        return result;
    }

    private JsonNode callTool(JsonNode id, JsonNode params) {
        JsonNode name = params == null ? null : params.get("name");
        // The name must be a non-blank string; a missing, numeric or blank name is rejected before
        // any lookup.
        if (name == null || !name.isTextual() || name.asText().isBlank()) {
            return error(id, INVALID_PARAMS, "Invalid params: tool name is required");
        }
        // params is non-null here because a null params has already failed the name check.
        JsonNode arguments = params.get("arguments");
        // Absent or JSON-null arguments are passed to the tool service as they are.
        if (arguments != null && !arguments.isNull() && !arguments.isObject()) {
            return error(id, INVALID_PARAMS, "Invalid params: arguments must be an object");
        }
        // An unknown tool is reported as a protocol error (invalid params), not as a failed tool
        // result.
        if (toolService.findTool(name.asText()).isEmpty()) {
            return error(id, INVALID_PARAMS, "Unknown tool: " + name.asText());
        }
        try {
            JsonNode value = toolService.callTool(name.asText(), arguments);
            return McpJsonRpc.result(objectMapper, id, toolResult(value, false));
        } catch (IllegalArgumentException e) {
            return error(id, INVALID_PARAMS, "Invalid params: " + e.getMessage());
        } catch (McpToolExecutionException e) {
            return McpJsonRpc.result(objectMapper, id,
                    toolResult(objectMapper.getNodeFactory().textNode(e.getCode() + ": " + e.getMessage()), true));
        } catch (Exception e) {
            log.warn("MCP tool {} failed: {}", name.asText(), e.getMessage());
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return McpJsonRpc.result(objectMapper, id,
                    toolResult(objectMapper.getNodeFactory().textNode(message), true));
        }
    }

    /**
     * Wraps a value as one text content item: null or JSON null becomes the text null, a string
     * node is used as is, and any other node is serialized, e.g. {"a":1} becomes the text {"a":1}.
     */
    private ObjectNode toolResult(JsonNode value, boolean isError) {
        ObjectNode result = objectMapper.createObjectNode();
        ObjectNode text = result.putArray("content").addObject();
        text.put("type", "text");
        text.put("text", value == null || value.isNull() ? "null"
                : value.isTextual() ? value.asText() : value.toString());
        result.put("isError", isError);
        return result;
    }
}
