package com.elravik.dto;

import lombok.Data;

import java.util.List;

/**
 * 单表传输配置
 */
@Data
public class TableTransferConfig {
    // 源表名
    private String sourceTableName;

    // 目标表名（为空时与源表同名）
    private String targetTableName;

    // 是否在目标库建表
    private Boolean createTargetTable;

    // 字段映射（可选）
    private List<ColumnMappingDTO> columnMappings;

    @Data
    public static class ColumnMappingDTO {
        private String sourceColumn;
        private String targetColumn;
        private String targetType;
    }
}
