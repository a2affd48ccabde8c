/*
 * Topic list request; includeInternal is false unless the body sets it.
 */
package com.elravik.kafka.dto;

import lombok.Data;

@Data
public class KafkaTopicListRequest extends KafkaBaseRequest {
    private Boolean includeInternal = false;
}
