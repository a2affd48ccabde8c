/*
 * Exposes HTTP endpoints that start an agent run streamed as server-sent events, cancel a run by
 * id, and report configured limits, event names and tool names. createRun wraps a new emitter in a
 * transport, hands that transport to the runtime service, and then registers emitter callbacks
 * that cancel the run. If start throws, a single run.failed event is sent and the stream is
 * closed. The POST cancel route and the DELETE route share one implementation.
 */
package com.elravik.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.common.Result;
import com.elravik.config.AiAgentProperties;
import com.elravik.dto.agent.AiAgentErrorCode;
import com.elravik.dto.agent.AiAgentEvent;
import com.elravik.dto.agent.AiAgentEventType;
import com.elravik.dto.agent.AiAgentRunRequest;
import com.elravik.dto.agent.AiAgentRunStatus;
import com.elravik.dto.agent.AiToolDefinition;
import com.elravik.service.agent.AiAgentRun;
import com.elravik.service.agent.AiAgentRuntimeService;
import com.elravik.service.agent.SseAgentEventTransport;
import com.elravik.service.tool.AiToolRegistry;

import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * AI Agent 流式运行入口：POST /api/ai/agent/runs 通过 SSE 推送事件。
 */
@Slf4j
@RestController
@RequestMapping("/api/ai/agent")
@RequiredArgsConstructor
public class AiAgentController {

    private final AiAgentRuntimeService runtimeService;
    private final AiAgentProperties properties;
    private final AiToolRegistry toolRegistry;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /** 启动一次 agent run，响应为 SSE 事件流。 */
    @PostMapping(value = "/runs", produces = MediaType.TEXT_EVENT_STREAM_VALUE + ";charset=UTF-8")
    public SseEmitter createRun(@RequestBody AiAgentRunRequest request, HttpServletResponse response) {
        // The content type and encoding are also set on the raw servlet response, so event text is
        // written as UTF-8 and not the container default.
        response.setContentType(MediaType.TEXT_EVENT_STREAM_VALUE + ";charset=UTF-8");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        // The emitter timeout is the run timeout plus 30 seconds. For example, a 120000 ms run
        // gives 150000 ms, so the stream does not expire before the configured run limit.
        SseEmitter emitter = new SseEmitter(properties.getRunTimeoutMs() + 30_000L);
        SseAgentEventTransport transport = new SseAgentEventTransport(emitter, objectMapper);
        try {
            // Callbacks are registered only after start returns a run. If start throws, no cancel
            // hooks exist, and the catch blocks close the stream themselves.
            AiAgentRun run = runtimeService.start(request, transport);
            // 客户端断开/关闭/超时时请求取消
            emitter.onCompletion(() -> runtimeService.cancel(run.getRunId()));
            // Completion fires on normal completion too, so cancel is also called for runs that
            // already finished. Its boolean result is ignored here.
            emitter.onTimeout(() -> runtimeService.cancel(run.getRunId()));
            emitter.onError(ex -> runtimeService.cancel(run.getRunId()));
        } catch (BusinessException be) {
            // 启动被拒时只发一条 run.failed 后关闭
            emitRejection(transport, be.getMessage());
        } catch (Exception e) {
            log.error("Agent run 创建失败: {}", e.getMessage(), e);
            emitRejection(transport, "AI 助手启动失败");
        }
        // The emitter is returned in every case. On a rejected start it has already sent its one
        // event and been completed.
        return emitter;
    }

    /** 显式取消运行。 */
    @PostMapping("/runs/{runId}/cancel")
    public Result<Map<String, Object>> cancelRun(@PathVariable String runId) {
        // A false result is reported as NOT_RUNNING inside a success response, not as an error.
        boolean accepted = runtimeService.cancel(runId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("runId", runId);
        data.put("accepted", accepted);
        data.put("status", accepted ? AiAgentRunStatus.CANCELLING.name() : "NOT_RUNNING");
        return Result.success(data);
    }

    /** DELETE 形式的取消别名（语义同 /cancel）。 */
    @DeleteMapping("/runs/{runId}")
    public Result<Map<String, Object>> cancelRunByDelete(@PathVariable String runId) {
        return cancelRun(runId);
    }

    /** 能力探测：允许的事件/工具/限制。 */
    @GetMapping("/capabilities")
    public Result<Map<String, Object>> capabilities() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("toolsEnabled", properties.isToolsEnabled());
        data.put("maxTurns", properties.getMaxTurns());
        data.put("runTimeoutMs", properties.getRunTimeoutMs());
        data.put("toolTimeoutMs", properties.getToolTimeoutMs());
        data.put("events", AiAgentEventType.ALL_EVENTS);
        data.put("terminalEvents", AiAgentEventType.TERMINAL_EVENTS);
        // Tool names are listed only when tools are enabled. Otherwise an empty list is returned,
        // even if the registry holds definitions.
        data.put("tools", properties.isToolsEnabled() ? toolRegistry.definitions().stream()
                .map(AiToolDefinition::name).toList() : List.of());
        return Result.success(data);
    }

    /**
     * Builds a standalone event with sequence 1, type run.failed and the current time. Both
     * rejection paths use the INVALID_REQUEST error code. A null or blank message falls back to
     * the default text.
     */
    private void emitRejection(SseAgentEventTransport transport, String message) {
        transport.send(new AiAgentEvent(1L, "run.failed", null, null, 0, System.currentTimeMillis(),
                AiAgentEvent.data("status", AiAgentRunStatus.FAILED.name(),
                        "errorCode", AiAgentErrorCode.INVALID_REQUEST.code(),
                        "errorMessage", message != null && !message.isBlank() ? message : "请求不合法")));
        // Completing the transport ends the SSE response right after the single failure event.
        transport.complete();
    }
}
