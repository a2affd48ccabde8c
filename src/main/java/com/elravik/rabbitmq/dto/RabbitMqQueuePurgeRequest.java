/*
 * Names a queue to purge and its confirmation text, like the delete request.
 */
package com.elravik.rabbitmq.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RabbitMqQueuePurgeRequest extends RabbitMqBaseRequest {

    @NotBlank(message = "RabbitMQ queue 不能为空")
    @Size(max = 255, message = "RabbitMQ queue 长度不能超过 255")
    private String queue;

    /**
     * Validation checks only presence and length, not the text's content.
     */
    @NotBlank(message = "RabbitMQ purge confirmation 不能为空")
    @Size(max = 300, message = "RabbitMQ purge confirmation 长度不能超过 300")
    private String confirmation;

    private String productionConfirmation;
}
