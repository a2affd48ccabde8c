package com.elravik.vector.dto;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * 向量库请求基类：携带数据源 ID。
 */
@Data
public class VectorBaseRequest {

    /** 已保存的数据源 ID */
    @NotNull(message = "ID不能为空")
    private Long dataSourceId;
}
