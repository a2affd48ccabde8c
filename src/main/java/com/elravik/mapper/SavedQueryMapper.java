/*
 * Exposes MyBatis-Plus generic CRUD for SavedQuery rows and adds no queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.SavedQuery;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SavedQueryMapper extends BaseMapper<SavedQuery> {
}
