/*
 * Stand-in for a Weaviate server (REST v1 and the GraphQL Get query), answering the calls the
 * project makes and those a user would type in its console: meta, schema (list and add a class),
 * add an object, list objects of a class (limit/offset), and GraphQL
 * "{ Get { Class(limit: N, nearVector: {vector: [..]}) { ... _additional { id vector distance } } } }",
 * where nearVector ranks the stored objects by cosine distance to the query. State lives in
 * memory. When started with an API key, every call must carry "Authorization: Bearer <key>".
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.elravik.stubs.WeaviateStub -Dexec.args="18082 [apiKey]"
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
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeaviateStub extends JsonHttpStub {

    private static final Pattern GET = Pattern.compile("Get\\s*\\{\\s*(\\w+)\\s*(?:\\(([^)]*)\\))?");
    private static final Pattern LIMIT = Pattern.compile("limit\\s*:\\s*(\\d+)");
    private static final Pattern NEAR = Pattern.compile("nearVector\\s*:\\s*\\{\\s*vector\\s*:\\s*(\\[[^\\]]*\\])");

    private final String apiKey;
    /** class name -> objects (id, class, properties, vector). */
    private final Map<String, List<ObjectNode>> classes = new LinkedHashMap<>();

    public WeaviateStub(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    protected Reply handle(Call call) throws Exception {
        if (apiKey != null && !("Bearer " + apiKey).equals(call.authorization())) {
            return status(401, "anonymous access not enabled");
        }
        switch (call.method() + " " + call.path()) {
            case "GET /v1/meta" -> {
                return ok(object().put("hostname", "http://127.0.0.1").put("version", "stand-in")
                        .put("classes", classes.size()));
            }
            case "GET /v1/schema" -> {
                ArrayNode list = JSON.createArrayNode();
                classes.keySet().forEach(name -> list.addObject().put("class", name).put("vectorizer", "none"));
                return ok(object().set("classes", list));
            }
            case "POST /v1/schema" -> {
                // Adding a class that already exists keeps the old one and answers 200 here, while
                // Weaviate answers 422.
                classes.putIfAbsent(call.body().path("class").asText(), new ArrayList<>());
                return ok(call.body());
            }
            case "POST /v1/objects" -> {
                List<ObjectNode> objects = classes.get(call.body().path("class").asText());
                if (objects == null) {
                    return status(422, "class '" + call.body().path("class").asText() + "' not found in schema");
                }
                ObjectNode stored = call.body().deepCopy();
                stored.put("id", call.body().path("id").asText(UUID.randomUUID().toString()));
                stored.put("creationTimeUnix", System.currentTimeMillis());
                objects.add(stored);
                return ok(stored);
            }
            case "GET /v1/objects" -> {
                // Without a class parameter this gives an empty page, while Weaviate lists objects
                // of all classes.
                List<ObjectNode> objects = classes.getOrDefault(call.query().get("class"), List.of());
                ArrayNode page = JSON.createArrayNode();
                objects.stream().skip(call.intParam("offset", 0)).limit(call.intParam("limit", 25)).forEach(o -> {
                    ObjectNode copy = o.deepCopy();
                    copy.remove("vector");
                    page.add(copy);
                });
                ObjectNode result = object();
                result.set("objects", page);
                return ok(result.put("totalResults", page.size()));
            }
            case "POST /v1/graphql" -> {
                return ok(graphql(call.body().path("query").asText()));
            }
            default -> {
                return status(404, "Unsupported " + call.method() + " " + call.path());
            }
        }
    }

    private ObjectNode graphql(String query) throws Exception {
        Matcher get = GET.matcher(query);
        if (!get.find()) {
            return error("the stand-in answers only Get queries");
        }
        String className = get.group(1);
        List<ObjectNode> objects = classes.get(className);
        if (objects == null) {
            return error("Cannot query field \"" + className + "\" on type \"GetObjectsObj\".");
        }
        String args = get.group(2) == null ? "" : get.group(2);
        Matcher limit = LIMIT.matcher(args);
        Matcher near = NEAR.matcher(args);
        float[] target = near.find() ? vector(JSON.readTree(near.group(1))) : null;
        ArrayNode hits = JSON.createArrayNode();
        // Ranking always uses cosine distance whatever the class is configured with, and where
        // filters are ignored, unlike Weaviate.
        objects.stream()
                .sorted(Comparator.comparingDouble(o -> target == null ? 0 : 1 - cosine(vector(o.path("vector")), target)))
                .limit(limit.find() ? Integer.parseInt(limit.group(1)) : Integer.MAX_VALUE)
                .forEach(o -> {
                    // Every property and the vector are returned whatever fields the query
                    // selects, while Weaviate returns only the selected fields.
                    ObjectNode hit = o.path("properties").isObject() ? o.path("properties").deepCopy() : object();
                    ObjectNode additional = hit.putObject("_additional").put("id", o.path("id").asText());
                    additional.set("vector", o.path("vector"));
                    if (target != null) {
                        additional.put("distance", 1 - cosine(vector(o.path("vector")), target));
                    }
                    hits.add(hit);
                });
        ObjectNode result = object();
        result.putObject("data").putObject("Get").set(className, hits);
        return result;
    }

    private static ObjectNode error(String message) {
        ObjectNode result = object();
        result.putArray("errors").addObject().put("message", message);
        return result;
    }

    public static void main(String[] args) throws Exception {
        int port = new WeaviateStub(args.length > 1 ? args[1] : null).start(args.length > 0 ? Integer.parseInt(args[0]) : 18082);
        System.out.println("Weaviate stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
