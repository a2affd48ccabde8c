/*
 * Describes one Kafka topic: name, internal flag, partition count, replication factor and
 * partition details.
 */
package com.elravik.kafka.vo;

import java.util.List;

import lombok.Data;

@Data
public class KafkaTopicVO {

    private String name;

    private Boolean internal;

    private Integer partitionCount;

    private Short replicationFactor;

    private List<KafkaPartitionVO> partitions;
}
