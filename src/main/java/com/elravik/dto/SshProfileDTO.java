package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

@Data
public class SshProfileDTO {

    @NotBlank(message = "SSH 配置名称不能为空")
    private String name;

    @NotBlank(message = "SSH 主机不能为空")
    private String host;

    private Integer port;

    private String username;

    /** PASSWORD | PRIVATE_KEY */
    private String authType;

    private String password;

    private String privateKey;

    private String passphrase;

    /** 超时（秒） */
    private Integer timeout;
}
