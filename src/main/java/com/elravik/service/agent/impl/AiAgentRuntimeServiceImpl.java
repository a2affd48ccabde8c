/*
 * Drives one AI agent run from a request to a terminal event. The run is validated and registered,
 * then a loop calls the model on a model executor, runs any requested tools on a tool executor,
 * and feeds their results back. It stops when the model returns plain content, or when a turn,
 * time, loop or error limit ends the run, or when the run is cancelled. Runs that share a
 * conversation id and data-source scope are serialized by a per-key fair lock. Only completed runs
 * append a user/assistant pair to that in-memory history. Cancellation reaches model futures, tool
 * futures and tracked SQL executions, and terminal statuses pass through advanceStatus so a cancel
 * takes precedence over a failure.
 */
package com.elravik.service.agent.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elravik.common.BusinessException;
import com.elravik.config.AiAgentProperties;
import com.elravik.dto.agent.AiAgentErrorCode;
import com.elravik.dto.agent.AiAgentEvent;
import com.elravik.dto.agent.AiAgentRunRequest;
import com.elravik.dto.agent.AiAgentRunStatus;
import com.elravik.dto.agent.AiChatMessage;
import com.elravik.dto.agent.AiChatRequest;
import com.elravik.dto.agent.AiChatResponse;
import com.elravik.dto.agent.AiToolCall;
import com.elravik.dto.agent.AiToolDefinition;
import com.elravik.service.LlmGatewayService;
import com.elravik.service.SqlExecutorService;
import com.elravik.service.agent.AiAgentEventSink;
import com.elravik.service.agent.AiAgentEventTransport;
import com.elravik.service.agent.AiAgentRun;
import com.elravik.service.agent.AiAgentRunRegistry;
import com.elravik.service.agent.AiAgentRuntimeService;
import com.elravik.service.agent.AiAgentToolLoopDetector;
import com.elravik.service.tool.AiToolContext;
import com.elravik.service.tool.AiToolExecutionContext;
import com.elravik.service.tool.AiToolRegistry;
import com.elravik.service.tool.AiToolResult;
import com.elravik.service.tool.AiToolSanitizer;
import com.elravik.vo.TokenUsageVO;

import java.time.Clock;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The only mutable fields are the SQL execution map and the conversation map. Both are concurrent
 * maps because runs execute on pool threads while cancel() and other runs touch them from other
 * threads.
 */
@Service
public class AiAgentRuntimeServiceImpl implements AiAgentRuntimeService {

    private static final Logger log = LoggerFactory.getLogger(AiAgentRuntimeServiceImpl.class);

    /**
     * Error code for a tool that only starts after its deadline. mapToolErrorCode maps the same
     * text to AiAgentErrorCode.TOOL_TIMEOUT.
     */
    private static final String TOOL_TIMEOUT_ERROR = "TOOL_TIMEOUT";
    /**
     * Caps on values that buildSystemPrompt injects. The current SQL gets a larger budget than the
     * other context values.
     */
    private static final int MAX_CONTEXT_SQL_CHARS = 4000;
    private static final int MAX_CONTEXT_VALUE_CHARS = 1000;
    /**
     * Checked by requireBoundedInput in createRun. Values that are too long are rejected with a
     * BusinessException, not truncated.
     */
    private static final int MAX_CONVERSATION_ID_CHARS = 256;
    private static final int MAX_SCOPE_VALUE_CHARS = 256;
    /**
     * Applied per message by boundedHistoryContent when a completed exchange is committed to
     * conversation history.
     */
    private static final int MAX_HISTORY_CONTENT_CHARS = 12_000;
    /**
     * Soft cap: eviction removes only idle states, so the map can stay larger while more
     * conversations than this are in use.
     */
    private static final int MAX_CONVERSATION_STATES = 256;
    /**
     * Idle states whose last access is at least 30 minutes (1,800,000 ms) old are evicted on the
     * next acquire or release.
     */
    private static final long CONVERSATION_STATE_TTL_MS = TimeUnit.MINUTES.toMillis(30);
    private final LlmGatewayService llmGatewayService;
    private final AiToolRegistry toolRegistry;
    private final AiAgentRunRegistry runRegistry;
    private final AiAgentProperties properties;
    /**
     * Loops run on runExecutor, model calls on modelExecutor, and tool calls on toolExecutor. If a
     * pool runs a task on the submitting thread, submitModel and submitTool treat that as a
     * rejection instead of running the work inline.
     */
    private final ExecutorService runExecutor;
    private final ExecutorService modelExecutor;
    private final ExecutorService toolExecutor;
    /**
     * May be null (one convenience constructor passes null); cancelSqlExecution then does nothing.
     */
    private final SqlExecutorService sqlExecutorService;
    /**
     * 每个 run 当前正在执行的 SQL executionId，用户取消或工具超时时据此中止 SQL 执行。
     */
    private final Map<String, Set<String>> activeSqlExecutionIds = new ConcurrentHashMap<>();

    /**
     * Shared by concurrent runs of the same conversation scope. Reference counts in each state
     * keep entries that are in use from being evicted.
     */
    private final Map<ConversationKey, ConversationState> conversationStates = new ConcurrentHashMap<>();
    private final ObjectMapper objectMapper;
    private final Clock clock;


    /**
     * Spring constructor. It builds its own ObjectMapper and uses the UTC system clock for all
     * deadline and duration arithmetic.
     */
    @Autowired
    public AiAgentRuntimeServiceImpl(
            LlmGatewayService llmGatewayService,
            AiToolRegistry toolRegistry,
            AiAgentRunRegistry runRegistry,
            AiAgentProperties properties,
            @Qualifier("aiAgentRunExecutor") ExecutorService runExecutor,
            @Qualifier("aiAgentModelExecutor") ExecutorService modelExecutor,
            @Qualifier("aiAgentToolExecutor") ExecutorService toolExecutor,
            SqlExecutorService sqlExecutorService) {
        this(llmGatewayService, toolRegistry, runRegistry, properties,
                runExecutor, modelExecutor, toolExecutor, sqlExecutorService, new ObjectMapper(), Clock.systemUTC());
    }

    /**
     * Uses runExecutor for model calls too and passes no SQL service, so SQL executions cannot be
     * cancelled through this instance.
     */
    public AiAgentRuntimeServiceImpl(
            LlmGatewayService llmGatewayService,
            AiToolRegistry toolRegistry,
            AiAgentRunRegistry runRegistry,
            AiAgentProperties properties,
            ExecutorService runExecutor,
            ExecutorService toolExecutor,
            ObjectMapper objectMapper,
            Clock clock) {
        this(llmGatewayService, toolRegistry, runRegistry, properties,
                runExecutor, runExecutor, toolExecutor, null, objectMapper, clock);
    }

    /**
     * Same as the previous constructor, but keeps the SQL service so cancel and tool timeouts can
     * stop running SQL.
     */
    public AiAgentRuntimeServiceImpl(
            LlmGatewayService llmGatewayService,
            AiToolRegistry toolRegistry,
            AiAgentRunRegistry runRegistry,
            AiAgentProperties properties,
            ExecutorService runExecutor,
            ExecutorService toolExecutor,
            SqlExecutorService sqlExecutorService,
            ObjectMapper objectMapper,
            Clock clock) {
        this(llmGatewayService, toolRegistry, runRegistry, properties,
                runExecutor, runExecutor, toolExecutor, sqlExecutorService, objectMapper, clock);
    }

    /**
     * Primary constructor that every other constructor delegates to. Dependencies are stored as
     * given, with no null checks.
     */
    public AiAgentRuntimeServiceImpl(
            LlmGatewayService llmGatewayService,
            AiToolRegistry toolRegistry,
            AiAgentRunRegistry runRegistry,
            AiAgentProperties properties,
            ExecutorService runExecutor,
            ExecutorService modelExecutor,
            ExecutorService toolExecutor,
            SqlExecutorService sqlExecutorService,
            ObjectMapper objectMapper,
            Clock clock) {
        this.llmGatewayService = llmGatewayService;
        this.toolRegistry = toolRegistry;
        this.runRegistry = runRegistry;
        this.properties = properties;
        this.runExecutor = runExecutor;
        this.modelExecutor = modelExecutor;
        this.toolExecutor = toolExecutor;
        this.sqlExecutorService = sqlExecutorService;
        this.objectMapper = objectMapper;
        this.clock = clock;
    }

