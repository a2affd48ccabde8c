/*
 * Defines the stable SSE event names for an AI agent run, separate from the provider's own stream
 * events. The three run end events make up TERMINAL_EVENTS, which isTerminal checks by set
 * membership. ALL_EVENTS lists every constant once, in declaration order. Both collections come
 * from Set.of and List.of, so they are immutable and hold no nulls.
 */
package com.elravik.dto.agent;

import java.util.List;
import java.util.Set;

/**
 * AI Agent SSE 事件类型集合。
 *
 * <p>这里使用产品稳定事件，不直接暴露供应商流事件。</p>
 */
public final class AiAgentEventType {

    /** 运行已创建。 */
    public static final String RUN_CREATED = "run.created";
    /** 运行开始执行。 */
    public static final String RUN_STARTED = "run.started";
    /** 单轮开始。 */
    public static final String TURN_STARTED = "turn.started";
    /** 模型调用开始。 */
    public static final String MODEL_STARTED = "model.started";
    /** 模型调用完成。 */
    public static final String MODEL_COMPLETED = "model.completed";
    /** 工具调用开始。 */
    public static final String TOOL_STARTED = "tool.started";
    /** 工具调用完成。 */
    public static final String TOOL_COMPLETED = "tool.completed";
    /** 工具生成或刷新了结构化回答 artifact。 */
    public static final String ARTIFACT_COMPLETED = "artifact.completed";
    /** 单个工具失败，但运行可以继续。 */
    public static final String TOOL_FAILED = "tool.failed";
    /** 上下文被压缩。 */
    public static final String CONTEXT_COMPACTED = "context.compacted";
    /** 最终回答或授权交接完成。 */
    public static final String MESSAGE_COMPLETED = "message.completed";
    /** 运行完成。 */
    public static final String RUN_COMPLETED = "run.completed";
    /** 运行失败。 */
    public static final String RUN_FAILED = "run.failed";
    /** 运行取消。 */
    public static final String RUN_CANCELLED = "run.cancelled";

    /** 终态事件集合。 */
    public static final Set<String> TERMINAL_EVENTS = Set.of(
            RUN_COMPLETED,
            RUN_FAILED,
            RUN_CANCELLED
    );

    /** 全部事件顺序。 */
    public static final List<String> ALL_EVENTS = List.of(
            RUN_CREATED,
            RUN_STARTED,
            TURN_STARTED,
            MODEL_STARTED,
            MODEL_COMPLETED,
            TOOL_STARTED,
            TOOL_COMPLETED,
            ARTIFACT_COMPLETED,
            TOOL_FAILED,
            CONTEXT_COMPACTED,
            MESSAGE_COMPLETED,
            RUN_COMPLETED,
            RUN_FAILED,
            RUN_CANCELLED
    );

    /**
     * The private constructor blocks instantiation; the class only holds constants.
     */
    private AiAgentEventType() {
    }

    /**
     * 判断事件是否为终态。
     *
     * @param event 事件名称
     * @return 是否终态
     */
    public static boolean isTerminal(String event) {
        // An unknown name returns false, while null throws NullPointerException because Set.of
        // collections reject null lookups. For example "run.failed" is terminal, but "tool.failed"
        // is not, since a single tool failure lets the run continue.
        return TERMINAL_EVENTS.contains(event);
    }
}
