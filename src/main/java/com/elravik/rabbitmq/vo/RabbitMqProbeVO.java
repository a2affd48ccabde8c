/*
 * Immutable record holding a connected flag and the server properties as string pairs.
 */
package com.elravik.rabbitmq.vo;

import java.util.Map;

public record RabbitMqProbeVO(
    boolean connected,
    Map<String, String> serverProperties
) {
}
