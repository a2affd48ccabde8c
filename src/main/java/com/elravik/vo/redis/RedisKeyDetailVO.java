/*
 * Lombok @Data bean for a key's type, TTL and untyped value.
 */
package com.elravik.vo.redis;

import lombok.Data;

@Data
public class RedisKeyDetailVO {

    private String key;

    private String type;

    private Long ttl;

    private Object value;
}
