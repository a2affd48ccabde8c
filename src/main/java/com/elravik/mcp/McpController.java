/*
 * Serves a JSON-RPC endpoint over HTTP at a configurable path. GET returns a summary of the
 * server, POST runs one message or a batch through McpProtocolService, and other listed verbs get
 * 405. GET and POST both pass guard first; POST then checks the protocol version header and only
 * after that checks the body's shape. Rejections carry a JSON-RPC error body with a null id,
 * except the bodiless 404 sent when the endpoint is disabled.
 */
package com.elravik.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The path comes from app.mcp.path with /api/mcp as the fallback, and info() reports
 * properties.getPath(), which is bound from the same property.
 */
@RestController
@RequestMapping("${app.mcp.path:/api/mcp}")
public class McpController {

    private static final Logger log = LoggerFactory.getLogger(McpController.class);
    /**
     * Matched as a lowercase substring of Accept in wantsEventStream.
     */
    private static final String SSE_MEDIA_TYPE = "text/event-stream";
    /**
     * Read in checkProtocolVersion through getHeader, which servlet containers look up
     * case-insensitively.
     */
    private static final String PROTOCOL_VERSION_HEADER = "MCP-Protocol-Version";

    private final McpProtocolService protocolService;
    private final McpToolService toolService;
    private final McpProperties properties;
    private final McpOriginPolicy originPolicy;
    private final ObjectMapper objectMapper;

