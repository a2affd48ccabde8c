package com.elravik.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("saved_query")
public class SavedQuery {
    @TableId(type = IdType.AUTO)
    private Long id;

    private String name;

    private Long dataSourceId;

    private String databaseName;

    private String schemaName;

    private String sqlContent;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
