/*
 * Runs the RabbitMQ browser endpoints against the local broker, saving a fresh RABBITMQ data
 * source per test. Queues are declared with the RabbitMQ Java client outside the API, so the
 * endpoints are checked against state they did not create. Sends and reads cover BASE64 and HEX
 * payloads and a get that requeues. Purge and delete are checked behind confirmation text,
 * allowWrite and, on PROD sources, productionConfirmation.
 */
package com.elravik.brokers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import org.junit.jupiter.api.Test;

/** RabbitMQ browser against the machine's server at 127.0.0.1:5672 (guest/guest). */
class RabbitMqApiTest extends BrokersApiTestBase {

    /**
     * The port and guest credentials are fixed to the local broker; only properties and
     * environment vary between tests.
     */
    private Long source(String properties, String environment) {
        return saveSource("RABBITMQ", "127.0.0.1", 5672, "guest", "guest", properties, environment);
    }

    /** Declares a queue bound to amq.direct with its own name as routing key. */
    private String declareQueue() throws Exception {
        // The UUID keeps queues of different runs apart. ConnectionFactory's default port and
        // guest login reach the same local broker the data sources use.
        String queue = "brokers_q_" + UUID.randomUUID();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // The queue is non-durable, non-exclusive and not auto-delete, so it outlives this
            // connection and stays visible to the API's own connection.
            channel.queueDeclare(queue, false, false, false, null);
            // Binding with the queue name as routing key lets a send to amq.direct with that key
            // land in this queue.
            channel.queueBind(queue, "amq.direct", queue);
        }
        return queue;
    }

    private Map<String, Object> queueCheck(Long id, String queue) {
        return data(post("/api/rabbitmq/queue/check", body("dataSourceId", id, "queue", queue)));
    }

    @Test
    void testConnectionAndProbe() {
        Long id = source(null, null);
        // The connection test works both for a saved id and for unsaved connection fields, and a
        // wrong password gives false rather than an error.
        assertEquals(true, data(post("/api/rabbitmq/test-connection", body("id", id))));
        assertEquals(true, data(post("/api/rabbitmq/test-connection",
                body("dbType", "RABBITMQ", "host", "127.0.0.1", "port", 5672, "username", "guest", "password", "guest"))));
        assertEquals(false, data(post("/api/rabbitmq/test-connection",
                body("dbType", "RABBITMQ", "host", "127.0.0.1", "port", 5672, "username", "guest", "password", "wrong"))));
        Map<String, Object> probe = data(post("/api/rabbitmq/probe", body("dataSourceId", id)));
        assertEquals(true, probe.get("connected"));
        // The probe reports the server properties announced when the connection opens.
        assertEquals("RabbitMQ", ((Map<?, ?>) probe.get("serverProperties")).get("product"));
    }

    @Test
    void checkExchangeAndQueue() throws Exception {
        Long id = source(null, null);
        // amq.direct is a standard exchange that every RabbitMQ broker declares, so it always
        // exists.
        Map<String, Object> exchange = data(post("/api/rabbitmq/exchange/check", body("dataSourceId", id, "exchange", "amq.direct")));
        assertEquals(true, exchange.get("exists"));
        exchange = data(post("/api/rabbitmq/exchange/check", body("dataSourceId", id, "exchange", "brokers-no-such-exchange")));
        assertEquals(false, exchange.get("exists"));
        String queue = declareQueue();
        Map<String, Object> check = queueCheck(id, queue);
        assertEquals(true, check.get("exists"));
        // A freshly declared queue holds no messages.
        assertEquals(0, check.get("messageCount"));
        // A missing queue is reported as exists false rather than as an error.
        assertFalse((Boolean) queueCheck(id, "brokers_no_such_queue").get("exists"));
    }

    @Test
    void sendGetPurgeAndDeleteWithEncodingsAndGuards() throws Exception {
        // The source is PROD with allowWrite. Sends then need only their confirmation, while purge
        // and delete also need productionConfirmation.
        Long id = source("{\"allowWrite\":true}", "PROD");
        String queue = declareQueue();
        // The send confirmation is "SEND <exchange> <routingKey>". Here the key part is wrong, so
        // the first post is refused with 403.
        Map<String, Object> send = body("dataSourceId", id, "exchange", "amq.direct", "routingKey", queue,
                "payload", "aGVsbG8=", "encoding", "BASE64", "contentType", "text/plain", "persistent", true,
                "confirmation", "SEND amq.direct wrong");
        assertEquals(403, post("/api/rabbitmq/message/send", send).get("code"));
        send.put("confirmation", "SEND amq.direct " + queue);
        data(post("/api/rabbitmq/message/send", send));
        // The same map is reused with a HEX payload, so the second message takes the same route.
        send.put("payload", "6869");
        send.put("encoding", "HEX");
        data(post("/api/rabbitmq/message/send", send));
        assertEquals(2, queueCheck(id, queue).get("messageCount"));

        // get is a peek: the message is requeued, so the count stays and the next get is redelivered
        Map<String, Object> message = data(post("/api/rabbitmq/message/get", body("dataSourceId", id, "queue", queue, "encoding", "HEX")));
        // The requested encoding only changes how the payload is rendered in the answer.
        assertEquals("68656c6c6f", message.get("payload"));
        assertEquals("amq.direct", message.get("exchange"));
        assertEquals(queue, message.get("routingKey"));
        // Without an encoding, the payload comes back as text. It is the same first message again,
        // because the earlier get put it back.
        message = data(post("/api/rabbitmq/message/get", body("dataSourceId", id, "queue", queue)));
        assertEquals("hello", message.get("payload"));
        assertTrue((Boolean) message.get("redelivered"));
        assertEquals(2, queueCheck(id, queue).get("messageCount"));

        // A purge confirmation naming another queue is refused.
        assertEquals(403, post("/api/rabbitmq/queue/purge", body("dataSourceId", id, "queue", queue, "confirmation", "PURGE x")).get("code"));
        Map<String, Object> purge = body("dataSourceId", id, "queue", queue, "confirmation", "PURGE " + queue);
        // The right confirmation is still refused on a PROD source until productionConfirmation is
        // set to PROD.
        assertEquals(403, post("/api/rabbitmq/queue/purge", purge).get("code"));
        purge.put("productionConfirmation", "PROD");
        data(post("/api/rabbitmq/queue/purge", purge));
        assertEquals(0, queueCheck(id, queue).get("messageCount"));

        // Delete follows the same two steps as purge: confirmation first, then the production
        // confirmation.
        Map<String, Object> delete = body("dataSourceId", id, "queue", queue, "confirmation", "DELETE " + queue);
        assertEquals(403, post("/api/rabbitmq/queue/delete", delete).get("code"));
        delete.put("productionConfirmation", "PROD");
        data(post("/api/rabbitmq/queue/delete", delete));
        assertFalse((Boolean) queueCheck(id, queue).get("exists"));
    }

    @Test
    void writesNeedAllowWrite() throws Exception {
        // The source lacks allowWrite, so the delete is refused even with the correct confirmation
        // and the queue stays.
        Long id = source(null, null);
        String queue = declareQueue();
        Map<String, Object> result = post("/api/rabbitmq/queue/delete",
                body("dataSourceId", id, "queue", queue, "confirmation", "DELETE " + queue));
        assertEquals(403, result.get("code"));
        assertTrue((Boolean) queueCheck(id, queue).get("exists"));
    }
}
