/*
 * Declares the Kafka operations the application offers: connection checks, cluster and topic
 * inspection, topic creation, deletion and partition growth, reading and sending messages,
 * consumer-group offset inspection and updates, and a live consume stream. Most methods take a
 * request DTO and return view objects from the vo package. streamConsume instead takes loose
 * parameters and returns a Spring SseEmitter, so consumed records can be pushed to the client as
 * server-sent events rather than returned in one response.
 */
package com.elravik.kafka.service;

import com.elravik.dto.DataSourceDTO;
import com.elravik.kafka.dto.KafkaBaseRequest;
import com.elravik.kafka.dto.KafkaConsumerGroupRequest;
import com.elravik.kafka.dto.KafkaCreateTopicRequest;
import com.elravik.kafka.dto.KafkaIncreasePartitionsRequest;
import com.elravik.kafka.dto.KafkaMessagesRequest;
import com.elravik.kafka.dto.KafkaSendMessageRequest;
import com.elravik.kafka.dto.KafkaTopicListRequest;
import com.elravik.kafka.dto.KafkaTopicRequest;
import com.elravik.kafka.dto.KafkaUpdateOffsetRequest;
import com.elravik.kafka.vo.KafkaClusterNodeVO;
import com.elravik.kafka.vo.KafkaConsumerGroupOffsetVO;
import com.elravik.kafka.vo.KafkaConsumerGroupVO;
import com.elravik.kafka.vo.KafkaMessageVO;
import com.elravik.kafka.vo.KafkaSendResultVO;
import com.elravik.kafka.vo.KafkaTopicVO;

import java.util.List;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface KafkaService {

    /**
     * Two overloads check reachability, one from a data source id and one from the settings in a
     * DataSourceDTO; both report the outcome only as a boolean.
     */
    boolean testConnection(Long dataSourceId);

    boolean testConnection(DataSourceDTO dataSourceDTO);

    List<KafkaClusterNodeVO> cluster(KafkaBaseRequest request);

    List<KafkaTopicVO> topics(KafkaTopicListRequest request);

    KafkaTopicVO topicDetail(KafkaTopicRequest request);

    void createTopic(KafkaCreateTopicRequest request);

    void deleteTopic(KafkaTopicRequest request);

    void increasePartitions(KafkaIncreasePartitionsRequest request);

    List<KafkaMessageVO> messages(KafkaMessagesRequest request);

    KafkaSendResultVO sendMessage(KafkaSendMessageRequest request);

    List<KafkaConsumerGroupVO> consumerGroups(KafkaBaseRequest request);

    List<KafkaConsumerGroupOffsetVO> consumerGroupOffsets(KafkaConsumerGroupRequest request);

    void updateOffset(KafkaUpdateOffsetRequest request);

    SseEmitter streamConsume(Long dataSourceId, String topic, String valueFormat,
                             Integer fetchTimeoutMs, Integer maxRecords);
}
