/*
 * Pairs a numeric JDBC type code with its type name.
 */
package com.elravik.dto;

import lombok.Data;

/**
 * 列类型DTO
 *
 * @description: 列类型
 */
@Data
public class ColumnTypeDTO {

    private Integer jdbcType;

    private String typeName;
}
