package com.elravik.importtask.vo;

import lombok.Builder;
import lombok.Data;

/**
 * 导入任务批次返回值
 */
@Data
@Builder
public class ImportTaskBatchVO {
    /**
     * 批次号
     */
    private Integer index;
    /**
     * 源起始行
     */
    private Integer sourceStartRow;
    /**
     * 源结束行
     */
    private Integer sourceEndRow;
    /**
     * 本批次的行数
     */
    private Integer rowCount;
    /**
     * 本批次的执行状态
     */
    private String status;
    /**
     * 本批次的影响行数
     */
    private Integer affectedRows;
    /**
     * 本批次的错误信息
     */
    private String errorMessage;

}
