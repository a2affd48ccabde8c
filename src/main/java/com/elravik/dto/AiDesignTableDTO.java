/*
 * Request for AI table design; bean validation requires description, while dbType and
 * modelProvider carry no constraint.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * AI 建表助手请求 DTO
 */
@Data
public class AiDesignTableDTO {

    @NotBlank(message = "表描述不能为空")
    private String description;

    private String dbType;

    private String modelProvider;
}
