/*
 * Exposes MyBatis-Plus generic CRUD for SqlHistory rows and adds no queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.SqlHistory;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SqlHistoryMapper extends BaseMapper<SqlHistory> {
}
