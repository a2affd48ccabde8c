/*
 * Describes one topic partition: its leader, replica and in-sync replica nodes, and its beginning
 * and end offsets.
 */
package com.elravik.kafka.vo;

import java.util.List;

import lombok.Data;

@Data
public class KafkaPartitionVO {

    private Integer partition;

    private KafkaClusterNodeVO leader;

    private List<KafkaClusterNodeVO> replicas;

    private List<KafkaClusterNodeVO> isr;

    private Long beginningOffset;

    private Long endOffset;
}
