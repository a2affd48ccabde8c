/*
 * Gives MyBatis-Plus generic CRUD access to DriverDownloadTask rows, with no custom queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.DriverDownloadTask;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DriverDownloadTaskMapper extends BaseMapper<DriverDownloadTask> {
}
