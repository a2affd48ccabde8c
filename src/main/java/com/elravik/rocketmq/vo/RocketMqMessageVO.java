/*
 * Holds one RocketMQ message's payload, properties, timestamps and broker, queue and offset
 * location as a bean whose getters, setters, equals and hashCode come from Lombok.
 */
package com.elravik.rocketmq.vo;

import java.util.Map;

import lombok.Data;

@Data
public class RocketMqMessageVO {

    private String topic;
    private String msgId;
    private String key;
    private String tags;
    private String payload;
    private String payloadEncoding;
    private Map<String, String> properties;
    private Long bornTimestamp;
    private Long storeTimestamp;
    private String brokerName;
    private Integer queueId;
    private Long queueOffset;
}
