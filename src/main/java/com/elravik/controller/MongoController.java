/*
 * Thin REST layer under /api/mongo for browsing and querying a MongoDB data source: listing
 * databases and collections, describing one collection, running a script and testing a connection.
 * Every handler takes a validated JSON body, logs the key identifiers, delegates to MongoService
 * and wraps the return value in Result.success. None catches exceptions, so a service failure
 * leaves the method uncaught. Result counts in the logs are null-safe.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.DataSourceDTO;
import com.elravik.dto.IdRequest;
import com.elravik.dto.mongo.MongoCollectionDetailRequest;
import com.elravik.dto.mongo.MongoCollectionRequest;
import com.elravik.dto.mongo.MongoExecuteRequest;
import com.elravik.service.nosql.MongoService;
import com.elravik.vo.NoSqlResultVO;
import com.elravik.vo.mongo.CollectionInfoVO;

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
@RequestMapping("/api/mongo")
@RequiredArgsConstructor
public class MongoController {

    private final MongoService mongoService;

    @PostMapping("/databases")
    public Result<List<String>> databases(@Valid @RequestBody IdRequest req) {
        log.info("[mongo] databases dataSourceId={}", req.getDataSourceId());
        List<String> result = mongoService.getDatabases(req.getDataSourceId());
        // The null check only keeps this log line from throwing; a null list from the service is
        // still passed on to Result.success unchanged.
        log.info("[mongo] databases success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @PostMapping("/collections")
    public Result<List<String>> collections(@Valid @RequestBody MongoCollectionRequest req) {
        log.info("[mongo] collections dataSourceId={} database={}", req.getDataSourceId(), req.getDatabase());
        List<String> result = mongoService.getCollections(req.getDataSourceId(), req.getDatabase());
        log.info("[mongo] collections success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @PostMapping("/collection-info")
    public Result<CollectionInfoVO> collectionInfo(@Valid @RequestBody MongoCollectionDetailRequest req) {
        log.info("[mongo] collectionInfo dataSourceId={} collection={}", req.getDataSourceId(), req.getCollection());
        CollectionInfoVO result = mongoService.getCollectionInfo(req);
        log.info("[mongo] collectionInfo success");
        return Result.success(result);
    }

    @PostMapping("/execute")
    public Result<NoSqlResultVO> execute(@Valid @RequestBody MongoExecuteRequest req) {
        String script = req.getScript();
        // Only the script length is logged, keeping the script text itself out of the log; a null
        // script logs as length 0.
        log.info("[mongo] execute dataSourceId={} scriptLength={}", req.getDataSourceId(), script != null ? script.length() : 0);
        NoSqlResultVO result = mongoService.execute(req);
        log.info("[mongo] execute success");
        return Result.success(result);
    }

    @PostMapping("/test-connection")
    public Result<Boolean> testConnection(@Valid @RequestBody DataSourceDTO req) {
        log.info("[mongo] testConnection id={}", req.getId());
        // A body carrying an id tests by that id, e.g. {"id": 5} calls testConnection(5L); without
        // an id the submitted DTO itself goes to the other overload.
        Boolean result = req.getId() != null
                ? mongoService.testConnection(req.getId())
                : mongoService.testConnection(req);
        log.info("[mongo] testConnection success result={}", result);
        return Result.success(result);
    }
}
