/*
 * Bundles a support flag, reason, several SQL strings and a result, with Lombok-generated
 * accessors.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class ResultQueryVO {
    private Boolean supported;
    private String reason;
    private String baseSql;
    private String filteredSql;
    private String sortedSql;
    private String pageSql;
    private String previewSql;
    private SqlResultVO result;
}
