/*
 * Lombok @Data holds counts, error messages and names from one import run.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

@Data
public class ImportResultVO {
    private int success; // 成功导入数
    private int failed; // 失败数
    private List<String> errors; // 错误信息
    private List<String> names; // 导入的名称列表
}
