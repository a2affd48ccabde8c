package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * DataGrip 连接导入：dataSources.xml（或复制出的 data-source 片段）的文本内容。
 */
@Data
public class DataGripImportDTO {

    @NotBlank(message = "DataGrip 配置内容不能为空")
    private String content;
}
