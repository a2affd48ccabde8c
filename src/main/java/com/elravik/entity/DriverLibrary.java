package com.elravik.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("driver_library")
public class DriverLibrary {
    @TableId(type = IdType.AUTO)
    private Long id;

    private Long driverId;

    private String name;

    private String type;

    private String path;

    private String mavenCoords;

    private String version;

    private String size;

    private String files;

    private Integer sortOrder;

    private String status;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
