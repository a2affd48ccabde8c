/*
 * Lombok @Data bean grouping per-table DataCompareResultVO results and error texts under one task
 * id.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * 多表数据比对结果
 */
@Data
public class MultiTableDataCompareResultVO {
    private String taskId;
    private List<DataCompareResultVO> results;
    /** 比对失败的表及原因 */
    private List<String> errors;
}
