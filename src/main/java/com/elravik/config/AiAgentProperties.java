/*
 * Binds settings under the ai.agent prefix through Spring Boot, with Lombok @Data supplying
 * setters and the remaining getters. The explicit getters replace the generated ones and clamp the
 * stored value to a floor or a range. Callers reading through these getters see bounded numbers
 * even when the configuration is out of range. The fields themselves keep whatever was bound.
 * resolveMaxTurns applies the same turn bounds to a per-request value and lets it only lower the
 * configured default.
 */
package com.elravik.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "ai.agent")
public class AiAgentProperties {

    /**
     * Turn bounds shared by getMaxTurns and resolveMaxTurns.
     */
    public static final int MIN_MAX_TURNS = 5;
    public static final int MAX_MAX_TURNS = 30;

    /** 对话式 Agent 总开关 */
    private boolean toolsEnabled = true;
    /** 单次对话的默认最大思考轮数 */
    private int maxTurns = 12;
    /** 单次 run 总超时(ms) */
    private long runTimeoutMs = 300_000;
    /** 单个工具调用超时(ms) */
    private long toolTimeoutMs = 30_000;
    /** 同一轮内并行等待的工具数上限 */
    private int maxParallelTools = 4;
    /** 单轮最多处理的工具调用数 */
    private int maxToolCallsPerTurn = 8;
    /** 单个工具结果注入上限(字符) */
    private int maxToolResultChars = 12000;
    /** 视为模型打转的重复工具调用次数 */
    private int toolLoopThreshold = 3;
    /** 答案补拉+重答次数上限 */
    private int answerRepairCount = 2;
    /** 同时运行的对话上限 */
    private int maxConcurrentRuns = 8;
    /** 最大允许的提示长度(字符) */
    private int maxPromptChars = 8000;
    /** 注入模型的历史消息数上限 */
    private int maxHistoryMessages = 40;
    /** Agent system prompt */
    private String systemPrompt = "你是 Magic-DB-AI 的数据库助手，只能通过提供的只读工具了解数据库。\n"
            + "规则：\n"
            + "1. 需要表结构、数据或执行计划时必须调用工具，不要凭猜测回答。\n"
            + "2. 工具全部只读，不要尝试写入、建表或修改数据；用户要求写操作时给出 SQL 并提示由用户自行执行。\n"
            + "3. 数据源、数据库和 schema 由工作台决定，不要在工具参数里指定。\n"
            + "4. 工具返回失败时读取 errorMessage 调整参数重试，不要重复同样的调用。\n"
            + "5. 最终回答使用中文，先给结论再给依据，SQL 用 ```sql 代码块包裹。\n";

    public int getMaxTurns() {
        // Example: 50 becomes 30, 2 becomes 5, and 12 stays 12.
        return Math.min(MAX_MAX_TURNS, Math.max(MIN_MAX_TURNS, maxTurns));
    }

    public long getRunTimeoutMs() {
        return Math.max(1000, runTimeoutMs);
    }

    public long getToolTimeoutMs() {
        return Math.max(500, toolTimeoutMs);
    }

    public int getMaxParallelTools() {
        // Clamped to [1, 16]. AiAgentExecutorConfig multiplies this by getMaxConcurrentRuns to
        // size the tool pool.
        return Math.min(16, Math.max(1, maxParallelTools));
    }

    public int getMaxToolCallsPerTurn() {
        return Math.min(32, Math.max(1, maxToolCallsPerTurn));
    }

    public int getMaxToolResultChars() {
        return Math.max(500, maxToolResultChars);
    }

    public int getToolLoopThreshold() {
        return Math.max(2, toolLoopThreshold);
    }

    public int getAnswerRepairCount() {
        return Math.max(0, answerRepairCount);
    }

    public int getMaxConcurrentRuns() {
        // The floor of 1 keeps pool sizes positive, since ThreadPoolExecutor throws
        // IllegalArgumentException for a maximum size of 0.
        return Math.max(1, maxConcurrentRuns);
    }

    public int getMaxPromptChars() {
        return Math.max(200, maxPromptChars);
    }

    public int getMaxHistoryMessages() {
        return Math.max(8, maxHistoryMessages);
    }

    /**
     * 单次对话的轮数上限:未指定时用默认值;指定时压在
     * [MIN_MAX_TURNS, MAX_MAX_TURNS] 区间内,且不超过默认值。
     */
    public int resolveMaxTurns(Integer requested) {
        if (requested == null) {
            return getMaxTurns();
        }
        // requested is unboxed only after the null check. Example with default 12: a request of 3
        // clamps to 5; a request of 20 stays 20 and then min(20, 12) gives 12.
        int bounded = Math.min(MAX_MAX_TURNS, Math.max(MIN_MAX_TURNS, requested));
        return Math.min(bounded, getMaxTurns());
    }
}
