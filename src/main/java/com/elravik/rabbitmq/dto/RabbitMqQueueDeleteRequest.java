/*
 * Names a queue to delete, plus the confirmation text that must accompany the request.
 */
package com.elravik.rabbitmq.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RabbitMqQueueDeleteRequest extends RabbitMqBaseRequest {

    @NotBlank(message = "RabbitMQ queue 不能为空")
    @Size(max = 255, message = "RabbitMQ queue 长度不能超过 255")
    private String queue;

    @NotBlank(message = "RabbitMQ delete confirmation 不能为空")
    @Size(max = 300, message = "RabbitMQ delete confirmation 长度不能超过 300")
    private String confirmation;

    /**
     * Has no constraints, so it may still be null or blank after validation, and only the ordinary
     * confirmation is checked here.
     */
    private String productionConfirmation;
}
