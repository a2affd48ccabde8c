/*
 * Estimates and creates export tasks from the same request type; tasks are then listed with
 * filters and paging, or fetched, deleted or resolved to their output file Path by string task ID.
 */
package com.elravik.service;

import com.elravik.dto.DataExportRequest;
import com.elravik.vo.DataExportEstimateVO;
import com.elravik.vo.DataExportTaskVO;
import com.elravik.vo.PageResult;

import java.nio.file.Path;

public interface DataExportService {

    DataExportEstimateVO estimate(DataExportRequest request);

    DataExportTaskVO createTask(DataExportRequest request);

    PageResult<DataExportTaskVO> listTasks(String status, Long dataSourceId, String keyword, int page, int size);

    DataExportTaskVO getTask(String taskId);

    Path getTaskFile(String taskId);

    void deleteTask(String taskId);
}
