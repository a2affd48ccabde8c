/*
 * Wraps each event of one run in an envelope carrying a per-run sequence number, the conversation
 * and run ids, the turn and a timestamp, then hands it to the transport. A shared terminated flag
 * gates emit: the first terminal event claims it and also closes the transport, and calls that
 * start after that point return false without sending.
 */
package com.elravik.service.agent;

import com.elravik.dto.agent.AiAgentEvent;
import com.elravik.dto.agent.AiAgentEventType;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单次 run 的有序事件出口。
 * <p>
 * 职责：为事件分配单调递增的 {@code eventId}、补齐公共字段，并保证终态事件只生效一次。
 * 终态一旦产生，后续事件都会被丢弃，重复的终态事件也不会再发出。
 * 发送失败被静默降级，只记录日志，不影响 run 状态。</p>
 */
public class AiAgentEventSink {

    private static final Logger log = LoggerFactory.getLogger(AiAgentEventSink.class);

    private final String conversationId;
    private final String runId;
    private final AiAgentEventTransport transport;
    /**
     * Incremented only for events that pass the guard, so ids run 1, 2, 3 with no gaps even when a
     * send fails.
     */
    private final AtomicLong sequence = new AtomicLong();
    private final AtomicBoolean terminated = new AtomicBoolean(false);

    public AiAgentEventSink(String conversationId, String runId, AiAgentEventTransport transport) {
        this.conversationId = conversationId;
        this.runId = runId;
        this.transport = transport;
    }

    /**
     * 发出一条事件。
     *
     * @return 事件被受理发出返回 true；因终态守卫被丢弃返回 false
     */
    public boolean emit(String event, int turn, Map<String, Object> data) {
        boolean terminal = AiAgentEventType.isTerminal(event);
        if (terminal) {
            // compareAndSet lets exactly one terminal event win when two threads race; the loser
            // is dropped.
            if (!terminated.compareAndSet(false, true)) {
                log.debug("run {} 已有终态事件，丢弃重复终态 {}", runId, event);
                return false;
            }
        } else if (terminated.get()) {
            log.debug("run {} 已进入终态，丢弃后续事件 {}", runId, event);
            return false;
        }
        AiAgentEvent envelope = new AiAgentEvent(
                sequence.incrementAndGet(),
                event,
                conversationId,
                runId,
                turn,
                System.currentTimeMillis(),
                data);
        // A failing send is swallowed so the terminal step below still runs and the caller still
        // gets true.
        try {
            transport.send(envelope);
        } catch (RuntimeException e) {
            log.debug("run {} 事件发送失败 {}: {}", runId, event, e.getMessage());
        }
        if (terminal) {
            transport.complete();
        }
        return true;
    }

    public boolean emit(String event, Map<String, Object> data) {
        return emit(event, 0, data);
    }

    public boolean isTerminated() {
        return terminated.get();
    }

    public long emittedCount() {
        return sequence.get();
    }
}
