/*
 * Immutable record pairing an exchange name with a flag saying whether it exists.
 */
package com.elravik.rabbitmq.vo;

public record RabbitMqExchangeCheckVO(
    String name,
    boolean exists
) {
}
