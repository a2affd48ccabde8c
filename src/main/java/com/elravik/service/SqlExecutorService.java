/*
 * Declares SQL execution, EXPLAIN, row counting, paged result queries, execution history lookup
 * and cancellation by execution id.
 */
package com.elravik.service;

import com.elravik.dto.ResultQueryDTO;
import com.elravik.dto.SqlExecuteDTO;
import com.elravik.dto.SqlHistoryQueryDTO;
import com.elravik.vo.PageResult;
import com.elravik.vo.ResultQueryCountVO;
import com.elravik.vo.ResultQueryVO;
import com.elravik.vo.SqlCancelResultVO;
import com.elravik.vo.SqlCountResultVO;
import com.elravik.vo.SqlHistoryVO;
import com.elravik.vo.SqlResultVO;

import java.util.List;

public interface SqlExecutorService {

    SqlResultVO execute(SqlExecuteDTO dto);

    /**
     * Import runs go through execute unless an implementation overrides this default.
     */
    default SqlResultVO executeImport(SqlExecuteDTO dto) {
        return execute(dto);
    }

    SqlResultVO executeSelect(SqlExecuteDTO dto);

    /**
     * queryResultPage and countResultRows take the same ResultQueryDTO type, one returning a page
     * and the other a row count.
     */
    ResultQueryVO queryResultPage(ResultQueryDTO dto);

    ResultQueryCountVO countResultRows(ResultQueryDTO dto);

    SqlCountResultVO countRows(SqlExecuteDTO dto);

    /**
     * getHistory takes a data source id and a boxed limit, while searchHistory pages through
     * history with a query DTO.
     */
    List<SqlHistoryVO> getHistory(Long dataSourceId, Integer limit);

    PageResult<SqlHistoryVO> searchHistory(SqlHistoryQueryDTO dto);

    SqlResultVO explain(SqlExecuteDTO dto);

    SqlCancelResultVO cancelExecution(String executionId);
}
