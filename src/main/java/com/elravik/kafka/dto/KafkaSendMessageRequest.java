/*
 * One Kafka message to send: topic, partition, key and value.
 */
package com.elravik.kafka.dto;

import lombok.Data;

@Data
public class KafkaSendMessageRequest extends KafkaBaseRequest {
    private String topicName;

    private Integer partition;

    private String key;

    private String value;
}
