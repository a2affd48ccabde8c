/*
 * Carries the saved data source id that most Pulsar request bodies must include.
 */
package com.elravik.pulsar.dto;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class PulsarBaseRequest {

    @NotNull(message = "dataSourceId is required")
    private Long dataSourceId;
}
