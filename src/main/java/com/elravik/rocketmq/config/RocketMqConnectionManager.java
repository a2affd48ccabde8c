/*
 * Resolves a DataSource's host, port, credentials and JSON properties into ClientSettings, which
 * every other path here depends on. Saved connections get one started admin client per data source
 * id. Each cached admin is stored with a SHA-256 fingerprint of its settings, so a later call with
 * changed settings shuts the old admin down and starts a new one. Producers and connection probes
 * are built fresh on each call and are never cached. At container shutdown, every cached admin is
 * stopped and the cache is emptied.
 */
package com.elravik.rocketmq.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.entity.DataSource;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.springframework.stereotype.Component;

@Component
public class RocketMqConnectionManager {

  /**
   * Used when the configured port is null, zero or negative.
   */
  static final int DEFAULT_PORT = 9876;
  /**
   * Timeouts default to 10 s; values outside the inclusive 1 s to 120 s range are rejected, not
   * clamped.
   */
  static final int DEFAULT_REQUEST_TIMEOUT_MS = 10_000;
  static final int MIN_REQUEST_TIMEOUT_MS = 1_000;
  static final int MAX_REQUEST_TIMEOUT_MS = 120_000;

  private final ObjectMapper objectMapper;
  /**
   * Keyed by data source id; each value keeps the started admin together with the fingerprint of
   * the settings it was built from.
   */
  private final ConcurrentMap<Long, CachedAdmin> savedAdmins = new ConcurrentHashMap<>();

