package com.elravik.dto.agent;

/**
 * 模型返回的一次工具调用请求。
 *
 * @param id 供应商工具调用 ID
 * @param name 工具名称
 * @param arguments JSON 参数字符串
 */
public record AiToolCall(
        String id,
        String name,
        String arguments
) {
}
