/*
 * Where a sent Kafka message landed: topic, partition, offset and timestamp.
 */
package com.elravik.kafka.vo;

import lombok.Data;

@Data
public class KafkaSendResultVO {

    private String topic;

    private Integer partition;

    private Long offset;

    private Long timestamp;
}
