/*
 * One message to send: topic, optional tags and key, the payload in its encoding (UTF8, BASE64 or
 * HEX), optional user properties and the confirmation strings.
 */
package com.elravik.rocketmq.dto;

import java.util.Map;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RocketMqSendMessageRequest extends RocketMqBaseRequest {

    @NotBlank(message = "topicName is required")
    private String topicName;

    private String tags;

    private String key;

    @NotNull(message = "payload is required")
    @Size(max = 4194304, message = "payload must not exceed 4 MiB")
    private String payload;

    private String payloadEncoding = "UTF8";

    private Map<String, String> properties;

    private String confirmation;

    private String productionConfirmation;
}
