/*
 * Stand-in for a Milvus server's REST API v2 (/v2/vectordb/...), answering the calls the project
 * makes and those a user would type in its console: list, create and describe collections, insert
 * entities, query them (empty filter, limit/offset) and search them (ranked by the collection's
 * metric against the query vector). Only the database "default" exists. State lives in memory.
 * Failures come back as HTTP 200 with a non-zero "code" and a "message", like the real server.
 * When started with "user:password", every call must carry "Authorization: Bearer user:password".
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.elravik.stubs.MilvusStub -Dexec.args="19531 [user:password]"
 */
package com.elravik.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MilvusStub extends JsonHttpStub {

    private record Collection(int dimension, String metric, List<ObjectNode> rows) {
    }

    private final String credentials;
    private final Map<String, Collection> collections = new LinkedHashMap<>();

    public MilvusStub(String credentials) {
        this.credentials = credentials;
    }

    @Override
    protected Reply handle(Call call) {
        if (credentials != null && !("Bearer " + credentials).equals(call.authorization())) {
            return error(1800, "user hasn't authenticated");
        }
        JsonNode body = call.body() == null ? object() : call.body();
        // Only "default" passes, unlike Milvus, which lets clients create and address other
        // databases.
        if (!"default".equals(body.path("dbName").asText("default"))) {
            return error(800, "database not found[database=" + body.path("dbName").asText() + "]");
        }
        String action = call.path().replaceFirst("^/v2/vectordb/", "");
        if ("collections/list".equals(action)) {
            return data(JSON.valueToTree(new ArrayList<>(collections.keySet())));
        }
        String name = body.path("collectionName").asText();
        if ("collections/create".equals(action)) {
            if (collections.containsKey(name)) {
                return error(65535, "collection already exists: " + name);
            }
            collections.put(name, new Collection(body.path("dimension").asInt(),
                    body.path("metricType").asText("COSINE"), new ArrayList<>()));
            return data(object());
        }
        Collection collection = collections.get(name);
        if (collection == null) {
            return error(100, "can't find collection[database=default][collection=" + name + "]");
        }
        switch (action) {
            case "collections/describe" -> {
                // Describe always reports the same two fields, id and vector, whatever was
                // inserted, unlike Milvus, which reports the collection's actual schema.
                ObjectNode data = object().put("collectionName", name);
                ArrayNode fields = data.putArray("fields");
                fields.addObject().put("name", "id").put("type", "Int64").put("primaryKey", true);
                fields.addObject().put("name", "vector").put("type", "FloatVector").putArray("params")
                        .addObject().put("key", "dim").put("value", String.valueOf(collection.dimension()));
                return data(data);
            }
            case "entities/insert" -> {
                ArrayNode ids = JSON.createArrayNode();
                for (JsonNode row : body.path("data")) {
                    if (row.path("vector").size() != collection.dimension()) {
                        return error(1100, "the dim (" + row.path("vector").size() + ") of field data(vector) is not equal to schema dim ("
                                + collection.dimension() + ")");
                    }
                    collection.rows().add(row.deepCopy());
                    ids.add(row.path("id"));
                }
                return data(object().put("insertCount", ids.size()).set("insertIds", ids));
            }
            case "entities/query" -> {
                // Any non-blank filter is refused, unlike Milvus, which evaluates boolean filter
                // expressions over scalar fields.
                if (!body.path("filter").asText("").isBlank()) {
                    return error(1100, "the stand-in supports only an empty filter");
                }
                int offset = body.path("offset").asInt(0);
                int limit = body.path("limit").asInt(100);
                ArrayNode rows = JSON.createArrayNode();
                collection.rows().stream().skip(offset).limit(limit)
                        .forEach(row -> rows.add(project(row, body.path("outputFields"))));
                return data(rows);
            }
            case "entities/search" -> {
                float[] query = vector(body.path("data").path(0));
                // Every metric other than L2, including IP, ranks by cosine here, unlike Milvus,
                // which scores IP collections by raw inner product.
                boolean l2 = "L2".equals(collection.metric());
                ArrayNode rows = JSON.createArrayNode();
                collection.rows().stream()
                        .map(row -> Map.entry(row, l2 ? l2(vector(row.path("vector")), query) : cosine(vector(row.path("vector")), query)))
                        .sorted(Comparator.comparingDouble(e -> l2 ? e.getValue() : -e.getValue()))
                        .limit(body.path("limit").asInt(10))
                        .forEach(e -> rows.add(project(e.getKey(), body.path("outputFields")).put("distance", e.getValue())));
                return data(rows);
            }
            default -> {
                return error(404, "unsupported path " + call.path());
            }
        }
    }

    /** Keeps id plus the output fields ("*" = every scalar field, the vector only when named). */
    private static ObjectNode project(ObjectNode row, JsonNode outputFields) {
        ObjectNode out = object();
        out.set("id", row.path("id"));
        row.fields().forEachRemaining(field -> {
            boolean named = false;
            for (JsonNode wanted : outputFields) {
                named |= wanted.asText().equals(field.getKey())
                        || ("*".equals(wanted.asText()) && !"vector".equals(field.getKey()));
            }
            if (named) {
                out.set(field.getKey(), field.getValue());
            }
        });
        return out;
    }

    private static Reply data(JsonNode data) {
        ObjectNode body = object().put("code", 0);
        body.set("data", data);
        return ok(body);
    }

    private static Reply error(int code, String message) {
        return ok(object().put("code", code).put("message", message));
    }

    public static void main(String[] args) throws Exception {
        int port = new MilvusStub(args.length > 1 ? args[1] : null).start(args.length > 0 ? Integer.parseInt(args[0]) : 19531);
        System.out.println("Milvus stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
