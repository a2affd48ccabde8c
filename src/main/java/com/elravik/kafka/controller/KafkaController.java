/*
 * Exposes Kafka browsing and administration as REST endpoints under /api/kafka, each delegating to
 * KafkaService. The POST endpoints take a JSON body checked by @Valid before the method runs, so a
 * missing dataSourceId or blank topic name is rejected before any Kafka call. Query results are
 * wrapped in Result.success, while topic creation, deletion, partition increases and offset
 * updates return an empty Result.success(). Streaming consumption is the one GET endpoint and
 * returns the service's SseEmitter as a text/event-stream response.
 */
package com.elravik.kafka.controller;

import com.elravik.common.Result;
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
import com.elravik.kafka.service.KafkaService;
import com.elravik.kafka.vo.KafkaClusterNodeVO;
import com.elravik.kafka.vo.KafkaConsumerGroupOffsetVO;
import com.elravik.kafka.vo.KafkaConsumerGroupVO;
import com.elravik.kafka.vo.KafkaMessageVO;
import com.elravik.kafka.vo.KafkaSendResultVO;
import com.elravik.kafka.vo.KafkaTopicVO;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/kafka")
@RequiredArgsConstructor
public class KafkaController {
    private static final Logger log = LoggerFactory.getLogger(KafkaController.class);

    private final KafkaService kafkaService;

    @PostMapping("/test-connection")
    public Result<Boolean> testConnection(@Valid @RequestBody DataSourceDTO req) {
        // Only the id is logged, not the rest of the DTO, which can carry credentials.
        log.info("[kafka] testConnection id={}", req.getId());
        // With an id, only the id is passed and the service tests that stored data source; without
        // one, the DTO itself is passed so its own connection fields are tested.
        boolean result = req.getId() != null
                ? kafkaService.testConnection(req.getId())
                : kafkaService.testConnection(req);
        return Result.success(result);
    }

    @PostMapping("/cluster")
    public Result<List<KafkaClusterNodeVO>> cluster(@Valid @RequestBody KafkaBaseRequest req) {
        return Result.success(kafkaService.cluster(req));
    }

    @PostMapping("/topics")
    public Result<List<KafkaTopicVO>> topics(@Valid @RequestBody KafkaTopicListRequest req) {
        // The request adds includeInternal, which is false when the body omits it, to the base
        // data source id.
        return Result.success(kafkaService.topics(req));
    }

    @PostMapping("/topic-detail")
    public Result<KafkaTopicVO> topicDetail(@Valid @RequestBody KafkaTopicRequest req) {
        return Result.success(kafkaService.topicDetail(req));
    }

    @PostMapping("/create-topic")
    public Result<Void> createTopic(@Valid @RequestBody KafkaCreateTopicRequest req) {
        // Validation ensures a non-blank topic name, and partitions and replication factor of at
        // least 1; both default to 1 when omitted.
        kafkaService.createTopic(req);
        return Result.success();
    }

    @PostMapping("/delete-topic")
    public Result<Void> deleteTopic(@Valid @RequestBody KafkaTopicRequest req) {
        // Uses the same KafkaTopicRequest body as topic-detail to identify the topic.
        kafkaService.deleteTopic(req);
        return Result.success();
    }

    @PostMapping("/increase-partitions")
    public Result<Void> increasePartitions(@Valid @RequestBody KafkaIncreasePartitionsRequest req) {
        // A null partitions value passes validation, because @Min ignores null, and reaches the
        // service as sent.
        kafkaService.increasePartitions(req);
        return Result.success();
    }

    @PostMapping("/messages")
    public Result<List<KafkaMessageVO>> messages(@Valid @RequestBody KafkaMessagesRequest req) {
        return Result.success(kafkaService.messages(req));
    }

    @PostMapping("/send-message")
    public Result<KafkaSendResultVO> sendMessage(@Valid @RequestBody KafkaSendMessageRequest req) {
        return Result.success(kafkaService.sendMessage(req));
    }

    @PostMapping("/consumer-groups")
    public Result<List<KafkaConsumerGroupVO>> consumerGroups(@Valid @RequestBody KafkaBaseRequest req) {
        return Result.success(kafkaService.consumerGroups(req));
    }

    @PostMapping("/consumer-group-offsets")
    public Result<List<KafkaConsumerGroupOffsetVO>> consumerGroupOffsets(@Valid @RequestBody KafkaConsumerGroupRequest req) {
        // The body names the consumer group whose offsets are listed.
        return Result.success(kafkaService.consumerGroupOffsets(req));
    }

    @PostMapping("/update-offset")
    public Result<Void> updateOffset(@Valid @RequestBody KafkaUpdateOffsetRequest req) {
        kafkaService.updateOffset(req);
        return Result.success();
    }

    /**
     * Arrives as query parameters instead of a JSON body. from defaults to "latest" and limit to
     * 500, partition may be null, and all are passed unchanged to streamConsume.
     */
    @GetMapping(value = "/consume", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter consume(
            @RequestParam Long dataSourceId,
            @RequestParam String topicName,
            @RequestParam(defaultValue = "latest") String from,
            @RequestParam(required = false) Integer partition,
            @RequestParam(defaultValue = "500") Integer limit) {
        return kafkaService.streamConsume(dataSourceId, topicName, from, partition, limit);
    }
}
