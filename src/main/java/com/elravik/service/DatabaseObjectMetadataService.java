/*
 * Lists objects of a given kind within a database and schema, and the members of one named
 * package; both calls declare SQLException.
 */
package com.elravik.service;

import com.elravik.vo.DbObjectInfoVO;

import java.sql.SQLException;
import java.util.List;

/**
 * 获取数据库对象元数据，返回 {@link DbObjectInfoVO}。
 */
public interface DatabaseObjectMetadataService {

    List<DbObjectInfoVO> getObjects(Long dataSourceId, String database, String schema, String objectKind) throws SQLException;

    List<DbObjectInfoVO> getPackageMembers(Long dataSourceId, String database, String schema, String packageName) throws SQLException;
}
