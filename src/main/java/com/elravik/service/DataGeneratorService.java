/*
 * Generates data from a DataGeneratorDTO either directly, through preview (rows as string-keyed
 * maps) and execute (an int result), or as tasks that can be listed, fetched, cancelled and
 * deleted by string ID.
 */
package com.elravik.service;

import com.elravik.dto.DataGeneratorDTO;
import com.elravik.vo.DataGeneratorTaskVO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DataGeneratorService {

    List<Map<String, Object>> preview(DataGeneratorDTO dto) throws SQLException;

    int execute(DataGeneratorDTO dto) throws SQLException;

    DataGeneratorTaskVO createTask(DataGeneratorDTO dto);

    List<DataGeneratorTaskVO> listTasks();

    DataGeneratorTaskVO getTask(String taskId);

    DataGeneratorTaskVO cancelTask(String taskId);

    void deleteTask(String taskId);

    List<DataGeneratorDTO.ColumnRule> inferRules(Long dataSourceId, String database, String schema, String table) throws SQLException;
}
