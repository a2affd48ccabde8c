/*
 * Holds the backup body before encryption; each new instance starts with format FORMAT and version
 * 1, which the Lombok @Data setters can still overwrite.
 */
package com.elravik.dto.backup;

import java.util.List;
import lombok.Data;

/**
 * 明文加密前的连接配置备份正文。
 */
@Data
public class ConnectionBackupPayload {

    /** 标准格式标识。 */
    public static final String FORMAT = "magicdb-backup-payload";

    private String format = FORMAT;
    private Integer version = 1;
    private String exportedAt;
    private String appVersion;
    private List<BackupDataSourceRecord> dataSources;
    private List<BackupSshProfileRecord> sshProfiles;
    private BackupClientMetadata clientMetadata;
}
