/*
 * Exercises the vector-database browser over HTTP against in-process Qdrant, Milvus and Weaviate
 * stub servers and a launched Chroma server, all started once before the tests and stopped after
 * them. Each per-kind test saves a data source pointing at its host, then creates a
 * three-dimensional collection and two points through the /api/vector/query console. It then
 * checks connection, listing and detail through checkBrowse, runs a nearest-neighbour search and
 * does the default browse by collection name. query returns the raw result map, while rows also
 * asserts success and unwraps the row list, so error cases call query directly.
 */
package com.elravik.brokers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.elravik.stubs.ChromaServerLauncher;
import com.elravik.stubs.MilvusStub;
import com.elravik.stubs.QdrantStub;
import com.elravik.stubs.WeaviateStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Vector browser against the Qdrant, Milvus and Weaviate stand-ins (stubs/) and a real Chroma
 * server. Data is written through the REST console itself (job V4), then browsed.
 */
class VectorApiTest extends BrokersApiTestBase {

    /**
     * Chroma collections path under its default tenant and database; the chroma test appends the
     * id returned at creation plus /add or /query to reach a single collection.
     */
    private static final String CHROMA = "/api/v2/tenants/default_tenant/databases/default_database/collections";
    private static QdrantStub qdrant;
    private static MilvusStub milvus;
    private static WeaviateStub weaviate;
    private static ChromaServerLauncher chroma;
    private static int qdrantPort;
    private static int milvusPort;
    private static int weaviatePort;

    @BeforeAll
    static void startHosts() throws Exception {
        // Each stub is built with the credential it expects, and saveSource later passes the same
        // string as the password; the wrong-password check in qdrant depends on this match.
        qdrant = new QdrantStub("brokers-key");
        // start(0) binds a free port and returns it; the port is kept for the data sources and
        // ad-hoc tests saved later.
        qdrantPort = qdrant.start(0);
        // The milvus test saves username root and password Milvus, which together match this
        // credential.
        milvus = new MilvusStub("root:Milvus");
        milvusPort = milvus.start(0);
        weaviate = new WeaviateStub("brokers-key");
        weaviatePort = weaviate.start(0);
        // A random UUID gives every run its own working directory under target/test-work, so
        // collections from earlier runs are not seen.
        chroma = ChromaServerLauncher.start(new File("target/test-work/brokers-chroma-" + UUID.randomUUID()));
    }

    @AfterAll
    static void stopHosts() {
        qdrant.stop();
        milvus.stop();
        weaviate.stop();
        chroma.stop();
    }

    /**
     * Returns the whole result map, successful or not, so callers can read success and message
     * themselves.
     */
    private Map<String, Object> query(Long id, String query) {
        return data(post("/api/vector/query", body("dataSourceId", id, "query", query)));
    }

    /** Runs a console query that must succeed and returns its rows. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rows(Long id, String query) {
        Map<String, Object> result = query(id, query);
        // The message supplier prints the full result, so a failed console call shows the server's
        // error.
        assertEquals(true, result.get("success"), () -> "result: " + result);
        return (List<Map<String, Object>>) result.get("rows");
    }

    /** Connection test, collection list and detail (dimension 3) of a kind holding one collection. */
    private void checkBrowse(Long id, String collection) {
        // The cast to Object makes assertEquals use the Object overload, comparing the boxed
        // Boolean returned by data.
        assertEquals(true, (Object) data(post("/api/vector/test-connection", body("id", id))));
        List<Map<String, Object>> collections = data(post("/api/vector/collections", body("dataSourceId", id)));
        assertTrue(collections.stream().anyMatch(c -> collection.equals(c.get("name"))), () -> "collections: " + collections);
        Map<String, Object> detail = data(post("/api/vector/collection-detail", body("dataSourceId", id, "collection", collection)));
        // Every test here creates vectors of length 3, so the detail must report dimension 3.
        assertEquals(3, detail.get("dimension"));
    }

    @Test
    void qdrant() {
        // The API key travels in the password field; username, properties and environment stay
        // null.
        Long id = saveSource("QDRANT", "127.0.0.1", qdrantPort, null, "brokers-key", null, null);
        // Console statements are a method and path on the first line, followed by a JSON body
        // after a newline.
        rows(id, "PUT /collections/docs\n{\"vectors\":{\"size\":3,\"distance\":\"Cosine\"}}");
        rows(id, "PUT /collections/docs/points\n{\"points\":[{\"id\":1,\"vector\":[1,0,0],\"payload\":{\"title\":\"a\"}},"
                + "{\"id\":2,\"vector\":[0,1,0],\"payload\":{\"title\":\"b\"}}]}");
        checkBrowse(id, "docs");
        // The query [0.1,0.9,0] is closest to point 2 ([0,1,0]) under cosine distance, so limit 1
        // must return title b, with payload fields flattened into row columns.
        List<Map<String, Object>> hits = rows(id, "POST /collections/docs/points/search\n{\"vector\":[0.1,0.9,0],\"limit\":1,\"with_payload\":true}");
        assertEquals(1, hits.size());
        assertEquals("b", hits.get(0).get("title"));
        // A bare collection name is the default browse, which is expected to return both points in
        // id order.
        List<Map<String, Object>> browse = rows(id, "docs");
        assertEquals(List.of("a", "b"), browse.stream().map(r -> r.get("title")).toList());
        // An ad-hoc test with dbType, host and port instead of a saved id, given a wrong key, must
        // answer false rather than raise an error.
        assertEquals(false, (Object) data(post("/api/vector/test-connection",
                body("dbType", "QDRANT", "host", "127.0.0.1", "port", qdrantPort, "password", "wrong"))));
    }