    /**
     * Validation happens synchronously, so a bad request or full concurrency throws to the caller
     * before anything is queued. The loop itself runs asynchronously.
     */
    @Override
    public AiAgentRun start(AiAgentRunRequest request, AiAgentEventTransport transport) {
        AiAgentRun run = createRun(request, transport);
        try {
            runExecutor.submit(() -> runLoopSafely(run, request));
        } catch (RejectedExecutionException e) {
            // The loop never starts here, so runLoopSafely's cleanup will not run. This branch
            // therefore emits the failure and removes the run from the registry itself; the run is
            // still returned so the caller can see it has already failed.
            fail(run, AiAgentErrorCode.INTERNAL_ERROR, "AI 助手执行线程池已满，请稍后重试", 0);
            runRegistry.remove(run.getRunId());
        }
        return run;
    }

    /**
     * Same validation as start(), but the loop runs on the calling thread and returns only after
     * the run has reached a terminal state.
     */
    @Override
    public AiAgentRun execute(AiAgentRunRequest request, AiAgentEventTransport transport) {
        AiAgentRun run = createRun(request, transport);
        runLoopSafely(run, request);
        return run;
    }

    @Override
    public boolean cancel(String runId) {
        // The SQL ids are copied before the run is cancelled. Tool threads untrack ids as they
        // finish, and the copy keeps the set of ids that were active when cancel was requested.
        Set<String> activeIds = activeSqlExecutionIds.get(runId);
        List<String> sqlExecutionIds = activeIds == null ? List.of() : List.copyOf(activeIds);
        boolean accepted = runRegistry.cancel(runId);
        // SQL is cancelled only when the registry accepts the cancellation, so an unknown or
        // already finished run leaves SQL untouched.
        if (accepted) {
            sqlExecutionIds.forEach(this::cancelSqlExecution);
        }
        return accepted;
    }

    /** 校验请求并创建 run。start()/execute() 共用，校验失败会抛出。 */
    private AiAgentRun createRun(AiAgentRunRequest request, AiAgentEventTransport transport) {
        if (request == null) {
            throw new BusinessException("请求体不能为空");
        }
        // The prompt is trimmed before it is checked. A whitespace-only prompt is rejected, and
        // the length limit applies to the trimmed text.
        String prompt = request.trimmedPrompt();
        if (prompt == null || prompt.isEmpty()) {
            throw new BusinessException("请输入你的问题");
        }
        if (prompt.length() > properties.getMaxPromptChars()) {
            throw new BusinessException("输入过长，请精简到 " + properties.getMaxPromptChars() + " 字符以内");
        }
        // A missing or blank id gets a fresh "conv-" UUID, so such a run starts with empty history
        // and shares no conversation state with other runs.
        String conversationId = request.conversationId() != null && !request.conversationId().isBlank()
                ? request.conversationId().trim()
                : "conv-" + UUID.randomUUID();
        requireBoundedInput("会话 ID", conversationId, MAX_CONVERSATION_ID_CHARS);
        AiAgentRunRequest.AiAgentRunContext context = request.contextOrEmpty();
        requireBoundedInput("数据库名", context.databaseName(), MAX_SCOPE_VALUE_CHARS);
        requireBoundedInput("schema 名", context.schemaName(), MAX_SCOPE_VALUE_CHARS);
        String runId = "run-" + UUID.randomUUID();
        AiAgentEventSink sink = new AiAgentEventSink(conversationId, runId, transport);
        AiAgentRun run = new AiAgentRun(runId, conversationId, context, prompt,
                request.provider(), properties.resolveMaxTurns(request.maxTurns()),
                clock.millis(), properties.getRunTimeoutMs(), sink);
        // The registry enforces the concurrency limit. When it refuses, the sink has emitted
        // nothing yet, so the caller sees only the exception.
        if (!runRegistry.tryRegister(run, properties.getMaxConcurrentRuns())) {
            throw new BusinessException("AI 助手当前并发已满，请稍后重试");
        }
        // First event of every registered run. toolCount is 0 when tools are disabled, matching
        // the empty tool list that runLoop sends to the model.
        sink.emit("run.created", AiAgentEvent.data(
                "maxTurns", run.getMaxTurns(),
                "dataSourceId", run.getContext().dataSourceId(),
                "databaseName", run.getContext().databaseName(),
                "schemaName", run.getContext().schemaName(),
                "workbenchTabId", run.getContext().workbenchTabId(),
                "toolCount", properties.isToolsEnabled() ? toolRegistry.size() : 0));
        return run;
    }

    private void runLoopSafely(AiAgentRun run, AiAgentRunRequest request) {
        // The state is retained (reference count incremented) before locking, so eviction cannot
        // remove it while this run waits for the lock or executes.
        ConversationKey conversationKey = ConversationKey.from(run);
        ConversationState conversation = acquireConversation(conversationKey);
        boolean locked = false;
        try {
            // lockConversation returns false only after it has already emitted a cancellation,
            // timeout or failure, so a plain return is enough here.
            locked = lockConversation(run, conversation);
            if (!locked) {
                return;
            }
            // Two message slots are left for the system prompt and the current user message. For
            // example, a history limit of 20 yields an 18-message snapshot, which is at most 9
            // past pairs.
            String answer = runLoop(run, conversation.snapshot(properties.getMaxHistoryMessages() - 2));
            // History is committed only for COMPLETED runs and while the conversation lock is
            // still held, so the snapshot and the commit on this state are never interleaved with
            // another run of the same scope.
            if (answer != null && run.currentStatus() == AiAgentRunStatus.COMPLETED) {
                conversation.commit(
                        run.getPrompt(), answer, properties.getMaxHistoryMessages() - 2, clock.millis());
            }
        } catch (RuntimeException e) {
            log.error("Agent run {} 未捕获异常 type={} message={}", run.getRunId(),
                    e.getClass().getName(), AiToolSanitizer.sanitize(e.getMessage()));
            // A pending cancellation or an expired deadline is reported instead of a generic
            // internal error.
            if (!checkCancelled(run, 0) && !checkTimeout(run, 0)) {
                fail(run, AiAgentErrorCode.INTERNAL_ERROR, "AI 助手内部错误", 0);
            }
        } finally {
            if (locked) {
                // The lock is released before the reference, so the state becomes idle only once
                // nothing holds it.
                conversation.lock.unlock();
            }
            releaseConversation(conversationKey, conversation);
            // Safety net: if no path emitted a terminal event, the run is closed as failed, unless
            // it is cancelled or timed out. Registry removal happens last in every case.
            if (!run.getSink().isTerminated() && !checkCancelled(run, 0) && !checkTimeout(run, 0)) {
                fail(run, AiAgentErrorCode.INTERNAL_ERROR, "AI 助手异常结束", 0);
            }
            runRegistry.remove(run.getRunId());
        }
    }

