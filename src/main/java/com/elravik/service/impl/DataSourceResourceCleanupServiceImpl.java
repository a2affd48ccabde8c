/*
 * Releases every cached connection or client held for one data source id, across the
 * DynamicDataSource registry and each cache, document, messaging, coordination and vector
 * connection manager. Each removal runs through cleanupQuietly, so a failure in one resource is
 * logged and the remaining removals still run, in the fixed order listed.
 */
package com.elravik.service.impl;

import com.elravik.config.DynamicDataSource;
import com.elravik.config.mongo.MongoConnectionManager;
import com.elravik.config.redis.RedisConnectionManager;
import com.elravik.kafka.config.KafkaConnectionManager;
import com.elravik.pulsar.config.PulsarConnectionManager;
import com.elravik.rabbitmq.config.RabbitMqConnectionManager;
import com.elravik.rocketmq.config.RocketMqConnectionManager;
import com.elravik.service.DataSourceResourceCleanupService;
import com.elravik.vector.config.VectorConnectionManager;
import com.elravik.zookeeper.config.ZooKeeperConnectionManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DataSourceResourceCleanupServiceImpl implements DataSourceResourceCleanupService {

    private final MongoConnectionManager mongoConnectionManager;
    private final RedisConnectionManager redisConnectionManager;
    private final KafkaConnectionManager kafkaConnectionManager;
    private final ZooKeeperConnectionManager zooKeeperConnectionManager;
    private final RabbitMqConnectionManager rabbitMqConnectionManager;
    private final RocketMqConnectionManager rocketMqConnectionManager;
    private final PulsarConnectionManager pulsarConnectionManager;
    private final VectorConnectionManager vectorConnectionManager;

    /**
     * Every manager is asked regardless of which type the record had, so a call may target an id
     * that manager never held.
     */
    @Override
    public void cleanup(Long dataSourceId) {
        // The label string only names the resource in the warning log.
        cleanupQuietly(dataSourceId, "JDBC/SSH/metadata", () -> DynamicDataSource.removeDataSource(dataSourceId));
        cleanupQuietly(dataSourceId, "MongoDB", () -> mongoConnectionManager.removeClient(dataSourceId));
        cleanupQuietly(dataSourceId, "Redis", () -> redisConnectionManager.removeConnection(dataSourceId));
        cleanupQuietly(dataSourceId, "Kafka", () -> kafkaConnectionManager.removeConnection(dataSourceId));
        cleanupQuietly(dataSourceId, "ZooKeeper", () -> zooKeeperConnectionManager.removeConnection(dataSourceId));
        cleanupQuietly(dataSourceId, "RabbitMQ", () -> rabbitMqConnectionManager.removeConnection(dataSourceId));
        cleanupQuietly(dataSourceId, "RocketMQ", () -> rocketMqConnectionManager.removeConnection(dataSourceId));
        cleanupQuietly(dataSourceId, "Pulsar", () -> pulsarConnectionManager.removeConnection(dataSourceId));
        cleanupQuietly(dataSourceId, "Vector", () -> vectorConnectionManager.removeConnection(dataSourceId));
    }

    /**
     * Catches only RuntimeException, so an Error still propagates and skips the later removals.
     * The exception is passed last to log.warn, so SLF4J logs its stack trace besides filling the
     * message placeholders.
     */
    private void cleanupQuietly(Long dataSourceId, String resource, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            log.warn("Failed to clean {} resources for dataSourceId={}: {}", resource, dataSourceId, e.getMessage(), e);
        }
    }
}
