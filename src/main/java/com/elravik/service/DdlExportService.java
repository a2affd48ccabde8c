/*
 * Produces DDL text for one table, with switches to omit comments and constraints, for one named
 * object of a given type, or for a whole database with an include flag per category.
 */
package com.elravik.service;

import java.sql.SQLException;

public interface DdlExportService {

    String exportTableDdl(Long dataSourceId, String database, String schema, String tableName,
                           boolean skipComments, boolean skipConstraints) throws SQLException;

    String exportObjectDdl(Long dataSourceId, String database, String schema, String objectType, String objectName) throws SQLException;

    /**
     * The default drops contextTableName and delegates to the five-argument exportObjectDdl, so
     * the extra argument only matters if an implementation overrides this method.
     */
    default String exportObjectDdl(Long dataSourceId, String database, String schema, String objectType, String objectName,
                                   String contextTableName) throws SQLException {
        return exportObjectDdl(dataSourceId, database, schema, objectType, objectName);
    }

    String exportDatabaseDdl(Long dataSourceId, String database, String schema,
                              boolean includeTables, boolean includeViews,
                              boolean includeFunctions, boolean includeTriggers) throws SQLException;
}
