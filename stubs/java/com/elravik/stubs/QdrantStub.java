/*
 * Stand-in for a Qdrant server (REST API), answering the calls the project makes and those a user
 * would type in its console: list collections, collection info, create a collection, upsert
 * points, scroll points and search points (ranked by the collection's distance to the query
 * vector). State lives in memory. When started with an API key, every call must carry the
 * "api-key" header.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.elravik.stubs.QdrantStub -Dexec.args="16333 [apiKey]"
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
import java.util.TreeMap;

public class QdrantStub extends JsonHttpStub {

    private record Point(JsonNode id, float[] vector, JsonNode payload) {
    }

    private record Collection(int size, String distance, Map<String, Point> points) {
    }

    private final String apiKey;
    private final Map<String, Collection> collections = new LinkedHashMap<>();

    public QdrantStub(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    protected Reply handle(Call call) {
        if (apiKey != null && !apiKey.equals(call.header("api-key"))) {
            return status(401, "Must provide an API key or an Authorization bearer token");
        }
        List<String> parts = segments(call.path());
        if (!"collections".equals(parts.get(0))) {
            return status(404, "Not found");
        }
        if (parts.size() == 1 && "GET".equals(call.method())) {
            ArrayNode list = JSON.createArrayNode();
            collections.keySet().forEach(name -> list.add(object().put("name", name)));
            return result(object().set("collections", list));
        }
        String name = parts.get(1);
        if (parts.size() == 2 && "PUT".equals(call.method())) {
            JsonNode vectors = call.body().path("vectors");
            // Creating a collection that already exists replaces it here and drops its points,
            // while Qdrant refuses the request with an error.
            collections.put(name, new Collection(vectors.path("size").asInt(),
                    vectors.path("distance").asText("Cosine"), new TreeMap<>()));
            return result(JSON.getNodeFactory().booleanNode(true));
        }
        Collection collection = collections.get(name);
        if (collection == null) {
            return status(404, "Collection `" + name + "` doesn't exist!");
        }
        String action = parts.size() == 2 ? "" : String.join("/", parts.subList(2, parts.size()));
        switch (call.method() + " " + action) {
            case "GET " -> {
                ObjectNode info = object().put("status", "green").put("points_count", collection.points().size());
                info.putObject("config").putObject("params").putObject("vectors")
                        .put("size", collection.size()).put("distance", collection.distance());
                return result(info);
            }
            case "PUT points" -> {
                for (JsonNode point : call.body().path("points")) {
                    float[] vector = vector(point.path("vector"));
                    if (vector.length != collection.size()) {
                        return status(400, "Wrong input: Vector dimension error: expected dim: "
                                + collection.size() + ", got " + vector.length);
                    }
                    // Points before a wrongly sized vector stay stored when the 400 comes back,
                    // while Qdrant checks the whole batch and stores none.
                    collection.points().put(point.path("id").asText(), new Point(point.path("id"), vector, point.path("payload")));
                }
                return result(object().put("status", "completed"));
            }
            case "POST points/scroll" -> {
                JsonNode body = call.body() == null ? object() : call.body();
                int limit = body.path("limit").asInt(10);
                // Points come in string order of their ids, so id 10 comes before id 2, while
                // Qdrant orders integer ids by number; any filter in the body is ignored here.
                List<Point> all = new ArrayList<>(collection.points().values());
                int from = body.has("offset") && !body.path("offset").isNull()
                        ? indexOf(all, body.path("offset").asText()) : 0;
                ArrayNode points = JSON.createArrayNode();
                for (Point point : all.subList(from, Math.min(from + limit, all.size()))) {
                    points.add(render(point, body, null));
                }
                ObjectNode page = object();
                page.set("points", points);
                page.set("next_page_offset", from + limit < all.size() ? all.get(from + limit).id() : null);
                return result(page);
            }
            case "POST points/search" -> {
                float[] query = vector(call.body().path("vector"));
                // Every distance other than Euclid, Dot and Manhattan included, is ranked and
                // scored as cosine here, and any filter is ignored, unlike Qdrant.
                boolean cosine = !"Euclid".equals(collection.distance());
                ArrayNode hits = JSON.createArrayNode();
                collection.points().values().stream()
                        .sorted(Comparator.comparingDouble(p -> cosine ? -cosine(p.vector(), query) : l2(p.vector(), query)))
                        .limit(call.body().path("limit").asInt(10))
                        .forEach(p -> hits.add(render(p, call.body(),
                                cosine ? cosine(p.vector(), query) : Math.sqrt(l2(p.vector(), query)))));
                return result(hits);
            }
            default -> {
                return status(404, "Unsupported " + call.method() + " " + call.path());
            }
        }
    }

    private static int indexOf(List<Point> points, String id) {
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).id().asText().equals(id)) {
                return i;
            }
        }
        return points.size();
    }

    private static ObjectNode render(Point point, JsonNode request, Double score) {
        ObjectNode node = object();
        node.set("id", point.id());
        if (score != null) {
            node.put("score", score);
        }
        if (request.path("with_payload").asBoolean(score == null)) {
            node.set("payload", point.payload());
        }
        if (request.path("with_vector").asBoolean(false)) {
            node.set("vector", array(point.vector()));
        }
        return node;
    }

    private static Reply result(JsonNode result) {
        ObjectNode body = object().put("status", "ok").put("time", 0.0);
        body.set("result", result);
        return ok(body);
    }

    public static void main(String[] args) throws Exception {
        int port = new QdrantStub(args.length > 1 ? args[1] : null).start(args.length > 0 ? Integer.parseInt(args[0]) : 16333);
        System.out.println("Qdrant stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
