package com.elravik.rocketmq.vo;

import java.util.List;

import lombok.Data;

@Data
public class RocketMqConsumerGroupPageVO {

    /** Subscription group names of all master brokers, sorted and without duplicates. */
    private List<String> groups;
    private Integer total;
}
