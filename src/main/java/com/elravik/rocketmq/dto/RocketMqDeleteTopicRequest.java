/*
 * Delete request extending the topic request with two confirmation strings, neither carrying
 * constraints here.
 */
package com.elravik.rocketmq.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RocketMqDeleteTopicRequest extends RocketMqTopicRequest {

    private String confirmation;

    private String productionConfirmation;
}
