package com.elravik.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("ssh_profile")
public class SshProfile {
    @TableId(type = IdType.AUTO)
    private Long id;

    private String name;

    private String host;

    private Integer port;

    private String username;

    private String authType;

    private String password;

    private String privateKey;

    private String passphrase;

    private Integer timeout;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
