/*
 * Lombok @Data bean counting successes and failures, with error texts.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * 同步脚本执行结果
 */
@Data
public class SyncExecuteResultVO {
    private int success;
    private int failed;
    private List<String> errors;
}
