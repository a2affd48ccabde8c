/*
 * Outcome for one data source in a batch operation: its id and name, a success flag and a message.
 */
package com.elravik.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 批量操作中单个数据源的处理结果。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceBatchItemVO {
    private Long id;
    private String name;
    private boolean success;
    private String message;
}
