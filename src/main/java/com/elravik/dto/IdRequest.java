/*
 * Request body carrying a single data-source ID that validation rejects when null.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class IdRequest {

    @NotNull(message = "ID不能为空")
    private Long dataSourceId;
}
