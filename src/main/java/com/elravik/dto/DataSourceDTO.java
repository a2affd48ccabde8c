package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * 数据源表单：与实体字段一致（BeanUtils.copyProperties 按同名同类型复制）。
 */
@Data
public class DataSourceDTO {

    /** 新建 / 更新时的校验组；各测试连接接口可只传 id，不校验名称与类型。 */
    public interface Save {
    }

    private Long id;

    @NotBlank(message = "连接名称不能为空", groups = Save.class)
    private String name;

    @NotBlank(message = "数据库类型不能为空", groups = Save.class)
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
