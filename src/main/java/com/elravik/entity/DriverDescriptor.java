/*
 * Maps one row of the driver_descriptor table to a MyBatis-Plus entity whose accessors Lombok
 * generates; the database assigns the key on insert and MyBatis-Plus fills both timestamps.
 */
package com.elravik.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("driver_descriptor")
public class DriverDescriptor {
    /**
     * Auto-increment key, so leave it null when inserting and read it back afterwards.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    private String driverKey;

    private String name;
    private String description;
    private String category;

    private String driverClass;
    private String sampleUrl;
    private Integer defaultPort;
    private String defaultDatabase;
    private String defaultUser;
    private String webUrl;
    private String icon;

    /**
     * Flag columns are held as Integer rather than boolean, so an unset value reads as null, not
     * false.
     */
    private Integer embedded;
    private Integer promoted;
    private Integer custom;

    private String connectionProperties;
    private String providerId;

    private Integer anonymousAccess;
    private Integer allowsEmptyPassword;
    private Integer propagateDriverProperties;
    private Integer threadSafe;
    private Integer instantiable;
    private Integer disabled;

    private String driverParameters;

    /**
     * Filled only on insert, while updateTime below is refilled on every insert and update through
     * the MyBatis-Plus fill handler.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
}
