/*
 * Adapts a schema-wide comparison onto the structure comparison used by synchronization. It packs
 * the source and target data source, database and schema into a comparison request that sets no
 * table selection, and delegates to the sync service. It then copies the two database types, table
 * diffs, summary and warnings into its own result type. Comparison rules, failures and warnings
 * are therefore exactly those of the sync service.
 */
package com.elravik.service.impl;

import com.elravik.dto.SyncCompareDTO;
import com.elravik.service.SchemaCompareService;
import com.elravik.service.SyncService;
import com.elravik.vo.SchemaCompareResultVO;
import com.elravik.vo.SyncCompareResultVO;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Schema 对比服务实现：对比两侧全部表的字段与索引（与结构同步共用对比规则）
 */
@Service
@RequiredArgsConstructor
public class SchemaCompareServiceImpl implements SchemaCompareService {

    private final SyncService syncService;

    @Override
    public SchemaCompareResultVO compare(Long sourceDataSourceId, String sourceDatabaseName, String sourceSchemaName,
                                         Long targetDataSourceId, String targetDatabaseName, String targetSchemaName) throws SQLException {
        SyncCompareDTO dto = new SyncCompareDTO();
        dto.setSourceDataSourceId(sourceDataSourceId);
        dto.setSourceDatabaseName(sourceDatabaseName);
        dto.setSourceSchemaName(sourceSchemaName);
        dto.setTargetDataSourceId(targetDataSourceId);
        dto.setTargetDatabaseName(targetDatabaseName);
        dto.setTargetSchemaName(targetSchemaName);
        // compareStructure throws BusinessException when either data source id is unknown, and
        // SQLException when a table list cannot be read; a failure on a single table arrives as a
        // warning instead.
        SyncCompareResultVO compare = syncService.compareStructure(dto);

        SchemaCompareResultVO result = new SchemaCompareResultVO();
        result.setSourceDbType(compare.getSourceDbType());
        result.setTargetDbType(compare.getTargetDbType());
        result.setTableDiffs(compare.getTableDiffs());
        result.setSummary(compare.getSummary());
        result.setWarnings(compare.getWarnings());
        return result;
    }
}
