package com.elravik.dto.backup;

import lombok.Data;

/**
 * 备份中的 SSH 配置条目（口令类字段为明文，整体由备份口令加密）。
 */
@Data
public class BackupSshProfileRecord {
    /** 导出侧的 SSH 配置 id，数据源条目的 sshProfileId 指向它。 */
    private Long sourceId;
    private String name;
    private String host;
    private Integer port;
    private String username;
    private String authType;
    private Integer timeout;
    private String password;
    private String privateKey;
    private String passphrase;
}
