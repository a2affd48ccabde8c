package com.elravik.dto;

import lombok.Data;

/**
 * 结果集排序规则
 */
@Data
public class ResultSortRuleDTO {
    private String column;
    /** ASC / DESC */
    private String direction;
}
