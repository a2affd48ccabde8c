package com.elravik.dto.redis;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

/**
 * Redis SCAN 分页请求
 */
@Data
public class RedisKeyScanRequest {

    @NotNull(message = "数据源ID不能为空")
    private Long dataSourceId;

    /**
     * 目标逻辑库
     */
    private Integer db = 0;

    /**
     * MATCH 模式，例如 user:*
     */
    private String pattern;

    /**
     * 上一页返回的游标，首页为 0
     */
    private Long cursor = 0L;

    /**
     * 每步 COUNT 提示
     */
    private Long count = 100L;
}
