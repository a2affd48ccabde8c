/*
 * Immutable record holding a queue name, whether it exists, and its message and consumer counts.
 */
package com.elravik.rabbitmq.vo;

public record RabbitMqQueueCheckVO(
    String name,
    boolean exists,
    int messageCount,
    int consumerCount
) {
}
