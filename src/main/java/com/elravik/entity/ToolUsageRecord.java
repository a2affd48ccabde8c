package com.elravik.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("tool_usage_record")
public class ToolUsageRecord {
    @TableId(type = IdType.AUTO)
    private Long id;

    private String toolType;

    private Long dataSourceId;

    private String databaseName;

    private Long targetDataSourceId;

    private String targetDatabaseName;

    private String parameters;

    private String status;

    private String resultSummary;

    private String errorMessage;

    private Long duration;

    private LocalDateTime createTime;
}
