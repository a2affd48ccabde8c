/*
 * Holds the result of inspecting a backup: its metadata, counts per record kind, a fingerprint and
 * any conflicts found.
 */
package com.elravik.dto.backup;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 连接配置备份预检结果。
 */
@Data
public class ConnectionBackupInspectResponse {

    private String appVersion;
    private String exportedAt;
    private Integer dataSourceCount;
    private Integer sshProfileCount;
    private Integer tagCount;
    private Integer favoriteCount;
    private Integer groupCount;
    private String fingerprint;
    private List<ConflictItem> conflicts;

    /**
     * Lombok's all-args constructor takes type, name, existingId and conflictType in declaration
     * order, so reordering these fields changes its signature.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ConflictItem {
        private String type;
        private String name;
        private Long existingId;
        private String conflictType;
    }
}
