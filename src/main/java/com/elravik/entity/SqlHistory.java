package com.elravik.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("sql_history")
public class SqlHistory {
    @TableId(type = IdType.AUTO)
    private Long id;

    private Long dataSourceId;

    private String databaseName;

    private String sqlContent;

    private Integer status;

    private Integer executionTime;

    private Integer rowCount;

    private String errorMessage;

    private LocalDateTime createTime;
}
