/*
 * Gives MyBatis-Plus generic CRUD access to DriverLibrary rows, with no custom queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.DriverLibrary;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DriverLibraryMapper extends BaseMapper<DriverLibrary> {
}
