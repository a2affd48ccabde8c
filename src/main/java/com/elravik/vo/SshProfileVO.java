/*
 * Lombok @Data bean for an SSH profile with connection fields, timestamps and a usage count.
 */
package com.elravik.vo;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * SSH 配置展示对象：不返回口令、私钥，只标记是否已设置。
 */
@Data
public class SshProfileVO {

    private Long id;

    private String name;

    private String host;

    private Integer port;

    private String username;

    private String authType;

    private Integer timeout;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    /**
     * Primitive flags read false until set, and usageCount reads 0.
     */
    private boolean hasPassword;

    private boolean hasPrivateKey;

    private boolean hasPassphrase;

    private long usageCount;
}
