/*
 * Lombok @Data bean for one page of scanned keys with its cursor and finished flag.
 */
package com.elravik.vo.redis;

import java.util.List;

import lombok.Data;

@Data
public class RedisKeyScanResultVO {

    private List<RedisKeyInfoVO> keys;

    /** 下一页游标，0 表示扫描结束 */
    private Long cursor;

    private Boolean finished;
}
