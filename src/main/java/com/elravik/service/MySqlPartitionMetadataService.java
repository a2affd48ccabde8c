package com.elravik.service;

import com.elravik.vo.mysql.MySqlPartitionVO;

import java.sql.SQLException;
import java.util.List;

/** MySQL 分区元数据读取服务。 */
public interface MySqlPartitionMetadataService {
	/** 查询表的分区信息。 */
	List<MySqlPartitionVO> getPartitions(Long dataSourceId, String database, String table) throws SQLException;
}
