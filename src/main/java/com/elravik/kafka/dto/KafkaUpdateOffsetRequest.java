/*
 * Kafka request setting a consumer group's offset on one topic partition.
 */
package com.elravik.kafka.dto;

import lombok.Data;

@Data
public class KafkaUpdateOffsetRequest extends KafkaBaseRequest {
    private String groupId;

    private String topicName;

    private Integer partition;

    private Long offset;
}
