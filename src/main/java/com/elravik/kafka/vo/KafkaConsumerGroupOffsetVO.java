/*
 * Carries one consumer group's committed offset, log end offset and lag for a single topic
 * partition.
 */
package com.elravik.kafka.vo;

import lombok.Data;

@Data
public class KafkaConsumerGroupOffsetVO {

    private String groupId;

    private String topic;

    private Integer partition;

    private Long committedOffset;

    private Long logEndOffset;

    private Long lag;

    private String metadata;
}
