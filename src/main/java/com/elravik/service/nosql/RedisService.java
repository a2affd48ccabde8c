/*
 * Contract for a Redis data source: list its logical databases, scan keys, read or update a single
 * key, and execute raw requests, all through request DTOs. updateKey returns the same
 * RedisKeyDetailVO type as getKeyDetail. testConnection accepts a stored data-source id or an
 * unsaved DTO, so a connection can be checked before it is saved.
 */
package com.elravik.service.nosql;

import com.elravik.dto.DataSourceDTO;
import com.elravik.dto.redis.RedisExecuteRequest;
import com.elravik.dto.redis.RedisKeyDetailRequest;
import com.elravik.dto.redis.RedisKeyScanRequest;
import com.elravik.dto.redis.RedisKeyUpdateRequest;
import com.elravik.vo.NoSqlResultVO;
import com.elravik.vo.redis.RedisDbInfoVO;
import com.elravik.vo.redis.RedisKeyDetailVO;
import com.elravik.vo.redis.RedisKeyScanResultVO;

import java.util.List;

public interface RedisService {

    List<RedisDbInfoVO> getDatabases(Long dataSourceId);

    RedisKeyScanResultVO scanKeys(RedisKeyScanRequest request);

    RedisKeyDetailVO getKeyDetail(RedisKeyDetailRequest request);

    RedisKeyDetailVO updateKey(RedisKeyUpdateRequest request);

    NoSqlResultVO execute(RedisExecuteRequest request);

    boolean testConnection(Long dataSourceId);

    boolean testConnection(DataSourceDTO dataSource);
}
