/*
 * Carries a source-and-target pair plus the tables to script. Lombok's @Data supplies accessors,
 * equals and toString, and the constraints apply only when the object is validated.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.util.List;

@Data
public class SyncScriptDTO {
    @NotNull(message = "源数据源ID不能为空")
    private Long sourceDataSourceId;

    private String sourceDatabaseName;

    private String sourceSchemaName;

    @NotNull(message = "目标数据源ID不能为空")
    private Long targetDataSourceId;

    private String targetDatabaseName;

    private String targetSchemaName;

    /**
     * Unlike the compare request, at least one table is required here.
     */
    @NotEmpty(message = "请选择要同步的表")
    private List<String> tableNames;
}
