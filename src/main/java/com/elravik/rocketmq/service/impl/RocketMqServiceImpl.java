/*
 * RocketMQ administration through the cached DefaultMQAdminExt of each saved data source: topic
 * paging and detail from the name server's routes, topic creation on every master broker and
 * deletion from brokers and name servers, sending with a throwaway producer, viewing a message by
 * id, and listing the subscription groups of every master broker. Writes need the allowWrite
 * property, the exact confirmation text ("CREATE <topic>", "DELETE <topic>", "SEND <topic>") and,
 * on a PROD source, the production confirmation "PROD".
 */
package com.elravik.rocketmq.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.dto.DataSourceDTO;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.rocketmq.config.RocketMqConnectionManager;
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
import com.elravik.rocketmq.vo.RocketMqQueueVO;
import com.elravik.rocketmq.vo.RocketMqSendResultVO;
import com.elravik.rocketmq.vo.RocketMqTopicDetailVO;
import com.elravik.rocketmq.vo.RocketMqTopicPageVO;
import com.elravik.rocketmq.vo.RocketMqTopicVO;
import com.elravik.service.NativeDataSourceResolver;
import com.elravik.utils.PayloadCodec;
import com.elravik.utils.WriteGuard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.remoting.protocol.body.ClusterInfo;
import org.apache.rocketmq.remoting.protocol.route.BrokerData;
import org.apache.rocketmq.remoting.protocol.route.QueueData;
import org.apache.rocketmq.remoting.protocol.route.TopicRouteData;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.springframework.stereotype.Service;

/**
 * Every public method except testConnection(DataSourceDTO) resolves the saved data source through
 * resolveSaved with DbTypeEnum.ROCKETMQ before contacting a broker. Read methods share the cached
 * admin from the connection manager, while sendMessage builds its own producer.
 */
@Service
@RequiredArgsConstructor
public class RocketMqServiceImpl implements RocketMqService {

    /** Read and write permission (PermName.PERM_READ | PermName.PERM_WRITE). */
    private static final int PERM_READ_WRITE = 6;

    private final RocketMqConnectionManager connectionManager;
    private final NativeDataSourceResolver dataSourceResolver;
    private final ObjectMapper objectMapper;

