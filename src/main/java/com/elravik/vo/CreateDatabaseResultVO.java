package com.elravik.vo;

import lombok.Data;

/**
 * 创建数据库结果
 */
@Data
public class CreateDatabaseResultVO {
    private String message;
    /** SQLite / DuckDB 新建文件时自动添加的连接 */
    private DataSourceVO newDataSource;
}
