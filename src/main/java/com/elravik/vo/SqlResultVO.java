/*
 * Lombok @Data bean for a SQL run: query columns with types and row maps, update count, offset and
 * limit, total-row figures, and for several statements a batchItems list with hasErrors.
 */
package com.elravik.vo;

import com.elravik.dto.ColumnTypeDTO;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * SQL执行结果VO
 */
@Data
public class SqlResultVO {
    /** 语句类型（QUERY、INSERT、UPDATE、DELETE、DDL、BATCH 等） */
    private String sqlType;
    private String executionId;
    private Boolean success;
    private String message;
    private List<String> columns;
    private Map<String, ColumnTypeDTO> columnTypes;
    private List<Map<String, Object>> data;
    private Integer rowCount;
    private Integer updateCount;
    private Boolean truncated;
    private Integer maxRows;
    private Long totalRows;
    /** exact / estimated / unknown */
    private String totalState;
    private Integer offset;
    private Integer limit;
    private Long executionTime;
    /** success / cancelled / timed_out / error */
    private String status;
    /**
     * Each SqlBatchItemVO holds one statement's own columns, data and success flag.
     */
    private List<SqlBatchItemVO> batchItems;
    private Boolean hasErrors;
}
