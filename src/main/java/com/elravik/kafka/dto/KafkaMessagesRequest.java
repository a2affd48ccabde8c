package com.elravik.kafka.dto;

import lombok.Data;

@Data
public class KafkaMessagesRequest extends KafkaBaseRequest {
    private String topicName;

    /** Only this partition when set, otherwise all partitions. */
    private Integer partition;

    /** Start offset (used when timestamp is not set). */
    private Long offset;

    /** Start timestamp in epoch ms; takes priority over offset. */
    private Long timestamp;

    /** Inclusive end timestamp in epoch ms. */
    private Long endTimestamp;

    private Integer limit;
}
