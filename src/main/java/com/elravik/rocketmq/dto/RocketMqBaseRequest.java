/*
 * Shared request base: every RocketMQ operation must name a non-null dataSourceId.
 */
package com.elravik.rocketmq.dto;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class RocketMqBaseRequest {

    @NotNull(message = "dataSourceId is required")
    private Long dataSourceId;
}
