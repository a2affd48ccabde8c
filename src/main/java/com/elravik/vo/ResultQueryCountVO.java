/*
 * Lombok @Data bean: whether counting is supported, why, the preview SQL, and the
 * SqlCountResultVO.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class ResultQueryCountVO {
    private Boolean supported;
    private String reason;
    private String previewSql;
    private SqlCountResultVO result;
}
