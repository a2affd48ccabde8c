/*
 * Exercises the ZooKeeper node browser over HTTP against a real ZooKeeper server that is started
 * in-process before all tests and shut down after them. Each test saves a ZOOKEEPER data source
 * through source and works under a random /brokers-<uuid> path so tests do not share nodes. It
 * then drives create, read, child paging, versioned update and delete through the create and node
 * helpers. Writes depend on the allowWrite property, a PROD environment also needs
 * productionConfirmation, and failures come back as codes 403, 404, 409 or 500 in the response
 * body.
 */
package com.elravik.brokers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.elravik.stubs.ZooKeeperStubServer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ZooKeeper browser against a real ZooKeeper server started in-process on a free loopback port. */
class ZooKeeperApiTest extends BrokersApiTestBase {

    private static ServerCnxnFactory server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the server pick a free port, read later through getLocalPort; the data
        // directory is new for each run.
        server = ZooKeeperStubServer.start(0, new File("target/test-work/brokers-zk-" + UUID.randomUUID()));
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
    }

    /**
     * properties is a JSON string such as {"allowWrite":true}; environment PROD marks a production
     * source.
     */
    private Long source(String properties, String environment) {
        return saveSource("ZOOKEEPER", "127.0.0.1", server.getLocalPort(), null, null, properties, environment);
    }

    /**
     * Returns the raw response so callers can check code on failure or unwrap it with data;
     * encoding names how the payload text becomes bytes (HEX, UTF8 or BASE64).
     */
    private Map<String, Object> create(Long id, String path, String payload, String encoding) {
        return post("/api/zookeeper/node/create", body("dataSourceId", id, "path", path, "payload", payload, "encoding", encoding));
    }

    /**
     * encoding chooses how the stored bytes are rendered in payload; with null, child b reads back
     * as its UTF8 text.
     */
    private Map<String, Object> node(Long id, String path, String encoding) {
        return post("/api/zookeeper/node", body("dataSourceId", id, "path", path, "encoding", encoding));
    }

    @Test
    void testConnection() {
        assertEquals(true, data(post("/api/zookeeper/test-connection", body("id", source(null, null)))));
        // An ad-hoc check with dbType, host and port and no saved id.
        assertEquals(true, data(post("/api/zookeeper/test-connection",
                body("dbType", "ZOOKEEPER", "host", "127.0.0.1", "port", server.getLocalPort()))));
        // Nothing listens on port 1; connectTimeoutMs 1000 keeps the failing attempt short, and
        // the result is false rather than an error.
        assertEquals(false, data(post("/api/zookeeper/test-connection",
                body("dbType", "ZOOKEEPER", "host", "127.0.0.1", "port", 1, "properties", "{\"connectTimeoutMs\":1000}"))));
    }

    @Test
    void createReadAndListChildrenPageByPage() {
        Long id = source("{\"allowWrite\":true}", null);
        String root = "/brokers-" + UUID.randomUUID();
        // The root payload is given as HEX text for five bytes.
        data(create(id, root, "68656c6c6f", "HEX"));
        for (String child : List.of("c", "a", "b")) {
            data(create(id, root + "/" + child, "v-" + child, "UTF8"));
        }
        Map<String, Object> read = data(node(id, root, "BASE64"));
        // The same bytes read back, re-encoded as BASE64.
        assertEquals("aGVsbG8=", read.get("payload"));
        Map<?, ?> stat = (Map<?, ?>) read.get("stat");
        // The node is new, so version is 0; it has the three children just created and five data
        // bytes.
        assertEquals(0, stat.get("version"));
        assertEquals(3, stat.get("numChildren"));
        assertEquals(5, stat.get("dataLength"));
        assertEquals("v-b", ((Map<?, ?>) data(node(id, root + "/b", null))).get("payload"));

        // Children come back sorted (a, b) although they were created c, a, b; limit 2 of a total
        // of 3 leaves hasMore true.
        Map<String, Object> page = data(post("/api/zookeeper/children", body("dataSourceId", id, "path", root, "limit", 2)));
        assertEquals(List.of("a", "b"), page.get("children"));
        assertEquals(3, page.get("total"));
        assertEquals(true, page.get("hasMore"));
        // Passing nextOffset from the first page returns the remaining child c, and hasMore turns
        // false.
        page = data(post("/api/zookeeper/children", body("dataSourceId", id, "path", root, "limit", 2, "offset", page.get("nextOffset"))));
        assertEquals(List.of("c"), page.get("children"));
        assertFalse((Boolean) page.get("hasMore"));

        // Creating an existing path is a conflict (409); reading a missing path is not found
        // (404).
        assertEquals(409, create(id, root, "x", "UTF8").get("code"));
        assertEquals(404, node(id, root + "/missing", null).get("code"));
    }

    @Test
    void updateWithExpectedVersion() {
        Long id = source("{\"allowWrite\":true}", null);
        String path = "/brokers-" + UUID.randomUUID();
        data(create(id, path, "v0", "UTF8"));
        // The map stays mutable so the stale retry can reuse it; expectedVersion 0 matches the new
        // node, and success raises the version to 1.
        Map<String, Object> update = body("dataSourceId", id, "path", path, "expectedVersion", 0, "payload", "v1");
        Map<String, Object> result = data(post("/api/zookeeper/node/update", update));
        assertEquals(1, ((Map<?, ?>) result.get("stat")).get("version"));
        assertEquals("v1", ((Map<?, ?>) data(node(id, path, "UTF8"))).get("payload"));
        // stale version: 409, data unchanged
        update.put("payload", "stale");
        Map<String, Object> conflict = post("/api/zookeeper/node/update", update);
        assertEquals(409, conflict.get("code"));
        // The conflict message names both versions: expected 0, actual 1.
        assertTrue(((String) conflict.get("message")).contains("expected 0, actual 1"));
        assertEquals("v1", ((Map<?, ?>) data(node(id, path, "UTF8"))).get("payload"));
    }

    @Test
    void deletePlainAndRecursive() {
        Long id = source("{\"allowWrite\":true}", null);
        String path = "/brokers-" + UUID.randomUUID();
        data(create(id, path, "p", "UTF8"));
        data(create(id, path + "/child", "c", "UTF8"));
        Map<String, Object> delete = body("dataSourceId", id, "path", path, "expectedVersion", 0);
        // A plain delete of a node that still has a child is refused with 409, even with the right
        // version.
        assertEquals(409, post("/api/zookeeper/node/delete", delete).get("code"));
        delete.put("recursive", true);
        // With recursive set, a wrong version (3) is still a conflict, so the version check also
        // applies to recursive deletes.
        delete.put("expectedVersion", 3);
        assertEquals(409, post("/api/zookeeper/node/delete", delete).get("code"));
        delete.put("expectedVersion", 0);
        // Recursive delete with version 0 removes the parent and its child, and the read
        // afterwards gives 404.
        data(post("/api/zookeeper/node/delete", delete));
        assertEquals(404, node(id, path, null).get("code"));
    }

    @Test
    void writesNeedAllowWriteAndProductionConfirmation() {
        String path = "/brokers-" + UUID.randomUUID();
        // Without allowWrite, the create is refused with 403 even on a source with no environment.
        assertEquals(403, create(source(null, null), path, "x", "UTF8").get("code"));
        Long prod = source("{\"allowWrite\":true}", "PROD");
        // allowWrite on a PROD source without productionConfirmation is still refused with 403.
        assertEquals(403, create(prod, path, "x", "UTF8").get("code"));
        // Adding productionConfirmation set to PROD lets the same create through.
        data(post("/api/zookeeper/node/create", body("dataSourceId", prod, "path", path, "payload", "x", "productionConfirmation", "PROD")));
        // a payload that is not valid HEX is refused and nothing is written
        Map<String, Object> bad = post("/api/zookeeper/node/create",
                body("dataSourceId", prod, "path", path + "/bad", "payload", "zz", "encoding", "HEX", "productionConfirmation", "PROD"));
        // Invalid HEX comes back as 500, and the follow-up read of /bad returning 404 shows no
        // node was created.
        assertEquals(500, bad.get("code"));
        assertEquals(404, node(prod, path + "/bad", null).get("code"));
    }
}
