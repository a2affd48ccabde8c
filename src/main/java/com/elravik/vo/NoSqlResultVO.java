/*
 * Lombok @Data bean holding a NoSQL result as column names plus rows of maps, built through the
 * success or error factory.
 */
package com.elravik.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * NoSQL 命令/脚本执行结果（表格形式：列 + 行）
 */
@Data
public class NoSqlResultVO {

    private Boolean success;

    private List<String> columns;

    private List<Map<String, Object>> rows;

    private Integer rowCount;

    /** 执行耗时（毫秒） */
    private Long executionTime;

    private String message;

    /**
     * rowCount comes from rows, 0 when rows is null, and message stays null; for example 3 rows in
     * 12 ms give rowCount 3 and executionTime 12.
     */
    public static NoSqlResultVO success(List<String> columns, List<Map<String, Object>> rows, long elapsedMs) {
        NoSqlResultVO vo = new NoSqlResultVO();
        vo.setSuccess(true);
        vo.setColumns(columns);
        vo.setRows(rows);
        vo.setRowCount(rows == null ? 0 : rows.size());
        vo.setExecutionTime(elapsedMs);
        return vo;
    }

    /**
     * Uses List.of() empties, which cannot be added to; executionTime stays null.
     */
    public static NoSqlResultVO error(String msg) {
        NoSqlResultVO vo = new NoSqlResultVO();
        vo.setSuccess(false);
        vo.setColumns(List.of());
        vo.setRows(List.of());
        vo.setRowCount(0);
        vo.setMessage(msg);
        return vo;
    }
}
