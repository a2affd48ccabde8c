package com.elravik.dto;

import lombok.Data;

/**
 * AI Inline SQL 补全请求 DTO
 *
 * <p>前端传入光标前的 SQL prefix，AI 返回补全建议。</p>
 *
 * <p>可通过 schemaContext 字段注入表结构信息，
 * 实现基于当前上下文 Schema 的表名/列名补全。</p>
 */
@Data
public class AiInlineCompleteDTO {

    /**
     * 光标前的 SQL prefix（包含用户已编写的部分）
     */
    private String sqlPrefix;

    /**
     * 光标后的 SQL suffix
     */
    private String sqlSuffix;

    /**
     * 数据库类型
     */
    private String dbType;

    /**
     * 数据源 ID
     */
    private Long dataSourceId;

    /**
     * 数据库名称
     */
    private String databaseName;

    /**
     * Schema 上下文（CREATE TABLE 语句，由前端传入）
     * <p>告诉 AI 当前数据库的表结构，使其能补全表名和列名</p>
     */
    private String schemaContext;

    /**
     * 动态模型提供商 key
     */
    private String modelProvider;
}
