/*
 * Lombok @Data bean pairing a sampled field name with its type.
 */
package com.elravik.vo.mongo;

import lombok.Data;

@Data
public class SampleFieldVO {

    private String name;

    private String type;
}
