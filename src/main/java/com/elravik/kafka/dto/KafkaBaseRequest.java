/*
 * Request body holding the data source id that every Kafka request needs.
 */
package com.elravik.kafka.dto;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class KafkaBaseRequest {
    @NotNull(message = "dataSourceId is required")
    private Long dataSourceId;
}