    @Override
    public boolean testConnection(Long dataSourceId) {
        // Any exception, including one from resolving the id, becomes false, so the caller never
        // sees the reason.
        try {
            return connectionManager.testConnection(resolveSaved(dataSourceId));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean testConnection(DataSourceDTO dataSource) {
        try {
            return connectionManager.testConnection(dataSourceResolver.resolve(dataSource, DbTypeEnum.ROCKETMQ));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public RocketMqTopicPageVO topics(RocketMqTopicListRequest request) {
        DefaultMQAdminExt admin = admin(request.getDataSourceId());
        // A null keyword becomes "", which matches every topic; otherwise it is trimmed and
        // lower-cased with Locale.ROOT to match the lower-cased topic name, so " ORD" finds
        // "orders".
        String keyword = request.getKeyword() == null ? "" : request.getKeyword().trim().toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        try {
            // The whole topic list is fetched and filtered in memory on every call, and paging
            // happens only afterwards.
            for (String topic : admin.fetchAllTopicList().getTopicList()) {
                if (keyword.isEmpty() || topic.toLowerCase(Locale.ROOT).contains(keyword)) {
                    names.add(topic);
                }
            }
        } catch (Exception e) {
            throw failure("查询 topic 列表", e);
        }
        // Sorting gives the same page boundaries from one call to the next.
        names.sort(String::compareTo);
        // Null page values fall back to the same defaults as the request DTO; the validation
        // bounds are not checked again here.
        int pageNo = request.getPageNo() == null ? 1 : request.getPageNo();
        int pageSize = request.getPageSize() == null ? 50 : request.getPageSize();
        // The offset is computed in long and clamped to the list size, so a page past the end
        // gives an empty sublist. With 120 names and pageSize 50, pageNo 3 gives from 100 and to
        // 120 (20 items), and pageNo 4 gives 120 to 120, which is empty.
        int from = (int) Math.min((long) (pageNo - 1) * pageSize, names.size());
        int to = Math.min(from + pageSize, names.size());
        List<RocketMqTopicVO> items = new ArrayList<>();
        for (String name : names.subList(from, to)) {
            RocketMqTopicVO item = new RocketMqTopicVO();
            item.setName(name);
            // One route lookup is made per topic on the page only, and a failed lookup leaves the
            // queue counts unset instead of failing the page.
            TopicRouteData route = routeOrNull(admin, name);
            if (route != null && route.getQueueDatas() != null) {
                // Counts are summed across brokers: two brokers with 4 read queues each report 8.
                item.setReadQueueNums(route.getQueueDatas().stream().mapToInt(QueueData::getReadQueueNums).sum());
                item.setWriteQueueNums(route.getQueueDatas().stream().mapToInt(QueueData::getWriteQueueNums).sum());
            }
            items.add(item);
        }
        RocketMqTopicPageVO page = new RocketMqTopicPageVO();
        page.setItems(items);
        // The total is the number of topics after filtering, not the size of this page.
        page.setTotal(names.size());
        page.setPageNo(pageNo);
        page.setPageSize(pageSize);
        return page;
    }

    @Override
    public RocketMqTopicDetailVO topicDetail(RocketMqTopicRequest request) {
        DefaultMQAdminExt admin = admin(request.getDataSourceId());
        TopicRouteData route;
        try {
            // Unlike the listing, a route error here fails the whole call.
            route = admin.examineTopicRouteInfo(request.getTopicName());
        } catch (Exception e) {
            throw failure("查询 topic 详情", e);
        }
        List<RocketMqQueueVO> queues = new ArrayList<>();
        // A null route or missing queue data gives an empty queue list and totals of 0.
        if (route != null && route.getQueueDatas() != null) {
            for (QueueData data : route.getQueueDatas()) {
                RocketMqQueueVO queue = new RocketMqQueueVO();
                queue.setBrokerName(data.getBrokerName());
                queue.setReadQueueNums(data.getReadQueueNums());
                queue.setWriteQueueNums(data.getWriteQueueNums());
                queue.setPermission(data.getPerm());
                queues.add(queue);
            }
        }
        RocketMqTopicDetailVO detail = new RocketMqTopicDetailVO();
        detail.setName(request.getTopicName());
        detail.setReadQueueNums(queues.stream().mapToInt(RocketMqQueueVO::getReadQueueNums).sum());
        detail.setWriteQueueNums(queues.stream().mapToInt(RocketMqQueueVO::getWriteQueueNums).sum());
        detail.setQueues(queues);
        return detail;
    }

    @Override
    public void createTopic(RocketMqCreateTopicRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        // The name is trimmed before both the confirmation check and creation, so for "  orders "
        // the confirmation must be "CREATE orders".
        String topic = request.getTopicName().trim();
        // Write checks run before the admin is fetched or any broker is contacted.
        validateWrite(config, request.getConfirmation(), "CREATE " + topic, request.getProductionConfirmation());
        DefaultMQAdminExt admin = connectionManager.getAdmin(config);
        try {
            // The same topic config, with equal read and write queue counts and read-write
            // permission, is written to each master. With 2 masters and queueNums 4, the route
            // then shows 8 queues in total.
            Set<String> masters = masterAddresses(admin.examineBrokerClusterInfo());
            if (masters.isEmpty()) {
                // This is thrown inside the try, but failure returns a BusinessException
                // unchanged, so this message reaches the caller as it is.
                throw new BusinessException("RocketMQ 集群中没有可用的 master broker");
            }
            for (String address : masters) {
                // Masters are written one at a time, so an exception partway through leaves the
                // topic on the masters already written.
                admin.createAndUpdateTopicConfig(address,
                        new TopicConfig(topic, request.getQueueNums(), request.getQueueNums(), PERM_READ_WRITE));
            }
        } catch (Exception e) {
            throw failure("创建 topic", e);
        }
    }

    @Override
    public void deleteTopic(RocketMqDeleteTopicRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        String topic = request.getTopicName().trim();
        validateWrite(config, request.getConfirmation(), "DELETE " + topic, request.getProductionConfirmation());
        DefaultMQAdminExt admin = connectionManager.getAdmin(config);
        try {
            Set<String> masters = masterAddresses(admin.examineBrokerClusterInfo());
            // With no masters the broker deletion is skipped, but the name server deletion below
            // still runs.
            if (!masters.isEmpty()) {
                admin.deleteTopicInBroker(masters, topic);
            }
            // The name server list is copied into a HashSet because this call takes a set.
            admin.deleteTopicInNameServer(new HashSet<>(admin.getNameServerAddressList()), topic);
        } catch (Exception e) {
            throw failure("删除 topic", e);
        }
    }

    @Override
    public RocketMqSendResultVO sendMessage(RocketMqSendMessageRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        String topic = request.getTopicName().trim();
        // The confirmation is checked before the payload is decoded. A decoding error is thrown
        // outside the try, so failure does not wrap it.
        validateWrite(config, request.getConfirmation(), "SEND " + topic, request.getProductionConfirmation());
        Message message = new Message(topic, PayloadCodec.decode(request.getPayload(), request.getPayloadEncoding()));
        // Blank tags or keys are left off the message rather than set as empty strings.
        if (request.getTags() != null && !request.getTags().isBlank()) {
            message.setTags(request.getTags());
        }
        if (request.getKey() != null && !request.getKey().isBlank()) {
            message.setKeys(request.getKey());
        }
        if (request.getProperties() != null) {
            request.getProperties().forEach(message::putUserProperty);
        }
        // A new producer is made for each send and shut down in finally, even when start or send
        // throws.
        DefaultMQProducer producer = connectionManager.createProducer(config);
        try {
            producer.start();
            SendResult result = producer.send(message);
            RocketMqSendResultVO vo = new RocketMqSendResultVO();
            // A null send status stays null instead of failing on name().
            vo.setSendStatus(result.getSendStatus() == null ? null : result.getSendStatus().name());
            vo.setMsgId(result.getMsgId());
            vo.setOffsetMsgId(result.getOffsetMsgId());
            vo.setTopic(topic);
            // The broker name and queue id are filled in only when the result carries a message
            // queue.
            if (result.getMessageQueue() != null) {
                vo.setBrokerName(result.getMessageQueue().getBrokerName());
                vo.setQueueId(result.getMessageQueue().getQueueId());
            }
            vo.setQueueOffset(result.getQueueOffset());
            return vo;
        } catch (Exception e) {
            throw failure("发送消息", e);
        } finally {
            producer.shutdown();
        }
    }

    @Override
    public RocketMqMessageVO viewMessage(RocketMqViewMessageRequest request) {
        // The encoding is normalized once; the same value encodes the body and is echoed back in
        // the result.
        String encoding = PayloadCodec.normalizeEncoding(request.getPayloadEncoding());
        DefaultMQAdminExt admin = admin(request.getDataSourceId());
        MessageExt message;
        try {
            message = admin.viewMessage(request.getTopicName(), request.getMsgId());
        } catch (Exception e) {
            throw failure("查询消息", e);
        }
        // A missing message becomes a 404 BusinessException, which callers can tell apart from
        // lookup errors wrapped by failure.
        if (message == null) {
            throw new BusinessException(404, "RocketMQ 消息不存在: " + request.getMsgId());
        }
        RocketMqMessageVO vo = new RocketMqMessageVO();
        vo.setTopic(message.getTopic());
        vo.setMsgId(message.getMsgId());
        vo.setKey(message.getKeys());
        vo.setTags(message.getTags());
        vo.setPayload(PayloadCodec.encode(message.getBody(), encoding));
        vo.setPayloadEncoding(encoding);
        vo.setProperties(message.getProperties());
        vo.setBornTimestamp(message.getBornTimestamp());
        vo.setStoreTimestamp(message.getStoreTimestamp());
        vo.setBrokerName(message.getBrokerName());
        vo.setQueueId(message.getQueueId());
        vo.setQueueOffset(message.getQueueOffset());
        return vo;
    }

    @Override
    public RocketMqConsumerGroupPageVO consumerGroups(RocketMqBaseRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        DefaultMQAdminExt admin = connectionManager.getAdmin(config);
        // A TreeSet merges groups found on several masters and keeps them sorted.
        Set<String> groups = new TreeSet<>();
        try {
            for (String address : masterAddresses(admin.examineBrokerClusterInfo())) {
                // The timeout comes from the data source's connection settings; a failure on any
                // one master fails the whole listing.
                groups.addAll(admin.getAllSubscriptionGroup(address, connectionManager.settings(config).requestTimeoutMs())
                        .getSubscriptionGroupTable().keySet());
            }
        } catch (Exception e) {
            throw failure("查询消费组", e);
        }
        RocketMqConsumerGroupPageVO page = new RocketMqConsumerGroupPageVO();
        page.setGroups(new ArrayList<>(groups));
        page.setTotal(groups.size());
        return page;
    }

    private DataSource resolveSaved(Long dataSourceId) {
        return dataSourceResolver.resolveSaved(dataSourceId, DbTypeEnum.ROCKETMQ);
    }

    private DefaultMQAdminExt admin(Long dataSourceId) {
        return connectionManager.getAdmin(resolveSaved(dataSourceId));
    }

    /**
     * Errors become null so that one topic cannot break a page. The interrupt flag is restored so
     * the calling thread still sees the interruption even though the exception is dropped.
     */
    private TopicRouteData routeOrNull(DefaultMQAdminExt admin, String topic) {
        try {
            return admin.examineTopicRouteInfo(topic);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    /**
     * A null cluster info or address table gives an empty set, which createTopic rejects,
     * deleteTopic skips and consumerGroups turns into an empty page.
     */
    private Set<String> masterAddresses(ClusterInfo clusterInfo) {
        Set<String> addresses = new TreeSet<>();
        if (clusterInfo == null || clusterInfo.getBrokerAddrTable() == null) {
            return addresses;
        }
        for (BrokerData broker : clusterInfo.getBrokerAddrTable().values()) {
            // Only the address under MixAll.MASTER_ID is taken; slave addresses are ignored, and a
            // broker with no master adds nothing.
            String master = broker.getBrokerAddrs() == null ? null : broker.getBrokerAddrs().get(MixAll.MASTER_ID);
            if (master != null) {
                addresses.add(master);
            }
        }
        return addresses;
    }

    /**
     * The checks run in this order, so the allowWrite property is checked before the confirmation
     * text, and both before the production confirmation.
     */
    private void validateWrite(DataSource config, String confirmation, String expected, String productionConfirmation) {
        WriteGuard.requireAllowWrite(objectMapper, config, "RocketMQ");
        WriteGuard.requireConfirmation(confirmation, expected);
        WriteGuard.requireProductionConfirmation(config, productionConfirmation);
    }

    /**
     * BusinessExceptions pass through unchanged so their own messages are not wrapped twice. Any
     * other exception is wrapped with the action and its message, after the interrupt flag is
     * restored if it was an interruption.
     */
    private BusinessException failure(String action, Exception e) {
        if (e instanceof BusinessException business) {
            return business;
        }
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new BusinessException("RocketMQ " + action + "失败: " + e.getMessage(), e);
    }
}
