/*
 * Turns exceptions raised while serving McpController into JSON-RPC error bodies with a null id
 * and a matching HTTP status. Spring calls the handler whose exception type fits most closely, so
 * the three specific cases come before the catch-all for everything else. Each response is built
 * through McpJsonRpc.error using the injected ObjectMapper, and each declares a JSON content type.
 */
package com.elravik.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Highest precedence makes this advice consulted before other advice beans that could also claim
 * the exception, while assignableTypes keeps it to McpController alone.
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
@RestControllerAdvice(assignableTypes = McpController.class)
public class McpExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(McpExceptionHandler.class);

    private final ObjectMapper objectMapper;

    /** Unparseable JSON body (Spring throws this before the controller runs). */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<JsonNode> handleUnreadable(HttpMessageNotReadableException e) {
        // Only the message of the deepest cause is logged, not the body itself.
        log.warn("MCP request body unreadable: {}", e.getMostSpecificCause().getMessage());
        // -32700 is the JSON-RPC parse-error code; every other client-side failure here uses
        // -32600.
        return body(HttpStatus.BAD_REQUEST, -32700,
                "Parse error: request body is not valid JSON");
    }

    /** Request body sent with a content type other than JSON. */
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public ResponseEntity<JsonNode> handleUnsupportedMediaType(HttpMediaTypeNotSupportedException e) {
        // Answers 415 when the declared content type cannot be read as JSON, before the controller
        // runs.
        return body(HttpStatus.UNSUPPORTED_MEDIA_TYPE, -32600,
                "Unsupported Media Type: use Content-Type: application/json");
    }

    /** HTTP methods this controller has no handler for. */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<JsonNode> handleMethodNotSupported(HttpRequestMethodNotSupportedException e) {
        // The Allow value matches the two verbs McpController serves.
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED)
                .header(HttpHeaders.ALLOW, "GET, POST")
                .contentType(MediaType.APPLICATION_JSON)
                .body(McpJsonRpc.error(objectMapper, null, -32600,
                        "Method Not Allowed: " + e.getMethod()));
    }

    /**
     * The client gets a fixed message while the full exception and stack trace go only to the log.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<JsonNode> handleUnexpected(Exception e) {
        log.error("MCP request failed unexpectedly: {}", e.toString(), e);
        return body(HttpStatus.INTERNAL_SERVER_ERROR, -32603,
                "Internal error while handling MCP request");
    }

    /**
     * Shared builder for every handler except the 405, which also needs an Allow header.
     */
    private ResponseEntity<JsonNode> body(HttpStatus status, int code, String message) {
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(McpJsonRpc.error(objectMapper, null, code, message));
    }

    public McpExceptionHandler(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }
}
