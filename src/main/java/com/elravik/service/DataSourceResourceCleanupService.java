/*
 * Releases resources tied to a data source, either immediately or, through cleanupAfterCommit,
 * after the current Spring transaction commits.
 */
package com.elravik.service;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public interface DataSourceResourceCleanupService {

    void cleanup(Long dataSourceId);

    default void cleanupAfterCommit(Long dataSourceId) {
        // With no active synchronization there is no commit to wait for, so cleanup runs now.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            cleanup(dataSourceId);
            return;
        }

        // A rolled-back transaction never reaches afterCommit, so cleanup is skipped in that case.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                cleanup(dataSourceId);
            }
        });
    }
}
