package com.elravik.dto.agent;

import java.util.List;

/**
 * 发送给模型供应商的稳定聊天请求。
 *
 * @param messages 有序消息列表
 * @param tools 可见只读工具列表；为空表示纯文本请求
 * @param toolChoice 工具选择策略
 * @param provider 模型供应商
 * @param maxTokens 最大输出 token
 * @param temperature 采样温度
 */
public record AiChatRequest(
        List<AiChatMessage> messages,
        List<AiToolDefinition> tools,
        String toolChoice,
        String provider,
        Integer maxTokens,
        Double temperature
) {

    /** 由供应商决定工具选择。 */
    public static final String TOOL_CHOICE_AUTO = "auto";

    /** 禁止工具调用。 */
    public static final String TOOL_CHOICE_NONE = "none";

    /**
     * 判断请求是否包含工具。
     *
     * @return true 表示存在工具定义
     */
    public boolean hasTools() {
        return tools != null && !tools.isEmpty();
    }

    /**
     * 创建普通文本请求。
     *
     * @param messages 消息列表
     * @param provider 供应商
     * @return 聊天请求
     */
    public static AiChatRequest of(List<AiChatMessage> messages, String provider) {
        return new AiChatRequest(messages, null, null, provider, null, null);
    }
}
