/*
 * Lombok @Data bean for a collection's name, its indexes and sampled fields.
 */
package com.elravik.vo.mongo;

import java.util.List;

import lombok.Data;

@Data
public class CollectionInfoVO {

    private String collectionName;

    private List<CollectionIndexVO> indexes;

    /** 取第一条文档推断出的字段与类型 */
    private List<SampleFieldVO> sampleFields;
}
