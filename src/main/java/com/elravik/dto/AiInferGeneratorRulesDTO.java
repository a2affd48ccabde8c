/*
 * Request to infer data generation rules for one table. Only tableName is validated; columns
 * carries each column's name, type, comment and nullability.
 */
package com.elravik.dto;

import java.util.List;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * AI 推断字段生成规则请求 DTO
 */
@Data
public class AiInferGeneratorRulesDTO {

    @NotBlank(message = "表名不能为空")
    private String tableName;

    private String dbType;

    private String modelProvider;

    private List<ColumnInfo> columns;

    @Data
    public static class ColumnInfo {
        private String name;
        private String dataType;
        private String comment;
        private Boolean nullable;
    }
}
