/*
 * Lombok @Data bean pairing a Redis database index with its name.
 */
package com.elravik.vo.redis;

import lombok.Data;

@Data
public class RedisDbInfoVO {

    private Integer index;

    private String name;
}
