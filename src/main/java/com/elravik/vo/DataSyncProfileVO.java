/*
 * Holds a saved sync profile that pairs a source and a target datasource, database and schema,
 * with Lombok-generated accessors and a no-argument constructor.
 */
package com.elravik.vo;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class DataSyncProfileVO {
    private Long id;
    private String name;
    private Long sourceDatasourceId;
    private String sourceDatabase;
    private String sourceSchemaName;
    private Long targetDatasourceId;
    private String targetDatabase;
    private String targetSchemaName;
    private List<String> tableNames;
    private String options;
    private LocalDateTime createTime;
}
