/*
 * Kafka request naming one consumer group by its groupId.
 */
package com.elravik.kafka.dto;

import lombok.Data;

@Data
public class KafkaConsumerGroupRequest extends KafkaBaseRequest {
    private String groupId;
}
