package com.elravik.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("ai_provider_config")
public class AiProviderConfig {
    @TableId(type = IdType.AUTO)
    private Long id;

    private String providerKey;

    private String providerName;

    private String providerType;

    private String baseUrl;

    private String completionsPath;

    private String model;

    private String apiKey;

    private Double temperature;

    private Integer maxTokens;

    private Integer timeoutSeconds;

    private Integer isDefault;

    private Integer isBuiltin;

    private Integer enabled;

    private String region;

    private Integer sortOrder;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
