package com.elravik.dto.redis;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

/**
 * Redis Key 原地更新请求
 */
@Data
public class RedisKeyUpdateRequest {

    @NotNull(message = "数据源ID不能为空")
    private Long dataSourceId;

    /**
     * 目标逻辑库
     */
    private Integer db = 0;

    @NotBlank(message = "Key不能为空")
    private String key;

    /**
     * string / hash / list / set / zset
     */
    private String type;

    /**
     * 新值（任意 JSON：字符串、对象、数组）
     */
    private Object value;

    /**
     * 新 TTL（秒）；为空时保留原 TTL
     */
    private Long ttl;
}
