/*
 * Builds Kafka admin, producer and consumer clients from a DataSource record, making a new client
 * on every call. Each factory starts from baseProperties, which merges the entity's host, port,
 * username and password with settings read from its JSON properties string. The producer and
 * consumer factories then add string serializers or consumer settings. The manager keeps no
 * reference to the clients it returns, so callers must close them, as testConnection does with
 * try-with-resources. Every property lookup parses the JSON again, so malformed JSON surfaces as
 * IllegalArgumentException from whichever factory runs first.
 */
package com.elravik.kafka.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.entity.DataSource;

import java.time.Duration;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.stereotype.Component;

@Component
public class KafkaConnectionManager {
    private final ObjectMapper objectMapper = new ObjectMapper();

    public AdminClient createAdminClient(DataSource config) {
        return AdminClient.create(baseProperties(config));
    }

    public KafkaProducer<String, String> createProducer(DataSource config) {
        Properties props = baseProperties(config);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        // Read from the "acks" property and defaulting to "all", so a send waits for every in-sync
        // replica unless the data source overrides it.
        props.put(ProducerConfig.ACKS_CONFIG, stringProp(config, "acks", "all"));
        return new KafkaProducer<>(props);
    }

    public KafkaConsumer<String, String> createReadOnlyConsumer(DataSource config) {
        // A random UUID group id per call puts each browser consumer in a fresh group with no
        // committed offsets, so the "latest" reset always applies and reading starts at the log
        // end.
        return createConsumer(config, "magic-kafka-browser-" + UUID.randomUUID(), "latest");
    }

    /**
     * Auto-commit is turned off, so the group's offsets move only when the caller commits them
     * explicitly.
     */
    public KafkaConsumer<String, String> createConsumer(DataSource config, String groupId, String autoOffsetReset) {
        Properties props = baseProperties(config);
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, autoOffsetReset);
        return new KafkaConsumer<>(props);
    }

    // Clients are created per call, so there is nothing cached to release.
    public void removeConnection(Long dataSourceId) {
    }

    /**
     * The nodes() future's get blocks until the cluster answers or the admin default API timeout
     * (apiTimeoutMs, 15000 ms unless set) expires. Any exception, including invalid properties
     * JSON thrown while the client is built inside the resource clause, yields false instead of
     * propagating.
     */
    public boolean testConnection(DataSource config) {
        try (AdminClient client = createAdminClient(config)) {
            client.describeCluster().nodes().get();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Order matters: bootstrap and timeouts first, then optional security protocol, SASL and SSL
     * keys, and clientProperties last, so a key given there replaces any value set above.
     */
    private Properties baseProperties(DataSource config) {
        Properties props = new Properties();
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers(config));
        // The timeouts are request 10000 ms and API 15000 ms by default; non-numeric values fall
        // back to these defaults.
        props.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, intProp(config, "requestTimeoutMs", 10000));
        props.put(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, intProp(config, "apiTimeoutMs", 15000));

        // A missing or blank securityProtocol leaves the key unset, so Kafka's own default
        // protocol applies.
        String securityProtocol = stringProp(config, "securityProtocol", "");
        if (!securityProtocol.isBlank()) {
            props.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, securityProtocol);
        }

        String saslMechanism = stringProp(config, "saslMechanism", "");
        if (!saslMechanism.isBlank()) {
            props.put(SaslConfigs.SASL_MECHANISM, saslMechanism);
            String username = config.getUsername();
            String password = config.getPassword();
            // The JAAS line is added only when both username and password are non-blank; otherwise
            // the mechanism is set without credentials.
            if (username != null && !username.isBlank() && password != null && !password.isBlank()) {
                props.put(SaslConfigs.SASL_JAAS_CONFIG, jaasConfig(saslMechanism, username, password));
            }
        }

        copyIfPresent(config, props, "sslTruststoreLocation", SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG);
        copyIfPresent(config, props, "sslTruststorePassword", SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG);
        copyIfPresent(config, props, "sslKeystoreLocation", SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG);
        copyIfPresent(config, props, "sslKeystorePassword", SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG);
        copyIfPresent(config, props, "sslKeyPassword", SslConfigs.SSL_KEY_PASSWORD_CONFIG);

        // For example, {"clientProperties":{"max.poll.records":100}} puts the string "100" under
        // max.poll.records; a nested object or array value becomes "".
        JsonNode extra = jsonProps(config).path("clientProperties");
        if (extra.isObject()) {
            extra.fields().forEachRemaining(entry -> props.put(entry.getKey(), entry.getValue().asText("")));
        }
        return props;
    }

    private String bootstrapServers(DataSource config) {
        // An explicit bootstrapServers property wins over host and port. Without it, a null host
        // and port 0 give "localhost:9092".
        String fromProps = stringProp(config, "bootstrapServers", "");
        if (!fromProps.isBlank()) {
            return fromProps;
        }
        String host = (config.getHost() == null || config.getHost().isBlank()) ? "localhost" : config.getHost();
        Integer port = (config.getPort() == null || config.getPort() <= 0) ? 9092 : config.getPort();
        return host + ":" + port;
    }

    private String jaasConfig(String mechanism, String username, String password) {
        // "plain" in any case selects PlainLoginModule; every other mechanism, such as
        // SCRAM-SHA-512, gets ScramLoginModule.
        String loginModule = "PLAIN".equalsIgnoreCase(mechanism)
                ? "org.apache.kafka.common.security.plain.PlainLoginModule"
                : "org.apache.kafka.common.security.scram.ScramLoginModule";
        return loginModule + " required username=\"" + escapeJaas(username) + "\" password=\"" + escapeJaas(password) + "\";";
    }

    private String escapeJaas(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again: a"b becomes a\"b.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void copyIfPresent(DataSource config, Properties props, String propertyName, String kafkaName) {
        String value = stringProp(config, propertyName, "");
        if (!value.isBlank()) {
            props.put(kafkaName, value);
        }
    }

    private String stringProp(DataSource config, String name, String fallback) {
        JsonNode value = jsonProps(config).path(name);
        // A missing key or JSON null returns the fallback; a number is returned as its text, so
        // 9092 becomes "9092".
        return value.isMissingNode() || value.isNull() ? fallback : value.asText(fallback);
    }

    private int intProp(DataSource config, String name, int fallback) {
        JsonNode value = jsonProps(config).path(name);
        // asInt parses numeric text such as "5000" to 5000 and returns the fallback for
        // non-numeric text.
        return value.isMissingNode() || value.isNull() ? fallback : value.asInt(fallback);
    }

    /**
     * A null or blank properties string gives an empty object, so every lookup falls back to its
     * default.
     */
    private JsonNode jsonProps(DataSource config) {
        String raw = config.getProperties();
        if (raw == null || raw.isBlank()) {
            return objectMapper.createObjectNode();
        }
        try {
            return objectMapper.readTree(raw);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid data source properties JSON", e);
        }
    }

    /**
     * Defaults to 800 ms when pollTimeoutMs is missing or null.
     */
    public Duration pollTimeout(DataSource config) {
        return Duration.ofMillis(intProp(config, "pollTimeoutMs", 800));
    }
}
