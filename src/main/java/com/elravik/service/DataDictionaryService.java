package com.elravik.service;

import java.sql.SQLException;
import java.util.List;

public interface DataDictionaryService {
    
    /**
     * 生成数据库数据字典
     * @param dataSourceId 数据源ID
     * @param database 数据库名
     * @param schema Schema名
     * @param tableFilter 表名过滤
     */
    String generateDictionary(Long dataSourceId, String database, String schema, 
                              List<String> tableFilter, String skipEmpty) throws SQLException;
}
