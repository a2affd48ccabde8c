/*
 * Contract for a MongoDB data source: list its databases, then the collections in one of them,
 * describe a collection, and execute a request. testConnection takes either a stored data-source
 * id or an unsaved DTO.
 */
package com.elravik.service.nosql;

import com.elravik.dto.DataSourceDTO;
import com.elravik.dto.mongo.MongoCollectionDetailRequest;
import com.elravik.dto.mongo.MongoExecuteRequest;
import com.elravik.vo.NoSqlResultVO;
import com.elravik.vo.mongo.CollectionInfoVO;

import java.util.List;

public interface MongoService {

    List<String> getDatabases(Long dataSourceId);

    List<String> getCollections(Long dataSourceId, String databaseName);

    CollectionInfoVO getCollectionInfo(MongoCollectionDetailRequest request);

    NoSqlResultVO execute(MongoExecuteRequest request);

    boolean testConnection(Long dataSourceId);

    boolean testConnection(DataSourceDTO dataSource);
}
