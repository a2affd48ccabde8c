/*
 * Names the topic to delete and the typed confirmation text, and inherits the required data source
 * id.
 */
package com.elravik.pulsar.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PulsarTopicDeleteRequest extends PulsarBaseRequest {

    @NotBlank(message = "topic is required")
    private String topic;

    @NotBlank(message = "confirmation is required")
    private String confirmation;

    /**
     * Optional here; the service checks it only when the data source environment is PROD.
     */
    private String prodConfirmation;
}
