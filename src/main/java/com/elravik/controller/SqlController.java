/*
 * Exposes the SQL workbench over HTTP under /api/sql. Each handler validates the body where there
 * is one, logs the call and hands the request to SqlExecutorService, or to ExplainPlanService for
 * plans, then wraps the returned object in Result.success. Execution, result paging and counting,
 * cancellation and history are tied together only by the dataSourceId and executionId carried in
 * the DTOs or path. The controller holds no state beyond the two services, so nothing here checks
 * that an execution exists before its results are paged.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.ResultQueryDTO;
import com.elravik.dto.SqlExecuteDTO;
import com.elravik.dto.SqlHistoryQueryDTO;
import com.elravik.service.ExplainPlanService;
import com.elravik.service.SqlExecutorService;
import com.elravik.vo.ExplainPlanVO;
import com.elravik.vo.PageResult;
import com.elravik.vo.ResultQueryCountVO;
import com.elravik.vo.ResultQueryVO;
import com.elravik.vo.SqlCancelResultVO;
import com.elravik.vo.SqlCountResultVO;
import com.elravik.vo.SqlHistoryVO;
import com.elravik.vo.SqlResultVO;

import jakarta.validation.Valid;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/api/sql"})
@RequiredArgsConstructor
public class SqlController {
    // Both services are final and are injected through the Lombok-generated constructor; the
    // static logger is not part of that constructor.
    private final SqlExecutorService sqlExecutorService;
    private final ExplainPlanService explainPlanService;

    private static final Logger log = LoggerFactory.getLogger(SqlController.class);

    // General execution entry point; the second log line prints the result's success flag as well
    // as rowCount, and it is written whenever the service returns, whatever that flag is.
    @PostMapping({"/execute"})
    public Result<SqlResultVO> execute(@Valid @RequestBody SqlExecuteDTO dto) {
        String sql = dto.getSql();
        // Only the length of the SQL is logged, never its text, and a null sql logs as 0 so the
        // log call itself cannot throw.
        log.info("[sql] execute dataSourceId={} sqlLength={}", dto.getDataSourceId(), Integer.valueOf(sql != null ? sql.length() : 0));
        SqlResultVO result = this.sqlExecutorService.execute(dto);
        log.info("[sql] execute success success={} rowCount={}", result.getSuccess(), result.getRowCount());
        return Result.success(result);
    }

    // Same flow as execute but routed to executeSelect; its success log reports only rowCount.
    @PostMapping({"/execute/select"})
    public Result<SqlResultVO> executeSelect(@Valid @RequestBody SqlExecuteDTO dto) {
        String sql = dto.getSql();
        log.info("[sql] executeSelect dataSourceId={} sqlLength={}", dto.getDataSourceId(), Integer.valueOf(sql != null ? sql.length() : 0));
        SqlResultVO result = this.sqlExecutorService.executeSelect(dto);
        log.info("[sql] executeSelect success rowCount={}", result.getRowCount());
        return Result.success(result);
    }

    @PostMapping({"/result-query/page"})
    public Result<ResultQueryVO> queryResultPage(@Valid @RequestBody ResultQueryDTO dto) {
        // Filter and sort lists are logged by size, with a missing list counted as 0; for example,
        // two filters and no sorts log filters=2 sorts=0.
        log.info("[sql] resultQueryPage dataSourceId={} executionId={} filters={} sorts={}", dto.getDataSourceId(), dto.getExecutionId(), Integer.valueOf(dto.getFilters() == null ? 0 : dto.getFilters().size()), Integer.valueOf(dto.getSorts() == null ? 0 : dto.getSorts().size()));
        return Result.success(this.sqlExecutorService.queryResultPage(dto));
    }

    @PostMapping({"/result-query/count"})
    public Result<ResultQueryCountVO> countResultRows(@Valid @RequestBody ResultQueryDTO dto) {
        // Sorts are not logged here because only the filters are passed on to a count.
        log.info("[sql] countResultRows dataSourceId={} executionId={} filters={}", dto.getDataSourceId(), dto.getExecutionId(), Integer.valueOf(dto.getFilters() == null ? 0 : dto.getFilters().size()));
        return Result.success(this.sqlExecutorService.countResultRows(dto));
    }

    @PostMapping({"/count"})
    public Result<SqlCountResultVO> countRows(@Valid @RequestBody SqlExecuteDTO dto) {
        log.info("[sql] countRows dataSourceId={} executionId={}", dto.getDataSourceId(), dto.getExecutionId());
        SqlCountResultVO result = this.sqlExecutorService.countRows(dto);
        // The service's status and totalState are logged because the response is wrapped as
        // success either way, so this log line is where the count's outcome shows.
        log.info("[sql] countRows result executionId={} status={} totalState={}", result.getExecutionId(), result.getStatus(), result.getTotalState());
        return Result.success(result);
    }

    @PostMapping({"/executions/{executionId}/cancel"})
    public Result<SqlCancelResultVO> cancelExecution(@PathVariable String executionId) {
        log.info("[sql] cancel executionId={}", executionId);
        // The outcome comes back in the result's status rather than as an error, and this handler
        // does not branch on it.
        SqlCancelResultVO result = this.sqlExecutorService.cancelExecution(executionId);
        log.info("[sql] cancel result executionId={} status={}", executionId, result.getStatus());
        return Result.success(result);
    }

    @GetMapping({"/history"})
    public Result<List<SqlHistoryVO>> history(@RequestParam(required = false) Long dataSourceId, @RequestParam(required = false) Integer limit) {
        log.info("[sql] history dataSourceId={} limit={}", dataSourceId, limit);
        List<SqlHistoryVO> result = this.sqlExecutorService.getHistory(dataSourceId, limit);
        log.info("[sql] history success resultCount={}", Integer.valueOf(result != null ? result.size() : 0));
        return Result.success(result);
    }

    // Unlike history, paging has defaults: page 1 and pageSize 20 when omitted; startTime and
    // endTime must be ISO date-time text.
    @GetMapping({"/history/search"})
    public Result<PageResult<SqlHistoryVO>> searchHistory(@RequestParam(required = false) Long dataSourceId, @RequestParam(required = false) String keyword, @RequestParam(required = false) Integer status, @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime startTime, @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime endTime, @RequestParam(required = false, defaultValue = "1") Integer page, @RequestParam(required = false, defaultValue = "20") Integer pageSize) {
        log.info("[sql] searchHistory dataSourceId={} keyword={} page={}", dataSourceId, keyword, page);
        // The query parameters are copied one-to-one into a single SqlHistoryQueryDTO; only
        // dataSourceId, keyword and page are logged.
        SqlHistoryQueryDTO query = new SqlHistoryQueryDTO();
        query.setDataSourceId(dataSourceId);
        query.setKeyword(keyword);
        query.setStatus(status);
        query.setStartTime(startTime);
        query.setEndTime(endTime);
        query.setPage(page);
        query.setPageSize(pageSize);
        PageResult<SqlHistoryVO> result = this.sqlExecutorService.searchHistory(query);
        // A null page result logs total=0 and is still returned inside Result.success.
        log.info("[sql] searchHistory success total={}", Long.valueOf(result != null ? result.getTotal() : 0L));
        return Result.success(result);
    }

    @PostMapping({"/explain"})
    public Result<ExplainPlanVO> explain(@Valid @RequestBody SqlExecuteDTO dto) {
        String sql = dto.getSql();
        log.info("[sql] explain dataSourceId={} sqlLength={}", dto.getDataSourceId(), Integer.valueOf(sql != null ? sql.length() : 0));
        // Plan requests bypass SqlExecutorService and go to ExplainPlanService, using the same DTO
        // type as execution.
        ExplainPlanVO result = this.explainPlanService.explain(dto);
        log.info("[sql] explain success");
        return Result.success(result);
    }
}
