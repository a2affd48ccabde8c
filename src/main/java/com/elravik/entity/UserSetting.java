/*
 * Maps one row of the user_setting table: an auto-increment id, a setting key, the setting stored
 * as a JSON string, and creation and update times.
 */
package com.elravik.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("user_setting")
public class UserSetting {
    @TableId(type = IdType.AUTO)
    private Long id;

    private String settingKey;

    private String settingJson;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
