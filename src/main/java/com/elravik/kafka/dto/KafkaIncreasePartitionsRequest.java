/*
 * Names a topic and its new partition count; a null count still passes validation, because @Min
 * ignores null.
 */
package com.elravik.kafka.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import lombok.Data;

@Data
public class KafkaIncreasePartitionsRequest extends KafkaBaseRequest {
    @NotBlank(message = "topicName is required")
    private String topicName;

    @Min(value = 1, message = "partitions must be positive")
    private Integer partitions;
}
