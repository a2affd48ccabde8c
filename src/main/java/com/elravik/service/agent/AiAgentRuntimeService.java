package com.elravik.service.agent;

import com.elravik.dto.agent.AiAgentRunRequest;

/**
 * Agent Run 服务契约。
 * <p>
 * 对外提供两种触发方式：
 * <ul>
 *   <li>{@link #start}：异步触发；</li>
 *   <li>{@link #execute}：同步执行。</li>
 * </ul></p>
 */
public interface AiAgentRuntimeService {

    /**
     * 异步触发一次 Agent Run。
     *
     * @param request  结构化 run 请求
     * @param transport 事件出口
     * @return 已创建的 {@link AiAgentRun}
     */
    AiAgentRun start(AiAgentRunRequest request, AiAgentEventTransport transport);

    /**
     * 同步执行一次 Agent Run。
     *
     * @param request  结构化 run 请求
     * @param transport 事件出口
     * @return 本次 run 的句柄
     */
    AiAgentRun execute(AiAgentRunRequest request, AiAgentEventTransport transport);

    /**
     * 取消一次 run。
     *
     * @param runId run 标识
     * @return 已触发取消返回 true，否则返回 false
     */
    boolean cancel(String runId);
}
