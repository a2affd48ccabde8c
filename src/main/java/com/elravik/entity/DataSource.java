package com.elravik.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("data_source")
public class DataSource {
    @TableId(type = IdType.AUTO)
    private Long id;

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

    private Long sshProfileId;

    private String folderPath;

    private Integer httpProxyEnabled;

    private String httpProxyType;

    private String httpProxyHost;

    private Integer httpProxyPort;

    private String httpProxyUsername;

    private String httpProxyPassword;

    @TableLogic
    private Integer deleted;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
