package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * AI 智能追问请求DTO
 *
 * <p>基于查询意图与执行结果，请求 AI 建议下一步查询。</p>
 */
@Data
public class AiGenerateNextQueryDTO {

    /** 原始SQL（最近一次执行的SQL语句） */
    @NotBlank(message = "executedSql 不能为空")
    private String executedSql;

    /** 用户查询意图（自然语言描述） */
    @NotBlank(message = "intent 不能为空")
    private String intent;

    /** 数据库类型 */
    private String dbType;

    /** 执行结果的列信息（用于让AI理解数据结构） */
    private List<Map<String, Object>> columns;

    /** 执行结果的行数 */
    private Integer rowCount;

    /** 指定模型提供商（可选） */
    private String modelProvider;
}
