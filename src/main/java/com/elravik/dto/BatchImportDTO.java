package com.elravik.dto;

import jakarta.validation.constraints.NotEmpty;
import lombok.Data;

import java.util.List;

/**
 * 批量导入连接配置：每项与新建数据源的表单一致。
 */
@Data
public class BatchImportDTO {

    @NotEmpty(message = "导入的连接列表不能为空")
    private List<DataSourceDTO> connections;
}
