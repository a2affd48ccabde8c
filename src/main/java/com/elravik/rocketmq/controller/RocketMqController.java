/*
 * Exposes the RocketMQ operations as POST endpoints under /api/rocketmq, each taking a validated
 * JSON body. Every handler delegates straight to RocketMqService and wraps the outcome in
 * Result.success. Create and delete return an empty success, because failures surface only as
 * exceptions thrown from the service. The service is supplied through the constructor and shared
 * by all handlers.
 */
package com.elravik.rocketmq.controller;

import com.elravik.common.Result;
import com.elravik.dto.DataSourceDTO;
import com.elravik.rocketmq.dto.RocketMqBaseRequest;
import com.elravik.rocketmq.dto.RocketMqCreateTopicRequest;
import com.elravik.rocketmq.dto.RocketMqDeleteTopicRequest;
import com.elravik.rocketmq.dto.RocketMqSendMessageRequest;
import com.elravik.rocketmq.dto.RocketMqTopicListRequest;
import com.elravik.rocketmq.dto.RocketMqTopicRequest;
import com.elravik.rocketmq.dto.RocketMqViewMessageRequest;
import com.elravik.rocketmq.service.RocketMqService;
import com.elravik.rocketmq.vo.RocketMqConsumerGroupPageVO;
import com.elravik.rocketmq.vo.RocketMqMessageVO;
import com.elravik.rocketmq.vo.RocketMqSendResultVO;
import com.elravik.rocketmq.vo.RocketMqTopicDetailVO;
import com.elravik.rocketmq.vo.RocketMqTopicPageVO;

import jakarta.validation.Valid;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/rocketmq")
public class RocketMqController {

    private final RocketMqService rocketMqService;

    /**
     * A body with an id tests the saved connection by that id, ignoring the other posted fields;
     * without an id, the posted settings themselves are tested.
     */
    @PostMapping("/test-connection")
    public Result<Boolean> testConnection(@Valid @RequestBody DataSourceDTO request) {
        return Result.success(request.getId() == null
                ? rocketMqService.testConnection(request)
                : rocketMqService.testConnection(request.getId()));
    }

    /**
     * Listing takes its own request type, so any paging or filter fields travel in the body rather
     * than the query string.
     */
    @PostMapping("/topics")
    public Result<RocketMqTopicPageVO> topics(@Valid @RequestBody RocketMqTopicListRequest request) {
        return Result.success(rocketMqService.topics(request));
    }

    @PostMapping("/topic-detail")
    public Result<RocketMqTopicDetailVO> topicDetail(@Valid @RequestBody RocketMqTopicRequest request) {
        return Result.success(rocketMqService.topicDetail(request));
    }

    /**
     * Returns success only if the service call completes without throwing.
     */
    @PostMapping("/topic/create")
    public Result<Void> createTopic(@Valid @RequestBody RocketMqCreateTopicRequest request) {
        rocketMqService.createTopic(request);
        return Result.success();
    }

    /**
     * Same contract as create: no payload, and errors propagate as exceptions.
     */
    @PostMapping("/topic/delete")
    public Result<Void> deleteTopic(@Valid @RequestBody RocketMqDeleteTopicRequest request) {
        rocketMqService.deleteTopic(request);
        return Result.success();
    }

    /**
     * The service's send result is returned unchanged inside Result.
     */
    @PostMapping("/message/send")
    public Result<RocketMqSendResultVO> sendMessage(@Valid @RequestBody RocketMqSendMessageRequest request) {
        return Result.success(rocketMqService.sendMessage(request));
    }

    @PostMapping("/message/view")
    public Result<RocketMqMessageVO> viewMessage(@Valid @RequestBody RocketMqViewMessageRequest request) {
        return Result.success(rocketMqService.viewMessage(request));
    }

    /**
     * Takes only the base request, so groups are listed for the whole connection rather than for a
     * single topic.
     */
    @PostMapping("/consumer-groups")
    public Result<RocketMqConsumerGroupPageVO> consumerGroups(@Valid @RequestBody RocketMqBaseRequest request) {
        return Result.success(rocketMqService.consumerGroups(request));
    }

    /**
     * Constructor injection keeps the service field final and set before any request is handled.
     */
    public RocketMqController(final RocketMqService rocketMqService) {
        this.rocketMqService = rocketMqService;
    }
}
