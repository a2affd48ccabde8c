/*
 * Lombok @Data bean for one partition's definition, size counters and timestamps, with its
 * subpartitions nested inside.
 */
package com.elravik.vo.mysql;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * MySQL 分区信息（information_schema.PARTITIONS）
 */
@Data
public class MySqlPartitionVO {
    private String partitionName;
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
    /**
     * Starts as an empty ArrayList, so a partition without subpartitions holds an empty list and
     * callers can add to it directly.
     */
    private List<MySqlSubpartitionVO> subpartitions = new ArrayList<>();
}
