/*
 * Restores connections from backup bytes unlocked by a passphrase, settling conflicts by one of
 * three string strategies and reporting the outcome in RestoreResult. The two-argument default
 * restore turns that result into the ConnectionBackupRestoreResult DTO.
 */
package com.elravik.service;

import com.elravik.dto.backup.ConnectionBackupRestoreResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 连接配置包恢复服务接口
 */
public interface ConnectionBackupRestoreService {

    /**
     * Accepted values for the strategy argument of the three-argument restore; the two-argument
     * overload always passes STRATEGY_SKIP.
     */
    String STRATEGY_SKIP = "SKIP";
    String STRATEGY_RENAME = "RENAME";
    String STRATEGY_OVERWRITE = "OVERWRITE";

    RestoreResult restore(byte[] backupBytes, char[] passphrase, String strategy);

    default ConnectionBackupRestoreResult restore(byte[] backupBytes, char[] passphrase) {
        RestoreResult result = restore(backupBytes, passphrase, STRATEGY_SKIP);
        ConnectionBackupRestoreResult dto = new ConnectionBackupRestoreResult();
        dto.setDataSourcesCreated(result.getDataSourcesCreated());
        dto.setDataSourcesUpdated(result.getDataSourcesUpdated());
        dto.setDataSourcesSkipped(result.getDataSourcesSkipped());
        dto.setSshProfilesCreated(result.getSshProfilesCreated());
        dto.setSshProfilesUpdated(result.getSshProfilesUpdated());
        dto.setSshProfilesSkipped(result.getSshProfilesSkipped());
        // Warnings become the DTO's messages; restored, skipped, both ID maps and clientMetadata
        // are not carried over in this conversion.
        dto.setMessages(result.getWarnings());
        return dto;
    }

    @Data
    class RestoreResult {
        private int restored;
        private int skipped;
        private List<String> warnings = new ArrayList<>();
        private Map<Long, Long> dataSourceIdMap = new LinkedHashMap<>();
        private Map<Long, Long> sshProfileIdMap = new LinkedHashMap<>();
        private Map<String, Object> clientMetadata = new LinkedHashMap<>();
        private int dataSourcesCreated;
        private int dataSourcesUpdated;
        private int dataSourcesSkipped;
        private int sshProfilesCreated;
        private int sshProfilesUpdated;
        private int sshProfilesSkipped;
    }
}