    /** Server info; requests asking for an SSE stream via Accept are refused with 405. */
    @GetMapping
    public ResponseEntity<JsonNode> info(HttpServletRequest request) {
        // guard runs before the Accept check, so a disabled or unauthorized caller never sees the
        // SSE refusal.
        ResponseEntity<JsonNode> rejection = guard(request);
        if (rejection != null) {
            return rejection;
        }
        // Any Accept that mentions text/event-stream is refused, even "application/json,
        // text/event-stream". Allow names only POST because no stream is offered.
        if (wantsEventStream(request.getHeader(HttpHeaders.ACCEPT))) {
            return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED)
                    .header(HttpHeaders.ALLOW, "POST")
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(protocolService.error(null, -32600,
                            "SSE response stream is not supported; POST JSON-RPC requests instead"));
        }
        ObjectNode info = objectMapper.createObjectNode();
        info.put("name", properties.getServerName());
        info.put("version", properties.getServerVersion());
        info.put("endpoint", properties.getPath());
        info.put("transport", "streamable-http");
        info.put("protocolVersion", McpProtocolVersions.LATEST);
        // valueToTree turns the supported-version collection into a JSON array.
        info.set("supportedProtocolVersions", objectMapper.valueToTree(McpProtocolVersions.SUPPORTED));
        info.put("writeEnabled", properties.isWriteEnabled());
        // Only the count of tools is exposed, and listTools() is called again on every GET.
        info.put("tools", toolService.listTools().size());
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .body(info);
    }

    /**
     * Order of checks: guard, then the version header, then body shape, then batch or single
     * dispatch.
     */
    @PostMapping
    public ResponseEntity<JsonNode> handle(@RequestBody(required = false) JsonNode body,
                                           HttpServletRequest request) {
        ResponseEntity<JsonNode> rejection = guard(request);
        if (rejection != null) {
            return rejection;
        }
        // The header is checked before the body is validated, so a null body with an unsupported
        // version gets the version error, because isInitialize(null) is false.
        ResponseEntity<JsonNode> versionRejection = checkProtocolVersion(request, body);
        if (versionRejection != null) {
            return versionRejection;
        }
        // required = false lets a missing body arrive here as null. A scalar body such as 42 or
        // "x" is refused here as well.
        if (body == null || body.isNull() || (!body.isObject() && !body.isArray())) {
            return jsonRpcError(HttpStatus.BAD_REQUEST, -32600,
                    "Invalid Request: body must be a JSON-RPC object or array");
        }
        if (body.isArray()) {
            if (body.isEmpty()) {
                return jsonRpcError(HttpStatus.BAD_REQUEST, -32600,
                        "Invalid Request: batch array must not be empty");
            }
            // Each element is handled on its own. Elements for which handleOne returns null add
            // nothing, so a batch of one notification and one request yields a one-element array.
            ArrayNode responses = objectMapper.createArrayNode();
            for (JsonNode message : body) {
                JsonNode response = handleOne(message);
                if (response != null) {
                    responses.add(response);
                }
            }
            // When no element produced a response, the reply is 202 with no body rather than an
            // empty array.
            if (responses.isEmpty()) {
                return ResponseEntity.accepted().build();
            }
            return ok(responses);
        }
        JsonNode response = handleOne(body);
        // A single message follows the same rule: a null result means 202 with no body.
        return response == null ? ResponseEntity.accepted().build() : ok(response);
    }

    /**
     * Each listed verb gets 405 with a JSON-RPC error naming it. Allow lists GET and POST, the two
     * verbs served above.
     */
    @RequestMapping(method = {RequestMethod.PUT, RequestMethod.DELETE, RequestMethod.PATCH,
            RequestMethod.HEAD, RequestMethod.OPTIONS})
    public ResponseEntity<JsonNode> methodNotAllowed(HttpServletRequest request) {
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED)
                .header(HttpHeaders.ALLOW, "GET, POST")
                .contentType(MediaType.APPLICATION_JSON)
                .body(protocolService.error(null, -32600,
                        "Method Not Allowed: " + request.getMethod()));
    }

    /**
     * Does a minimal shape check before delegating. A non-object gets a null id because no id can
     * be read from it; otherwise the result is whatever protocolService.handle returns, null
     * included.
     */
    private JsonNode handleOne(JsonNode message) {
        if (message == null || !message.isObject()) {
            return protocolService.error(null, -32600,
                    "Invalid Request: each JSON-RPC message must be an object");
        }
        JsonNode method = message.get("method");
        // A method that is missing, not text or blank is refused. For example, {"id":3,"method":5}
        // yields an error that echoes id 3.
        if (method == null || !method.isTextual() || method.asText().isBlank()) {
            return protocolService.error(message.get("id"), -32600,
                    "Invalid Request: method must be a non-empty string");
        }
        return protocolService.handle(message);
    }

    /** Shared gate for GET/POST: disabled flag, token, then Origin. */
    private ResponseEntity<JsonNode> guard(HttpServletRequest request) {
        // A disabled endpoint answers 404 with no body, as if it were not mapped.
        if (!properties.isEnabled()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        // The 401 carries a Bearer challenge with realm "mcp", matching the Authorization form
        // that authorized() accepts.
        if (!authorized(request)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, "Bearer realm=\"mcp\"")
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(protocolService.error(null, -32600,
                            "Unauthorized: missing or invalid MCP token"));
        }
        String origin = request.getHeader(HttpHeaders.ORIGIN);
        // A null or blank Origin is passed through unchanged, and the policy decides how to treat
        // it.
        if (!originPolicy.isAllowed(origin)) {
            log.warn("MCP request rejected by origin policy: {}", origin);
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(protocolService.error(null, -32600,
                            "Forbidden: origin is not allowed"));
        }
        return null;
    }

    /** Rejects an unsupported MCP-Protocol-Version header unless the body contains an initialize request. */
    private ResponseEntity<JsonNode> checkProtocolVersion(HttpServletRequest request, JsonNode body) {
        // A missing or blank header is accepted, leaving version handling to the messages
        // themselves.
        String version = request.getHeader(PROTOCOL_VERSION_HEADER);
        if (version == null || version.isBlank()) {
            return null;
        }
        // The trimmed value is checked, but the error message echoes the header as sent.
        if (McpProtocolVersions.isSupported(version.trim())) {
            return null;
        }
        // An initialize anywhere in the body waives the header check, so a client sending an
        // unknown version can still negotiate through initialize.
        if (isInitialize(body)) {
            return null;
        }
        return jsonRpcError(HttpStatus.BAD_REQUEST, -32600,
                "Unsupported MCP-Protocol-Version: " + version
                        + "; supported versions: " + McpProtocolVersions.supportedForDisplay());
    }

    /**
     * Compares method via asText(), so in a batch any object element whose method reads
     * "initialize" counts, even next to invalid elements.
     */
    private boolean isInitialize(JsonNode body) {
        if (body == null) {
            return false;
        }
        if (body.isObject()) {
            JsonNode method = body.get("method");
            return method != null && "initialize".equals(method.asText());
        }
        if (body.isArray()) {
            for (JsonNode message : body) {
                if (message == null || !message.isObject()) {
                    continue;
                }
                JsonNode method = message.get("method");
                if (method != null && "initialize".equals(method.asText())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean wantsEventStream(String accept) {
        if (accept == null || accept.isBlank()) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        return accept.toLowerCase(Locale.ROOT).contains(SSE_MEDIA_TYPE);
    }

    /**
     * With no token configured, every request passes. Otherwise either header may carry the token.
     */
    private boolean authorized(HttpServletRequest request) {
        String expected = properties.getAuthToken();
        if (expected == null || expected.isBlank()) {
            return true;
        }
        String provided = request.getHeader("X-MCP-Token");
        // expected is non-blank here, so a missing X-MCP-Token (null) never matches.
        if (Objects.equals(expected, provided)) {
            return true;
        }
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        // Exact, case-sensitive match including the scheme. With token abc, "Bearer abc" passes
        // but "bearer abc" or "Bearer  abc" does not.
        return authorization != null && authorization.equals("Bearer " + expected);
    }

    private ResponseEntity<JsonNode> ok(JsonNode body) {
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    /**
     * The id is always null because these errors are raised before any single message is examined.
     */
    private ResponseEntity<JsonNode> jsonRpcError(HttpStatus status, int code, String message) {
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(protocolService.error(null, code, message));
    }

    public McpController(final McpProtocolService protocolService, final McpToolService toolService, final McpProperties properties, final McpOriginPolicy originPolicy, final ObjectMapper objectMapper) {
        this.protocolService = protocolService;
        this.toolService = toolService;
        this.properties = properties;
        this.originPolicy = originPolicy;
        this.objectMapper = objectMapper;
    }
}
