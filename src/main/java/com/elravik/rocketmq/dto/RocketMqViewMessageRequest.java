/*
 * Looks up one message by topic and message id; the payload comes back in payloadEncoding.
 */
package com.elravik.rocketmq.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RocketMqViewMessageRequest extends RocketMqBaseRequest {

    @NotBlank(message = "topicName is required")
    private String topicName;

    @NotBlank(message = "msgId is required")
    private String msgId;

    private String payloadEncoding = "UTF8";
}