  public RocketMqConnectionManager(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  /**
   * Saved connections only, so a config without an id is rejected before any client is built.
   */
  public DefaultMQAdminExt getAdmin(DataSource config) {
    if (config == null || config.getId() == null) {
      throw new BusinessException("Saved RocketMQ connection requires dataSourceId");
    }
    ClientSettings settings = settings(config);
    String fingerprint = fingerprint(settings);
    // compute runs atomically per key, so concurrent calls for the same id cannot both start an
    // admin. For example, changing the stored password changes the fingerprint, so the next call
    // stops the old admin and caches a new one.
    BusinessException[] failure = new BusinessException[1];
    CachedAdmin cached = savedAdmins.compute(config.getId(), (id, current) -> {
      if (current != null && current.matches(fingerprint)) {
        return current;
      }
      shutdownQuietly(current == null ? null : current.admin());
      DefaultMQAdminExt next = newAdmin(settings);
      try {
        next.start();
        return new CachedAdmin(fingerprint, next);
      } catch (Exception exception) {
        shutdownQuietly(next);
        // The error text carries only the exception's simple class name, never its message.
        failure[0] = new BusinessException("RocketMQ admin start failed: " + safeMessage(exception));
        return null;
      }
    });
    if (cached == null) {
      throw failure[0];
    }
    return cached.admin();
  }

  /**
   * The returned producer is not started and not cached; the caller must start it and shut it
   * down. Its send timeout reuses requestTimeoutMs.
   */
  public DefaultMQProducer createProducer(DataSource config) {
    ClientSettings settings = settings(config);
    DefaultMQProducer producer = newProducer(settings);
    producer.setNamesrvAddr(settings.nameServers());
    producer.setSendMsgTimeout(settings.requestTimeoutMs());
    producer.setUseTLS(settings.tls());
    return producer;
  }

  /**
   * Always builds a throwaway admin, ignoring the cache. It returns true only when start succeeds
   * and cluster info comes back non-null, any exception yields false, and the finally block always
   * shuts the probe down.
   */
  public boolean testConnection(DataSource config) {
    ClientSettings settings = settings(config);
    DefaultMQAdminExt probe = newAdmin(settings);
    try {
      probe.start();
      return probe.examineBrokerClusterInfo() != null;
    } catch (Exception exception) {
      return false;
    } finally {
      shutdownQuietly(probe);
    }
  }

  /**
   * A null id or an id with no cached entry does nothing beyond the null-tolerant shutdown.
   */
  public void removeConnection(Long dataSourceId) {
    if (dataSourceId == null) {
      return;
    }
    CachedAdmin removed = savedAdmins.remove(dataSourceId);
    shutdownQuietly(removed == null ? null : removed.admin());
  }

  @PreDestroy
  public void close() {
    // Each admin is shut down before clear, because clearing first would drop the references
    // needed to stop them.
    savedAdmins.values().forEach(value -> shutdownQuietly(value.admin()));
    savedAdmins.clear();
  }

  int cachedConnectionCount() {
    return savedAdmins.size();
  }

  /**
   * Name servers are resolved in order: the nameServers property, then namesrvAddr, then
   * host:port. For example, host " mq1 " with a null port gives "mq1:9876". The username is
   * trimmed but the password is not.
   */
  public ClientSettings settings(DataSource config) {
    if (config == null) {
      throw new BusinessException("RocketMQ connection config is required");
    }
    JsonNode properties = parseProperties(config.getProperties());
    String nameServers = text(properties, "nameServers", "").trim();
    if (nameServers.isBlank()) {
      nameServers = text(properties, "namesrvAddr", "").trim();
    }
    if (nameServers.isBlank()) {
      String host = config.getHost() == null ? "" : config.getHost().trim();
      if (host.isBlank()) {
        throw new BusinessException("RocketMQ host or nameServers is required");
      }
      int port = config.getPort() == null || config.getPort() <= 0
          ? DEFAULT_PORT
          : config.getPort();
      nameServers = host + ":" + port;
    }
    String username = config.getUsername() == null ? "" : config.getUsername().trim();
    String password = config.getPassword() == null ? "" : config.getPassword();
    // Credentials must be both blank or both set; username "u" with an empty password is rejected.
    if (username.isBlank() != password.isBlank()) {
      throw new BusinessException("RocketMQ ACL requires both username and password");
    }
    // The username becomes the ACL access key and the password the secret key. TLS defaults to
    // false when the property is absent.
    return new ClientSettings(
        nameServers,
        properties.path("tls").asBoolean(false),
        integer(properties, "requestTimeoutMs",
            DEFAULT_REQUEST_TIMEOUT_MS, MIN_REQUEST_TIMEOUT_MS, MAX_REQUEST_TIMEOUT_MS),
        username,
        password
    );
  }

  /**
   * The ACL RPC hook is attached only when the access key is non-blank; otherwise the admin
   * connects without credentials.
   */
  protected DefaultMQAdminExt newAdmin(ClientSettings settings) {
    DefaultMQAdminExt admin = settings.accessKey().isBlank()
        ? new DefaultMQAdminExt(settings.requestTimeoutMs())
        : new DefaultMQAdminExt(new AclClientRPCHook(new SessionCredentials(
            settings.accessKey(), settings.secretKey())), settings.requestTimeoutMs());
    admin.setNamesrvAddr(settings.nameServers());
    admin.setUseTLS(settings.tls());
    return admin;
  }

  protected DefaultMQProducer newProducer(ClientSettings settings) {
    // Every producer uses the same fixed group name, with the ACL hook only when an access key is
    // present.
    return settings.accessKey().isBlank()
        ? new DefaultMQProducer("magic-rocketmq-producer")
        : new DefaultMQProducer("magic-rocketmq-producer", new AclClientRPCHook(
            new SessionCredentials(settings.accessKey(), settings.secretKey())));
  }

  /**
   * Blank input yields an empty object, so later path lookups see missing nodes and fall back to
   * defaults.
   */
  private JsonNode parseProperties(String raw) {
    if (raw == null || raw.isBlank()) {
      return objectMapper.createObjectNode();
    }
    try {
      JsonNode value = objectMapper.readTree(raw);
      if (!value.isObject()) {
        throw new BusinessException("RocketMQ properties must be a JSON object");
      }
      return value;
    } catch (BusinessException exception) {
      throw exception;
    } catch (Exception exception) {
      throw new BusinessException("RocketMQ properties must be valid JSON", exception);
    }
  }

  /**
   * Missing or JSON null gives the fallback. A string such as "5000" fails canConvertToInt, a
   * fractional number is truncated by intValue, and 500 is rejected for being below the 1000
   * minimum.
   */
  private int integer(JsonNode root, String name, int fallback, int min, int max) {
    JsonNode node = root.path(name);
    if (node.isMissingNode() || node.isNull()) {
      return fallback;
    }
    if (!node.canConvertToInt()) {
      throw new BusinessException("RocketMQ property " + name + " must be an integer");
    }
    int value = node.intValue();
    if (value < min || value > max) {
      throw new BusinessException("RocketMQ property " + name + " must be between " + min
          + " and " + max);
    }
    return value;
  }

  private String text(JsonNode root, String name, String fallback) {
    JsonNode node = root.path(name);
    // Any present scalar is returned as its text form, so a numeric value is read as a string.
    return node.isMissingNode() || node.isNull() ? fallback : node.asText(fallback);
  }

  /**
   * Name servers are trimmed and lower-cased, so "MQ1:9876" and "mq1:9876" map to the same
   * fingerprint. The secret is included, so a credential change forces a rebuild, while only its
   * hash is kept in the cache.
   */
  private String fingerprint(ClientSettings settings) {
    String canonical = String.join("|",
        settings.nameServers().trim().toLowerCase(Locale.ROOT),
        Boolean.toString(settings.tls()),
        Integer.toString(settings.requestTimeoutMs()),
        settings.accessKey(),
        settings.secretKey());
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(canonical.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException("SHA-256 is unavailable", impossible);
    }
  }

  /**
   * Tolerates null so callers can pass a possibly absent cached admin; only runtime exceptions
   * from shutdown are swallowed.
   */
  private void shutdownQuietly(DefaultMQAdminExt admin) {
    if (admin == null) {
      return;
    }
    try {
      admin.shutdown();
    } catch (RuntimeException ignored) {
      // Shutdown failures are ignored.
    }
  }

  private String safeMessage(Exception exception) {
    return exception.getClass().getSimpleName();
  }

  /**
   * Cache entry; matches compares fingerprints with null-safe equality.
   */
  private record CachedAdmin(String fingerprint, DefaultMQAdminExt admin) {

    private boolean matches(String candidate) {
      return Objects.equals(fingerprint, candidate);
    }
  }

  public record ClientSettings(
      String nameServers,
      boolean tls,
      int requestTimeoutMs,
      String accessKey,
      String secretKey
  ) {

    /**
     * Rejects null strings; settings() always passes non-null values because missing credentials
     * become empty strings.
     */
    public ClientSettings {
      Objects.requireNonNull(nameServers, "nameServers");
      Objects.requireNonNull(accessKey, "accessKey");
      Objects.requireNonNull(secretKey, "secretKey");
    }
  }
}
