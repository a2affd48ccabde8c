/*
 * Declares monitoring operations on a data source chosen by ID: server status, the process list,
 * killing a process, variables filtered by a pattern, and slow queries capped by a limit. Every
 * method may throw SQLException.
 */
package com.elravik.service;

import com.elravik.vo.ProcessListItem;
import com.elravik.vo.ServerStatusVO;
import com.elravik.vo.SlowQueryItem;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface MonitoringService {
	ServerStatusVO getServerStatus(Long dataSourceId, String database) throws SQLException;

	List<ProcessListItem> getProcessList(Long dataSourceId) throws SQLException;

	boolean killProcess(Long dataSourceId, String processId) throws SQLException;

	Map<String, String> getVariables(Long dataSourceId, String pattern) throws SQLException;

	List<SlowQueryItem> getSlowQueries(Long dataSourceId, String database, int limit) throws SQLException;
}
