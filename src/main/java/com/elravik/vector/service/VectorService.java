/*
 * Declares the vector-store operations the controller calls: a connection test for a saved source
 * or for unsaved connection fields, collection listing, one collection's vector dimension, and a
 * free-form REST console query.
 */
package com.elravik.vector.service;

import com.elravik.dto.DataSourceDTO;
import com.elravik.vector.dto.VectorCollectionRequest;
import com.elravik.vector.dto.VectorQueryRequest;
import com.elravik.vector.vo.VectorCollectionVO;
import com.elravik.vo.NoSqlResultVO;

import java.util.List;

/**
 * 向量数据库（Qdrant）业务服务：连接测试、collection 列表、向量维度、REST 轻控制台执行。
 */
public interface VectorService {

    boolean testConnection(Long dataSourceId);

    boolean testConnection(DataSourceDTO dto);

    List<VectorCollectionVO> collections(Long dataSourceId);

    VectorCollectionVO collectionDetail(VectorCollectionRequest request);

    NoSqlResultVO query(VectorQueryRequest request);
}
