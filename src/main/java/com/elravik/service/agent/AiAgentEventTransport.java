package com.elravik.service.agent;

import com.elravik.dto.agent.AiAgentEvent;

/**
 * 事件出口传输接口，把"运行时引擎"与"如何把事件送到端侧"解耦。
 * <p>
 * SSE 是其中一种实现，引擎本身不感知传输方式。</p>
 */
public interface AiAgentEventTransport {

    /** 下发一条已补齐公共字段的标准事件。 */
    void send(AiAgentEvent event);

    /** 关闭出口，释放长连接资源。 */
    void complete();
}
