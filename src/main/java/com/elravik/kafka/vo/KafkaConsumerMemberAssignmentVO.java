/*
 * One topic partition assigned to a Kafka consumer group member.
 */
package com.elravik.kafka.vo;

import lombok.Data;

@Data
public class KafkaConsumerMemberAssignmentVO {

    private String topic;

    private Integer partition;
}
