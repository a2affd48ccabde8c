/*
 * Builds JSON-RPC 2.0 response objects: a success response carrying a result node, or an error
 * response carrying a code and message. Both write the version field and echo the request id
 * unchanged so the client can match the reply, using a JSON null when the id is missing.
 */
package com.elravik.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * JSON-RPC 2.0 消息构造。
 */
public final class McpJsonRpc {

    public static final String VERSION = "2.0";

    private McpJsonRpc() {
    }

    public static ObjectNode result(ObjectMapper objectMapper, JsonNode id, JsonNode result) {
        ObjectNode response = objectMapper.createObjectNode();
        response.put("jsonrpc", VERSION);
        response.set("id", id == null ? objectMapper.nullNode() : id);
        response.set("result", result);
        return response;
    }

    public static ObjectNode error(ObjectMapper objectMapper, JsonNode id, int code, String message) {
        ObjectNode response = objectMapper.createObjectNode();
        response.put("jsonrpc", VERSION);
        response.set("id", id == null ? objectMapper.nullNode() : id);
        ObjectNode error = response.putObject("error");
        error.put("code", code);
        error.put("message", message);
        return response;
    }
}
