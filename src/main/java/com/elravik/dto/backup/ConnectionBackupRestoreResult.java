/*
 * Tallies data sources and SSH profiles created, updated or skipped during a connection backup
 * restore, plus any restore messages.
 */
package com.elravik.dto.backup;

import java.util.List;

import lombok.Data;

@Data
public class ConnectionBackupRestoreResult {
    private Integer dataSourcesCreated;
    private Integer dataSourcesUpdated;
    private Integer dataSourcesSkipped;
    private Integer sshProfilesCreated;
    private Integer sshProfilesUpdated;
    private Integer sshProfilesSkipped;
    private List<String> messages;
}
