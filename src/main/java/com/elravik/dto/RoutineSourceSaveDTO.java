/*
 * Carries a request to save a routine's source text; Jakarta Bean Validation checks the fields,
 * and Lombok @Data supplies accessors.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
import lombok.Data;

/**
 * 保存程序源码的请求体。
 */
@Data
public class RoutineSourceSaveDTO {
    @NotNull(message = "请选择数据源")
    private Long dataSourceId;
    /**
     * This field and schemaName carry no constraints, so null or blank values pass validation.
     */
    private String databaseName;
    private String schemaName;
    /**
     * Only the four exact lowercase values pass; "Function" or "package body" fail the anchored
     * pattern.
     */
    @NotBlank(message = "对象类型不能为空")
    @Pattern(regexp = "^(function|procedure|package|package_body)$", message = "不支持的程序对象类型")
    private String objectKind;
    @NotBlank(message = "对象名称不能为空")
    private String objectName;
    @NotBlank(message = "源码不能为空")
    @Size(max = 2_097_152, message = "源码不能超过 2MB")
    private String source;
}
