package com.elravik.vo;

import lombok.Data;

/**
 * 取消执行结果
 */
@Data
public class SqlCancelResultVO {
    private String executionId;
    /** cancelled / pending / already_finished / unsupported / failed / not_found */
    private String status;
    private Boolean found;
    private Boolean cancelRequested;
    private String message;
}
