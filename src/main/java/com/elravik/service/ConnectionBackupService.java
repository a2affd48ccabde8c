/*
 * Builds a connection backup as bytes from an export request, and inspects existing backup bytes
 * with a passphrase into an inspect response.
 */
package com.elravik.service;

import com.elravik.dto.backup.ConnectionBackupExportRequest;
import com.elravik.dto.backup.ConnectionBackupInspectResponse;

/**
 * 连接配置包导出服务接口
 */
public interface ConnectionBackupService {

    byte[] exportBackup(ConnectionBackupExportRequest request);

    ConnectionBackupInspectResponse inspectBackup(byte[] backupBytes, char[] passphrase);
}
