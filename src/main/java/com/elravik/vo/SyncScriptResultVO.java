/*
 * Lombok @Data bean with generated scripts and warnings for a target database type.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * 同步脚本生成结果
 */
@Data
public class SyncScriptResultVO {
    private String targetDbType;
    private List<String> scripts;
    private List<String> warnings;
}
