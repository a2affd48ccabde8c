/*
 * RabbitMQ browser over AMQP 0-9-1: connection tests, server properties, passive checks of an
 * exchange or a queue, purge and delete of a queue, publishing one message and peeking one message
 * (basicGet without ack, then nack with requeue). Every call resolves the saved RABBITMQ data
 * source through the resolver and opens its own channel on the cached connection. Writes need the
 * allowWrite property, the exact confirmation text and, on a PROD source, the production
 * confirmation "PROD".
 */
package com.elravik.rabbitmq.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.dto.DataSourceDTO;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.rabbitmq.config.RabbitMqConnectionManager;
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
import com.elravik.service.NativeDataSourceResolver;
import com.elravik.utils.PayloadCodec;
import com.elravik.utils.WriteGuard;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.LongString;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RabbitMqServiceImpl implements RabbitMqService {

    private final RabbitMqConnectionManager connectionManager;
    private final NativeDataSourceResolver dataSourceResolver;
    private final ObjectMapper objectMapper;

    /**
     * Any failure, including a failure to resolve the data source, gives false instead of an
     * exception.
     */
    @Override
    public boolean testConnection(Long dataSourceId) {
        try {
            return connectionManager.testConnection(resolveSaved(dataSourceId));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tests unsaved settings; they are resolved as a RabbitMQ data source and never cached, and
     * any failure gives false.
     */
    @Override
    public boolean testConnection(DataSourceDTO dataSource) {
        try {
            return connectionManager.testConnection(dataSourceResolver.resolve(dataSource, DbTypeEnum.RABBITMQ));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public RabbitMqProbeVO probe(Long dataSourceId) {
        // Uses the cached connection, so a connection failure throws here instead of returning
        // false as testConnection does.
        Connection connection = connectionManager.getConnection(resolveSaved(dataSourceId));
        // Server properties sorted by key; each value is converted like a header, so byte arrays
        // become Base64 and nested tables become their map text.
        Map<String, String> properties = new TreeMap<>();
        connection.getServerProperties().forEach((key, value) -> properties.put(key, text(value)));
        return new RabbitMqProbeVO(connection.isOpen(), properties);
    }

    @Override
    public RabbitMqExchangeCheckVO checkExchange(RabbitMqExchangeCheckRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        try (Channel channel = openChannel(config)) {
            // A passive declare only checks existence; it never creates the exchange.
            channel.exchangeDeclarePassive(request.getExchange());
            return new RabbitMqExchangeCheckVO(request.getExchange(), true);
        } catch (IOException e) {
            // 被动声明不存在的 exchange 时服务端返回 404 并关闭 channel
            if (isNotFound(e)) {
                return new RabbitMqExchangeCheckVO(request.getExchange(), false);
            }
            throw failure("检查 exchange", e);
        } catch (Exception e) {
            throw failure("检查 exchange", e);
        }
    }

    @Override
    public RabbitMqQueueCheckVO checkQueue(RabbitMqQueueCheckRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        try (Channel channel = openChannel(config)) {
            // Counts are those reported at the moment of the check; a missing queue gives exists
            // false with zero counts.
            AMQP.Queue.DeclareOk ok = channel.queueDeclarePassive(request.getQueue());
            return new RabbitMqQueueCheckVO(request.getQueue(), true, ok.getMessageCount(), ok.getConsumerCount());
        } catch (IOException e) {
            if (isNotFound(e)) {
                return new RabbitMqQueueCheckVO(request.getQueue(), false, 0, 0);
            }
            throw failure("检查 queue", e);
        } catch (Exception e) {
            throw failure("检查 queue", e);
        }
    }

    @Override
    public void purgeQueue(RabbitMqQueuePurgeRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        // Guards run in order before any channel opens: allowWrite, the confirmation text PURGE
        // <queue>, then the production confirmation; e.g. queue orders needs the text PURGE
        // orders.
        WriteGuard.requireAllowWrite(objectMapper, config, "RabbitMQ");
        WriteGuard.requireConfirmation(request.getConfirmation(), "PURGE " + request.getQueue());
        WriteGuard.requireProductionConfirmation(config, request.getProductionConfirmation());
        try (Channel channel = openChannel(config)) {
            channel.queuePurge(request.getQueue());
        } catch (Exception e) {
            throw failure("清空 queue", e);
        }
    }

    @Override
    public void deleteQueue(RabbitMqQueueDeleteRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        WriteGuard.requireAllowWrite(objectMapper, config, "RabbitMQ");
        // Same guard order as purge with the text DELETE <queue>; the delete is unconditional, so
        // a queue with consumers or messages is removed too.
        WriteGuard.requireConfirmation(request.getConfirmation(), "DELETE " + request.getQueue());
        WriteGuard.requireProductionConfirmation(config, request.getProductionConfirmation());
        try (Channel channel = openChannel(config)) {
            channel.queueDelete(request.getQueue());
        } catch (Exception e) {
            throw failure("删除 queue", e);
        }
    }

    @Override
    public void sendMessage(RabbitMqMessageSendRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        WriteGuard.requireAllowWrite(objectMapper, config, "RabbitMQ");
        // The confirmation must read SEND <exchange> <routingKey>, e.g. SEND orders order.created.
        WriteGuard.requireConfirmation(request.getConfirmation(), "SEND " + request.getExchange() + " " + request.getRoutingKey());
        // Decoding runs before a channel opens, so a decode failure leaves the broker untouched.
        byte[] body = PayloadCodec.decode(request.getPayload(), request.getEncoding());
        // A blank content type stays unset; delivery mode is 2 (persistent) only when persistent
        // is exactly true, otherwise 1 (transient).
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                .contentType(request.getContentType() == null || request.getContentType().isBlank()
                        ? null : request.getContentType())
                .deliveryMode(Boolean.TRUE.equals(request.getPersistent()) ? 2 : 1)
                .build();
        try (Channel channel = openChannel(config)) {
            // Published without the mandatory flag, so the broker drops a message that no queue
            // matches without telling the caller.
            channel.basicPublish(request.getExchange(), request.getRoutingKey(), properties, body);
        } catch (Exception e) {
            throw failure("发送消息", e);
        }
    }

    @Override
    public RabbitMqMessageGetVO getMessage(RabbitMqMessageGetRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        // Normalized once so the same value both encodes the body and is echoed in the result.
        String encoding = PayloadCodec.normalizeEncoding(request.getEncoding());
        try (Channel channel = openChannel(config)) {
            // autoAck false keeps the message unacknowledged until the nack below; an empty queue
            // gives a null response and a null result.
            GetResponse response = channel.basicGet(request.getQueue(), false);
            if (response == null) {
                return null;
            }
            // 只查看不消费：取出后 nack 并重新入队
            channel.basicNack(response.getEnvelope().getDeliveryTag(), false, true);
            // Headers keep their broker order; AMQP values become plain strings, lists and maps so
            // they can be serialized.
            Map<String, Object> headers = new LinkedHashMap<>();
            Map<String, Object> raw = response.getProps().getHeaders();
            if (raw != null) {
                raw.forEach((key, value) -> headers.put(key, headerValue(value)));
            }
            return new RabbitMqMessageGetVO(
                    PayloadCodec.encode(response.getBody(), encoding),
                    encoding,
                    response.getEnvelope().getDeliveryTag(),
                    response.getEnvelope().isRedeliver(),
                    response.getEnvelope().getExchange(),
                    response.getEnvelope().getRoutingKey(),
                    headers);
        } catch (BusinessException e) {
            // Passed through unchanged rather than wrapped as a read failure.
            throw e;
        } catch (Exception e) {
            throw failure("读取消息", e);
        }
    }

    /**
     * Every public operation starts here, resolving the saved id as a RABBITMQ data source.
     */
    private DataSource resolveSaved(Long dataSourceId) {
        return dataSourceResolver.resolveSaved(dataSourceId, DbTypeEnum.RABBITMQ);
    }

    /**
     * Opens a new channel on the cached connection for each call; createChannel returns null when
     * no channel numbers are left, which becomes a BusinessException.
     */
    private Channel openChannel(DataSource config) throws IOException {
        Channel channel = connectionManager.getConnection(config).createChannel();
        if (channel == null) {
            throw new BusinessException("RabbitMQ channel 数量已达上限");
        }
        return channel;
    }

    /**
     * True only when the IOException wraps a channel close with reply code 404 NOT_FOUND, as a
     * passive declare of a missing name produces; any other close counts as a real error.
     */
    private boolean isNotFound(IOException e) {
        Throwable cause = e.getCause();
        if (cause instanceof com.rabbitmq.client.ShutdownSignalException signal
                && signal.getReason() instanceof AMQP.Channel.Close close) {
            return close.getReplyCode() == AMQP.NOT_FOUND;
        }
        return false;
    }

    /**
     * Keeps a BusinessException as is; otherwise builds "RabbitMQ <action>失败: <message>",
     * preferring the wrapped shutdown signal's message when there is one.
     */
    private BusinessException failure(String action, Exception e) {
        if (e instanceof BusinessException business) {
            return business;
        }
        String message = e.getMessage();
        if (e.getCause() instanceof com.rabbitmq.client.ShutdownSignalException signal) {
            message = signal.getMessage();
        }
        return new BusinessException("RabbitMQ " + action + "失败: " + message, e);
    }


    /**
     * Converts AMQP header values recursively: LongString to String, lists and maps element by
     * element with map keys as strings, byte arrays to Base64 (e.g. bytes 1, 2, 3 give AQID);
     * numbers, booleans and other values pass through.
     */
    private Object headerValue(Object value) {
        if (value instanceof LongString longString) {
            return longString.toString();
        }
        if (value instanceof List<?> list) {
            return list.stream().map(this::headerValue).toList();
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> converted = new LinkedHashMap<>();
            map.forEach((key, item) -> converted.put(String.valueOf(key), headerValue(item)));
            return converted;
        }
        if (value instanceof byte[] bytes) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        return value;
    }

    /**
     * Text form of a server property: converted like a header, then String.valueOf; null stays
     * null.
     */
    private String text(Object value) {
        Object converted = headerValue(value);
        return converted == null ? null : String.valueOf(converted);
    }
}
