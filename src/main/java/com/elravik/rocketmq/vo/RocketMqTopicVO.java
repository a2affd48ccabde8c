/*
 * Holds a topic's name with its read and write queue counts.
 */
package com.elravik.rocketmq.vo;

import lombok.Data;

@Data
public class RocketMqTopicVO {

    private String name;
    private Integer readQueueNums;
    private Integer writeQueueNums;
}
