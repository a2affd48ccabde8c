/*
 * Display form of a configured data source. It holds the connection target and driver, the raw
 * properties text, the environment used by write checks, and optional SSH tunnel and HTTP proxy
 * settings. It also holds a folder path and create and update timestamps. The SSH and proxy
 * enabled switches are Integer values, not booleans.
 */
package com.elravik.vo;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * 数据源展示对象：不含任何口令、私钥类字段。
 */
@Data
public class DataSourceVO {

    private Long id;

    private String name;

    private String dbType;

    private String host;

    private Integer port;

    private String databaseName;

    private String username;

    private String url;

    private String driverClass;

    private String driverKey;

    private String properties;

    private String environment;

    private Integer sshEnabled;

    private String sshHost;

    private Integer sshPort;

    private String sshUsername;

    private Long sshProfileId;

    private Integer httpProxyEnabled;

    private String httpProxyHost;

    private Integer httpProxyPort;

    private String httpProxyType;

    private String httpProxyUsername;

    private String folderPath;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
