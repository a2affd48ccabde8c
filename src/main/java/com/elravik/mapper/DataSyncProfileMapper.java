/*
 * Gives MyBatis-Plus generic CRUD access to DataSyncProfile rows, with no custom queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.DataSyncProfile;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataSyncProfileMapper extends BaseMapper<DataSyncProfile> {
}