    /**
     * Returns the final answer only when the run completes. Every other exit returns null after
     * emitting a terminal event through fail or cancelRun.
     */
    private String runLoop(AiAgentRun run, List<AiChatMessage> history) {
        AiAgentEventSink sink = run.getSink();

        // 1) 构建初始对话：system（能力边界 + 当前上下文），再接入会话历史、本次 user
        List<AiChatMessage> messages = new ArrayList<>();
        // Message order matters: system first, then past user/assistant pairs, then the new user
        // prompt. compactIfNeeded assumes the system message is at index 0.
        messages.add(AiChatMessage.system(buildSystemPrompt(run)));
        messages.addAll(history);
        messages.add(AiChatMessage.user(run.getPrompt()));

        List<AiToolDefinition> tools = properties.isToolsEnabled()
                ? toolRegistry.definitions() : List.<AiToolDefinition>of();
        // One detector per run, so a repeated tool call with the same arguments is counted across
        // all turns of this run but never across runs.
        AiAgentToolLoopDetector loopDetector = new AiAgentToolLoopDetector(properties.getToolLoopThreshold());
        TokenUsageAccumulator usage = new TokenUsageAccumulator();

        if (checkCancelled(run, 0) || checkTimeout(run, 0)) {
            return null;
        }
        // A refused transition means another thread already moved the run to a terminal state,
        // typically cancellation, which checkCancelled then reports.
        if (!run.advanceStatus(AiAgentRunStatus.RUNNING)) {
            checkCancelled(run, 0);
            return null;
        }
        sink.emit("run.started", AiAgentEvent.data("maxTurns", run.getMaxTurns()));

        int toolCallTotal = 0;
        // Number of times an empty reply (no content and no tool calls) is answered with a
        // corrective user message before the run fails.
        int repairsLeft = properties.getAnswerRepairCount();

        // Each iteration makes exactly one model call. Tool rounds and repair prompts both use up
        // a turn, so maxTurns bounds model calls, not answers.
        for (int turn = 1; turn <= run.getMaxTurns(); turn++) {
            if (checkCancelled(run, turn)) {
                return null;
            }
            if (checkTimeout(run, turn)) {
                return null;
            }
            sink.emit("turn.started", turn, AiAgentEvent.data("turn", turn));

            // Compaction happens before each model call because tool rounds grow the message list
            // during the run, not only at the start.
            int dropped = compactIfNeeded(messages);
            if (dropped > 0) {
                sink.emit("context.compacted", turn, AiAgentEvent.data(
                        "droppedMessages", dropped, "remainingMessages", messages.size()));
            }

            // 调用一次模型，并在剩余时限内等待结果
            run.advanceStatus(AiAgentRunStatus.WAITING_MODEL);
            sink.emit("model.started", turn, AiAgentEvent.data(
                    "messageCount", messages.size(), "toolCount", tools.size()));
            ModelFuture modelFuture;
            try {
                // The request receives an immutable copy of the messages, so later appends in this
                // loop cannot change a request already handed to another thread.
                modelFuture = submitModel(run, new AiChatRequest(
                        List.copyOf(messages),
                        tools.isEmpty() ? null : tools,
                        tools.isEmpty() ? null : "auto",
                        run.getProvider(), null, null));
            } catch (RuntimeException e) {
                // Submission can throw, for example on executor rejection. Cancel and timeout
                // still take precedence over classifying the error as a provider failure.
                if (checkCancelled(run, turn) || checkTimeout(run, turn)) {
                    return null;
                }
                fail(run, classifyProviderError(e), AiToolSanitizer.sanitize(e.getMessage()), turn);
                return null;
            }
            AiChatResponse response;
            try {
                // No separate model timeout exists: the wait is bounded only by what remains of
                // the run's total time.
                long remaining = run.remainingMillis(clock.millis());
                if (remaining <= 0) {
                    modelFuture.cancel(true);
                    checkTimeout(run, turn);
                    return null;
                }
                response = modelFuture.get(remaining, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                modelFuture.cancel(true);
                if (!checkCancelled(run, turn)) {
                    fail(run, AiAgentErrorCode.RUN_TIMEOUT,
                            "AI 助手执行超时（" + properties.getRunTimeoutMs() + "ms）", turn);
                }
                return null;
            } catch (CancellationException e) {
                if (!checkCancelled(run, turn) && !checkTimeout(run, turn)) {
                    fail(run, AiAgentErrorCode.INTERNAL_ERROR, "模型调用已中止", turn);
                }
                return null;
            } catch (InterruptedException e) {
                modelFuture.cancel(true);
                // The interrupt flag is restored so code further up the run thread still sees the
                // interruption.
                Thread.currentThread().interrupt();
                if (!checkCancelled(run, turn) && !checkTimeout(run, turn)) {
                    fail(run, AiAgentErrorCode.INTERNAL_ERROR, "模型调用等待被中断", turn);
                }
                return null;
            } catch (ExecutionException e) {
                // The executor wraps the provider exception, so the cause is classified when one
                // exists.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (!checkCancelled(run, turn) && !checkTimeout(run, turn)) {
                    fail(run, classifyProviderError(cause), AiToolSanitizer.sanitize(cause.getMessage()), turn);
                }
                return null;
            } finally {
                // Unregistering in finally means a later run cancellation no longer targets a
                // model call that has already finished, whatever the outcome.
                run.unregisterModel(modelFuture);
            }

            // Text the model produced before cancellation is passed along so cancelRun can emit it
            // as a partial assistant message.
            String partialContent = response != null && response.hasContent() ? response.message().content() : null;
            if (checkCancelled(run, turn, partialContent)) {
                return null;
            }
            if (checkTimeout(run, turn)) {
                return null;
            }

            if (response == null) {
                fail(run, AiAgentErrorCode.INTERNAL_ERROR, "模型未返回响应", turn);
                return null;
            }
            usage.add(response.usage());
            List<com.elravik.dto.agent.AiToolCall> toolCalls = response.hasToolCalls()
                    ? response.message().toolCalls() : List.of();
            sink.emit("model.completed", turn, AiAgentEvent.data(
                    "finishReason", response.finishReason(),
                    "provider", response.provider(),
                    "model", response.model(),
                    "toolCallCount", toolCalls.size(),
                    "hasContent", response.hasContent(),
                    "promptTokens", response.usage() == null ? null : response.usage().getPromptTokens(),
                    "completionTokens", response.usage() == null ? null : response.usage().getCompletionTokens()));

            if (!toolCalls.isEmpty()) {
                // 2) 模型请求调用工具 → 将 assistant(tool_calls) + tool 结果写回上下文，进入下一轮
                if (toolCalls.size() > properties.getMaxToolCallsPerTurn()) {
                    // Calls beyond the per-turn limit are dropped without a tool message. Because
                    // the assistant message below lists only the kept calls, each recorded call
                    // still gets a matching tool result. For example, a limit of 4 with 6 calls
                    // keeps calls 0 to 3.
                    toolCalls = toolCalls.subList(0, properties.getMaxToolCallsPerTurn());
                }
                // The assistant tool_calls message must come before the tool messages that answer
                // it; runTools appends those results after this entry.
                messages.add(AiChatMessage.assistantToolCalls(partialContent, toolCalls));
                run.advanceStatus(AiAgentRunStatus.RUNNING_TOOLS);
                ToolPhaseOutcome outcome = runTools(run, turn, toolCalls, loopDetector, messages);
                toolCallTotal += outcome.executed();
                if (outcome.terminated()) {
                    return null;
                }
                // Tool results are now in the context, so the next turn lets the model read them.
                continue;
            }

            if (response.hasContent()) {
                // 3) 无工具且有内容 → 终态
                String answer = response.message().content();
                // Checked again right before completion so that a cancel or timeout arriving
                // during response handling wins over a late answer.
                if (checkCancelled(run, turn, answer) || checkTimeout(run, turn)) {
                    return null;
                }
                if (!run.advanceStatus(AiAgentRunStatus.COMPLETED)) {
                    checkCancelled(run, turn, answer);
                    return null;
                }
                sink.emit("message.completed", turn, AiAgentEvent.data(
                        "role", "assistant", "content", answer));
                sink.emit("run.completed", turn, AiAgentEvent.data(
                        "status", AiAgentRunStatus.COMPLETED.name(),
                        "turns", turn,
                        "toolCalls", toolCallTotal,
                        "promptTokens", usage.promptTokens,
                        "completionTokens", usage.completionTokens,
                        "totalTokens", usage.totalTokens,
                        "durationMs", clock.millis() - run.getStartedAtMillis()));
                return answer;
            }

            // 空答案：尝试提示重试
            if (repairsLeft > 0) {
                repairsLeft--;
                messages.add(AiChatMessage.user("上一条回复为空。请基于已获得的工具结果直接给出中文结论。"));
                continue;
            }
            fail(run, AiAgentErrorCode.INTERNAL_ERROR, "模型未返回有效内容", turn);
            return null;
        }

        // 超过最大轮次仍未出现最终答案
        fail(run, AiAgentErrorCode.MAX_TURNS_EXCEEDED,
                "已达到最大轮次 " + run.getMaxTurns() + "，仍未得到最终答案", run.getMaxTurns());
        return null;
    }

