/*
 * Exposes MyBatis-Plus generic CRUD for SshProfile rows and adds no queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.SshProfile;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SshProfileMapper extends BaseMapper<SshProfile> {
}
