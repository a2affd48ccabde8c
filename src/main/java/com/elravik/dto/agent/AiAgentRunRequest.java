package com.elravik.dto.agent;

/**
 * 创建 Agent run 的请求。
 *
 * @param conversationId 会话 ID（可空，空则新建）
 * @param prompt 用户问题
 * @param provider 模型供应商（可空）
 * @param maxTurns 最大轮数（可空）
 * @param context 工作台上下文
 */
public record AiAgentRunRequest(
        String conversationId,
        String prompt,
        String provider,
        Integer maxTurns,
        AiAgentRunContext context
) {

    public String trimmedPrompt() {
        return prompt == null ? null : prompt.trim();
    }

    public AiAgentRunContext contextOrEmpty() {
        return context == null ? AiAgentRunContext.empty() : context;
    }

    /**
     * 工作台上下文：数据源/库/schema 仅由此处传入工具。
     */
    public record AiAgentRunContext(
            Long dataSourceId,
            String databaseName,
            String schemaName,
            String workbenchTabId,
            String currentSql,
            Object resultSummary,
            Object errorSummary,
            Object selectedObject
    ) {

        public static AiAgentRunContext empty() {
            return new AiAgentRunContext(null, null, null, null, null, null, null, null);
        }

        public AiAgentRunContext snapshot() {
            return new AiAgentRunContext(dataSourceId, databaseName, schemaName, workbenchTabId,
                    currentSql, resultSummary, errorSummary, selectedObject);
        }
    }
}
