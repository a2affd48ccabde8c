/*
 * Plain data holder for a vector collection, constructible empty or with both fields.
 */
package com.elravik.vector.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 向量库 collection 视图：名称与向量维度（未知时为 null）。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VectorCollectionVO {

    private String name;

    private Integer dimension;
}
