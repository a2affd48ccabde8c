/*
 * Serves metadata for a data source chosen by ID: database, schema and object name lists,
 * single-table structure, version and product details, and schema context built from a SQL string,
 * plus creating databases and renaming objects. Every method except getMetadataStrategy and
 * createDatabase declares SQLException, so JDBC errors reach the caller; createDatabase reports
 * through a CreateDatabaseResultVO instead.
 */
package com.elravik.service;

import com.elravik.dto.CreateDatabaseDTO;
import com.elravik.dto.RenameObjectDTO;
import com.elravik.vo.CreateDatabaseResultVO;
import com.elravik.vo.SchemaHintVO;
import com.elravik.vo.TableVO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Lookups below the data source level take dbName and schemaName together, while getSequences
 * takes only dbName and getExtensions and getTablespaces take only the data source ID.
 */
public interface MetadataService {

    /**
     * 获取数据源下的数据库列表。
     */
    List<String> getDatabases(Long dataSourceId) throws SQLException;

    /**
     * 返回当前数据库类型对应的元数据获取策略，供需要按引擎分支处理的调用方使用
     */
    String getMetadataStrategy(Long dataSourceId);

    /**
     * 返回当前连接的数据库版本
     */
    String getDatabaseVersion(Long dataSourceId) throws SQLException;

    /**
     * Product information comes back as string pairs in a map, unlike getDatabaseVersion's single
     * string; which keys appear is up to the implementation.
     */
    Map<String, String> getDatabaseProduct(Long dataSourceId) throws SQLException;

    /**
     * 获取 schema 列表。
     */
    List<String> getSchemas(Long dataSourceId, String schemaName) throws SQLException;

    /**
     * 创建数据库。
     */
    CreateDatabaseResultVO createDatabase(CreateDatabaseDTO dto);

    /**
     * 获取表名列表。
     */
    List<String> getTables(Long dataSourceId, String dbName, String schemaName) throws SQLException;

    /**
     * 获取视图名列表。
     */
    List<String> getViews(Long dataSourceId, String dbName, String schemaName) throws SQLException;

    /**
     * 获取函数名列表。
     */
    List<String> getFunctions(Long dataSourceId, String dbName, String schemaName) throws SQLException;

    /**
     * 获取存储过程列表。
     */
    List<String> getProcedures(Long dataSourceId, String dbName, String schemaName) throws SQLException;

    /**
     * 获取触发器列表。
     */
    List<String> getTriggers(Long dataSourceId, String dbName, String schemaName) throws SQLException;

    /**
     * 获取触发器所属的表名。
     */
    String getTriggerTable(Long dataSourceId, String dbName, String schemaName, String triggerName) throws SQLException;

    /**
     * 获取单张表的结构信息。
     */
    TableVO getTableDetail(Long dataSourceId, String dbName, String schemaName, String tableName) throws SQLException;

    /**
     * 获取 Schema 提示信息。
     */
    SchemaHintVO getSchemaHint(Long dataSourceId, String dbName, String schemaName) throws SQLException;

    /**
     * Same inputs as the three-argument getSchemaHint plus a boolean refresh, which that overload
     * has no way to request.
     */
    SchemaHintVO getSchemaHint(Long dataSourceId, String dbName, String schemaName, boolean refresh) throws SQLException;

    /**
     * 按当前 SQL 获取智能 Schema 上下文。
     */
    SchemaHintVO getSmartSchemaContext(Long dataSourceId, String dbName, String schemaName, String sql) throws SQLException;

    /**
     * 获取与给定 SQL 相关的 Schema 上下文。
     */
    SchemaHintVO getSchemaContextForSql(Long dataSourceId, String dbName, String schemaName, String sql) throws SQLException;

    /**
     * 获取序列列表
     */
    List<Map<String, Object>> getSequences(Long dataSourceId, String dbName) throws SQLException;

    /**
     * 获取扩展列表
     */
    List<Map<String, Object>> getExtensions(Long dataSourceId) throws SQLException;

    /**
     * 获取表空间列表
     */
    List<Map<String, Object>> getTablespaces(Long dataSourceId) throws SQLException;

    /**
     * 重命名数据库对象
     */
    void renameObject(RenameObjectDTO dto) throws SQLException;
}
