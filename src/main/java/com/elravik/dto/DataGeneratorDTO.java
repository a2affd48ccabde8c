package com.elravik.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 测试数据生成请求
 */
@Data
public class DataGeneratorDTO {
    private Long dataSourceId;
    private String databaseName;
    private String schemaName;
    private String tableName;
    /** 生成行数 */
    private int rowCount;
    /** 可空列生成 NULL 的百分比（0-100） */
    private int nullPct;
    /** 每批插入行数，<=0 使用默认值 */
    private int batchSize;
    /** 出错策略：CONTINUE_ON_ERROR 时逐行重试并跳过失败行 */
    private String errorStrategy;
    /** 最大失败行数，0 表示不限制 */
    private int maxErrorRows;
    /** 是否预览 */
    private Boolean preview;
    /** 字段生成规则 */
    private List<ColumnRule> rules;

    /**
     * 字段生成规则
     */
    @Data
    public static class ColumnRule {
        private String columnName;
        /** SKIP / SEQUENCE / RANDOM_INT / RANDOM_DECIMAL / RANDOM_DATE / RANDOM_DATETIME / RANDOM_NAME / RANDOM_EMAIL /
         *  RANDOM_PHONE / DICTIONARY / UUID / FIXED / BOOLEAN / FK_REFERENCE */
        private String ruleType;
        private Boolean nullable;
        private Map<String, String> params;
    }
}
