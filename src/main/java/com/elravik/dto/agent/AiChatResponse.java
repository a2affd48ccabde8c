package com.elravik.dto.agent;

import com.elravik.vo.TokenUsageVO;

/**
 * 模型供应商返回的稳定聊天响应。
 *
 * @param message assistant 消息
 * @param usage token 用量
 * @param finishReason 供应商原始完成原因
 * @param provider 供应商
 * @param model 实际模型
 */
public record AiChatResponse(
        AiChatMessage message,
        TokenUsageVO usage,
        String finishReason,
        String provider,
        String model
) {

    /** 表示模型请求工具调用。 */
    public static final String FINISH_TOOL_CALLS = "tool_calls";

    /**
     * 判断响应是否包含工具调用批次。
     *
     * @return true 表示工具调用模式
     */
    public boolean hasToolCalls() {
        return message != null && message.hasToolCalls();
    }

    /**
     * 判断响应是否包含最终文本。
     *
     * @return true 表示存在内容
     */
    public boolean hasContent() {
        return message != null && message.hasContent();
    }

    /**
     * 判断响应是否为空。
     *
     * @return true 表示既无工具调用也无文本
     */
    public boolean isEmpty() {
        return !hasToolCalls() && !hasContent();
    }
}
