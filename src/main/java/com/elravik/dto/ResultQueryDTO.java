/*
 * Describes a filtered, sorted and paged query over the result of baseSql; validation checks the
 * data source, the SQL and the columns, and cascades into every filter and sort rule.
 */
package com.elravik.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Data
public class ResultQueryDTO {
    @NotNull(message = "数据源ID不能为空")
    private Long dataSourceId;
    private String databaseName;
    private String schemaName;
    @NotBlank(message = "基础SQL不能为空")
    private String baseSql;
    @NotEmpty(message = "结果列不能为空")
    private List<String> columns = new ArrayList<>();
    /**
     * Keeps the order in which entries were inserted.
     */
    private Map<String, ColumnTypeDTO> columnTypes = new LinkedHashMap<>();
    @Valid
    private List<ResultFilterRuleDTO> filters = new ArrayList<>();
    @Valid
    private List<ResultSortRuleDTO> sorts = new ArrayList<>();
    private Integer offset;
    private Integer limit;
    private String executionId;
    private Integer timeoutSecs;
    private Integer fetchSize;
}
