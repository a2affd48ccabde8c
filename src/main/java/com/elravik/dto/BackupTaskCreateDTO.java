/*
 * Describes a backup task to create; fields left unset keep defaults for a full, uncompressed
 * backup of structure and data.
 */
package com.elravik.dto;

import lombok.Data;

/**
 * 备份任务创建DTO
 *
 * @description: 备份任务创建
 */
@Data
public class BackupTaskCreateDTO {

    private String taskType = "BACKUP";

    private Long dataSourceId;

    private String databaseName;

    private Long backupId;

    private String name;

    private String backupType = "full";

    private Boolean includeData = true;

    private Boolean includeStructure = true;

    private Boolean compressed = false;
}
