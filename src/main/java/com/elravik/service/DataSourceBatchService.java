/*
 * Operates on data sources: duplicate copies one by ID, while connection tests, folder moves and
 * deletes act on a batch of IDs and share one batch result type.
 */
package com.elravik.service;

import com.elravik.dto.DataSourceBatchFolderDTO;
import com.elravik.dto.DataSourceBatchIdsDTO;
import com.elravik.vo.DataSourceBatchResultVO;
import com.elravik.vo.DataSourceVO;

public interface DataSourceBatchService {
    DataSourceVO duplicate(Long id);
    DataSourceBatchResultVO testConnections(DataSourceBatchIdsDTO dto);
    DataSourceBatchResultVO updateFolder(DataSourceBatchFolderDTO dto);
    DataSourceBatchResultVO delete(DataSourceBatchIdsDTO dto);
}
