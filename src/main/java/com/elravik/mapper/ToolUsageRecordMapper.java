/*
 * Gives MyBatis-Plus generic CRUD access to ToolUsageRecord rows, with no custom queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.ToolUsageRecord;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ToolUsageRecordMapper extends BaseMapper<ToolUsageRecord> {
}
