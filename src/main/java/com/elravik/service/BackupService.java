/*
 * Declares database backup and restore operations: listing and creating backup records for a data
 * source, running backups as tasks that can be fetched, listed with a limit, cancelled or deleted
 * by string id, and downloading or deleting a backup file by record id.
 */
package com.elravik.service;

import com.elravik.dto.BackupTaskCreateDTO;
import com.elravik.entity.BackupRecord;
import com.elravik.vo.BackupTaskVO;

import java.nio.file.Path;
import java.util.List;

/**
 * 数据库备份与恢复服务
 */
public interface BackupService {

    List<BackupRecord> listBackups(Long dataSourceId);

    BackupRecord createBackup(Long dataSourceId, String databaseName, String name, String backupType,
                              boolean includeData, boolean includeStructure, boolean compressed);

    BackupTaskVO createTask(BackupTaskCreateDTO request);

    BackupTaskVO getTask(String taskId);

    List<BackupTaskVO> listTasks(Long dataSourceId, int limit);

    BackupTaskVO cancelTask(String taskId);

    void deleteTask(String taskId);

    Path downloadBackup(Long id);

    void deleteBackup(Long id);
}
