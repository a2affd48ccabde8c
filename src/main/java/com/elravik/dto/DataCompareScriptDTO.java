/*
 * Carries the request for scripting selected row differences from a source table to a target
 * table. Bean Validation requires both data source IDs, a non-blank table name and a non-empty
 * diff list.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class DataCompareScriptDTO {

    @NotNull(message = "源数据源ID不能为空")
    private Long sourceDataSourceId;

    /**
     * Database and schema names carry no constraints and may be null.
     */
    private String sourceDatabaseName;

    private String sourceSchemaName;

    @NotNull(message = "目标数据源ID不能为空")
    private Long targetDataSourceId;

    private String targetDatabaseName;

    private String targetSchemaName;

    @NotBlank(message = "请指定表名")
    private String tableName;

    @NotEmpty(message = "请选择要同步的差异行")
    private List<SelectedDiff> selectedDiffs;

    @Data
    public static class SelectedDiff {
        private String diffType;
        private Map<String, Object> pkValues;
        private Map<String, Object> sourceValues;
    }
}
