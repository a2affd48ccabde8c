package com.elravik.vector.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 向量库 REST 轻控制台请求：首行为 "METHOD /path"，其余为请求体；或仅写 collection 名称。
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VectorQueryRequest extends VectorBaseRequest {

    /** 控制台输入 */
    private String query;
}
