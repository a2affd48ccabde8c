/*
 * Holds a send outcome: status, both message ids, the topic, and the broker, queue and offset
 * reached.
 */
package com.elravik.rocketmq.vo;

import lombok.Data;

@Data
public class RocketMqSendResultVO {

    private String sendStatus;
    private String msgId;
    private String offsetMsgId;
    private String topic;
    private String brokerName;
    private Integer queueId;
    private Long queueOffset;
}
