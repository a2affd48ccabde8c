/*
 * Declares the RabbitMQ operations: connection tests for a saved data source id or for unsaved
 * settings, a server probe, existence checks of an exchange or queue, queue purge and delete, and
 * sending or reading one message. Requests carry the data source id, and results come back as view
 * objects.
 */
package com.elravik.rabbitmq.service;

import com.elravik.dto.DataSourceDTO;
import com.elravik.rabbitmq.dto.RabbitMqExchangeCheckRequest;
import com.elravik.rabbitmq.dto.RabbitMqMessageGetRequest;
import com.elravik.rabbitmq.dto.RabbitMqMessageSendRequest;
import com.elravik.rabbitmq.dto.RabbitMqQueueCheckRequest;
import com.elravik.rabbitmq.dto.RabbitMqQueueDeleteRequest;
import com.elravik.rabbitmq.dto.RabbitMqQueuePurgeRequest;
import com.elravik.rabbitmq.vo.RabbitMqExchangeCheckVO;
import com.elravik.rabbitmq.vo.RabbitMqMessageGetVO;
import com.elravik.rabbitmq.vo.RabbitMqProbeVO;
import com.elravik.rabbitmq.vo.RabbitMqQueueCheckVO;

/**
 * RabbitMQ 服务
 */
public interface RabbitMqService {

    boolean testConnection(Long dataSourceId);

    /**
     * Tests settings that have not been saved, given as a data source description.
     */
    boolean testConnection(DataSourceDTO dataSource);

    RabbitMqProbeVO probe(Long dataSourceId);

    RabbitMqExchangeCheckVO checkExchange(RabbitMqExchangeCheckRequest request);

    RabbitMqQueueCheckVO checkQueue(RabbitMqQueueCheckRequest request);

    void purgeQueue(RabbitMqQueuePurgeRequest request);

    void deleteQueue(RabbitMqQueueDeleteRequest request);

    void sendMessage(RabbitMqMessageSendRequest request);

    RabbitMqMessageGetVO getMessage(RabbitMqMessageGetRequest request);
}
