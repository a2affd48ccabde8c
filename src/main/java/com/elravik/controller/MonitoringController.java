/*
 * Read and control endpoints under /api/monitoring for a database server's runtime state: server
 * status, the process list, killing one process, server variables and slow queries, each keyed by
 * dataSourceId. Handlers take query parameters, log them, forward them to MonitoringService and
 * wrap the result in Result.success. SQLException is declared rather than caught, so a failed
 * database call escapes the controller. kill-process is the only POST, matching the one operation
 * that acts on the server.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.service.MonitoringService;
import com.elravik.vo.ProcessListItem;
import com.elravik.vo.ServerStatusVO;
import com.elravik.vo.SlowQueryItem;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 性能监控控制器
 */
@Slf4j
@RestController
@RequestMapping("/api/monitoring")
@RequiredArgsConstructor
public class MonitoringController {

    private final MonitoringService monitoringService;

    @GetMapping("/status")
    public Result<ServerStatusVO> getServerStatus(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName) throws SQLException {
        // databaseName is optional and forwarded as null when absent; only the data source id is
        // logged.
        log.info("[monitoring] getServerStatus dataSourceId={}", dataSourceId);
        ServerStatusVO result = monitoringService.getServerStatus(dataSourceId, databaseName);
        log.info("[monitoring] getServerStatus success");
        return Result.success(result);
    }

    @GetMapping("/process-list")
    public Result<List<ProcessListItem>> getProcessList(@RequestParam Long dataSourceId) throws SQLException {
        log.info("[monitoring] getProcessList dataSourceId={}", dataSourceId);
        List<ProcessListItem> result = monitoringService.getProcessList(dataSourceId);
        log.info("[monitoring] getProcessList success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @PostMapping("/kill-process")
    public Result<Boolean> killProcess(
            @RequestParam Long dataSourceId,
            @RequestParam String processId) throws SQLException {
        log.info("[monitoring] killProcess dataSourceId={} processId={}", dataSourceId, processId);
        // processId is bound as a String and forwarded unparsed, so its format is not checked in
        // this layer.
        Boolean result = monitoringService.killProcess(dataSourceId, processId);
        log.info("[monitoring] killProcess success result={}", result);
        return Result.success(result);
    }

    @GetMapping("/variables")
    public Result<Map<String, String>> getVariables(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String like) throws SQLException {
        log.info("[monitoring] getVariables dataSourceId={} like={}", dataSourceId, like);
        // like is optional; when the parameter is absent, null is forwarded unchanged to the
        // service.
        Map<String, String> result = monitoringService.getVariables(dataSourceId, like);
        log.info("[monitoring] getVariables success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @GetMapping("/slow-queries")
    public Result<List<SlowQueryItem>> getSlowQueries(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false, defaultValue = "20") int limit) throws SQLException {
        // limit falls back to 20 when omitted. Being a primitive int, a non-numeric value fails
        // binding before this method runs, and no sign or upper-bound check is applied here.
        log.info("[monitoring] getSlowQueries dataSourceId={} limit={}", dataSourceId, limit);
        List<SlowQueryItem> result = monitoringService.getSlowQueries(dataSourceId, databaseName, limit);
        log.info("[monitoring] getSlowQueries success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }
}
