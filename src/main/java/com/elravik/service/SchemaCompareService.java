/*
 * Declares a comparison between a source schema and a target schema, each located by data source
 * id, database name and schema name.
 */
package com.elravik.service;

import com.elravik.vo.SchemaCompareResultVO;

import java.sql.SQLException;

public interface SchemaCompareService {
    SchemaCompareResultVO compare(Long sourceDataSourceId, String sourceDatabaseName, String sourceSchemaName,
                                  Long targetDataSourceId, String targetDatabaseName, String targetSchemaName) throws SQLException;
}
