/*
 * Contract for RocketMQ administration against a configured data source: connection checks, topic
 * paging, detail, creation and deletion, sending and viewing messages, and consumer-group listing.
 * Apart from the DataSourceDTO connection check, each request type names its data source by id.
 */
package com.elravik.rocketmq.service;

import com.elravik.dto.DataSourceDTO;
import com.elravik.rocketmq.dto.RocketMqBaseRequest;
import com.elravik.rocketmq.dto.RocketMqCreateTopicRequest;
import com.elravik.rocketmq.dto.RocketMqDeleteTopicRequest;
import com.elravik.rocketmq.dto.RocketMqSendMessageRequest;
import com.elravik.rocketmq.dto.RocketMqTopicListRequest;
import com.elravik.rocketmq.dto.RocketMqTopicRequest;
import com.elravik.rocketmq.dto.RocketMqViewMessageRequest;
import com.elravik.rocketmq.vo.RocketMqConsumerGroupPageVO;
import com.elravik.rocketmq.vo.RocketMqMessageVO;
import com.elravik.rocketmq.vo.RocketMqSendResultVO;
import com.elravik.rocketmq.vo.RocketMqTopicDetailVO;
import com.elravik.rocketmq.vo.RocketMqTopicPageVO;

public interface RocketMqService {

    boolean testConnection(Long dataSourceId);

    /**
     * Overload taking full DataSourceDTO settings instead of a stored id.
     */
    boolean testConnection(DataSourceDTO dataSource);

    RocketMqTopicPageVO topics(RocketMqTopicListRequest request);

    RocketMqTopicDetailVO topicDetail(RocketMqTopicRequest request);

    /**
     * Returns nothing, so callers learn of a failure only through an exception.
     */
    void createTopic(RocketMqCreateTopicRequest request);

    void deleteTopic(RocketMqDeleteTopicRequest request);

    RocketMqSendResultVO sendMessage(RocketMqSendMessageRequest request);

    RocketMqMessageVO viewMessage(RocketMqViewMessageRequest request);

    /**
     * Takes only the base request, so consumer groups are listed for the whole data source, not
     * for one topic.
     */
    RocketMqConsumerGroupPageVO consumerGroups(RocketMqBaseRequest request);
}
