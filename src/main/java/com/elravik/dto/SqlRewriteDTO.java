/*
 * Carries a SQL rewrite request: the source statement with its source and target database types,
 * which Bean Validation requires to be non-blank, plus optional hints.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

@Data
public class SqlRewriteDTO {

    @NotBlank(message = "sourceSql 不能为空")
    private String sourceSql;

    @NotBlank(message = "sourceDbType 不能为空")
    private String sourceDbType;

    @NotBlank(message = "targetDbType 不能为空")
    private String targetDbType;

    private String objectType;

    private String targetVersion;

    /**
     * Boxed Boolean, so an omitted value stays null rather than defaulting to false.
     */
    private Boolean useAi;

    private String modelProvider;
}
