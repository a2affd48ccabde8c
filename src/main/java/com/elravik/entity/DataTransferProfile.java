package com.elravik.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("data_transfer_profile")
public class DataTransferProfile {
    @TableId(type = IdType.AUTO)
    private Long id;

    private String name;

    private Long sourceDatasourceId;

    private String sourceDatabase;

    private String sourceSchemaName;

    private Long targetDatasourceId;

    private String targetDatabase;

    private String targetSchemaName;

    private String tables;

    private Boolean transferStructure;

    private Boolean transferData;

    private Integer batchSize;

    private LocalDateTime createTime;
}
