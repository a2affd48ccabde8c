/*
 * Gives MyBatis-Plus generic CRUD access to AiProviderConfig rows, with no custom queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.AiProviderConfig;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AiProviderConfigMapper extends BaseMapper<AiProviderConfig> {
}
