/*
 * Lombok @Data bean for a key's name, type and TTL, without its value.
 */
package com.elravik.vo.redis;

import lombok.Data;

@Data
public class RedisKeyInfoVO {

    private String key;

    private String type;

    private Long ttl;
}
