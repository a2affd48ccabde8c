/*
 * Gives MyBatis-Plus generic CRUD access to DriverDescriptor rows, with no custom queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.DriverDescriptor;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DriverDescriptorMapper extends BaseMapper<DriverDescriptor> {
}
