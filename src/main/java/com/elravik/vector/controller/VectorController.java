/*
 * Exposes POST endpoints under /api/vector that validate the JSON request body, log the key
 * inputs, delegate to VectorService and wrap what it returns in Result.success. The handlers keep
 * no state of their own; the injected service is the only shared member. testConnection is the one
 * handler that picks a path: it uses a saved data source when an id is present and the raw
 * connection fields otherwise.
 */
package com.elravik.vector.controller;

import com.elravik.common.Result;
import com.elravik.dto.DataSourceDTO;
import com.elravik.dto.IdRequest;
import com.elravik.vector.dto.VectorCollectionRequest;
import com.elravik.vector.dto.VectorQueryRequest;
import com.elravik.vector.service.VectorService;
import com.elravik.vector.vo.VectorCollectionVO;
import com.elravik.vo.NoSqlResultVO;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 向量数据库（Qdrant）HTTP 接口：测试连接、collection 列表、向量维度、REST 轻控制台执行。
 */
@Slf4j
@RestController
@RequestMapping("/api/vector")
@RequiredArgsConstructor
public class VectorController {

    /**
     * Final, so Lombok's RequiredArgsConstructor makes it a constructor parameter for Spring to
     * inject.
     */
    private final VectorService vectorService;

    @PostMapping("/test-connection")
    public Result<Boolean> testConnection(@Valid @RequestBody DataSourceDTO req) {
        log.info("[vector] testConnection id={} host={}", req.getId(), req.getHost());
        Boolean result;
        // A present id wins over any other fields: a body like {id: 7, host: "x"} tests saved
        // source 7 and never reads host.
        if (req.getId() != null) {
            result = vectorService.testConnection(req.getId());
        } else {
            result = vectorService.testConnection(req);
        }
        log.info("[vector] testConnection success result={}", result);
        // With the Qdrant implementation a failed connection comes back as false rather than an
        // exception, so this still returns success wrapping false.
        return Result.success(result);
    }

    @PostMapping("/collections")
    public Result<List<VectorCollectionVO>> collections(@Valid @RequestBody IdRequest req) {
        log.info("[vector] collections dataSourceId={}", req.getDataSourceId());
        List<VectorCollectionVO> result = vectorService.collections(req.getDataSourceId());
        // The Qdrant implementation always returns a list, empty when the server reports no
        // collections, so the count logs 0 rather than failing.
        log.info("[vector] collections success resultCount={}", result.size());
        return Result.success(result);
    }

    @PostMapping("/collection-detail")
    public Result<VectorCollectionVO> collectionDetail(@Valid @RequestBody VectorCollectionRequest req) {
        log.info("[vector] collectionDetail dataSourceId={} collection={}",
                req.getDataSourceId(), req.getCollection());
        VectorCollectionVO result = vectorService.collectionDetail(req);
        // Dimension can be null when the detail response has no recognizable vectors size, in
        // which case null is logged and returned.
        log.info("[vector] collectionDetail success dimension={}", result.getDimension());
        return Result.success(result);
    }

    @PostMapping("/query")
    public Result<NoSqlResultVO> query(@Valid @RequestBody VectorQueryRequest req) {
        String query = req.getQuery();
        // Only the query's length is logged, not its text; a null query logs 0 and is rejected
        // later by the service's parser.
        log.info("[vector] query dataSourceId={} queryLength={}",
                req.getDataSourceId(), query != null ? query.length() : 0);
        NoSqlResultVO result = vectorService.query(req);
        log.info("[vector] query success rowCount={}", result.getRowCount());
        return Result.success(result);
    }
}
