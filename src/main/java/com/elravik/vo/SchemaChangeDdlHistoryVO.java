/*
 * Lombok data holder for one executed SQL record with its data source, database, timing, row count
 * and status.
 */
package com.elravik.vo;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class SchemaChangeDdlHistoryVO {
    private Long id;
    private Long dataSourceId;
    private String dataSourceName;
    private String databaseName;
    private String sqlContent;
    private Integer executionTime;
    private Integer rowCount;
    private Integer status;
    private LocalDateTime createTime;

    /**
     * Boxed types let any field stay null, so parsed can be true, false or unset.
     */
    private String ddlType;
    private String objectType;
    private String objectName;
    private String riskLevel;
    private String riskDescription;
    private Boolean parsed;
}
