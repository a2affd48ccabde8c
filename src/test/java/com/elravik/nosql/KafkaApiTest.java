/*
 * Exercises the Kafka browser REST endpoints against a single-node broker that is started once per
 * class and shared by all tests. Each test saves its own data source and creates a topic with a
 * random name, so tests never read one another's messages. The consumer group test also runs a
 * plain KafkaConsumer to create a real group with committed offsets, which the endpoints then
 * report and reset.
 */
package com.elravik.nosql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.elravik.stubs.KafkaStubServer;
import kafka.server.KafkaRaftServer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Kafka browser against a real KRaft broker (kafka_2.13) started in-process on free loopback ports. */
class KafkaApiTest extends NoSqlApiTestBase {

    /**
     * The broker and its client port are set in startBroker and read by every test. They are
     * static because JUnit's BeforeAll and AfterAll methods here are static.
     */
    private static KafkaRaftServer server;
    private static int port;

    @BeforeAll
    static void startBroker() throws Exception {
        port = KafkaStubServer.freePort();
        // A second free port is passed as well, along with a work directory under target named by
        // a random UUID, so each run gets a fresh log directory.
        server = KafkaStubServer.start(port, KafkaStubServer.freePort(), Path.of("target/test-work/nosql-kafka-" + UUID.randomUUID()));
    }

    @AfterAll
    static void stopBroker() {
        server.shutdown();
    }

    private Long source() {
        // a longer poll than the 800 ms default, so a slow first fetch on a busy machine is not taken for the end of the log
        return saveSource("KAFKA", port, "{\"pollTimeoutMs\":2500}");
    }

    private String newTopic(Long id, int partitions) {
        String topic = "nosql-" + UUID.randomUUID();
        // A UUID in the topic name keeps topics apart on the shared broker.
        data(post("/api/kafka/create-topic", body("dataSourceId", id, "topicName", topic, "partitions", partitions)));
        return topic;
    }

    private Map<String, Object> send(Long id, String topic, Integer partition, String key, String value) {
        return data(post("/api/kafka/send-message", body("dataSourceId", id, "topicName", topic, "partition", partition, "key", key, "value", value)));
    }

    private List<Map<String, Object>> messages(Long id, Object... extra) {
        // The extra arguments are key/value pairs; dataSourceId is added afterwards so it is
        // always present.
        Map<String, Object> req = body(extra);
        req.put("dataSourceId", id);
        return data(post("/api/kafka/messages", req));
    }

    private static List<Object> values(List<Map<String, Object>> messages) {
        return messages.stream().map(m -> m.get("value")).toList();
    }

    @Test
    void testsConnectionAndDescribesCluster() {
        Long id = source();
        assertEquals(true, data(post("/api/kafka/test-connection", body("id", id))));
        assertEquals(true, data(post("/api/kafka/test-connection", body("dbType", "KAFKA", "host", "127.0.0.1", "port", port))));
        // Nothing listens on port 1, and the short request and API timeouts make this failed check
        // return false quickly.
        assertEquals(false, data(post("/api/kafka/test-connection", body("dbType", "KAFKA", "host", "127.0.0.1", "port", 1,
                "properties", "{\"requestTimeoutMs\":1000,\"apiTimeoutMs\":2000}"))));
        List<Map<String, Object>> nodes = data(post("/api/kafka/cluster", body("dataSourceId", id)));
        // Only four fields per node are compared. The single node has id "1" as a string and also
        // acts as controller.
        assertEquals(List.of(Map.of("id", "1", "host", "127.0.0.1", "port", port, "controller", true)),
                nodes.stream().map(n -> Map.of("id", n.get("id"), "host", n.get("host"), "port", n.get("port"), "controller", n.get("controller"))).toList());
    }

