package com.elravik.dto.agent;

import java.util.Map;

/**
 * 发送给模型供应商的结构化工具定义。
 *
 * @param name 工具名称
 * @param description 工具说明
 * @param inputSchema JSON Schema 对象
 * @param readOnly 是否只读
 * @param parallelSafe 是否允许同批只读调用并发执行
 * @param defaultTimeoutMs 默认超时
 * @param maxResultChars 默认结果字符上限
 */
public record AiToolDefinition(
        String name,
        String description,
        Map<String, Object> inputSchema,
        boolean readOnly,
        boolean parallelSafe,
        long defaultTimeoutMs,
        int maxResultChars
) {

    /** 工具默认单次执行超时时间。 */
    public static final long DEFAULT_TIMEOUT_MS = 30000L;

    /** 工具默认结果最大字符数。 */
    public static final int DEFAULT_MAX_RESULT_CHARS = 12000;

    /**
     * 创建只读工具定义。
     *
     * @param name 工具名称
     * @param description 工具说明
     * @param inputSchema 参数 schema
     * @param parallelSafe 是否允许并发
     * @return 标准只读工具定义
     */
    public static AiToolDefinition readOnly(String name,
                                            String description,
                                            Map<String, Object> inputSchema,
                                            boolean parallelSafe) {
        return new AiToolDefinition(
                name,
                description,
                inputSchema,
                true,
                parallelSafe,
                DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RESULT_CHARS
        );
    }
}
