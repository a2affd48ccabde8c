/*
 * Exposes MyBatis-Plus generic CRUD for BiDashboard rows and adds no queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.BiDashboard;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BiDashboardMapper extends BaseMapper<BiDashboard> {
}