    @Test
    void administersTopics() {
        Long id = source();
        String topic = newTopic(id, 2);
        List<Map<String, Object>> topics = data(post("/api/kafka/topics", body("dataSourceId", id)));
        Map<String, Object> listed = topics.stream().filter(t -> topic.equals(t.get("name"))).findFirst().orElseThrow();
        assertEquals(2, listed.get("partitionCount"));
        // A replication factor of 1 matches the one-broker cluster.
        assertEquals(1, listed.get("replicationFactor"));
        assertEquals(false, listed.get("internal"));
        Map<String, Object> p0 = ((List<Map<String, Object>>) listed.get("partitions")).get(0);
        assertEquals("1", ((Map<?, ?>) p0.get("leader")).get("id"));
        assertEquals(1, ((List<?>) p0.get("replicas")).size());
        assertEquals(1, ((List<?>) p0.get("isr")).size());
        assertFalse(topics.stream().anyMatch(t -> Boolean.TRUE.equals(t.get("internal"))));

        // Both messages go to partition 1. Partition 0 therefore keeps beginning and end offsets
        // 0, while partition 1 ends at offset 2.
        send(id, topic, 1, "k", "a");
        send(id, topic, 1, "k", "b");
        Map<String, Object> detail = data(post("/api/kafka/topic-detail", body("dataSourceId", id, "topicName", topic)));
        List<Map<String, Object>> parts = (List<Map<String, Object>>) detail.get("partitions");
        assertEquals(List.of(0, 0), List.of(((Number) parts.get(0).get("beginningOffset")).intValue(), ((Number) parts.get(0).get("endOffset")).intValue()));
        assertEquals(2, ((Number) parts.get(1).get("endOffset")).intValue());

        // A replication factor of 2 cannot be met by one broker, so creation fails with code 500
        // and the message text checked below.
        Map<String, Object> tooMany = post("/api/kafka/create-topic", body("dataSourceId", id, "topicName", topic + "-rf", "replicationFactor", 2));
        assertEquals(500, tooMany.get("code"));
        assertTrue(((String) tooMany.get("message")).contains("当前 1 个"));

        data(post("/api/kafka/increase-partitions", body("dataSourceId", id, "topicName", topic, "partitions", 3)));
        assertEquals(3, ((Map<?, ?>) data(post("/api/kafka/topic-detail", body("dataSourceId", id, "topicName", topic)))).get("partitionCount"));
        // The partition count can only grow, so asking for 2 after reaching 3 fails.
        assertEquals(500, post("/api/kafka/increase-partitions", body("dataSourceId", id, "topicName", topic, "partitions", 2)).get("code"));

        data(post("/api/kafka/delete-topic", body("dataSourceId", id, "topicName", topic)));
        List<Map<String, Object>> after = data(post("/api/kafka/topics", body("dataSourceId", id)));
        assertFalse(after.stream().anyMatch(t -> topic.equals(t.get("name"))));
        // Once the topic is deleted, asking for its detail is an error.
        assertEquals(500, post("/api/kafka/topic-detail", body("dataSourceId", id, "topicName", topic)).get("code"));
    }

    @Test
    void sendsAndBrowsesMessagesByOffsetTimestampAndNewest() throws Exception {
        Long id = source();
        String topic = newTopic(id, 1);
        // A null partition leaves the choice to the producer. With a single partition, the first
        // record lands at offset 0.
        Map<String, Object> first = send(id, topic, null, "k0", "m0");
        assertEquals(topic, first.get("topic"));
        assertEquals(0, ((Number) first.get("offset")).intValue());
        // The 20 ms pauses give each record its own timestamp, which the timestamp range query
        // below depends on.
        Thread.sleep(20);
        long[] ts = new long[5];
        for (int i = 1; i < 5; i++) {
            Map<String, Object> sent = send(id, topic, 0, "k" + i, "m" + i);
            assertEquals(i, ((Number) sent.get("offset")).intValue());
            // Only m1 to m4 record their timestamps; ts[0] stays 0 and is not used.
            ts[i] = ((Number) sent.get("timestamp")).longValue();
            Thread.sleep(20);
        }
        // newest first; without a start the window is the newest N
        assertEquals(List.of("m4", "m3"), values(messages(id, "topicName", topic, "limit", 2)));
        assertEquals(List.of("m4", "m3", "m2", "m1", "m0"), values(messages(id, "topicName", topic)));
        // by offset, limit counted from there
        assertEquals(List.of("m3", "m2"), values(messages(id, "topicName", topic, "partition", 0, "offset", 2, "limit", 2)));
        // by timestamp, with an inclusive end
        assertEquals(List.of("m3", "m2"), values(messages(id, "topicName", topic, "timestamp", ts[2], "endTimestamp", ts[3])));
        // limit is clamped to at least 1
        assertEquals(List.of("m4"), values(messages(id, "topicName", topic, "limit", 0)));
        Map<String, Object> m = messages(id, "topicName", topic, "offset", 1, "limit", 1).get(0);
        assertEquals("k1", m.get("key"));
        assertEquals(0, m.get("partition"));
        // CreateTime marks a timestamp set at send time. The headers map is empty because send
        // adds none.
        assertEquals("CreateTime", m.get("timestampType"));
        assertEquals(Map.of(), m.get("headers"));
    }

