/*
 * Immutable record carrying one message's payload with its encoding label, delivery tag,
 * redelivery flag, exchange, routing key and headers.
 */
package com.elravik.rabbitmq.vo;

import java.util.Map;

public record RabbitMqMessageGetVO(
    String payload,
    String encoding,
    long deliveryTag,
    boolean redelivered,
    String exchange,
    String routingKey,
    Map<String, Object> headers
) {
}
