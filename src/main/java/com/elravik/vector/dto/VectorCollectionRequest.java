package com.elravik.vector.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 向量库 collection 请求：数据源 ID + collection 名称。
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VectorCollectionRequest extends VectorBaseRequest {

    /** collection 名称 */
    @NotBlank(message = "collection不能为空")
    private String collection;
}
