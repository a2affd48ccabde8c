/*
 * Names the topic to create and the typed confirmation text, and inherits the required data source
 * id.
 */
package com.elravik.pulsar.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PulsarTopicCreateRequest extends PulsarBaseRequest {

    @NotBlank(message = "topic is required")
    private String topic;

    @NotBlank(message = "confirmation is required")
    private String confirmation;
}
