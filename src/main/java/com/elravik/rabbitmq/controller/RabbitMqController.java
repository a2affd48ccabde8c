/*
 * Exposes RabbitMQ administration as POST endpoints under one path prefix. Each endpoint binds a
 * JSON body, usually validates it, hands it to the injected service and wraps the service's answer
 * in Result.success. The controller holds no state and adds no branching beyond choosing how a
 * connection test is addressed. Confirmation text on destructive or sending requests is passed
 * through untouched.
 */
package com.elravik.rabbitmq.controller;

import com.elravik.common.Result;
import com.elravik.dto.DataSourceDTO;
import com.elravik.rabbitmq.dto.RabbitMqBaseRequest;
import com.elravik.rabbitmq.dto.RabbitMqExchangeCheckRequest;
import com.elravik.rabbitmq.dto.RabbitMqMessageGetRequest;
import com.elravik.rabbitmq.dto.RabbitMqMessageSendRequest;
import com.elravik.rabbitmq.dto.RabbitMqQueueCheckRequest;
import com.elravik.rabbitmq.dto.RabbitMqQueueDeleteRequest;
import com.elravik.rabbitmq.dto.RabbitMqQueuePurgeRequest;
import com.elravik.rabbitmq.service.RabbitMqService;
import com.elravik.rabbitmq.vo.RabbitMqExchangeCheckVO;
import com.elravik.rabbitmq.vo.RabbitMqMessageGetVO;
import com.elravik.rabbitmq.vo.RabbitMqProbeVO;
import com.elravik.rabbitmq.vo.RabbitMqQueueCheckVO;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/rabbitmq")
@RequiredArgsConstructor
public class RabbitMqController {

    /**
     * Injected through the Lombok-generated constructor and used by every endpoint.
     */
    private final RabbitMqService rabbitmqService;

    @PostMapping("/test-connection")
    public Result<Boolean> testConnection(@RequestBody DataSourceDTO dataSource) {
        // A saved source is tested by its ID, and an unsaved one (id null) is tested from the
        // fields supplied in the body.
        boolean connected = dataSource.getId() != null
                ? rabbitmqService.testConnection(dataSource.getId())
                : rabbitmqService.testConnection(dataSource);
        return Result.success(connected);
    }

    @PostMapping("/probe")
    public Result<RabbitMqProbeVO> probe(@Valid @RequestBody RabbitMqBaseRequest request) {
        return Result.success(rabbitmqService.probe(request.getDataSourceId()));
    }

    @PostMapping("/exchange/check")
    public Result<RabbitMqExchangeCheckVO> checkExchange(@Valid @RequestBody RabbitMqExchangeCheckRequest request) {
        return Result.success(rabbitmqService.checkExchange(request));
    }

    @PostMapping("/queue/check")
    public Result<RabbitMqQueueCheckVO> checkQueue(@Valid @RequestBody RabbitMqQueueCheckRequest request) {
        return Result.success(rabbitmqService.checkQueue(request));
    }

    /**
     * Purge, delete and send return an empty success, so any failure can only surface as an
     * exception from the service, since nothing here inspects an outcome.
     */
    @PostMapping("/queue/purge")
    public Result<Void> purgeQueue(@Valid @RequestBody RabbitMqQueuePurgeRequest request) {
        rabbitmqService.purgeQueue(request);
        return Result.success();
    }

    @PostMapping("/queue/delete")
    public Result<Void> deleteQueue(@Valid @RequestBody RabbitMqQueueDeleteRequest request) {
        rabbitmqService.deleteQueue(request);
        return Result.success();
    }

    @PostMapping("/message/send")
    public Result<Void> sendMessage(@Valid @RequestBody RabbitMqMessageSendRequest request) {
        rabbitmqService.sendMessage(request);
        return Result.success();
    }

    @PostMapping("/message/get")
    public Result<RabbitMqMessageGetVO> getMessage(@Valid @RequestBody RabbitMqMessageGetRequest request) {
        return Result.success(rabbitmqService.getMessage(request));
    }
}