    @Test
    void milvus() {
        Long id = saveSource("MILVUS", "127.0.0.1", milvusPort, "root", "Milvus", null, null);
        rows(id, "POST /v2/vectordb/collections/create\n{\"dbName\":\"default\",\"collectionName\":\"docs\",\"dimension\":3}");
        rows(id, "POST /v2/vectordb/entities/insert\n{\"collectionName\":\"docs\",\"data\":["
                + "{\"id\":1,\"vector\":[1,0,0],\"title\":\"a\"},{\"id\":2,\"vector\":[0,1,0],\"title\":\"b\"}]}");
        checkBrowse(id, "docs");
        // The search must again pick entity 2 (title b); outputFields requests title so that it
        // appears on the row.
        List<Map<String, Object>> hits = rows(id, "POST /v2/vectordb/entities/search\n{\"collectionName\":\"docs\","
                + "\"data\":[[0,0.2,0.1]],\"limit\":1,\"outputFields\":[\"title\"]}");
        assertEquals("b", hits.get(0).get("title"));
        assertEquals(List.of("a", "b"), rows(id, "docs").stream().map(r -> r.get("title")).toList());
        // a non-zero Milvus code is an error
        Map<String, Object> missing = query(id, "missing_collection");
        assertFalse((Boolean) missing.get("success"));
        // The server's own error text is passed through in message.
        assertTrue(((String) missing.get("message")).contains("can't find collection"));
    }

    @Test
    void weaviate() {
        Long id = saveSource("WEAVIATE", "127.0.0.1", weaviatePort, null, "brokers-key", null, null);
        rows(id, "POST /v1/schema\n{\"class\":\"Article\"}");
        rows(id, "POST /v1/objects\n{\"class\":\"Article\",\"properties\":{\"title\":\"a\"},\"vector\":[1,0,0]}");
        rows(id, "POST /v1/objects\n{\"class\":\"Article\",\"properties\":{\"title\":\"b\"},\"vector\":[0,1,0]}");
        checkBrowse(id, "Article");
        // A GraphQL nearVector search; the returned objects are flattened so that title sits
        // directly on the row.
        List<Map<String, Object>> hits = rows(id, "POST /v1/graphql\n{\"query\":\"{ Get { Article(limit: 1, nearVector: {vector: [0.1, 0.9, 0]}) "
                + "{ title _additional { distance } } } }\"}");
        assertEquals("b", hits.get(0).get("title"));
        assertEquals(List.of("a", "b"), rows(id, "Article").stream().map(r -> r.get("title")).toList());
    }

    @Test
    void chroma() {
        Long id = saveSource("CHROMA", "127.0.0.1", chroma.port(), null, null, null, null);
        // Creating a collection returns one row whose id is the server-assigned collection id used
        // in the later paths.
        String uuid = (String) rows(id, "POST " + CHROMA + "\n{\"name\":\"docs\"}").get(0).get("id");
        rows(id, "POST " + CHROMA + "/" + uuid + "/add\n{\"ids\":[\"a\",\"b\"],\"embeddings\":[[1,0,0],[0,1,0]],"
                + "\"documents\":[\"doc a\",\"doc b\"],\"metadatas\":[{\"title\":\"a\"},{\"title\":\"b\"}]}");
        checkBrowse(id, "docs");
        List<Map<String, Object>> hits = rows(id, "POST " + CHROMA + "/" + uuid + "/query\n{\"query_embeddings\":[[0.1,0.9,0]],"
                + "\"n_results\":1,\"include\":[\"documents\",\"distances\"]}");
        // Chroma query rows are keyed by record id, and b is the record whose embedding is nearest
        // the query.
        assertEquals("b", hits.get(0).get("id"));
        // the default browse looks the collection up by name, then reads its records
        List<Map<String, Object>> browse = rows(id, "docs");
        // Browse rows carry the stored text in document and each metadata key as its own column.
        assertEquals(List.of("doc a", "doc b"), browse.stream().map(r -> r.get("document")).toList());
        assertEquals(List.of("a", "b"), browse.stream().map(r -> r.get("title")).toList());
    }

    @Test
    void consoleRejectsUnknownStatementsAndForeignPaths() {
        Long id = saveSource("QDRANT", "127.0.0.1", qdrantPort, null, "brokers-key", null, null);
        // Each statement must fail: a path without a leading slash, an absolute URL and a
        // protocol-relative path that both name another host, and a bare JSON body with no method
        // line.
        for (String bad : List.of("GET collections", "GET http://127.0.0.1:1/x", "GET //127.0.0.1:1/x", "{\"limit\":1}")) {
            Map<String, Object> result = query(id, bad);
            assertFalse((Boolean) result.get("success"), () -> bad + " -> " + result);
        }
    }
}
