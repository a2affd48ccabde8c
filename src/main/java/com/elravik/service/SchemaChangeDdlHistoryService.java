/*
 * Declares a paged search over schema-change DDL history, driven by a query object.
 */
package com.elravik.service;

import com.elravik.dto.SchemaChangeDdlHistoryQueryDTO;
import com.elravik.vo.PageResult;
import com.elravik.vo.SchemaChangeDdlHistoryVO;

public interface SchemaChangeDdlHistoryService {
    PageResult<SchemaChangeDdlHistoryVO> searchHistory(SchemaChangeDdlHistoryQueryDTO query);
}
