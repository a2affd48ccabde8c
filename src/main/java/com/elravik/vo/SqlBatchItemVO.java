/*
 * Lombok @Data bean for one statement's outcome in a multi-statement run: its index, SQL, rows or
 * update count, and message.
 */
package com.elravik.vo;

import com.elravik.dto.ColumnTypeDTO;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 多语句执行中单条语句的结果
 */
@Data
public class SqlBatchItemVO {
    private Integer index;
    private String sql;
    private String sqlType;
    private List<String> columns;
    private Map<String, ColumnTypeDTO> columnTypes;
    private List<Map<String, Object>> data;
    private Integer rowCount;
    private Boolean truncated;
    private Integer maxRows;
    /** 调用方直接拆箱，不能为 null */
    private Boolean success = Boolean.FALSE;
    private String message;
    private Integer updateCount;
}
