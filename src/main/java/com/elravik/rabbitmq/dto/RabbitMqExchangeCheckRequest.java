/*
 * Names the exchange whose existence is checked.
 */
package com.elravik.rabbitmq.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * equals and hashCode also compare the inherited base request fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RabbitMqExchangeCheckRequest extends RabbitMqBaseRequest {

    /**
     * Must be non-blank and at most 255 characters; 255 matches the AMQP short-string limit on
     * names.
     */
    @NotBlank(message = "RabbitMQ exchange 不能为空")
    @Size(max = 255, message = "RabbitMQ exchange 长度不能超过 255")
    private String exchange;
}
