package com.elravik.dto.backup;

import lombok.Data;

/**
 * 备份中的数据源条目（口令类字段为明文，整体由备份口令加密）。
 */
@Data
public class BackupDataSourceRecord {
    /** 导出侧的数据源 id，恢复时用于建立 id 映射。 */
    private Long sourceId;
    private String name;
    private String dbType;
    private String host;
    private Integer port;
    private String databaseName;
    private String environment;
    private String username;
    private String password;
    private String url;
    private String driverClass;
    private String driverKey;
    private String properties;
    private Integer sshEnabled;
    private String sshHost;
    private Integer sshPort;
    private String sshUsername;
    private String sshPassword;
    private String sshPrivateKey;
    private String sshPassphrase;
    /** 引用的 SSH 配置在备份中的 sourceId。 */
    private Long sshProfileId;
    private String folderPath;
}