    /** 提交一次模型调用到模型线程池；若任务在提交线程上执行（池已满回退），直接以拒绝异常结束。 */
    private ModelFuture submitModel(AiAgentRun run, AiChatRequest request) {
        // The future is created and registered before it is handed to the executor, so a
        // cancellation can reach it even while it is still queued.
        ModelFuture future = new ModelFuture(() -> llmGatewayService.chat(request));
        Thread submittingThread = Thread.currentThread();
        run.registerModel(future);
        try {
            modelExecutor.execute(() -> {
                // If the executor ran the task on the submitting thread (a caller-runs fallback),
                // the model call is not made and the future fails with a rejection, which runLoop
                // classifies as a provider error.
                if (Thread.currentThread() == submittingThread) {
                    future.completeExceptionally(
                            new RejectedExecutionException("模型执行线程池已满，请稍后重试"));
                } else {
                    future.run();
                }
            });
            return future;
        } catch (RuntimeException e) {
            // Execution threw before the task was queued. The future is unregistered and cancelled
            // so the run holds no reference to work that never ran.
            run.unregisterModel(future);
            future.cancel(false);
            throw e;
        }
    }

    /** 记录运行线程的模型任务；运行线程自身调用 cancel 时不生效，避免中断自己。 */
    private static final class ModelFuture extends FutureTask<AiChatResponse> {
        /**
         * Set only while the task body is running. cancel compares it with the calling thread.
         */
        private volatile Thread runner;

        private ModelFuture(Callable<AiChatResponse> callable) {
            super(callable);
        }

        @Override
        public void run() {
            runner = Thread.currentThread();
            try {
                super.run();
            } finally {
                runner = null;
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Prevents a cancellation issued from inside the task's own thread from interrupting
            // that thread.
            if (runner == Thread.currentThread()) {
                return false;
            }
            return super.cancel(mayInterruptIfRunning);
        }

        /**
         * Used only in the caller-runs path, so that get() throws ExecutionException without the
         * callable ever running.
         */
        private void completeExceptionally(Throwable error) {
            setException(error);
        }
    }

    /**
     * Sums token counts over every model response of one run for the run.completed event. Null
     * usage objects and null fields are skipped rather than counted as zero.
     */
    private static final class TokenUsageAccumulator {
        private int promptTokens;
        private int completionTokens;
        private int totalTokens;

        void add(TokenUsageVO usage) {
            if (usage == null) {
                return;
            }
            if (usage.getPromptTokens() != null) promptTokens += usage.getPromptTokens();
            if (usage.getCompletionTokens() != null) completionTokens += usage.getCompletionTokens();
            if (usage.getTotalTokens() != null) totalTokens += usage.getTotalTokens();
        }
    }

    /** 一轮内工具阶段的结果。 */
    private record ToolPhaseOutcome(boolean terminated, int executed) {}

    /** 执行一轮内的 tool_calls；结果按原顺序追加为 tool 消息，返回是否已终止 run。 */
    private ToolPhaseOutcome runTools(AiAgentRun run, int turn,
                                      List<com.elravik.dto.agent.AiToolCall> toolCalls,
                                      AiAgentToolLoopDetector loopDetector,
                                      List<AiChatMessage> messages) {
        // First pass: unknown tool names get an error tool message and a tool.failed event right
        // away. Those messages therefore precede the results of valid calls in this turn.
        List<PreparedCall> prepared = new ArrayList<>(toolCalls.size());
        for (com.elravik.dto.agent.AiToolCall call : toolCalls) {
            JsonNode arguments = parseArguments(call.arguments());
            String name = call.name();
            if (name == null || !toolRegistry.contains(name)) {
                messages.add(toolMessage(call, AiToolResult.error("TOOL_NOT_FOUND", "工具不存在: " + name)));
                emitToolFailed(run, turn, call, arguments, AiAgentErrorCode.TOOL_NOT_FOUND,
                        "工具不存在: " + name, 0);
                continue;
            }
            // The loop check happens before anything executes. Reaching the threshold fails the
            // whole run and reports zero executed calls, even if other calls in this turn were
            // valid.
            if (loopDetector.record(name, arguments)) {
                fail(run, AiAgentErrorCode.TOOL_LOOP_DETECTED,
                        "工具 " + name + " 以相同参数重复调用达到 " + properties.getToolLoopThreshold() + " 次，已终止", turn);
                return new ToolPhaseOutcome(true, 0);
            }
            // Only the SQL select tool gets an execution id. That id lets cancel() and tool
            // timeouts stop the running statement through SqlExecutorService.
            String executionId = "sql.execute_select".equals(name) ? "agent-sql-" + UUID.randomUUID() : null;
            // The index is the position among prepared calls. Results are stored by this index so
            // they can be written back in prepared order after the parallel and serial phases.
            prepared.add(new PreparedCall(prepared.size(), call, name, arguments, executionId));
        }

        int executed = 0;
        if (!prepared.isEmpty()) {
            if (checkCancelled(run, turn)) {
                return new ToolPhaseOutcome(true, executed);
            }
            AiToolResult[] results = new AiToolResult[prepared.size()];
            List<PreparedCall> parallel = new ArrayList<>();
            List<PreparedCall> serial = new ArrayList<>();
            // Tools with no definition or without the parallelSafe flag run serially. All parallel
            // calls run before any serial call, whatever their original order.
            for (PreparedCall candidate : prepared) {
                boolean parallelSafe = toolRegistry.definition(candidate.toolName())
                    .map(AiToolDefinition::parallelSafe)
                    .orElse(false);
                (parallelSafe ? parallel : serial).add(candidate);
            }
            // Parallel calls run in windows of maxParallelTools. For example, 5 calls with a limit
            // of 2 form windows [0,2), [2,4) and [4,5). Each window is fully submitted before any
            // of its results is awaited.
            for (int batch = 0; batch < parallel.size() && !run.isCancelled();
                    batch += properties.getMaxParallelTools()) {
                List<PreparedCall> window = parallel.subList(batch, Math.min(
                        parallel.size(), batch + properties.getMaxParallelTools()));
                Map<PreparedCall, SubmittedTool> futures = new LinkedHashMap<>();
                for (PreparedCall current : window) {
                    if (run.isCancelled()) {
                        break;
                    }
                    emitToolStarted(run, turn, current);
                    SubmittedTool submitted = submitTool(run, current);
                    run.registerTool(submitted.future());
                    futures.put(current, submitted);
                }
                // Results are awaited in submission order. executed counts only calls that were
                // submitted and awaited, not calls skipped after a cancel.
                for (Map.Entry<PreparedCall, SubmittedTool> entry : futures.entrySet()) {
                    executed++;
                    PreparedCall current = entry.getKey();
                    results[current.index()] = awaitTool(run, turn, current, entry.getValue());
                }
            }
            for (PreparedCall current : serial) {
                if (run.isCancelled()) {
                    break;
                }
                emitToolStarted(run, turn, current);
                SubmittedTool submitted = submitTool(run, current);
                run.registerTool(submitted.future());
                executed++;
                results[current.index()] = awaitTool(run, turn, current, submitted);
            }
            // Slots left null by a cancel-time break get a RUN_CANCELLED result, so every prepared
            // call still has a tool message answering the assistant tool_calls entry.
            for (PreparedCall current : prepared) {
                AiToolResult result = results[current.index()];
                if (result == null) {
                    result = AiToolResult.error("RUN_CANCELLED", "run 已取消，该工具未执行");
                }
                messages.add(toolMessage(current.call(), result));
            }
            // Tool results are already appended, then the cancellation is emitted. The turn
            // reported is the current one.
            if (run.isCancelled()) {
                cancelRun(run, turn, null);
                return new ToolPhaseOutcome(true, executed);
            }
            if (checkTimeout(run, turn)) {
                return new ToolPhaseOutcome(true, executed);
            }
        }
        return new ToolPhaseOutcome(false, executed);
    }

