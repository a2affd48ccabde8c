/*
 * Declares fetching a routine's source by data source, database, schema, object kind and object
 * name. It also declares previewing and saving edited source, both driven by a
 * RoutineSourceSaveDTO.
 */
package com.elravik.service;

import com.elravik.dto.RoutineSourceSaveDTO;
import com.elravik.vo.RoutineSourceSaveVO;
import com.elravik.vo.RoutineSourceVO;

import java.sql.SQLException;

public interface RoutineSourceService {

    /**
     * Passes a null definitionFallback to the six-argument overload, so implementations only need
     * that one method.
     */
    default RoutineSourceVO getSource(Long dataSourceId, String databaseName, String schemaName, String objectKind,
                                      String objectName) throws SQLException {
        return getSource(dataSourceId, databaseName, schemaName, objectKind, objectName, null);
    }

    RoutineSourceVO getSource(Long dataSourceId, String databaseName, String schemaName, String objectKind,
                              String objectName, String definitionFallback) throws SQLException;

    String previewSource(RoutineSourceSaveDTO dto);

    RoutineSourceSaveVO saveSource(RoutineSourceSaveDTO dto) throws SQLException;
}
