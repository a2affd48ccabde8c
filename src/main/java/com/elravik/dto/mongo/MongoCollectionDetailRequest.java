/*
 * Identifies one collection in one database of a data source, and the constraints reject a null ID
 * or blank names.
 */
package com.elravik.dto.mongo;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class MongoCollectionDetailRequest {
    @NotNull(message = "数据源ID不能为空")
    private Long dataSourceId;

    @NotBlank(message = "数据库名不能为空")
    private String database;

    @NotBlank(message = "集合名不能为空")
    private String collection;
}
