/*
 * Runs the RocketMQ browser endpoints against a name server and broker that RocketMqStubServer
 * starts once for the class. It uses a unique work directory under target/test-work. Each test
 * saves a ROCKETMQ data source at the name server port with no credentials. Reads that follow
 * writes go through eventually, because the broker publishes routes and message indexes with a
 * delay. Topic names carry a random prefix so tests sharing the broker do not see each other's
 * topics in keyword searches.
 */
package com.elravik.brokers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import com.elravik.stubs.RocketMqStubServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RocketMQ browser against a real name server and broker started in-process on loopback ports. */
class RocketMqApiTest extends BrokersApiTestBase {

    private static RocketMqStubServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // The random directory keeps store files of separate runs apart. namesrvPort reports the
        // port the name server actually uses.
        server = RocketMqStubServer.start(0, 0, new File("target/test-work/brokers-rocketmq-" + UUID.randomUUID()));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private Long source(String properties, String environment) {
        return saveSource("ROCKETMQ", "127.0.0.1", server.namesrvPort(), null, null, properties, environment);
    }

    /** The broker reports new routes and indexes a little later: retries until the answer has code 200. */
    private static Map<String, Object> eventually(Supplier<Map<String, Object>> call) throws InterruptedException {
        // Makes up to 51 calls with 200 ms pauses, about ten seconds, and then returns the last
        // answer whatever its code. Integer.valueOf(200).equals also copes with a missing code
        // without unboxing a null.
        Map<String, Object> result = call.get();
        for (int i = 0; i < 50 && !Integer.valueOf(200).equals(result.get("code")); i++) {
            Thread.sleep(200);
            result = call.get();
        }
        return result;
    }

    /**
     * queueNums 4 shows up as writeQueueNums 4 in the topic detail. Production confirmation is a
     * separate field from the topic confirmation.
     */
    private Map<String, Object> create(Long id, String topic, String confirmation, String production) {
        return post("/api/rocketmq/topic/create", body("dataSourceId", id, "topicName", topic, "queueNums", 4,
                "confirmation", confirmation, "productionConfirmation", production));
    }

    @SuppressWarnings("unchecked")
    private List<String> topicNames(Long id, String keyword, int pageNo, int pageSize) {
        Map<String, Object> page = data(post("/api/rocketmq/topics",
                body("dataSourceId", id, "keyword", keyword, "pageNo", pageNo, "pageSize", pageSize)));
        return ((List<Map<String, Object>>) page.get("items")).stream().map(t -> (String) t.get("name")).toList();
    }

    @Test
    void testConnectionAndConsumerGroups() {
        Long id = source(null, null);
        assertEquals(true, (Object) data(post("/api/rocketmq/test-connection", body("id", id))));
        // Nothing listens on port 1, and requestTimeoutMs of 2000 bounds the wait before the test
        // reports false.
        assertEquals(false, (Object) data(post("/api/rocketmq/test-connection",
                body("dbType", "ROCKETMQ", "host", "127.0.0.1", "port", 1, "properties", "{\"requestTimeoutMs\":2000}"))));
        Map<String, Object> groups = data(post("/api/rocketmq/consumer-groups", body("dataSourceId", id)));
        assertTrue(((List<?>) groups.get("groups")).contains("TOOLS_CONSUMER"), () -> "groups: " + groups);
        // total equals the size of the returned group list.
        assertEquals(((List<?>) groups.get("groups")).size(), groups.get("total"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void topicLifecycleAndMessages() throws Exception {
        Long id = source("{\"allowWrite\":true}", null);
        String prefix = "brokers_" + UUID.randomUUID().toString().substring(0, 8);
        // Topics are created out of order to show that the listing sorts by name.
        for (String name : List.of("_b", "_a", "_c")) {
            data(create(id, prefix + name, "CREATE " + prefix + name, null));
        }
        String topic = prefix + "_a";
        // The detail is retried until the new route is visible.
        Map<String, Object> detail = data(eventually(() -> post("/api/rocketmq/topic-detail", body("dataSourceId", id, "topicName", topic))));
        assertEquals(4, detail.get("writeQueueNums"));
        assertEquals("broker-a", ((List<Map<String, Object>>) detail.get("queues")).get(0).get("brokerName"));

        // An upper-case keyword still matches, so the search ignores case.
        assertEquals(List.of(prefix + "_a", prefix + "_b"), topicNames(id, prefix.toUpperCase(), 1, 2));
        assertEquals(List.of(prefix + "_c"), topicNames(id, prefix, 2, 2));

        // The send confirmation is "SEND " plus the topic only. The payload goes in as BASE64 and
        // is read back as HEX.
        Map<String, Object> send = body("dataSourceId", id, "topicName", topic, "tags", "t1", "key", "k1",
                "payload", "aGVsbG8=", "payloadEncoding", "BASE64", "properties", Map.of("p", "v"), "confirmation", "SEND " + topic);
        Map<String, Object> sent = data(post("/api/rocketmq/message/send", send));
        assertEquals("SEND_OK", sent.get("sendStatus"));
        // Viewing by msgId is retried until the broker has indexed the message.
        Map<String, Object> message = data(eventually(() -> post("/api/rocketmq/message/view",
                body("dataSourceId", id, "topicName", topic, "msgId", sent.get("msgId"), "payloadEncoding", "HEX"))));
        assertEquals("68656c6c6f", message.get("payload"));
        assertEquals("t1", message.get("tags"));
        assertEquals("k1", message.get("key"));
        assertEquals("v", ((Map<?, ?>) message.get("properties")).get("p"));

        Map<String, Object> delete = body("dataSourceId", id, "topicName", topic, "confirmation", "DELETE " + topic);
        data(post("/api/rocketmq/topic/delete", delete));
        // The deleted topic disappears from a keyword listing large enough to hold all three.
        assertEquals(List.of(prefix + "_b", prefix + "_c"), topicNames(id, prefix, 1, 50));
    }

    @Test
    void writeGuards() {
        String topic = "brokers_guarded_" + UUID.randomUUID().toString().substring(0, 8);
        // Without allowWrite, create is refused with 403.
        assertEquals(403, create(source(null, null), topic, "CREATE " + topic, null).get("code"));
        Long prod = source("{\"allowWrite\":true}", "PROD");
        // A confirmation naming another topic is refused even with the production confirmation
        // given.
        assertEquals(403, create(prod, topic, "CREATE other", "PROD").get("code"));
        // The right confirmation alone is refused on a PROD source.
        assertEquals(403, create(prod, topic, "CREATE " + topic, null).get("code"));
        Map<String, Object> send = body("dataSourceId", prod, "topicName", topic, "payload", "zz", "payloadEncoding", "HEX",
                "confirmation", "SEND " + topic, "productionConfirmation", "PROD");
        // With both confirmations the send passes the guards and ends in 500 rather than 403. The
        // payload is not hex and the topic was never created.
        assertEquals(500, post("/api/rocketmq/message/send", send).get("code"));
        // None of the refused calls created the topic.
        assertEquals(List.of(), topicNames(prod, topic, 1, 10));
    }
}
