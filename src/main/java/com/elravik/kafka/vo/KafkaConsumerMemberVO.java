/*
 * One member of a Kafka consumer group: its ids, host and the topic partitions assigned to it.
 */
package com.elravik.kafka.vo;

import java.util.List;

import lombok.Data;

@Data
public class KafkaConsumerMemberVO {

    private String memberId;

    private String groupInstanceId;

    private String clientId;

    private String host;

    private List<KafkaConsumerMemberAssignmentVO> assignments;
}
