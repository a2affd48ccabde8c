/*
 * One Kafka record for display: topic, partition, offset, timestamp and its type, key and value as
 * strings, serialized sizes and headers as strings.
 */
package com.elravik.kafka.vo;

import java.util.Map;

import lombok.Data;

@Data
public class KafkaMessageVO {

    private String topic;

    private Integer partition;

    private Long offset;

    private Long timestamp;

    private String timestampType;

    private String key;

    private String value;

    private Integer serializedKeySize;

    private Integer serializedValueSize;

    private Map<String, String> headers;
}
