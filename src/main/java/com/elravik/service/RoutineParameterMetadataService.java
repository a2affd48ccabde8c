/*
 * Declares lookups of stored procedure and function parameter metadata, each returning a
 * RoutineParameterVO list and declaring SQLException. A routine is addressed by data source id,
 * database, schema, routine name and package name. The overloads narrow the target step by step:
 * first by name, then by subprogram id and overload label, and last by object kind and argument
 * signature.
 */
package com.elravik.service;

import com.elravik.vo.RoutineParameterVO;

import java.sql.SQLException;
import java.util.List;

/**
 * 存储过程/函数参数元数据读取服务
 */
public interface RoutineParameterMetadataService {
    /**
     * Base lookup by name alone, with no subprogram id or overload to pick among routines that
     * share the name.
     */
    List<RoutineParameterVO> getRoutineParameters(Long dataSourceId,
                                                  String databaseName,
                                                  String schemaName,
                                                  String routineName,
                                                  String packageName) throws SQLException;

    /**
     * Load parameters for a specific subprogram/overload.
     */
    List<RoutineParameterVO> getRoutineParameters(Long dataSourceId,
                                                  String databaseName,
                                                  String schemaName,
                                                  String routineName,
                                                  String packageName,
                                                  Integer subprogramId,
                                                  String overload) throws SQLException;

    /**
     * Variant with object kind and argument signature.  The default implementation
     * ignores both and delegates to {@link #getRoutineParameters(Long, String, String,
     * String, String, Integer, String)}.
     */
    default List<RoutineParameterVO> getRoutineParameters(Long dataSourceId,
                                                          String databaseName,
                                                          String schemaName,
                                                          String routineName,
                                                          String packageName,
                                                          Integer subprogramId,
                                                          String overload,
                                                          String objectKind,
                                                          String argSignature) throws SQLException {
        // An implementation that wants to use objectKind or argSignature must override this
        // method; otherwise the seven-argument lookup alone determines the result.
        return getRoutineParameters(dataSourceId, databaseName, schemaName, routineName,
                packageName, subprogramId, overload);
    }
}
