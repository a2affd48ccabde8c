/*
 * Describes one Kafka consumer group: state, coordinator, member count, whether it is simple, its
 * assignor and its members.
 */
package com.elravik.kafka.vo;

import java.util.List;

import lombok.Data;

@Data
public class KafkaConsumerGroupVO {

    private String groupId;

    private String state;

    private String coordinator;

    private Integer memberCount;

    private Boolean simpleConsumerGroup;

    private String partitionAssignor;

    private List<KafkaConsumerMemberVO> members;
}
