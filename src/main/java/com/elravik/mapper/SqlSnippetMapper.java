/*
 * Exposes MyBatis-Plus generic CRUD for SqlSnippet rows and adds no queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.SqlSnippet;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SqlSnippetMapper extends BaseMapper<SqlSnippet> {
}
