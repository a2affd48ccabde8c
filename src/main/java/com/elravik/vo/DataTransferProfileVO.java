/*
 * Mutable holder that pairs a source datasource, database and schema with a target set, plus the
 * table selection and transfer flags; Lombok @Data generates its accessors, equals, hashCode and
 * toString.
 */
package com.elravik.vo;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class DataTransferProfileVO {
    private Long id;
    private String name;
    private Long sourceDatasourceId;
    private String sourceDatabase;
    private String sourceSchemaName;
    private Long targetDatasourceId;
    private String targetDatabase;
    private String targetSchemaName;
    private String tables;
    /**
     * Boxed types let these flags and batchSize stay null when unset.
     */
    private Boolean transferStructure;
    private Boolean transferData;
    private Integer batchSize;
    private LocalDateTime createTime;
}
