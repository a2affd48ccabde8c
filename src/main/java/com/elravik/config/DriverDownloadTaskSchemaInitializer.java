/*
 * Creates driver_download_task and its indexes when absent, and upgrades tables from older
 * deployments by adding fifteen later columns, each with its own ALTER ... ADD COLUMN IF NOT
 * EXISTS. The statements run in the order CREATE, ALTERs, indexes, so the unique index on
 * active_install_key always finds its column. initialize has no lifecycle annotation here and runs
 * when another bean calls it. cancelable defaults to 1, while cancel_requested and recoverable
 * default to 0.
 */
package com.elravik.config;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DriverDownloadTaskSchemaInitializer {

    private static final Logger log = LoggerFactory.getLogger(DriverDownloadTaskSchemaInitializer.class);

    private final JdbcTemplate jdbcTemplate;

    public void initialize() {
        // A new table already declares every column here, so all the ALTERs that follow do nothing
        // on it. Each list entry below is a complete column definition appended to the ALTER text;
        // for example, install_key VARCHAR(64) becomes ALTER TABLE driver_download_task ADD COLUMN
        // IF NOT EXISTS install_key VARCHAR(64).
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS driver_download_task (\n"
                + "    task_id VARCHAR(64) PRIMARY KEY,\n"
                + "    driver_key VARCHAR(200) NOT NULL,\n"
                + "    driver_name VARCHAR(300),\n"
                + "    library_id BIGINT,\n"
                + "    library_index INT,\n"
                + "    library_name VARCHAR(500),\n"
                + "    status VARCHAR(32) NOT NULL,\n"
                + "    current_step VARCHAR(32),\n"
                + "    progress INT,\n"
                + "    completed_units BIGINT DEFAULT 0,\n"
                + "    total_units BIGINT,\n"
                + "    message TEXT,\n"
                + "    error_message TEXT,\n"
                + "    result_reference VARCHAR(500),\n"
                + "    registry_revision INT,\n"
                + "    root_coordinates VARCHAR(300),\n"
                + "    artifact_set_id VARCHAR(200),\n"
                + "    install_key VARCHAR(64),\n"
                + "    artifact_fingerprint VARCHAR(64),\n"
                + "    active_install_key VARCHAR(64),\n"
                + "    source_attempt_history TEXT,\n"
                + "    actual_source VARCHAR(1000),\n"
                + "    verification_status VARCHAR(32),\n"
                + "    expected_sha256 TEXT,\n"
                + "    actual_sha256 TEXT,\n"
                + "    failure_code VARCHAR(64),\n"
                + "    speed_bytes_per_second BIGINT,\n"
                + "    recoverable TINYINT DEFAULT 0,\n"
                + "    retry_of_task_id VARCHAR(64),\n"
                + "    cancelable TINYINT DEFAULT 1,\n"
                + "    cancel_requested TINYINT DEFAULT 0,\n"
                + "    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n"
                + "    start_time TIMESTAMP,\n"
                + "    finish_time TIMESTAMP,\n"
                + "    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP\n"
                + ")\n");
        // 旧部署幂等补齐新增列；既有列不迁移、不改名。
        List.of(
                "registry_revision INT",
                "root_coordinates VARCHAR(300)",
                "artifact_set_id VARCHAR(200)",
                "install_key VARCHAR(64)",
                "artifact_fingerprint VARCHAR(64)",
                "active_install_key VARCHAR(64)",
                "source_attempt_history TEXT",
                "actual_source VARCHAR(1000)",
                "verification_status VARCHAR(32)",
                "expected_sha256 TEXT",
                "actual_sha256 TEXT",
                "failure_code VARCHAR(64)",
                "speed_bytes_per_second BIGINT",
                "recoverable TINYINT DEFAULT 0",
                "retry_of_task_id VARCHAR(64)")
                .forEach(column -> jdbcTemplate.execute(
                        "ALTER TABLE driver_download_task ADD COLUMN IF NOT EXISTS " + column));
        // A composite index with driver_key leading, usable for lookups by driver_key alone or by
        // driver_key and library_id together.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_driver_download_task_target"
                + " ON driver_download_task(driver_key, library_id)");
        // status gets an index of its own, since the target index does not lead with it.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_driver_download_task_status"
                + " ON driver_download_task(status)");
        // 同一 active_install_key 最多对应一个任务。
        jdbcTemplate.execute("CREATE UNIQUE INDEX IF NOT EXISTS uk_driver_download_task_active_install"
                + " ON driver_download_task(active_install_key)");
        log.info("[driver-download-task] schema initialized");
    }
}
