/*
 * Creates the backup_task table and its two indexes when they are absent, so repeated calls to
 * initialize leave an existing table unchanged. There is no lifecycle annotation here, so the DDL
 * runs only when another bean calls initialize. Each row is keyed by a caller-supplied task_id
 * string. Its unit counters start at 0, and cancelable defaults to 1.
 */
package com.elravik.config;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 数据库备份任务 DDL 兜底初始化器：幂等 CREATE TABLE IF NOT EXISTS + CREATE INDEX IF NOT EXISTS。
 *
 * <p>任务表记录状态、进度、单元计数与取消标记。</p>
 */
@Component
@RequiredArgsConstructor
public class BackupTaskSchemaInitializer {

    private static final Logger log = LoggerFactory.getLogger(BackupTaskSchemaInitializer.class);

    private final JdbcTemplate jdbcTemplate;

    public void initialize() {
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS backup_task (\n"
                + "    task_id VARCHAR(64) PRIMARY KEY,\n"
                + "    task_type VARCHAR(20) NOT NULL,\n"
                + "    title VARCHAR(300),\n"
                + "    data_source_id BIGINT,\n"
                + "    database_name VARCHAR(300),\n"
                + "    backup_id BIGINT,\n"
                + "    status VARCHAR(30) NOT NULL,\n"
                + "    progress INT,\n"
                + "    current_step VARCHAR(1000),\n"
                + "    completed_units BIGINT DEFAULT 0,\n"
                + "    total_units BIGINT,\n"
                + "    success_units BIGINT DEFAULT 0,\n"
                + "    failed_units BIGINT DEFAULT 0,\n"
                + "    result_reference VARCHAR(1000),\n"
                + "    error_message TEXT,\n"
                + "    cancelable TINYINT DEFAULT 1,\n"
                + "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n"
                + "    started_at TIMESTAMP,\n"
                + "    finished_at TIMESTAMP,\n"
                + "    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP\n"
                + ")\n");
        // Leads with status, then created_at, so a filter on status can read matching rows in
        // creation order from the index.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_backup_task_status_time ON backup_task(status, created_at)");
        // Same shape per data source, with data_source_id leading and created_at second.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_backup_task_ds_time ON backup_task(data_source_id, created_at)");
        log.info("[backup-task] schema initialized");
    }
}
