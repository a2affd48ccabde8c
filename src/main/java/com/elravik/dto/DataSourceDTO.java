package com.elravik.dto;

import lombok.Data;

/**
 * 数据源表单：与实体字段一致（BeanUtils.copyProperties 按同名同类型复制）。
 */
@Data
public class DataSourceDTO {

    private Long id;

    private String name;

    private String dbType;

    private String host;

    private Integer port;

    private String databaseName;

    private String username;

    private String password;

    private String url;

    private String driverClass;

    private String driverKey;

    /** JSON 格式的连接属性 */
    private String properties;

    private String environment;

    private Integer sshEnabled;

    private String sshHost;

    private Integer sshPort;

    private String sshUsername;

    private String sshPassword;

    private String sshPrivateKey;

    private String sshPassphrase;

    private Long sshProfileId;

    private Integer httpProxyEnabled;

    private String httpProxyHost;

    private Integer httpProxyPort;

    private String httpProxyType;

    private String httpProxyUsername;

    private String httpProxyPassword;

    private String folderPath;
}
