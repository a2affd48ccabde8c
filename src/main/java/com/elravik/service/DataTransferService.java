/*
 * Offers a migration precheck, a preview and execution of a transfer described by the same
 * DataTransferDTO; execution runs synchronously with a result, or asynchronously returning a
 * String, and getProgress reads progress by task ID.
 */
package com.elravik.service;

import com.elravik.dto.DataTransferDTO;
import com.elravik.vo.DataMigrationPrecheckVO;
import com.elravik.vo.DataTransferPreviewVO;
import com.elravik.vo.DataTransferProgressVO;
import com.elravik.vo.DataTransferResultVO;

public interface DataTransferService {

    DataMigrationPrecheckVO precheckMigration(DataTransferDTO dto);

    DataTransferPreviewVO previewTransfer(DataTransferDTO dto);

    DataTransferResultVO executeTransfer(DataTransferDTO dto);

    String executeTransferAsync(DataTransferDTO dto);

    DataTransferProgressVO getProgress(String taskId);
}
