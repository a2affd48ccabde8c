package com.elravik.dto.agent;

/**
 * AI Agent 稳定错误码。
 *
 * <p>错误码只描述系统契约，不返回供应商私有错误原文。</p>
 */
public enum AiAgentErrorCode {

    /** 请求参数或快照不合法。 */
    INVALID_REQUEST,

    /** 当前供应商密钥或上游认证失败。 */
    PROVIDER_AUTH,

    /** 当前供应商被限流。 */
    PROVIDER_RATE_LIMIT,

    /** 当前供应商请求超时。 */
    PROVIDER_TIMEOUT,

    /** 上下文超过模型和策略允许范围。 */
    CONTEXT_LENGTH,

    /** 当前工具集合内不存在模型请求的工具。 */
    TOOL_NOT_FOUND,

    /** 工具参数不合法。 */
    TOOL_ARGUMENT_INVALID,

    /** 工具执行超过单工具超时。 */
    TOOL_TIMEOUT,

    /** 工具执行失败。 */
    TOOL_EXECUTION_FAILED,

    /** 同一只读工具和参数在一次运行内反复调用。 */
    TOOL_LOOP_DETECTED,

    /** 超过运行最大轮次。 */
    MAX_TURNS_EXCEEDED,

    /** 整次运行超过超时时间。 */
    RUN_TIMEOUT,

    /** 运行已被取消。 */
    RUN_CANCELLED,

    /** 未分类的服务端错误。 */
    INTERNAL_ERROR;

    /**
     * 返回持久化和 SSE 使用的错误码字符串。
     *
     * @return 枚举名称
     */
    public String code() {
        return name();
    }
}
