/*
 * Exposes MyBatis-Plus generic CRUD for BackupRecord rows and adds no queries.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.BackupRecord;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BackupRecordMapper extends BaseMapper<BackupRecord> {
}
