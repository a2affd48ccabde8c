/*
 * Input for assessing a migration: validation requires a source connection ID and a non-blank
 * target database type, and the database and version fields are optional.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class MigrationAssessmentDTO {

    @NotNull(message = "sourceConnectionId 不能为空")
    private Long sourceConnectionId;

    private String sourceDatabase;

    @NotBlank(message = "targetDbType 不能为空")
    private String targetDbType;

    private String targetVersion;

    private String sourceVersion;
}