    /** 提交工具到工具线程池；截止时间取 run 总时限与单工具时限中较早者。 */
    private SubmittedTool submitTool(AiAgentRun run, PreparedCall call) {
        // The deadline is the earlier of the run deadline and the per-tool budget. For example,
        // with 10,000 ms left in the run and a 30,000 ms tool timeout, the tool gets 10,000 ms.
        long submittedAt = clock.millis();
        long deadline = Math.min(run.getDeadlineMillis(), submittedAt + properties.getToolTimeoutMs());
        // The callable checks cancellation and the deadline again when it actually starts, because
        // it may have waited in the tool queue past either one.
        ToolFuture future = new ToolFuture(() -> {
            if (run.isCancelled()) {
                return AiToolResult.error("RUN_CANCELLED", "run 已取消，未启动工具");
            }
            if (clock.millis() >= deadline) {
                return AiToolResult.error(TOOL_TIMEOUT_ERROR, "工具排队已耗尽执行预算");
            }
            return invokeTool(run, call, deadline);
        });
        Thread submittingThread = Thread.currentThread();
        // The SQL id is tracked before the task is queued, so cancel() can find it even before the
        // tool starts. If execute throws, the id is untracked again.
        trackSqlExecution(run.getRunId(), call.executionId());
        try {
            toolExecutor.execute(() -> {
                // Caller-runs fallback: the tool does not run inline. The future completes with a
                // normal error result, which awaitTool reports as a failed tool.
                if (Thread.currentThread() == submittingThread) {
                    future.complete(AiToolResult.error(
                            "TOOL_EXECUTION_FAILED", "工具执行线程池已满，请稍后重试"));
                } else {
                    future.run();
                }
            });
            return new SubmittedTool(future, submittedAt, deadline);
        } catch (RuntimeException e) {
            untrackSqlExecution(run.getRunId(), call.executionId());
            throw e;
        }
    }

    /**
     * Binds the SQL execution id and a timeout in seconds around the registry call through
     * AiToolExecutionContext, so the tool invocation runs with both values in scope.
     */
    private AiToolResult invokeTool(AiAgentRun run, PreparedCall call, long deadline) throws Exception {
        return AiToolExecutionContext.withSqlExecution(
                call.executionId(),
                resolveToolTimeoutSecs(deadline),
                () -> toolRegistry.invoke(call.toolName(), toolContext(run), call.arguments()));
    }

    /** 将距截止时间的剩余预算换算为向上取整的秒数，至少 1 秒。 */
    private int resolveToolTimeoutSecs(long deadline) {
        // Rounds up to whole seconds with a minimum of 1. For example, 1,500 ms gives
        // (1500+999)/1000 = 2, and a deadline already passed gives 1.
        long budgetMs = Math.max(1L, deadline - clock.millis());
        return (int) Math.max(1L, Math.min(
                Integer.MAX_VALUE, (budgetMs + 999L) / 1000L));
    }

