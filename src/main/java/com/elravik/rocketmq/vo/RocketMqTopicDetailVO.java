/*
 * Holds a topic's name and queue counts, plus a list of per-broker queue settings.
 */
package com.elravik.rocketmq.vo;

import java.util.List;

import lombok.Data;

@Data
public class RocketMqTopicDetailVO {

    private String name;
    private Integer readQueueNums;
    private Integer writeQueueNums;
    private List<RocketMqQueueVO> queues;
}
