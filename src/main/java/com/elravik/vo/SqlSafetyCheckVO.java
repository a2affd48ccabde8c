/*
 * Lombok @Data bean; the primitive safe and readOnly flags read false unless set.
 */
package com.elravik.vo;

import lombok.Data;

/**
 * SQL安全检查结果
 */
@Data
public class SqlSafetyCheckVO {
    private boolean safe;
    /** LOW / MEDIUM / HIGH */
    private String riskLevel;
    private String reason;
    private boolean readOnly;
}
