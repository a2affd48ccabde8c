/*
 * Lombok @Data bean with the same definition, size and time fields as MySqlPartitionVO but no
 * nested list; instances live in that class's subpartitions list.
 */
package com.elravik.vo.mysql;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * MySQL 子分区信息
 */
@Data
public class MySqlSubpartitionVO {
    /**
     * Takes the place of partitionName at the sub level.
     */
    private String subpartitionName;
    private Integer ordinalPosition;
    private String method;
    private String expression;
    private String description;
    private String comment;
    private String nodegroup;
    private String tablespaceName;
    private Long tableRows;
    private Long avgRowLength;
    private Long dataLength;
    private Long maxDataLength;
    private Long indexLength;
    private Long dataFree;
    private Long checksum;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
    private LocalDateTime checkTime;
}
