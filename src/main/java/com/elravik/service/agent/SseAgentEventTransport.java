/*
 * Sends each agent event as one SSE frame on a Spring SseEmitter, with the sequence number as id,
 * the event name as name and the JSON-serialized envelope as UTF-8 data. A closed flag shared by
 * send and complete stops further frames after the first failure or completion, and complete
 * closes the emitter at most once.
 */
package com.elravik.service.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.dto.agent.AiAgentEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 基于 {@link SseEmitter} 的事件出口实现。
 * <p>
 * 每条事件以 SSE 帧下发：{@code event:} 取自事件名，
 * {@code id:} 为单调递增序号，
 * {@code data:} 为完整 JSON 信封。发送失败（常见为客户端提前断开）被静默降级，
 * 仅置关闭标记，之后的事件不再发送。</p>
 */
public class SseAgentEventTransport implements AiAgentEventTransport {

    private static final Logger log = LoggerFactory.getLogger(SseAgentEventTransport.class);

    /** 显式声明 UTF-8 字符集的 JSON 类型。 */
    private static final MediaType JSON_UTF8 = new MediaType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8);

    private final SseEmitter emitter;
    private final ObjectMapper objectMapper;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public SseAgentEventTransport(SseEmitter emitter, ObjectMapper objectMapper) {
        this.emitter = emitter;
        this.objectMapper = objectMapper;
    }

    @Override
    public void send(AiAgentEvent event) {
        // Once closed, events are dropped silently rather than sent to a finished emitter.
        if (closed.get()) {
            return;
        }
        try {
            emitter.send(SseEmitter.event()
                    .id(String.valueOf(event.eventId()))
                    .name(event.event())
                    .data(objectMapper.writeValueAsString(event), JSON_UTF8));
        } catch (JsonProcessingException e) {
            // A serialization failure ends the stream through complete, which also closes the
            // emitter.
            complete();
            log.warn("SSE 事件序列化失败: {}", e.getMessage());
        } catch (IOException | IllegalStateException e) {
            // 客户端断开属常态，降级为关闭标记，不向外抛出
            closed.set(true);
            log.debug("SSE 发送失败，客户端可能已断开: {}", e.getMessage());
        } catch (Exception e) {
            complete();
            log.warn("SSE 事件序列化失败: {}", e.getMessage());
        }
    }

    @Override
    public void complete() {
        // compareAndSet makes repeated calls harmless; after a send failure the flag is already
        // set, so the emitter is not completed here.
        if (closed.compareAndSet(false, true)) {
            try {
                emitter.complete();
            } catch (Exception e) {
                log.debug("SSE 关闭失败: {}", e.getMessage());
            }
        }
    }
}