    @Test
    void consumesLiveOverSse() {
        Long id = source();
        String topic = newTopic(id, 1);
        send(id, topic, 0, "a", "first");
        send(id, topic, 0, "b", "second");
        // The SSE stream is read as one string; limit 2 caps it at the two message events counted
        // below.
        String stream = rest.getForObject("/api/kafka/consume?dataSourceId=" + id + "&topicName=" + topic + "&from=earliest&limit=2", String.class);
        assertTrue(stream.startsWith("event:ping\ndata:ready"), stream);
        assertTrue(stream.indexOf("\"value\":\"first\"") < stream.indexOf("\"value\":\"second\""), stream);
        // Splitting on the event name gives one more piece than there are events: two events give
        // three pieces.
        assertEquals(2, stream.split("event:message").length - 1);
        // a partition with a timestamp start seeks there
        send(id, topic, 0, "c", "third");
        // timestamp:0 seeks partition 0 to the first record at or after time 0, which is "first",
        // and limit 1 stops there.
        String fromTs = rest.getForObject("/api/kafka/consume?dataSourceId=" + id + "&topicName=" + topic + "&partition=0&from=timestamp:0&limit=1", String.class);
        assertTrue(fromTs.contains("\"value\":\"first\""), fromTs);
        String invalid = rest.getForObject("/api/kafka/consume?dataSourceId=" + id + "&topicName=" + topic + "&from=yesterday", String.class);
        // An unparseable from value shows up in the body as an error with code 500 and the quoted
        // message.
        assertTrue(invalid.contains("\"code\":500") && invalid.contains("Invalid 'from' parameter"), invalid);
    }

    @Test
    void showsConsumerGroupsOffsetsLagAndResetsOffset() {
        Long id = source();
        String topic = newTopic(id, 1);
        for (int i = 0; i < 5; i++) {
            // Null keys; the five records take offsets 0 to 4.
            send(id, topic, 0, null, "v" + i);
        }
        String group = "nosql-group-" + UUID.randomUUID();
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:" + port);
        props.put(ConsumerConfig.GROUP_ID_CONFIG, group);
        props.put(ConsumerConfig.CLIENT_ID_CONFIG, "nosql-client");
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        // With at most 3 records per poll and no auto commit, the commit reflects only what these
        // polls returned.
        props.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 3);
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(topic));
            int read = 0;
            // Polls up to 50 times, 200 ms each, stopping once at least three records are read;
            // early polls can be empty while the consumer joins the group.
            for (int i = 0; i < 50 && read < 3; i++) {
                read += consumer.poll(Duration.ofMillis(200)).count();
            }
            consumer.commitSync();
            // The group is listed while the consumer is still open, so it is Stable with one
            // member assigned partition 0.
            List<Map<String, Object>> groups = data(post("/api/kafka/consumer-groups", body("dataSourceId", id)));
            Map<String, Object> g = groups.stream().filter(x -> group.equals(x.get("groupId"))).findFirst().orElseThrow();
            assertEquals("Stable", g.get("state"));
            assertEquals(1, g.get("memberCount"));
            assertEquals(false, g.get("simpleConsumerGroup"));
            Map<String, Object> member = ((List<Map<String, Object>>) g.get("members")).get(0);
            assertEquals("nosql-client", member.get("clientId"));
            assertEquals(List.of(Map.of("topic", topic, "partition", 0)), member.get("assignments"));
        }
        List<Map<String, Object>> offsets = data(post("/api/kafka/consumer-group-offsets", body("dataSourceId", id, "groupId", group)));
        assertEquals(1, offsets.size());
        // Committed offset 3 against log end 5 gives lag 5 − 3 = 2.
        assertEquals(List.of(3, 5, 2), List.of(((Number) offsets.get(0).get("committedOffset")).intValue(),
                ((Number) offsets.get(0).get("logEndOffset")).intValue(), ((Number) offsets.get(0).get("lag")).intValue()));

        // By this point the try block has closed the consumer, and the group's committed offset is
        // moved back to 1.
        data(post("/api/kafka/update-offset", body("dataSourceId", id, "groupId", group, "topicName", topic, "partition", 0, "offset", 1)));
        Map<String, Object> reset = ((List<Map<String, Object>>) data(post("/api/kafka/consumer-group-offsets",
                body("dataSourceId", id, "groupId", group)))).get(0);
        assertEquals(1, ((Number) reset.get("committedOffset")).intValue());
        // After the reset, the lag is 5 − 1 = 4.
        assertEquals(4, ((Number) reset.get("lag")).intValue());
        // A group that does not exist yields an empty list, not an error.
        assertTrue(((List<?>) data(post("/api/kafka/consumer-group-offsets", body("dataSourceId", id, "groupId", "nosql-none")))).isEmpty());
    }
}
