/*
 * Names the queue to read one message from and the encoding (UTF8, BASE64 or HEX) the payload is
 * returned in.
 */
package com.elravik.rabbitmq.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RabbitMqMessageGetRequest extends RabbitMqBaseRequest {

    @NotBlank(message = "RabbitMQ queue 不能为空")
    @Size(max = 255, message = "RabbitMQ queue 长度不能超过 255")
    private String queue;

    private String encoding = "UTF8";
}
