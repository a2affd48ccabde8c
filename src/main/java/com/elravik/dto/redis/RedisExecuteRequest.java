package com.elravik.dto.redis;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

/**
 * Redis 命令执行请求
 */
@Data
public class RedisExecuteRequest {

    @NotNull(message = "数据源ID不能为空")
    private Long dataSourceId;

    /**
     * 目标逻辑库
     */
    private Integer db = 0;

    /**
     * Redis 命令，例如：GET key / HGETALL user / SCAN 0 MATCH * COUNT 100
     */
    @NotBlank(message = "命令不能为空")
    private String command;
}
