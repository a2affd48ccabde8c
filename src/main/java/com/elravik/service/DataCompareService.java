/*
 * Compares data for one table, for selected rows or across several tables, reports progress for a
 * string task ID, and generates data synchronization scripts. Every method except getProgress
 * declares SQLException, so database errors reach the caller.
 */
package com.elravik.service;

import com.elravik.dto.DataCompareDTO;
import com.elravik.dto.DataCompareRowsDTO;
import com.elravik.dto.DataCompareScriptDTO;
import com.elravik.vo.CompareProgressVO;
import com.elravik.vo.DataCompareResultVO;
import com.elravik.vo.MultiTableDataCompareResultVO;
import com.elravik.vo.SyncScriptResultVO;

import java.sql.SQLException;

public interface DataCompareService {

    DataCompareResultVO compareData(DataCompareDTO dto) throws SQLException;

    DataCompareResultVO compareRows(DataCompareRowsDTO dto) throws SQLException;

    MultiTableDataCompareResultVO compareMultipleTables(DataCompareDTO dto) throws SQLException;

    CompareProgressVO getProgress(String taskId);

    SyncScriptResultVO generateDataSyncScripts(DataCompareScriptDTO dto) throws SQLException;
}
