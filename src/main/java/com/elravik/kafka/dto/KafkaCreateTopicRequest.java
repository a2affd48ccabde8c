/*
 * Names the topic to create; partitions and replication factor default to 1 when omitted and are
 * rejected below 1.
 */
package com.elravik.kafka.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import lombok.Data;

@Data
public class KafkaCreateTopicRequest extends KafkaBaseRequest {
    @NotBlank(message = "topicName is required")
    private String topicName;

    @Min(value = 1, message = "partitions must be positive")
    private Integer partitions = 1;

    @Min(value = 1, message = "replicationFactor must be positive")
    private Short replicationFactor = 1;
}
