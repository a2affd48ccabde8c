/*
 * Holds one broker's read and write queue counts and permission value.
 */
package com.elravik.rocketmq.vo;

import lombok.Data;

@Data
public class RocketMqQueueVO {

    private String brokerName;
    private Integer readQueueNums;
    private Integer writeQueueNums;
    private Integer permission;
}
