package com.elravik.dto.backup;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import lombok.Data;
import lombok.ToString;

/**
 * 连接配置导出请求。
 */
@Data
public class ConnectionBackupExportRequest {

    /** 备份口令。 */
    @NotBlank(message = "备份口令不能为空")
    @ToString.Exclude
    private String passphrase;

    /** 当前应用版本。 */
    private String appVersion;

    /** 客户端元数据。 */
    @Valid
    private BackupClientMetadata clientMetadata;
}
