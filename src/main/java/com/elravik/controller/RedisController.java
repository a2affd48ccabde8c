/*
 * Forwards Redis browsing and editing requests to RedisService: listing databases, scanning keys,
 * reading and updating one key, running a raw command and testing a connection. Every endpoint is
 * a POST with a validated JSON body. Each one logs before and after the service call and wraps the
 * service's return value in Result.success. Service exceptions are not caught here, so they
 * propagate out of the handler.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.DataSourceDTO;
import com.elravik.dto.IdRequest;
import com.elravik.dto.redis.RedisExecuteRequest;
import com.elravik.dto.redis.RedisKeyDetailRequest;
import com.elravik.dto.redis.RedisKeyScanRequest;
import com.elravik.dto.redis.RedisKeyUpdateRequest;
import com.elravik.service.nosql.RedisService;
import com.elravik.vo.NoSqlResultVO;
import com.elravik.vo.redis.RedisDbInfoVO;
import com.elravik.vo.redis.RedisKeyDetailVO;
import com.elravik.vo.redis.RedisKeyScanResultVO;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/redis")
@RequiredArgsConstructor
public class RedisController {

    private final RedisService redisService;

    /**
     * Get all databases info by data source ID
     * Pass { "dataSourceId": 1 }
     */
    @PostMapping("/databases")
    public Result<List<RedisDbInfoVO>> databases(@Valid @RequestBody IdRequest req) {
        log.info("[redis] databases dataSourceId={}", req.getDataSourceId());
        // The count log treats a null list as 0.
        List<RedisDbInfoVO> result = redisService.getDatabases(req.getDataSourceId());
        log.info("[redis] databases success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    /**
     * Scan keys
     */
    @PostMapping("/keys")
    public Result<RedisKeyScanResultVO> keys(@Valid @RequestBody RedisKeyScanRequest req) {
        log.info("[redis] keys dataSourceId={} pattern={}", req.getDataSourceId(), req.getPattern());
        RedisKeyScanResultVO result = redisService.scanKeys(req);
        // Logs how many keys this scan returned, or 0 when the whole result is null.
        log.info("[redis] keys success count={}", result != null ? result.getKeys().size() : 0);
        return Result.success(result);
    }

    /**
     * Get key details
     */
    @PostMapping("/key-detail")
    public Result<RedisKeyDetailVO> keyDetail(@Valid @RequestBody RedisKeyDetailRequest req) {
        log.info("[redis] keyDetail dataSourceId={} key={}", req.getDataSourceId(), req.getKey());
        RedisKeyDetailVO result = redisService.getKeyDetail(req);
        log.info("[redis] keyDetail success");
        return Result.success(result);
    }

    /**
     * Update key value
     */
    @PostMapping("/key-update")
    public Result<RedisKeyDetailVO> keyUpdate(@Valid @RequestBody RedisKeyUpdateRequest req) {
        log.info("[redis] keyUpdate dataSourceId={} key={} type={}", req.getDataSourceId(), req.getKey(), req.getType());
        // The response has the same shape as key-detail, a RedisKeyDetailVO that updateKey
        // returns.
        RedisKeyDetailVO result = redisService.updateKey(req);
        log.info("[redis] keyUpdate success");
        return Result.success(result);
    }

    /**
     * Execute arbitrary command
     */
    @PostMapping("/execute")
    public Result<NoSqlResultVO> execute(@Valid @RequestBody RedisExecuteRequest req) {
        String command = req.getCommand();
        // Only the command's length is logged, never its text; a null command logs 0 and is still
        // passed to the service.
        log.info("[redis] execute dataSourceId={} commandLength={}", req.getDataSourceId(), command != null ? command.length() : 0);
        NoSqlResultVO result = redisService.execute(req);
        log.info("[redis] execute success");
        return Result.success(result);
    }

    /**
     * Test Redis connection (support saved config by ID, or test by form DTO directly)
     */
    @PostMapping("/test-connection")
    public Result<Boolean> testConnection(@Valid @RequestBody DataSourceDTO req) {
        log.info("[redis] testConnection id={}", req.getId());
        Boolean result;
        // A saved data source is tested by its id. Without an id, the form values in the DTO
        // itself are tested, so an unsaved configuration can be checked.
        if (req.getId() != null) {
            result = redisService.testConnection(req.getId());
        } else {
            result = redisService.testConnection(req);
        }
        log.info("[redis] testConnection success result={}", result);
        return Result.success(result);
    }
}
