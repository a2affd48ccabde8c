package com.elravik.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("backup_record")
public class BackupRecord {
    @TableId(type = IdType.AUTO)
    private Long id;

    private Long dataSourceId;

    private String databaseName;

    private String name;

    private String backupType;

    private String filePath;

    private Long fileSize;

    private Integer tableCount;

    private Long rowCount;

    private String status;

    private String errorMsg;

    private LocalDateTime createTime;
}
