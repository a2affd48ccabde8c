/*
 * Gives MyBatis-Plus generic CRUD access to DataExportTask rows, with no custom queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.DataExportTask;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataExportTaskMapper extends BaseMapper<DataExportTask> {
}
