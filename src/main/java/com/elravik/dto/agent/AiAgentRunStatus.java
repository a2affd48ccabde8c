package com.elravik.dto.agent;

/**
 * AI Agent 运行状态。
 */
public enum AiAgentRunStatus {

    /** 已创建但尚未进入执行循环。 */
    CREATED,

    /** 执行循环已开始。 */
    RUNNING,

    /** 等待模型响应。 */
    WAITING_MODEL,

    /** 等待本地只读工具执行完成。 */
    RUNNING_TOOLS,

    /** 正在取消并回收执行权。 */
    CANCELLING,

    /** 正常完成。 */
    COMPLETED,

    /** 执行失败。 */
    FAILED,

    /** 已取消。 */
    CANCELLED;

    /**
     * 判断当前状态是否为终态。
     *
     * @return true 表示不可继续自动推进
     */
    public boolean isTerminal() {
        return this == COMPLETED || this == FAILED || this == CANCELLED;
    }
}
