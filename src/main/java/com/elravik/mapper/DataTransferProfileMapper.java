/*
 * Gives MyBatis-Plus generic CRUD access to DataTransferProfile rows, with no custom queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.DataTransferProfile;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataTransferProfileMapper extends BaseMapper<DataTransferProfile> {
}
