/*
 * Base of the small HTTP stand-ins in this folder (Pulsar admin REST, Qdrant, Milvus, Weaviate):
 * a JDK HttpServer on a loopback port that hands each request (method, path, query, JSON body) to
 * handle() and writes back the status and JSON it returns. State lives in memory in each stand-in.
 */
package com.elravik.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JsonHttpStub {

    protected static final ObjectMapper JSON = new ObjectMapper();

    private HttpServer server;

    /** One answer: HTTP status and JSON body (null for no body). */
    protected record Reply(int status, Object body) {
    }

    /** A request as the stand-in sees it. */
    protected record Call(String method, String path, Map<String, String> query, JsonNode body,
                          String authorization, HttpExchange exchange) {
        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        int intParam(String name, int fallback) {
            String value = query.get(name);
            return value == null ? fallback : Integer.parseInt(value);
        }
    }

    protected abstract Reply handle(Call call) throws Exception;

    /** Starts on 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JsonNode body = raw.length == 0 ? null : JSON.readTree(raw);
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
            Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, body,
                    exchange.getRequestHeaders().getFirst("Authorization"), exchange);
            synchronized (this) {
                reply = handle(call);
            }
        } catch (Exception e) {
            reply = new Reply(400, Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] out = reply.body() == null ? new byte[0] : JSON.writeValueAsBytes(reply.body());
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        }
        exchange.close();
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    protected static Reply ok(Object body) {
        return new Reply(200, body);
    }

    protected static Reply status(int status, String message) {
        return new Reply(status, Map.of("error", message));
    }

    /** Path segments without the leading slash, e.g. "/a/b" gives [a, b]. */
    protected static List<String> segments(String path) {
        return List.of(path.replaceAll("^/+|/+$", "").split("/"));
    }

    protected static float[] vector(JsonNode node) {
        float[] values = new float[node.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) node.get(i).asDouble();
        }
        return values;
    }

    protected static ArrayNode array(float[] values) {
        ArrayNode array = JSON.createArrayNode();
        for (float value : values) {
            array.add(value);
        }
        return array;
    }

    /** Cosine similarity (higher is closer). */
    protected static double cosine(float[] a, float[] b) {
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    /** Squared Euclidean distance (lower is closer). */
    protected static double l2(float[] a, float[] b) {
        double sum = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return sum;
    }

    protected static ObjectNode object() {
        return JSON.createObjectNode();
    }
}
