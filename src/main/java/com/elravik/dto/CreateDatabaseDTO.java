/*
 * Request body for creating a database on a chosen data source, checked by Bean Validation
 * annotations.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
import lombok.Data;

@Data
public class CreateDatabaseDTO {

    @NotNull(message = "请选择数据源")
    private Long dataSourceId;

    /**
     * The pattern and size together accept a name like "sales_2" but reject "2sales", "sales-db"
     * and any name over 63 characters.
     */
    @NotBlank(message = "请输入库名")
    @Size(min = 1, max = 63, message = "库名长度须在 1–63 之间")
    @Pattern(regexp = "^[a-zA-Z][a-zA-Z0-9_]*$", message = "库名须以字母开头，仅含字母、数字、下划线")
    private String databaseName;
}
