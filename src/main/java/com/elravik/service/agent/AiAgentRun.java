/*
 * Holds the mutable state of one agent run: its lifecycle status, a cancel flag, the futures
 * currently blocked in a model or tool call, and a fixed deadline computed once from start time
 * plus timeout. Status changes go through compare-and-set loops so concurrent callers agree on one
 * outcome, and requestCancel both moves the status to CANCELLING and cancels every registered
 * future. Callers wrap each blocking call in registerModel/unregisterModel or
 * registerTool/unregisterTool so a cancel can interrupt it.
 */
package com.elravik.service.agent;

import com.elravik.dto.agent.AiAgentRunRequest;
import com.elravik.dto.agent.AiAgentRunStatus;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 单次 Agent Run 的运行上下文。
 * <p>
 * 持有取消协作所需的两类取消点：当前挂起的模型 Future、当前挂起的工具 Future，
 * 取消时两者都会被主动 {@code cancel}，中断阻塞在 I/O 上的线程。
 * 同时持有 run 的绝对 deadline。</p>
 */
public class AiAgentRun {

    private final String runId;
    private final String conversationId;
    private final AiAgentRunRequest.AiAgentRunContext context;
    private final String prompt;
    private final String provider;
    private final int maxTurns;
    private final long startedAtMillis;
    private final long deadlineMillis;
    private final AiAgentEventSink sink;

    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    private final AtomicReference<AiAgentRunStatus> status =
            new AtomicReference<>(AiAgentRunStatus.CREATED);
    private final AtomicReference<Future<?>> inFlightModel = new AtomicReference<>();
    /**
     * A concurrent set, since register, unregister and the cancel loop may touch it from different
     * threads.
     */
    private final Set<Future<?>> inFlightTools = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public AiAgentRun(String runId, String conversationId, AiAgentRunRequest.AiAgentRunContext context,
                      String prompt, String provider, int maxTurns, long startedAtMillis,
                      long runTimeoutMs, AiAgentEventSink sink) {
        this.runId = runId;
        this.conversationId = conversationId;
        // A null context becomes the empty context; otherwise a snapshot is stored rather than the
        // caller's object.
        this.context = context == null
                ? AiAgentRunRequest.AiAgentRunContext.empty() : context.snapshot();
        this.prompt = prompt;
        this.provider = provider;
        this.maxTurns = maxTurns;
        this.startedAtMillis = startedAtMillis;
        // Absolute deadline: start 1000 with timeout 500 gives 1500.
        this.deadlineMillis = startedAtMillis + runTimeoutMs;
        this.sink = sink;
    }

    public AiAgentRunStatus currentStatus() {
        return status.get();
    }

    public boolean isCancelled() {
        AiAgentRunStatus current = status.get();
        return cancelRequested.get()
                || current == AiAgentRunStatus.CANCELLING
                || current == AiAgentRunStatus.CANCELLED;
    }

    /**
     * 推进生命周期状态，终态只生效一次。
     * <p>
     * 已进入 {@code CANCELLING} 后禁止回退到普通运行态，确保取消结果不会被晚到回调覆盖；
     * 但仍可把状态显式推进到 {@code CANCELLED}。</p>
     */
    public boolean advanceStatus(AiAgentRunStatus next) {
        while (true) {
            AiAgentRunStatus current = status.get();
            // Once terminal the status is frozen; repeating the same terminal value reports true
            // so late duplicate calls look successful.
            if (current.isTerminal()) {
                return current == next;
            }
            if (current == next) {
                return true;
            }
            // From CANCELLING only CANCELLED is accepted; a late move to any other state returns
            // false.
            if (current == AiAgentRunStatus.CANCELLING && next != AiAgentRunStatus.CANCELLED) {
                return false;
            }
            // If another thread changed the status in between, the loop rereads and re-evaluates.
            if (status.compareAndSet(current, next)) {
                return true;
            }
        }
    }

    /**
     * 发起可协作中断的取消：写入取消标志并主动中断挂起的 Future。
     */
    public boolean requestCancel() {
        while (true) {
            AiAgentRunStatus current = status.get();
            if (current.isTerminal()) {
                return false;
            }
            // An existing CANCELLING state still falls through to re-cancel the futures, so a
            // repeated request returns true.
            if (current == AiAgentRunStatus.CANCELLING) {
                break;
            }
            if (status.compareAndSet(current, AiAgentRunStatus.CANCELLING)) {
                break;
            }
        }
        // The flag is set after the status change; isCancelled checks both, so either one is
        // enough.
        cancelRequested.set(true);
        Future<?> model = inFlightModel.get();
        if (model != null) {
            model.cancel(true);
        }
        for (Future<?> tool : inFlightTools) {
            tool.cancel(true);
        }
        return true;
    }

    /** 登记当前挂起的模型调用 Future；若已取消则立即中断。 */
    public void registerModel(Future<?> future) {
        inFlightModel.set(future);
        // Checked after the future is stored so a cancel that ran before the set, and thus missed
        // this future, still interrupts it.
        if (isCancelled()) {
            future.cancel(true);
        }
    }

    public void unregisterModel(Future<?> future) {
        // compareAndSet clears only this future, so a late unregister cannot wipe a newer model
        // call registered after it.
        inFlightModel.compareAndSet(future, null);
    }

    /** 登记挂起的工具 Future；若已取消则立即中断。 */
    public void registerTool(Future<?> future) {
        inFlightTools.add(future);
        if (isCancelled()) {
            future.cancel(true);
        }
    }

    public void unregisterTool(Future<?> future) {
        inFlightTools.remove(future);
    }

    /**
     * 判断当前 run 是否已经到达绝对超时时刻。
     *
     * @param nowMillis 当前时间戳
     * @return 已超时返回 true
     */
    public boolean isExpired(long nowMillis) {
        // Inclusive: with deadline 1500, now 1500 already counts as expired.
        return nowMillis >= deadlineMillis;
    }

    /**
     * 返回距离超时还剩余的毫秒数。
     *
     * @param nowMillis 当前时间戳
     * @return 剩余毫秒数，最小为 0
     */
    public long remainingMillis(long nowMillis) {
        // Clamped at zero, so now 1700 against deadline 1500 gives 0, not -200.
        return Math.max(0L, deadlineMillis - nowMillis);
    }

    public String getRunId() {
        return runId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public AiAgentRunRequest.AiAgentRunContext getContext() {
        return context;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getProvider() {
        return provider;
    }

    public int getMaxTurns() {
        return maxTurns;
    }

    public long getStartedAtMillis() {
        return startedAtMillis;
    }

    public long getDeadlineMillis() {
        return deadlineMillis;
    }

    public AiAgentEventSink getSink() {
        return sink;
    }

    /**
     * These accessors hand out the shared atomics and set themselves, not copies.
     */
    public AtomicBoolean getCancelRequested() {
        return cancelRequested;
    }

    public AtomicReference<AiAgentRunStatus> getStatus() {
        return status;
    }

    public AtomicReference<Future<?>> getInFlightModel() {
        return inFlightModel;
    }

    public Set<Future<?>> getInFlightTools() {
        return inFlightTools;
    }
}
