package com.elravik.dto.agent;

import java.util.List;

/**
 * 与供应商无关的聊天消息。
 *
 * @param id 消息 ID（可为空）
 * @param role system / user / assistant / tool
 * @param content 文本内容，可为空
 * @param name tool 消息对应的工具名
 * @param toolCallId tool 消息对应的工具调用 ID
 * @param toolCalls assistant 发起的工具调用
 */
public record AiChatMessage(
        String id,
        String role,
        String content,
        String name,
        String toolCallId,
        List<AiToolCall> toolCalls
) {

    public boolean hasToolCalls() {
        return toolCalls != null && !toolCalls.isEmpty();
    }

    public boolean hasContent() {
        return content != null && !content.isBlank();
    }

    public static AiChatMessage system(String content) {
        return new AiChatMessage(null, "system", content, null, null, null);
    }

    public static AiChatMessage user(String content) {
        return new AiChatMessage(null, "user", content, null, null, null);
    }

    public static AiChatMessage assistant(String content) {
        return new AiChatMessage(null, "assistant", content, null, null, null);
    }

    public static AiChatMessage assistantToolCalls(String content, List<AiToolCall> toolCalls) {
        return new AiChatMessage(null, "assistant", content, null, null, toolCalls);
    }

    public static AiChatMessage tool(String toolCallId, String name, String content) {
        return new AiChatMessage(null, "tool", content, name, toolCallId, null);
    }
}
