/*
 * Drives the Pulsar browser endpoints against a PulsarAdminStub that @BeforeAll starts on a free
 * port with a fixed token and @AfterAll stops, so every test of the class shares its topics. Each
 * test saves a fresh PULSAR data source whose password is that token. It then checks browsing,
 * paging with continuation tokens, and the write guards: allowWrite, exact CREATE/DELETE
 * confirmation text, and a prodConfirmation for PROD sources. Both writing tests delete what they
 * create, which keeps the shared topic list empty between tests.
 */
package com.elravik.brokers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import com.elravik.stubs.PulsarAdminStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pulsar admin browser against the Pulsar admin stand-in (stubs/), with a token. */
class PulsarApiTest extends BrokersApiTestBase {

    /**
     * Sent as the data source password; the stub is started with this same value.
     */
    private static final String TOKEN = "brokers-token";
    private static PulsarAdminStub stub;
    private static int port;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new PulsarAdminStub(TOKEN);
        // Asking for port 0 returns the port the stub actually bound, which the saved sources use.
        port = stub.start(0);
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    /**
     * No username is needed, because the token travels as the password.
     */
    private Long source(String properties, String environment) {
        return saveSource("PULSAR", "127.0.0.1", port, null, TOKEN, properties, environment);
    }

    private Map<String, Object> create(Long id, String topic, String confirmation) {
        return post("/api/pulsar/topic/create", body("dataSourceId", id, "topic", topic, "confirmation", confirmation));
    }

    private Map<String, Object> topics(Long id, Integer limit, String token) {
        return data(post("/api/pulsar/topics", body("dataSourceId", id, "tenant", "public", "namespace", "default",
                "limit", limit, "continuationToken", token)));
    }

    @Test
    void testConnectionAndBrowseClustersTenantsNamespaces() {
        Long id = source(null, null);
        assertEquals(true, (Object) data(post("/api/pulsar/test-connection", body("id", id))));
        // An unsaved connection with a wrong token yields false rather than an error answer.
        assertEquals(false, (Object) data(post("/api/pulsar/test-connection",
                body("dbType", "PULSAR", "host", "127.0.0.1", "port", port, "password", "wrong"))));
        assertEquals(List.of("standalone"), ((Map<?, ?>) data(post("/api/pulsar/clusters", body("dataSourceId", id)))).get("clusters"));
        assertEquals(List.of("public"), ((Map<?, ?>) data(post("/api/pulsar/tenants", body("dataSourceId", id)))).get("tenants"));
        assertEquals(List.of("public/default"),
                ((Map<?, ?>) data(post("/api/pulsar/namespaces?tenant=public", body("dataSourceId", id)))).get("namespaces"));
        // An unknown tenant answers with code 404 in the body instead of an empty list.
        assertEquals(404, post("/api/pulsar/namespaces?tenant=nobody", body("dataSourceId", id)).get("code"));
    }

    @Test
    void createListPageByPageAndDelete() {
        Long id = source("{\"allowWrite\":true}", null);
        // Topics are created out of order to show that the listing sorts them.
        for (String topic : List.of("persistent/public/default/brokers-b", "persistent/public/default/brokers-a",
                "non-persistent/public/default/brokers-c")) {
            // Topics are given as a domain/tenant/namespace/name path, and the confirmation must
            // be "CREATE " followed by that exact path.
            data(create(id, topic, "CREATE " + topic));
        }
        // Creating an existing topic answers with code 409.
        assertEquals(409, create(id, "persistent/public/default/brokers-a", "CREATE persistent/public/default/brokers-a").get("code"));

        // The listing returns full names in scheme form, sorted, so non-persistent comes before
        // persistent. With a limit of 2, the first page holds two names and a nextToken, and the
        // second page holds the last name and no token.
        Map<String, Object> page = topics(id, 2, null);
        assertEquals(List.of("non-persistent://public/default/brokers-c", "persistent://public/default/brokers-a"), page.get("topics"));
        page = topics(id, 2, (String) page.get("nextToken"));
        assertEquals(List.of("persistent://public/default/brokers-b"), page.get("topics"));
        assertNull(page.get("nextToken"));
        // an unreadable token starts again from the first page
        assertEquals(3, ((List<?>) topics(id, 10, "not-a-token!").get("topics")).size());

        String topic = "persistent/public/default/brokers-a";
        // Deletion needs "DELETE " plus the same path form used at creation.
        data(post("/api/pulsar/topic/delete", body("dataSourceId", id, "topic", topic, "confirmation", "DELETE " + topic)));
        assertEquals(List.of("non-persistent://public/default/brokers-c", "persistent://public/default/brokers-b"),
                topics(id, null, null).get("topics"));
        // topics are cleaned for the other tests of this class
        for (String left : List.of("persistent/public/default/brokers-b", "non-persistent/public/default/brokers-c")) {
            data(post("/api/pulsar/topic/delete", body("dataSourceId", id, "topic", left, "confirmation", "DELETE " + left)));
        }
    }

    @Test
    void writeGuards() {
        String topic = "persistent/public/default/brokers-guarded";
        // Without allowWrite in the properties, create is refused with 403 even when the
        // confirmation is right.
        assertEquals(403, create(source(null, null), topic, "CREATE " + topic).get("code"));
        Long id = source("{\"allowWrite\":true}", "PROD");
        // A lower-case verb is refused, so the confirmation match is case-sensitive.
        assertEquals(403, create(id, topic, "create " + topic).get("code"));
        // The scheme form passes the guards and then fails with 500, so create expects the slash
        // path form.
        assertEquals(500, create(id, "persistent://public/default/x", "CREATE persistent://public/default/x").get("code"));
        // On a PROD source, create needs no prodConfirmation; delete below is refused until it is
        // given.
        data(create(id, topic, "CREATE " + topic));
        Map<String, Object> delete = body("dataSourceId", id, "topic", topic, "confirmation", "DELETE " + topic);
        assertEquals(403, post("/api/pulsar/topic/delete", delete).get("code"));
        delete.put("prodConfirmation", "PROD");
        data(post("/api/pulsar/topic/delete", delete));
        // An empty list holds only if the other test of this class has deleted its topics from the
        // shared stub.
        assertEquals(List.of(), topics(id, null, null).get("topics"));
    }
}