    /** 等待工具结果；完成、失败或超时时发出对应的工具事件。 */
    private AiToolResult awaitTool(AiAgentRun run, int turn, PreparedCall call, SubmittedTool submitted) {
        Future<AiToolResult> future = submitted.future();
        // The remaining budget is measured from when waiting begins, not from submission. A call
        // that waited behind earlier results may therefore find no budget left.
        long budget = submitted.deadlineMillis() - clock.millis();
        try {
            if (budget <= 0) {
                return timeoutTool(run, turn, call, submitted, 0);
            }
            AiToolResult result = future.get(budget, TimeUnit.MILLISECONDS);
            long duration = clock.millis() - submitted.submittedAtMillis();
            // A tool returning null is treated as an execution failure rather than propagated.
            if (result == null) {
                result = AiToolResult.error("TOOL_EXECUTION_FAILED", "工具未返回结果");
            }
            if (result.ok()) {
                emitToolCompleted(run, turn, call, result, duration);
            } else {
                // The tool's own error code is mapped to an agent error code for the event. The
                // unmapped result still goes to the model.
                emitToolFailed(run, turn, call, call.arguments(),
                        mapToolErrorCode(result.errorCode()), result.errorMessage(), duration);
            }
            return result;
        } catch (TimeoutException e) {
            return timeoutTool(run, turn, call, submitted, budget);
        } catch (CancellationException e) {
            cancelSqlExecution(call.executionId());
            return AiToolResult.error("RUN_CANCELLED", "run 已取消，工具执行中断");
        } catch (InterruptedException e) {
            cancelSqlExecution(call.executionId());
            Thread.currentThread().interrupt();
            return AiToolResult.error("RUN_CANCELLED", "run 已取消，工具执行中断");
        } catch (ExecutionException e) {
            long duration = clock.millis() - submitted.submittedAtMillis();
            String message = AiToolSanitizer.sanitize(
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            emitToolFailed(run, turn, call, call.arguments(),
                    AiAgentErrorCode.TOOL_EXECUTION_FAILED, message, duration);
            return AiToolResult.error("TOOL_EXECUTION_FAILED", message);
        } finally {
            // Runs on every outcome, so finished futures are no longer cancellation targets and
            // the SQL id leaves the per-run set.
            run.unregisterTool(future);
            untrackSqlExecution(run.getRunId(), call.executionId());
        }
    }

    private AiToolResult timeoutTool(AiAgentRun run, int turn, PreparedCall call,
                                     SubmittedTool submitted, long remainingBudget) {
        // The SQL cancellation is sent first, then the worker is interrupted. The message cites
        // the configured tool timeout even when the run deadline was the tighter limit.
        cancelSqlExecution(call.executionId());
        submitted.future().cancel(true);
        long duration = clock.millis() - submitted.submittedAtMillis();
        AiToolResult result = AiToolResult.error(
                "TOOL_TIMEOUT", "工具执行超时（预算 " + properties.getToolTimeoutMs() + "ms）");
        emitToolFailed(run, turn, call, call.arguments(),
                AiAgentErrorCode.TOOL_TIMEOUT, result.errorMessage(), duration);
        return result;
    }

    private void trackSqlExecution(String runId, String executionId) {
        if (executionId != null) {
            // One set per run, created lazily. Concurrent parallel tools of the same run add to
            // the same set.
            activeSqlExecutionIds
                    .computeIfAbsent(runId, ignored -> ConcurrentHashMap.newKeySet())
                    .add(executionId);
        }
    }

    private void untrackSqlExecution(String runId, String executionId) {
        if (executionId == null) {
            return;
        }
        Set<String> executionIds = activeSqlExecutionIds.get(runId);
        if (executionIds != null) {
            executionIds.remove(executionId);
            if (executionIds.isEmpty()) {
                // The two-argument remove deletes the entry only if it still maps to this set, so
                // a set that has just been replaced is not removed.
                activeSqlExecutionIds.remove(runId, executionIds);
            }
        }
    }

    /**
     * A failed cancellation is only logged, so cancel, timeout and interrupt paths continue to
     * produce their results.
     */
    private void cancelSqlExecution(String executionId) {
        if (executionId == null || sqlExecutorService == null) {
            return;
        }
        try {
            sqlExecutorService.cancelExecution(executionId);
        } catch (RuntimeException e) {
            log.warn("Agent SQL 取消失败 executionId={} type={} message={}", executionId,
                    e.getClass().getName(), AiToolSanitizer.sanitize(e.getMessage()));
        }
    }

    private record PreparedCall(
            int index,
            com.elravik.dto.agent.AiToolCall call,
            String toolName,
            JsonNode arguments,
            String executionId
    ) {}

    private record SubmittedTool(
            Future<AiToolResult> future,
            long submittedAtMillis,
            long deadlineMillis
    ) {}

    /**
     * Differs from a plain FutureTask only by complete(), which stores a result without running
     * the callable (used in the caller-runs fallback).
     */
    private static final class ToolFuture extends FutureTask<AiToolResult> {
        private ToolFuture(Callable<AiToolResult> callable) {
            super(callable);
        }

        private void complete(AiToolResult result) {
            set(result);
        }
    }

    /** 若已取消则终态化 CANCELLED 并返回 true。*/
    private boolean checkCancelled(AiAgentRun run, int turn) {
        return checkCancelled(run, turn, null);
    }

    /** checkCancelled 变体：携带已部分生成的助手文本作为 partial 一并回传。*/
    private boolean checkCancelled(AiAgentRun run, int turn, String partialContent) {
        if (!run.isCancelled()) {
            return false;
        }
        cancelRun(run, turn, partialContent);
        return true;
    }

    /** 将 run 终态化为 CANCELLED 并发出 run.cancelled（可选携带 partial 助手文本）。*/
    private void cancelRun(AiAgentRun run, int turn, String partialContent) {
        // advanceStatus guards against duplicate terminal events. If another path already ended
        // the run, nothing is emitted here.
        if (!run.advanceStatus(AiAgentRunStatus.CANCELLED)) {
            return;
        }
        // Partial text is emitted only when it is non-blank. It is flagged partial so clients can
        // tell it apart from a completed answer.
        if (partialContent != null && !partialContent.isBlank()) {
            run.getSink().emit("message.completed", turn, AiAgentEvent.data(
                    "role", "assistant", "content", partialContent, "partial", true));
        }
        run.getSink().emit("run.cancelled", turn, AiAgentEvent.data(
                "status", AiAgentRunStatus.CANCELLED.name(),
                "errorCode", AiAgentErrorCode.RUN_CANCELLED.code(),
                "turns", turn,
                "durationMs", clock.millis() - run.getStartedAtMillis()));
    }

    /** 若总时限已到则终态化 FAILED(RUN_TIMEOUT) 并返回 true。*/
    private boolean checkTimeout(AiAgentRun run, int turn) {
        // fail reports a cancellation instead if the run has also been cancelled, so this still
        // returns true in that case.
        if (run.isExpired(clock.millis())) {
            fail(run, AiAgentErrorCode.RUN_TIMEOUT,
                    "AI 助手执行超时（" + properties.getRunTimeoutMs() + "ms）", turn);
            return true;
        }
        return false;
    }

    /** 将 run 终态化为 FAILED 并发出 run.failed。*/
    private void fail(AiAgentRun run, AiAgentErrorCode code, String message, int turn) {
        // Cancellation always wins. If the FAILED transition is refused because the run is already
        // terminal, only a pending cancellation is emitted, and otherwise nothing.
        if (run.isCancelled()) {
            cancelRun(run, turn, null);
            return;
        }
        if (!run.advanceStatus(AiAgentRunStatus.FAILED)) {
            if (run.isCancelled()) {
                cancelRun(run, turn, null);
            }
            return;
        }
        // Blank messages get a generic text. Others are sanitized and capped at 500 characters
        // before they reach the event.
        String safeMessage = message == null || message.isBlank()
                ? "AI 助手执行失败" : AiToolSanitizer.sanitizeText(message, 500);
        run.getSink().emit("run.failed", turn, AiAgentEvent.data(
                "status", AiAgentRunStatus.FAILED.name(),
                "errorCode", code.code(),
                "errorMessage", safeMessage,
                "turns", turn,
                "durationMs", clock.millis() - run.getStartedAtMillis()));
    }

    /** 发出 tool.started（仅摘要化参数，不落全量 SQL/结果）。*/
    private void emitToolStarted(AiAgentRun run, int turn, PreparedCall call) {
        run.getSink().emit("tool.started", turn, AiAgentEvent.data(
                "toolCallId", call.call().id(),
                "toolName", call.toolName(),
                "argumentsSummary", summarizeArguments(call.arguments())));
    }

    /** 发出 tool.completed；若能由结果组装出 artifact 则追加 artifact.completed。*/
    private void emitToolCompleted(AiAgentRun run, int turn, PreparedCall call, AiToolResult result,
                                   long durationMs) {
        // Only a summary capped at 500 characters is emitted, never the full result. The truncated
        // flag comes from the tool result.
        run.getSink().emit("tool.completed", turn, AiAgentEvent.data(
                "toolCallId", call.call().id(),
                "toolName", call.toolName(),
                "argumentsSummary", summarizeArguments(call.arguments()),
                "durationMs", durationMs,
                "resultSummary", AiToolSanitizer.sanitizeText(result.summary(), 500),
                "truncated", result.truncated()));
        // An artifact event follows only when the assembler can build one for this tool's result.
        AiAgentArtifactAssembler.assemble(call.toolName(), result).ifPresent(artifact ->
                run.getSink().emit("artifact.completed", turn, AiAgentEvent.data(
                        "toolCallId", call.call().id(),
                        "toolName", call.toolName(),
                        "artifactType", artifact.type(),
                        "artifact", artifact,
                        "truncated", artifact.truncated())));
    }

    /** 发出 tool.failed。*/
    private void emitToolFailed(AiAgentRun run, int turn, com.elravik.dto.agent.AiToolCall call,
                                JsonNode arguments, AiAgentErrorCode code, String message, long durationMs) {
        // Uses the raw call name, so for an unknown tool the event carries whatever name the model
        // sent, which may be null.
        run.getSink().emit("tool.failed", turn, AiAgentEvent.data(
                "toolCallId", call.id(),
                "toolName", call.name(),
                "argumentsSummary", summarizeArguments(arguments),
                "durationMs", durationMs,
                "errorCode", code.code(),
                "errorMessage", message == null || message.isBlank()
                        ? "工具执行失败" : AiToolSanitizer.sanitizeText(message, 500),
                "truncated", false));
    }

    /**
     * Overload for prepared calls that delegates with the underlying tool call.
     */
    private void emitToolFailed(AiAgentRun run, int turn, PreparedCall call,
                                JsonNode arguments, AiAgentErrorCode code, String message, long durationMs) {
        emitToolFailed(run, turn, call.call(), arguments, code, message, durationMs);
    }

    private AiToolContext toolContext(AiAgentRun run) {
        AiAgentRunRequest.AiAgentRunContext ctx = run.getContext();
        // The tool receives the run's cancellation check and absolute deadline, so long-running
        // tools can stop on their own.
        return new AiToolContext(run.getRunId(), run.getConversationId(),
                ctx.dataSourceId(), ctx.databaseName(), ctx.schemaName(), ctx.workbenchTabId(),
                run::isCancelled, run.getDeadlineMillis());
    }

    /** 构建 system 消息：Agent 能力边界 + 当前上下文摘要。*/
    private String buildSystemPrompt(AiAgentRun run) {
        // Only whether a data source is selected is stated, not its id. Each other value is
        // sanitized and capped, and null values are left out.
        AiAgentRunRequest.AiAgentRunContext ctx = run.getContext();
        StringBuilder sb = new StringBuilder(properties.getSystemPrompt());
        sb.append("\n当前上下文：");
        sb.append(ctx.dataSourceId() == null ? "未选择数据源" : "数据源已选择");
        appendContext(sb, "数据库", ctx.databaseName(), MAX_CONTEXT_VALUE_CHARS);
        appendContext(sb, "schema", ctx.schemaName(), MAX_CONTEXT_VALUE_CHARS);
        appendContext(sb, "当前 SQL", ctx.currentSql(), MAX_CONTEXT_SQL_CHARS);
        appendContext(sb, "结果摘要", ctx.resultSummary(), MAX_CONTEXT_VALUE_CHARS);
        appendContext(sb, "错误摘要", ctx.errorSummary(), MAX_CONTEXT_VALUE_CHARS);
        appendContext(sb, "选中对象", ctx.selectedObject(), MAX_CONTEXT_VALUE_CHARS);
        return sb.toString();
    }

    private void appendContext(StringBuilder target, String label, Object value, int maxChars) {
        if (value == null) {
            return;
        }
        String raw;
        try {
            // Strings are used as they are. Other objects are turned into a JSON tree with
            // sensitive fields masked before serialization. If conversion fails, the text falls
            // back to String.valueOf.
            raw = value instanceof String s
                    ? s : objectMapper.writeValueAsString(
                    sanitizeArgumentNode(objectMapper.valueToTree(value), null));
        } catch (Exception e) {
            raw = String.valueOf(value);
        }
        String sanitized = AiToolSanitizer.sanitizeText(
                raw, maxChars);
        if (sanitized != null && !sanitized.isBlank()) {
            target.append("\n- ").append(label).append(": ").append(sanitized);
        }
    }

    /** 解析工具参数 JSON 字符串；非法/空返回空对象，保证循环不中断。*/
    private JsonNode parseArguments(String raw) {
        // Blank, invalid or non-object JSON (for example an array or a number) all become an empty
        // object. Such calls then look identical to the loop detector.
        if (raw == null || raw.isBlank()) {
            return objectMapper.createObjectNode();
        }
        try {
            JsonNode node = objectMapper.readTree(raw);
            return node != null && node.isObject() ? node : objectMapper.createObjectNode();
        } catch (Exception e) {
            return objectMapper.createObjectNode();
        }
    }

    /** 裁剪工具参数摘要，避免全量 SQL / 结果落入事件与历史。*/
    String summarizeArguments(JsonNode arguments) {
        // Each value is sanitized and capped at 120 characters. After an entry pushes the text
        // past 400 characters, ", ..." is appended and the remaining fields are dropped, so the
        // output can exceed 400 characters by up to one entry.
        if (arguments == null || !arguments.isObject() || arguments.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        Iterator<java.util.Map.Entry<String, JsonNode>> fields = arguments.fields();
        while (fields.hasNext()) {
            java.util.Map.Entry<String, JsonNode> entry = fields.next();
            if (!first) {
                sb.append(", ");
            }
            first = false;
            JsonNode safe = sanitizeArgumentNode(entry.getValue(), entry.getKey());
            String value = safe.isTextual() ? safe.asText() : safe.toString();
            value = AiToolSanitizer.sanitizeText(value, 120);
            sb.append(entry.getKey()).append('=').append(value);
            if (sb.length() > 400) {
                sb.append(", ...");
                break;
            }
        }
        return sb.append('}').toString();
    }

    /** 递归脱敏工具参数：敏感字段替换为 ***，文本值截断。 */
    private JsonNode sanitizeArgumentNode(JsonNode value, String fieldName) {
        // The name check comes before the null check, so a sensitive field is masked even when its
        // value is null. Array items inherit the parent field's name.
        if (AiToolSanitizer.isSensitiveName(fieldName)) {
            return objectMapper.getNodeFactory().textNode("***");
        }
        if (value == null || value.isNull()) {
            return objectMapper.getNodeFactory().nullNode();
        }
        if (value.isObject()) {
            ObjectNode copy = objectMapper.createObjectNode();
            value.fields().forEachRemaining(entry -> copy.set(
                    entry.getKey(), sanitizeArgumentNode(entry.getValue(), entry.getKey())));
            return copy;
        }
        if (value.isArray()) {
            ArrayNode copy = objectMapper.createArrayNode();
            value.forEach(item -> copy.add(sanitizeArgumentNode(item, fieldName)));
            return copy;
        }
        if (value.isTextual()) {
            return objectMapper.getNodeFactory().textNode(
                    AiToolSanitizer.sanitizeText(value.asText(), 120));
        }
        // Numbers, booleans and other non-text scalars are copied unchanged.
        return value.deepCopy();
    }

    private AiChatMessage toolMessage(com.elravik.dto.agent.AiToolCall call, AiToolResult result) {
        // The registry renders the result within maxToolResultChars, and that rendered text is
        // what the model sees.
        return AiChatMessage.tool(call.id(), call.name(),
                toolRegistry.renderForModel(result, properties.getMaxToolResultChars()));
    }

    /**
     * 上下文压缩：保留开头的 system 与最近的消息。
     * tool 消息必须挂在同轮 assistant.tool_calls 之后，若保留部分以 tool 消息开头则一并剪除。
     * 返回丢弃的消息数（0 表示未压缩）。
     */
    private int compactIfNeeded(List<AiChatMessage> messages) {
        // Example: a limit of 20 with 25 messages keeps the system message and tries a tail of 19
        // (indices 6 to 24). Leading tool messages in that tail are then removed, so dropped is 5
        // or more.
        int limit = properties.getMaxHistoryMessages();
        if (messages.size() <= limit) {
            return 0;
        }
        // 始终保留 system（位于开头）。
        List<AiChatMessage> head = new ArrayList<>(messages.subList(0, Math.min(1, messages.size())));
        // The tail keeps at least 2 messages, even when the limit is 1 or less.
        int keepTail = Math.max(2, limit - head.size());
        List<AiChatMessage> tail = new ArrayList<>(
            messages.subList(Math.max(head.size(), messages.size() - keepTail), messages.size()));
        // 剔除被截头部的孤立 tool 消息（失去了其 tool_calls 发起者）。
        while (!tail.isEmpty() && "tool".equals(tail.get(0).role())) {
            tail.remove(0);
        }
        // If the whole tail was removed as orphan tool messages, dropped can still be positive,
        // and only the system message remains.
        int dropped = messages.size() - head.size() - tail.size();
        if (dropped <= 0) {
            return 0;
        }
        messages.clear();
        messages.addAll(head);
        messages.addAll(tail);
        return dropped;
    }

    private AiAgentErrorCode mapToolErrorCode(String toolErrorCode) {
        if (toolErrorCode == null) {
            return AiAgentErrorCode.TOOL_EXECUTION_FAILED;
        }
        return switch (toolErrorCode) {
            case "TOOL_NOT_FOUND" -> AiAgentErrorCode.TOOL_NOT_FOUND;
            // Both a tool-level argument error and a generic invalid-request code count as invalid
            // arguments.
            case "TOOL_ARGUMENT_INVALID", "INVALID_REQUEST" -> AiAgentErrorCode.TOOL_ARGUMENT_INVALID;
            case "RUN_CANCELLED" -> AiAgentErrorCode.RUN_CANCELLED;
            case "TOOL_TIMEOUT" -> AiAgentErrorCode.TOOL_TIMEOUT;
            default -> AiAgentErrorCode.TOOL_EXECUTION_FAILED;
        };
    }

    /** 根据泛化 Provider 异常消息归类：鉴权/限流/超时/上下文超限。*/
    AiAgentErrorCode classifyProviderError(Throwable error) {
        // Checks run in order and the first match wins. For example, a message containing "429"
        // and "timeout" is classified as a rate limit.
        String text = collectMessages(error).toLowerCase();
        if (text.contains("401") || text.contains("403") || text.contains("unauthorized")
                || text.contains("api key") || text.contains("apikey") || text.contains("invalid_api_key")) {
            return AiAgentErrorCode.PROVIDER_AUTH;
        }
        if (text.contains("429") || text.contains("rate limit") || text.contains("too many requests")
                || text.contains("quota")) {
            return AiAgentErrorCode.PROVIDER_RATE_LIMIT;
        }
        // Plain substring checks: "connect" also matches text such as "connection reset", which is
        // then reported as a provider timeout.
        if (text.contains("timeout") || text.contains("timed out") || text.contains("connect")
                || text.contains("unreachable")) {
            return AiAgentErrorCode.PROVIDER_TIMEOUT;
        }
        if (text.contains("context length") || text.contains("context_length")
                || text.contains("maximum context") || text.contains("too many tokens")) {
            return AiAgentErrorCode.CONTEXT_LENGTH;
        }
        if (error instanceof BusinessException) {
            return AiAgentErrorCode.INTERNAL_ERROR;
        }
        return AiAgentErrorCode.INTERNAL_ERROR;
    }

    private static String collectMessages(Throwable error) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        Throwable current = error;
        // At most 5 throwables are read. A throwable that is its own cause ends the walk, so
        // self-referencing chains do not loop.
        while (current != null && depth++ < 5) {
            sb.append(current.getClass().getSimpleName()).append(' ');
            if (current.getMessage() != null) {
                sb.append(current.getMessage()).append(' ');
            }
            current = current.getCause() == current ? null : current.getCause();
        }
        return sb.toString();
    }

    private static void requireBoundedInput(String label, String value, int maxChars) {
        // Null passes. Only non-null values longer than the limit are rejected.
        if (value != null && value.length() > maxChars) {
            throw new BusinessException(label + "过长，请精简到 " + maxChars + " 字符以内");
        }
    }

    private ConversationState acquireConversation(ConversationKey key) {
        long now = clock.millis();
        evictConversationStates(now);
        // compute creates or retains the state atomically. Eviction removes only idle states and
        // rechecks inside computeIfPresent, so a state cannot be evicted between lookup and
        // retain.
        ConversationState state = conversationStates.compute(key, (ignored, existing) -> {
            ConversationState selected = existing == null ? new ConversationState(now) : existing;
            selected.retain(now);
            return selected;
        });
        // Evicting again after insertion applies the size cap to the new entry count.
        evictConversationStates(now);
        return state;
    }

    /** 以短轮询等待公平锁，避免排队请求脱离 run 的 deadline/cancel。*/
    private boolean lockConversation(AiAgentRun run, ConversationState conversation) {
        // Waits in slices of at most 50 ms so a cancel or deadline is noticed while queued. For
        // example, with 20 ms left the slice is 20 ms. The fair lock serves waiting runs in
        // arrival order.
        while (true) {
            if (checkCancelled(run, 0) || checkTimeout(run, 0)) {
                return false;
            }
            long waitMillis = Math.min(50L, Math.max(1L, run.remainingMillis(clock.millis())));
            try {
                if (conversation.lock.tryLock(waitMillis, TimeUnit.MILLISECONDS)) {
                    return true;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Cancellation or timeout is reported in preference to the interrupt. In every
                // case this method has emitted a terminal event before returning false.
                if (!checkCancelled(run, 0) && !checkTimeout(run, 0)) {
                    fail(run, AiAgentErrorCode.INTERNAL_ERROR, "等待会话执行权时被中断", 0);
                }
                return false;
            }
        }
    }

    private void releaseConversation(ConversationKey key, ConversationState state) {
        long now = clock.millis();
        // The release also refreshes the access time, so the TTL counts from the last run's end
        // rather than its start.
        state.release(now);
        evictConversationStates(now);
    }

    private void evictConversationStates(long now) {
        // TTL pass: each candidate is rechecked inside computeIfPresent so a state retained in the
        // meantime is kept.
        conversationStates.forEach((key, state) -> {
            if (state.isIdle() && now - state.lastAccessMillis() >= CONVERSATION_STATE_TTL_MS) {
                conversationStates.computeIfPresent(key, (ignored, current) -> current == state
                        && current.isIdle()
                        && now - current.lastAccessMillis() >= CONVERSATION_STATE_TTL_MS ? null : current);
            }
        });
        // Size pass: removes the least recently accessed idle state until the map fits. It stops
        // when no state is idle, or when the chosen one was retained before removal.
        while (conversationStates.size() > MAX_CONVERSATION_STATES) {
            Map.Entry<ConversationKey, ConversationState> oldest = null;
            for (Map.Entry<ConversationKey, ConversationState> entry : conversationStates.entrySet()) {
                if (!entry.getValue().isIdle()) {
                    continue;
                }
                if (oldest == null || entry.getValue().lastAccessMillis()
                        < oldest.getValue().lastAccessMillis()) {
                    oldest = entry;
                }
            }
            if (oldest == null) {
                return;
            }
            ConversationState candidate = oldest.getValue();
            if (conversationStates.computeIfPresent(oldest.getKey(), (ignored, current) ->
                    current == candidate && current.isIdle() ? null : current) != null) {
                return;
            }
        }
    }

    private static String boundedHistoryContent(String value) {
        // Example: 15,000 characters become the first 12,000 plus a trim marker. Null and shorter
        // values are returned unchanged.
        if (value == null || value.length() <= MAX_HISTORY_CONTENT_CHARS) {
            return value;
        }
        return value.substring(0, MAX_HISTORY_CONTENT_CHARS) + "...[已裁剪]";
    }

    /**
     * Scope is part of the key, so the same conversation id under another data source, database or
     * schema has separate history and a separate lock.
     */
    private record ConversationKey(
            String conversationId, Long dataSourceId, String databaseName, String schemaName) {
        private static ConversationKey from(AiAgentRun run) {
            AiAgentRunRequest.AiAgentRunContext context = run.getContext();
            return new ConversationKey(
                    run.getConversationId(), context.dataSourceId(),
                    normalized(context.databaseName()), normalized(context.schemaName()));
        }

        private static String normalized(String value) {
            // Blank and null names map to the same scope. Other names are trimmed.
            return value == null || value.isBlank() ? null : value.trim();
        }
    }

    private record HistoryPair(String user, String assistant) {}

    /** 同一作用域会话独占执行权，并只在整轮 completed 后提交历史。*/
    private static final class ConversationState {
        /**
         * Fair so queued runs of one conversation execute in order. The history deque is touched
         * only while this lock is held.
         */
        private final ReentrantLock lock = new ReentrantLock(true);
        private final Deque<HistoryPair> history = new ArrayDeque<>();
        /**
         * Number of runs currently holding this state. Zero makes it eligible for eviction.
         */
        private final AtomicInteger references = new AtomicInteger();
        private volatile long lastAccessMillis;

        private ConversationState(long now) {
            this.lastAccessMillis = now;
        }

        private void retain(long now) {
            references.incrementAndGet();
            lastAccessMillis = now;
        }

        private void release(long now) {
            lastAccessMillis = now;
            references.decrementAndGet();
        }

        private boolean isIdle() {
            return references.get() == 0;
        }

        private long lastAccessMillis() {
            return lastAccessMillis;
        }

        private List<AiChatMessage> snapshot(int maxMessages) {
            // Example: maxMessages 18 gives 9 pairs, and with 12 stored pairs the first 3 are
            // skipped. A maxMessages of 1 or less still allows one pair.
            int maxPairs = Math.max(1, maxMessages / 2);
            int skip = Math.max(0, history.size() - maxPairs);
            List<AiChatMessage> messages = new ArrayList<>(Math.min(history.size(), maxPairs) * 2);
            int index = 0;
            for (HistoryPair pair : history) {
                if (index++ < skip) {
                    continue;
                }
                messages.add(AiChatMessage.user(pair.user()));
                messages.add(AiChatMessage.assistant(pair.assistant()));
            }
            return messages;
        }

        private void commit(String user, String assistant, int maxMessages, long now) {
            // Uses the same pair limit as snapshot, and the oldest pairs are dropped first. Both
            // texts are capped before they are stored.
            int maxPairs = Math.max(1, maxMessages / 2);
            history.addLast(new HistoryPair(
                    boundedHistoryContent(user), boundedHistoryContent(assistant)));
            while (history.size() > maxPairs) {
                history.removeFirst();
            }
            lastAccessMillis = now;
        }
    }
}
