/*
 * Input for running a migration of a non-empty table list between two connections, with option
 * flags, batch size, resume point and sequence and conflict strategies.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class MigrationExecuteDTO {

    @NotNull(message = "sourceConnectionId 不能为空")
    private Long sourceConnectionId;

    private String sourceDatabase;

    private String sourceSchema;

    @NotNull(message = "targetConnectionId 不能为空")
    private Long targetConnectionId;

    private String targetDatabase;

    private String targetSchema;

    private String targetVersion;

    /**
     * Validation rejects both a null list and an empty one.
     */
    @NotEmpty(message = "tables 不能为空")
    private List<String> tables;

    /**
     * Boxed Booleans, so an omitted flag stays null rather than false.
     */
    private Boolean migrateStructure;
    private Boolean migrateData;
    private Boolean migrateIndexes;
    private Boolean migrateForeignKeys;
    private Integer batchSize;
    /**
     * Names the table a resumed run restarts from.
     */
    private String resumeFromTable;

    /** 断点续传: resumeFromTable 的偏移量 */
    private Long resumeFromOffset;

    /** 序列策略 */
    private String sequenceStrategy;

    /** 序列映射 */
    private Map<String, String> sequenceMappings;

    /** 冲突策略 */
    private String conflictStrategy;
}
