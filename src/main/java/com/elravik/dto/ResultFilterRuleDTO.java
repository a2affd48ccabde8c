package com.elravik.dto;

import lombok.Data;

import java.util.List;

/**
 * 结果集筛选规则
 */
@Data
public class ResultFilterRuleDTO {
    private String column;
    /** EQ、NE、GT、GTE、LT、LTE、CONTAINS、STARTS_WITH、ENDS_WITH、BETWEEN、IN、IS_NULL、IS_NOT_NULL */
    private String operator;
    private Object value;
    private Object endValue;
    private List<Object> values;
    /** AND / OR */
    private String conjunction;
}
