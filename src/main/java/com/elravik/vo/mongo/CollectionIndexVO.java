/*
 * Lombok @Data bean for one index: name, key map and unique flag.
 */
package com.elravik.vo.mongo;

import java.util.Map;

import lombok.Data;

@Data
public class CollectionIndexVO {

    private String name;

    private Map<String, String> keys;

    private Boolean unique;
}
