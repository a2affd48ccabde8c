/*
 * Provides Kafka administration, message browsing, live consumption and sending for stored data
 * sources. Each call loads the data source record, decrypts its password, gets a short-lived admin
 * client, consumer or producer from the connection manager, runs one operation and closes the
 * client through try-with-resources. Library failures are rewrapped as BusinessException with the
 * underlying message. Message browsing seeks to a bounded window and polls under a deadline. Live
 * consumption runs on its own daemon thread and pushes records to a server-sent-events emitter
 * until a limit is reached or the client goes away. The static helpers hold the pure parsing,
 * clamping and time-bound rules and need no broker.
 */
package com.elravik.kafka.service;

import com.elravik.common.BusinessException;
import com.elravik.dto.DataSourceDTO;
import com.elravik.entity.DataSource;
import com.elravik.kafka.config.KafkaConnectionManager;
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
import com.elravik.kafka.vo.KafkaConsumerMemberAssignmentVO;
import com.elravik.kafka.vo.KafkaConsumerMemberVO;
import com.elravik.kafka.vo.KafkaMessageVO;
import com.elravik.kafka.vo.KafkaPartitionVO;
import com.elravik.kafka.vo.KafkaSendResultVO;
import com.elravik.kafka.vo.KafkaTopicVO;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.DataSourceService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.errors.WakeupException;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class KafkaServiceImpl implements KafkaService {
    /**
     * Upper bound for one messages() call; the requested limit is clamped into 1..1000 there.
     */
    private static final int MAX_MESSAGE_LIMIT = 1000;
    /**
     * Upper bound for records pushed by one streamConsume() session; clampConsumeLimit enforces
     * it.
     */
    private static final int MAX_CONSUME_LIMIT = 5000;
    /**
     * Used by clampConsumeLimit only when the caller gives no limit at all.
     */
    private static final int DEFAULT_CONSUME_LIMIT = 500;

    /**
     * Builds every admin client, consumer and producer here and supplies the poll timeout; this
     * class never configures Kafka clients itself.
     */
    private final KafkaConnectionManager connectionManager;
    private final DataSourceService dataSourceService;
    private final DataSourcePasswordCrypto passwordCrypto;

    public KafkaServiceImpl(final KafkaConnectionManager connectionManager, final DataSourceService dataSourceService,
                            final DataSourcePasswordCrypto passwordCrypto) {
        this.connectionManager = connectionManager;
        this.dataSourceService = dataSourceService;
        this.passwordCrypto = passwordCrypto;
    }

    @Override
    public boolean testConnection(final Long dataSourceId) {
        // Resolves the saved data source by id, so the stored, encrypted password is decrypted
        // before the test.
        return connectionManager.testConnection(getConfig(dataSourceId));
    }

    /**
     * Tests connection settings that need not be saved yet; fromDto copies only the connection
     * fields from the form.
     */
    @Override
    public boolean testConnection(final DataSourceDTO dto) {
        return connectionManager.testConnection(fromDto(dto));
    }

    @Override
    public List<KafkaClusterNodeVO> cluster(final KafkaBaseRequest request) {
        // The admin client is opened per call and closed on exit, including when describeCluster
        // fails.
        try (AdminClient client = connectionManager.createAdminClient(getConfig(request.getDataSourceId()))) {
            DescribeClusterResult cluster = client.describeCluster();
            // The controller id is read once so each broker can be flagged by comparing id
            // strings, since nodeToVo always starts with controller set to false.
            String controllerId = cluster.controller().get().idString();
            List<KafkaClusterNodeVO> nodes = new ArrayList<>();
            for (Node node : cluster.nodes().get()) {
                KafkaClusterNodeVO vo = nodeToVo(node);
                vo.setController(Objects.equals(vo.getId(), controllerId));
                nodes.add(vo);
            }
            return nodes;
        } catch (Exception e) {
            throw new BusinessException("Kafka cluster query failed: " + e.getMessage());
        }
    }

    @Override
    public List<KafkaTopicVO> topics(final KafkaTopicListRequest request) {
        DataSource config = getConfig(request.getDataSourceId());
        try (AdminClient client = connectionManager.createAdminClient(config)) {
            // Internal topics are listed only when the flag is exactly TRUE; null counts as false.
            ListTopicsOptions options = new ListTopicsOptions().listInternal(Boolean.TRUE.equals(request.getIncludeInternal()));
            Collection<TopicListing> listings = client.listTopics(options).listings().get();
            if (listings.isEmpty()) {
                return List.of();
            }
            // A TreeSet drops duplicates and sorts the names alphabetically, and that order is the
            // order of the returned list.
            Set<String> names = listings.stream().map(TopicListing::name).collect(Collectors.toCollection(TreeSet::new));
            // All topics are described in one batched request rather than one round trip per
            // topic.
            Map<String, TopicDescription> descriptions = client.describeTopics(names).allTopicNames().get();
            Map<String, Boolean> internalMap = listings.stream().collect(Collectors.toMap(TopicListing::name, TopicListing::isInternal));
            return names.stream()
                    .map(name -> topicToVo(name, internalMap.getOrDefault(name, false), descriptions.get(name), null))
                    .toList();
        } catch (Exception e) {
            throw new BusinessException("Kafka topic query failed: " + e.getMessage());
        }
    }

    @Override
    public KafkaTopicVO topicDetail(final KafkaTopicRequest request) {
        DataSource config = getConfig(request.getDataSourceId());
        try (AdminClient client = connectionManager.createAdminClient(config);
             KafkaConsumer<String, String> consumer = connectionManager.createReadOnlyConsumer(config)) {
            // Fails with an exception, and so a BusinessException, if the topic does not exist,
            // because allTopicNames() fails the whole future.
            TopicDescription description = client.describeTopics(List.of(request.getTopicName()))
                    .allTopicNames().get().get(request.getTopicName());
            List<TopicPartition> topicPartitions = description.partitions().stream()
                    .map(p -> new TopicPartition(request.getTopicName(), p.partition()))
                    .toList();
            // Beginning and end offsets come from a consumer because the admin client calls used
            // here return only metadata; both maps are keyed by the same partitions.
            Map<TopicPartition, Long> beginningOffsets = consumer.beginningOffsets(topicPartitions);
            Map<TopicPartition, Long> endOffsets = consumer.endOffsets(topicPartitions);
            // Always marks the topic as not internal, since no listing is fetched here to say
            // otherwise.
            return topicToVo(request.getTopicName(), false, description, offsets(beginningOffsets, endOffsets));
        } catch (Exception e) {
            throw new BusinessException("Kafka topic detail query failed: " + e.getMessage());
        }
    }

    @Override
    public void createTopic(final KafkaCreateTopicRequest request) {
        DataSource config = getConfig(request.getDataSourceId());
        try (AdminClient client = connectionManager.createAdminClient(config)) {
            // The replication factor can never exceed the number of live brokers, so the request
            // is rejected early with the current broker count instead of waiting for a broker-side
            // error.
            int brokerCount = client.describeCluster().nodes().get().size();
            if (request.getReplicationFactor() > brokerCount) {
                // The message, which stays in Chinese, says the replica count cannot exceed the
                // broker count and shows the current number.
                throw new BusinessException("副本数不能超过 broker 数量（当前 " + brokerCount + " 个）");
            }
            NewTopic topic = new NewTopic(request.getTopicName(), request.getPartitions(), request.getReplicationFactor());
            client.createTopics(List.of(topic)).all().get();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException("Kafka topic create failed: " + e.getMessage());
        }
    }

    @Override
    public void deleteTopic(final KafkaTopicRequest request) {
        try (AdminClient client = connectionManager.createAdminClient(getConfig(request.getDataSourceId()))) {
            client.deleteTopics(List.of(request.getTopicName())).all().get();
        } catch (Exception e) {
            throw new BusinessException("Kafka topic delete failed: " + e.getMessage());
        }
    }

    @Override
    public void increasePartitions(final KafkaIncreasePartitionsRequest request) {
        try (AdminClient client = connectionManager.createAdminClient(getConfig(request.getDataSourceId()))) {
            // increaseTo takes the new total partition count, not a delta; going from 3 to 5
            // partitions means passing 5. Kafka rejects a total that is not larger than the
            // current one.
            client.createPartitions(Map.of(request.getTopicName(), NewPartitions.increaseTo(request.getPartitions()))).all().get();
        } catch (Exception e) {
            throw new BusinessException("Kafka partition increase failed: " + e.getMessage());
        }
    }

    @Override
    public List<KafkaMessageVO> messages(final KafkaMessagesRequest request) {
        // Null becomes 100, then the value is clamped to 1..1000; for example 0 becomes 1 and 2000
        // becomes 1000.
        int limit = Math.max(1, Math.min(request.getLimit() == null ? 100 : request.getLimit(), MAX_MESSAGE_LIMIT));
        DataSource config = getConfig(request.getDataSourceId());
        try (KafkaConsumer<String, String> consumer = connectionManager.createReadOnlyConsumer(config)) {
            // An empty list means the topic has no partition metadata, and the call returns an
            // empty result without polling.
            List<TopicPartition> partitions = resolvePartitions(consumer, request);
            if (partitions.isEmpty()) {
                return List.of();
            }
            // assign() rather than subscribe(), so no group membership or rebalance is involved
            // and positions are fully controlled by the seeks that follow.
            consumer.assign(partitions);
            // Positions must be set after assign() because seeking an unassigned partition is
            // illegal.
            seekForRead(consumer, partitions, request, limit);

            // 预计算 endTimestamp 对应的各分区上界（exclusive）
            Map<TopicPartition, Long> endOffsetByPartition = Collections.emptyMap();
            if (request.getEndTimestamp() != null) {
                // Asks for the first offset whose timestamp is strictly after endTimestamp;
                // records at or beyond that offset are past the window. For example, endTimestamp
                // 1000 queries 1001, and if that resolves to offset 57, only offsets below 57 are
                // kept.
                Map<TopicPartition, Long> tsQuery = partitions.stream()
                        .collect(Collectors.toMap(p -> p, p -> nextTimestampExclusive(request.getEndTimestamp())));
                Map<TopicPartition, OffsetAndTimestamp> tsOffsets = consumer.offsetsForTimes(tsQuery);
                endOffsetByPartition = new HashMap<>();
                for (Map.Entry<TopicPartition, OffsetAndTimestamp> entry : tsOffsets.entrySet()) {
                    // offsetsForTimes maps a partition to null when no record is that new; such a
                    // partition gets no bound and relies on the isInTimeRange check alone.
                    if (entry.getValue() != null) {
                        endOffsetByPartition.put(entry.getKey(), entry.getValue().offset());
                    }
                }
            }

            List<KafkaMessageVO> result = new ArrayList<>();
            // A fixed five-second wall-clock budget caps the whole read no matter how many polls
            // it takes.
            long deadline = System.currentTimeMillis() + 5000L;
            Duration pollTimeout = connectionManager.pollTimeout(config);
            Set<TopicPartition> exhausted = new HashSet<>();

            while (result.size() < limit && System.currentTimeMillis() < deadline
                    && (endOffsetByPartition.isEmpty() || exhausted.size() < partitions.size())) {
                ConsumerRecords<String, String> records = consumer.poll(pollTimeout);
                // A single empty poll is taken to mean the read has caught up, so the loop stops
                // at once instead of waiting for the deadline.
                if (records.isEmpty()) {
                    break;
                }
                for (ConsumerRecord<String, String> record : records) {
                    TopicPartition tp = new TopicPartition(record.topic(), record.partition());
                    // Records from a partition already past its bound can still arrive in later
                    // batches and are dropped.
                    if (exhausted.contains(tp)) {
                        continue;
                    }
                    Long endOffset = endOffsetByPartition.get(tp);
                    if (endOffset != null && record.offset() >= endOffset) {
                        exhausted.add(tp);
                        continue;
                    }
                    // Keeps the upper limit inclusive and also catches records stamped after
                    // endTimestamp that sit below the offset bound, as can happen when timestamps
                    // are not in offset order.
                    if (!isInTimeRange(record.timestamp(), request.getEndTimestamp())) {
                        continue;
                    }
                    result.add(recordToVo(record));
                    if (result.size() >= limit) {
                        // Leaves only the inner loop; the outer while then sees the limit reached
                        // and ends.
                        break;
                    }
                }
            }
            // Poll order mixes partitions, so results are sorted by timestamp, newest first,
            // before being returned.
            result.sort(Comparator.comparing(KafkaMessageVO::getTimestamp,
                    Comparator.nullsLast(Long::compareTo)).reversed());
            return result;
        } catch (Exception e) {
            throw new BusinessException("Kafka message query failed: " + e.getMessage());
        }
    }

    @Override
    public SseEmitter streamConsume(final Long dataSourceId, final String topicName,
                                    final String from, final Integer partition, final Integer limit) {
        // Clamped on the calling thread, so an invalid 'from' below also fails the request
        // synchronously rather than inside the stream.
        int effectiveLimit = clampConsumeLimit(limit);
        DataSource config = getConfig(dataSourceId);
        // A fresh random group per session has no committed offsets, so autoOffsetReset decides
        // where a subscription starts and the session never shares or moves another group's
        // offsets.
        String groupId = "magicdb-debug-" + UUID.randomUUID();
        String autoOffsetReset = parseAutoOffsetReset(from);
        // A timeout of 0 means the emitter never times out on its own; the stream ends only
        // through the limit, an error or the client disconnecting.
        SseEmitter emitter = new SseEmitter(0L);
        AtomicBoolean running = new AtomicBoolean(true);
        // Shared with stopConsumer, which runs on a different thread, so the consumer reference is
        // published atomically; it is null before creation and after shutdown.
        AtomicReference<KafkaConsumer<String, String>> consumerRef = new AtomicReference<>();

        // Only wakeup() is called from outside because KafkaConsumer must be used from one thread;
        // wakeup makes a blocked poll throw WakeupException, and the consumer thread then closes
        // the consumer itself.
        Runnable stopConsumer = () -> {
            running.set(false);
            KafkaConsumer<String, String> c = consumerRef.get();
            if (c != null) {
                try {
                    c.wakeup();
                } catch (Exception ignored) {
                }
            }
        };

        // Every way the emitter can end, including the complete() call made when the limit is
        // reached, runs the same stop routine.
        emitter.onCompletion(stopConsumer);
        emitter.onTimeout(stopConsumer);
        emitter.onError(e -> stopConsumer.run());

        Thread consumeThread = new Thread(() -> {
            KafkaConsumer<String, String> consumer = null;
            try {
                consumer = connectionManager.createConsumer(config, groupId, autoOffsetReset);
                consumerRef.set(consumer);

                // With a partition the consumer is assigned directly and can seek; without one it
                // subscribes and relies on autoOffsetReset, so 'timestamp:' then simply starts
                // from the earliest offset.
                if (partition != null) {
                    TopicPartition tp = new TopicPartition(topicName, partition);
                    consumer.assign(List.of(tp));
                    seekForConsume(consumer, tp, from);
                } else {
                    consumer.subscribe(List.of(topicName));
                }

                // 发送就绪 ping，让前端知道连接已建立
                emitter.send(SseEmitter.event().name("ping").data("ready"));

                int sent = 0;
                int emptyPolls = 0;
                // The poll timeout in milliseconds is kept only for the keep-alive arithmetic
                // below.
                long pollTimeoutMs = connectionManager.pollTimeout(config).toMillis();

                while (running.get()) {
                    ConsumerRecords<String, String> records = consumer.poll(connectionManager.pollTimeout(config));
                    if (records.isEmpty()) {
                        emptyPolls++;
                        // Sends a keep-alive after about 15 seconds of silence; with a 1000 ms
                        // poll timeout that is after 15 consecutive empty polls.
                        if (emptyPolls * pollTimeoutMs >= 15_000) {
                            emitter.send(SseEmitter.event().name("ping").data(""));
                            emptyPolls = 0;
                        }
                        continue;
                    }
                    emptyPolls = 0;
                    for (ConsumerRecord<String, String> record : records) {
                        // Checked per record so a stop requested mid-batch does not push further
                        // events.
                        if (!running.get()) {
                            return;
                        }
                        // A send that fails, for example because the client disconnected, throws
                        // and is handled by the generic catch below.
                        emitter.send(SseEmitter.event().name("message").data(recordToVo(record)));
                        sent++;
                        // Counts records across batches; reaching the limit completes the stream
                        // and leaves the thread.
                        if (sent >= effectiveLimit) {
                            emitter.complete();
                            return;
                        }
                    }
                }
            } catch (WakeupException ignored) {
                // expected when stopping
            } catch (Exception e) {
                try {
                    // The emitter may already be closed, so a failure to report the error is
                    // ignored.
                    emitter.completeWithError(e);
                } catch (Exception ignored) {
                }
            } finally {
                // Cleared before close so a late stopConsumer does not call wakeup on a closed
                // consumer.
                consumerRef.set(null);
                if (consumer != null) {
                    try {
                        consumer.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, "kafka-consume-" + dataSourceId + "-" + topicName);
        // Daemon, so a session that is still running never keeps the JVM from exiting.
        consumeThread.setDaemon(true);
        consumeThread.start();
        return emitter;
    }

    @Override
    public KafkaSendResultVO sendMessage(final KafkaSendMessageRequest request) {
        DataSource config = getConfig(request.getDataSourceId());
        try (KafkaProducer<String, String> producer = connectionManager.createProducer(config)) {
            ProducerRecord<String, String> record;
            // Without a partition the producer's partitioner picks one from the key; otherwise the
            // record goes to the given partition.
            if (request.getPartition() == null) {
                record = new ProducerRecord<>(request.getTopicName(), request.getKey(), request.getValue());
            } else {
                record = new ProducerRecord<>(request.getTopicName(), request.getPartition(), request.getKey(), request.getValue());
            }
            // Blocks until the broker acknowledges, so the returned partition, offset and
            // timestamp are the real stored ones.
            RecordMetadata metadata = producer.send(record).get();
            KafkaSendResultVO vo = new KafkaSendResultVO();
            vo.setTopic(metadata.topic());
            vo.setPartition(metadata.partition());
            vo.setOffset(metadata.offset());
            vo.setTimestamp(metadata.timestamp());
            return vo;
        } catch (Exception e) {
            throw new BusinessException("Kafka message send failed: " + e.getMessage());
        }
    }

    @Override
    public List<KafkaConsumerGroupVO> consumerGroups(final KafkaBaseRequest request) {
        try (AdminClient client = connectionManager.createAdminClient(getConfig(request.getDataSourceId()))) {
            Collection<ConsumerGroupListing> listings = client.listConsumerGroups().all().get();
            if (listings.isEmpty()) {
                return List.of();
            }
            List<String> groupIds = listings.stream().map(ConsumerGroupListing::groupId).toList();
            // All groups are described in one batched call; a group missing from the answer maps
            // to null and is filtered out below.
            Map<String, ConsumerGroupDescription> descriptions = client.describeConsumerGroups(groupIds).all().get();
            return groupIds.stream()
                    .map(groupId -> groupToVo(listings, descriptions.get(groupId)))
                    .filter(Objects::nonNull)
                    .toList();
        } catch (Exception e) {
            throw new BusinessException("Kafka consumer group query failed: " + e.getMessage());
        }
    }

    @Override
    public List<KafkaConsumerGroupOffsetVO> consumerGroupOffsets(final KafkaConsumerGroupRequest request) {
        DataSource config = getConfig(request.getDataSourceId());
        try (AdminClient client = connectionManager.createAdminClient(config);
             KafkaConsumer<String, String> consumer = connectionManager.createReadOnlyConsumer(config)) {
            Map<TopicPartition, OffsetAndMetadata> offsets =
                    client.listConsumerGroupOffsets(request.getGroupId()).partitionsToOffsetAndMetadata().get();
            if (offsets.isEmpty()) {
                return List.of();
            }
            // End offsets are fetched in one batch for exactly the committed partitions so lag can
            // be computed per partition.
            Map<TopicPartition, Long> endOffsets = consumer.endOffsets(offsets.keySet());
            return offsets.entrySet().stream()
                    .map(entry -> offsetToVo(request.getGroupId(), entry, endOffsets.get(entry.getKey())))
                    .toList();
        } catch (Exception e) {
            throw new BusinessException("Kafka consumer group offsets query failed: " + e.getMessage());
        }
    }

    @Override
    public void updateOffset(final KafkaUpdateOffsetRequest request) {
        TopicPartition partition = new TopicPartition(request.getTopicName(), request.getPartition());
        try (AdminClient client = connectionManager.createAdminClient(getConfig(request.getDataSourceId()))) {
            // Writes one committed offset for one partition of the group; other partitions of the
            // group keep their committed offsets.
            client.alterConsumerGroupOffsets(
                    request.getGroupId(),
                    Map.of(partition, new OffsetAndMetadata(request.getOffset(), "updated by Magic Kafka tool"))
            ).all().get();
        } catch (Exception e) {
            throw new BusinessException("Kafka consumer group offset update failed: " + e.getMessage());
        }
    }

    /**
     * Maps the stream start option to a Kafka auto.offset.reset value: blank gives latest; latest
     * and earliest match without regard to case or surrounding spaces; 'timestamp:' maps to
     * earliest; anything else is rejected.
     */
    static String parseAutoOffsetReset(final String from) {
        if (from == null || from.isBlank()) {
            return "latest";
        }
        String lower = from.trim().toLowerCase();
        if ("latest".equals(lower)) {
            return "latest";
        }
        if ("earliest".equals(lower)) {
            return "earliest";
        }
        if (lower.startsWith("timestamp:")) {
            return "earliest";
        }
        throw new BusinessException("Invalid 'from' parameter: " + from
                + ". Expected 'latest', 'earliest', or 'timestamp:<ms>'");
    }

    /**
     * Parses the number after 'timestamp:' as epoch milliseconds; 'timestamp:1234' gives 1234,
     * while a non-numeric value or a missing prefix throws BusinessException.
     */
    static long parseTimestampValue(final String from) {
        if (from != null && from.trim().toLowerCase().startsWith("timestamp:")) {
            String tsStr = from.trim().substring("timestamp:".length()).trim();
            try {
                return Long.parseLong(tsStr);
            } catch (NumberFormatException e) {
                throw new BusinessException("Invalid timestamp in 'from' parameter: " + from);
            }
        }
        throw new BusinessException("Expected 'timestamp:<ms>' format: " + from);
    }

    /**
     * Null gives 500, otherwise the value is clamped to 1..5000; for example -3 becomes 1 and 9000
     * becomes 5000.
     */
    static int clampConsumeLimit(final Integer limit) {
        if (limit == null) {
            return DEFAULT_CONSUME_LIMIT;
        }
        return Math.min(Math.max(1, limit), MAX_CONSUME_LIMIT);
    }

    /**
     * The end bound is inclusive, and a null bound accepts every record.
     */
    static boolean isInTimeRange(final long recordTimestamp, final Long endTimestamp) {
        return endTimestamp == null || recordTimestamp <= endTimestamp;
    }

    /**
     * Guards against overflow: Long.MAX_VALUE + 1 would wrap to a negative timestamp, so the
     * maximum is returned unchanged.
     */
    static long nextTimestampExclusive(final long endTimestamp) {
        return endTimestamp == Long.MAX_VALUE ? Long.MAX_VALUE : endTimestamp + 1L;
    }

    /**
     * Applies the start option to a directly assigned partition; a blank value leaves the position
     * to autoOffsetReset.
     */
    private void seekForConsume(KafkaConsumer<String, String> consumer, TopicPartition tp, String from) {
        if (from == null || from.isBlank()) {
            return;
        }
        String lower = from.trim().toLowerCase();
        if ("earliest".equals(lower)) {
            consumer.seekToBeginning(List.of(tp));
        } else if ("latest".equals(lower)) {
            consumer.seekToEnd(List.of(tp));
        } else if (lower.startsWith("timestamp:")) {
            long ts = parseTimestampValue(from);
            Map<TopicPartition, OffsetAndTimestamp> result =
                    consumer.offsetsForTimes(Map.of(tp, ts));
            OffsetAndTimestamp oat = result.get(tp);
            // A null result means no record is at or after the timestamp, so the stream starts at
            // the end and shows only new records.
            if (oat != null) {
                consumer.seek(tp, oat.offset());
            } else {
                consumer.seekToEnd(List.of(tp));
            }
        }
    }

    /**
     * Fails fast when the id matches no data source, and sets the decrypted password on the loaded
     * entity before any client is built from it.
     */
    private DataSource getConfig(final Long dataSourceId) {
        DataSource config = dataSourceService.getById(dataSourceId);
        if (config == null) {
            throw new BusinessException("Data source not found");
        }
        config.setPassword(passwordCrypto.decryptIfPresent(config.getPassword()));
        return config;
    }

    private DataSource fromDto(final DataSourceDTO dto) {
        DataSource config = new DataSource();
        config.setId(dto.getId());
        config.setHost(dto.getHost());
        config.setPort(dto.getPort());
        config.setDatabaseName(dto.getDatabaseName());
        config.setUsername(dto.getUsername());
        // decryptIfPresent handles the form's password here, the same as for stored records.
        config.setPassword(passwordCrypto.decryptIfPresent(dto.getPassword()));
        config.setProperties(dto.getProperties());
        return config;
    }

    private List<TopicPartition> resolvePartitions(final KafkaConsumer<String, String> consumer,
                                                   final KafkaMessagesRequest request) {
        // An explicit partition is used as given and is not checked against the topic's metadata.
        if (request.getPartition() != null) {
            return List.of(new TopicPartition(request.getTopicName(), request.getPartition()));
        }
        List<PartitionInfo> infos = consumer.partitionsFor(request.getTopicName());
        // partitionsFor can return null for an unknown topic, which becomes an empty list and so
        // an empty message result.
        if (infos == null) {
            return List.of();
        }
        return infos.stream()
                .map(info -> new TopicPartition(info.topic(), info.partition()))
                .toList();
    }

    private void seekForRead(final KafkaConsumer<String, String> consumer,
                             final List<TopicPartition> partitions,
                             final KafkaMessagesRequest request,
                             final int limit) {
        // Timestamp takes priority over offset: each partition seeks to its first record at or
        // after the timestamp, and partitions with no such record are not sought, so they start
        // wherever the consumer's own position rules put them.
        if (request.getTimestamp() != null) {
            Map<TopicPartition, Long> timestamps = partitions.stream()
                    .collect(Collectors.toMap(p -> p, p -> request.getTimestamp()));
            Map<TopicPartition, OffsetAndTimestamp> offsets = consumer.offsetsForTimes(timestamps);
            for (TopicPartition partition : partitions) {
                OffsetAndTimestamp offsetAndTimestamp = offsets.get(partition);
                if (offsetAndTimestamp != null) {
                    consumer.seek(partition, offsetAndTimestamp.offset());
                }
            }
            return;
        }
        if (request.getOffset() != null) {
            // The same absolute offset is applied to every partition, which makes sense mainly
            // when a single partition was requested.
            for (TopicPartition partition : partitions) {
                consumer.seek(partition, request.getOffset());
            }
            return;
        }
        Map<TopicPartition, Long> beginningOffsets = consumer.beginningOffsets(partitions);
        Map<TopicPartition, Long> endOffsets = new HashMap<>(consumer.endOffsets(partitions));
        if (request.getEndTimestamp() != null) {
            Map<TopicPartition, Long> tsQuery = partitions.stream()
                    .collect(Collectors.toMap(p -> p, p -> nextTimestampExclusive(request.getEndTimestamp())));
            consumer.offsetsForTimes(tsQuery).forEach((p, oat) -> {
                if (oat != null) {
                    endOffsets.put(p, oat.offset());
                }
            });
        }
        // With no start given, reads the newest records up to any end time bound by spreading the limit over partitions;
        // limit 100 over 3 partitions gives ceil(33.3) = 34 per partition.
        long perPartition = Math.max(1L, (long) Math.ceil((double) limit / partitions.size()));
        for (TopicPartition partition : partitions) {
            long beginning = beginningOffsets.getOrDefault(partition, 0L);
            long end = endOffsets.getOrDefault(partition, 0L);
            // Seeks to end minus the share, never before the log start; with beginning 980 and end
            // 1000 this seeks to 980, not 966.
            consumer.seek(partition, Math.max(beginning, end - perPartition));
        }
    }

    private KafkaTopicVO topicToVo(final String name,
                                   final boolean internal,
                                   final TopicDescription description,
                                   final Map<TopicPartition, long[]> offsets) {
        KafkaTopicVO vo = new KafkaTopicVO();
        vo.setName(name);
        vo.setInternal(internal);
        // A topic that listed but did not describe still yields an entry with zero partitions and
        // replication factor instead of failing.
        if (description == null) {
            vo.setPartitionCount(0);
            vo.setReplicationFactor((short) 0);
            vo.setPartitions(List.of());
            return vo;
        }
        List<KafkaPartitionVO> partitions = description.partitions().stream()
                .map(info -> partitionToVo(name, info, offsets))
                .toList();
        vo.setPartitions(partitions);
        vo.setPartitionCount(partitions.size());
        // Replication factor is taken from the first partition's replica count, on the assumption
        // that all partitions share it.
        vo.setReplicationFactor(partitions.isEmpty() ? (short) 0 : (short) partitions.get(0).getReplicas().size());
        return vo;
    }

    private KafkaPartitionVO partitionToVo(final String topic,
                                           final TopicPartitionInfo info,
                                           final Map<TopicPartition, long[]> offsets) {
        KafkaPartitionVO vo = new KafkaPartitionVO();
        vo.setPartition(info.partition());
        // nodeToVo returns null when the partition has no leader, so the leader field can be null.
        vo.setLeader(nodeToVo(info.leader()));
        vo.setReplicas(info.replicas().stream().map(this::nodeToVo).toList());
        vo.setIsr(info.isr().stream().map(this::nodeToVo).toList());
        // Offsets are present only for topicDetail; in the list view both offset fields stay
        // unset.
        if (offsets != null) {
            long[] pair = offsets.get(new TopicPartition(topic, info.partition()));
            if (pair != null) {
                vo.setBeginningOffset(pair[0]);
                vo.setEndOffset(pair[1]);
            }
        }
        return vo;
    }

    /**
     * Packs each partition's offsets into a pair of beginning then end; partitionToVo reads index
     * 0 and 1 in that order.
     */
    private Map<TopicPartition, long[]> offsets(final Map<TopicPartition, Long> beginning,
                                                final Map<TopicPartition, Long> end) {
        Map<TopicPartition, long[]> result = new HashMap<>();
        // Iterates the end-offset keys, and a missing beginning offset defaults to 0.
        for (TopicPartition partition : end.keySet()) {
            result.put(partition, new long[]{
                    beginning.getOrDefault(partition, 0L),
                    end.getOrDefault(partition, 0L)
            });
        }
        return result;
    }

    private KafkaClusterNodeVO nodeToVo(final Node node) {
        if (node == null) {
            return null;
        }
        KafkaClusterNodeVO vo = new KafkaClusterNodeVO();
        vo.setId(node.idString());
        vo.setHost(node.host());
        vo.setPort(node.port());
        vo.setRack(node.rack());
        // Always false here; cluster() sets the real controller flag after conversion.
        vo.setController(false);
        return vo;
    }

    private KafkaMessageVO recordToVo(final ConsumerRecord<String, String> record) {
        KafkaMessageVO vo = new KafkaMessageVO();
        vo.setTopic(record.topic());
        vo.setPartition(record.partition());
        vo.setOffset(record.offset());
        vo.setTimestamp(record.timestamp());
        vo.setTimestampType(String.valueOf(record.timestampType()));
        vo.setKey(record.key());
        vo.setValue(record.value());
        vo.setSerializedKeySize(record.serializedKeySize());
        vo.setSerializedValueSize(record.serializedValueSize());
        // LinkedHashMap keeps header order; a repeated header key keeps only its last value.
        Map<String, String> headers = new LinkedHashMap<>();
        record.headers().forEach(header -> headers.put(header.key(),
                header.value() == null ? "" : Base64.getEncoder().encodeToString(header.value())));
        vo.setHeaders(headers);
        return vo;
    }

    private KafkaConsumerGroupVO groupToVo(final Collection<ConsumerGroupListing> listings,
                                           final ConsumerGroupDescription description) {
        // A group that listed but was not described yields null, and consumerGroups drops it.
        if (description == null) {
            return null;
        }
        KafkaConsumerGroupVO vo = new KafkaConsumerGroupVO();
        vo.setGroupId(description.groupId());
        vo.setState(String.valueOf(description.state()));
        // Coordinator is rendered as host:port, or an empty string when unknown.
        vo.setCoordinator(description.coordinator() == null ? "" : description.coordinator().host() + ":" + description.coordinator().port());
        vo.setMemberCount(description.members().size());
        // The simple-group flag exists only on the listing, so the matching listing is looked up
        // by group id, defaulting to false.
        vo.setSimpleConsumerGroup(listings.stream()
                .filter(item -> item.groupId().equals(description.groupId()))
                .findFirst()
                .map(ConsumerGroupListing::isSimpleConsumerGroup)
                .orElse(false));
        vo.setPartitionAssignor(description.partitionAssignor());
        vo.setMembers(description.members().stream().map(this::memberToVo).toList());
        return vo;
    }

    private KafkaConsumerMemberVO memberToVo(final MemberDescription member) {
        KafkaConsumerMemberVO vo = new KafkaConsumerMemberVO();
        vo.setMemberId(member.consumerId());
        vo.setGroupInstanceId(member.groupInstanceId().orElse(null));
        vo.setClientId(member.clientId());
        vo.setHost(member.host());
        // Assignments are sorted by topic and then partition so the output order is stable.
        vo.setAssignments(member.assignment().topicPartitions().stream()
                .sorted(Comparator.comparing(TopicPartition::topic).thenComparing(TopicPartition::partition))
                .map(this::assignmentToVo)
                .toList());
        return vo;
    }

    private KafkaConsumerMemberAssignmentVO assignmentToVo(final TopicPartition topicPartition) {
        KafkaConsumerMemberAssignmentVO vo = new KafkaConsumerMemberAssignmentVO();
        vo.setTopic(topicPartition.topic());
        vo.setPartition(topicPartition.partition());
        return vo;
    }

    private KafkaConsumerGroupOffsetVO offsetToVo(final String groupId,
                                                  final Map.Entry<TopicPartition, OffsetAndMetadata> entry,
                                                  final Long endOffset) {
        TopicPartition partition = entry.getKey();
        OffsetAndMetadata metadata = entry.getValue();
        long committed = metadata.offset();
        // Without a known end offset, end is taken as the committed offset, so lag is 0 rather
        // than missing.
        long end = endOffset == null ? committed : endOffset;
        KafkaConsumerGroupOffsetVO vo = new KafkaConsumerGroupOffsetVO();
        vo.setGroupId(groupId);
        vo.setTopic(partition.topic());
        vo.setPartition(partition.partition());
        vo.setCommittedOffset(committed);
        vo.setLogEndOffset(end);
        // Lag is end minus committed, never negative; committed 40 and end 55 give lag 15, and a
        // committed offset past the end gives 0.
        vo.setLag(Math.max(0L, end - committed));
        vo.setMetadata(metadata.metadata());
        return vo;
    }
}
