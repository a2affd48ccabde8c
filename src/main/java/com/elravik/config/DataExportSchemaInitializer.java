/*
 * Ensures data_export_task and its indexes exist each time initialize is called. There is no
 * lifecycle annotation here, so it runs when another bean invokes it. A freshly created table
 * already has every column, while a table from an older deployment gets each absent column added
 * by its own ALTER. That makes the order CREATE, then ALTERs, then indexes. Row counters, file
 * size, progress and the deleted flag all default to 0.
 */
package com.elravik.config;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 数据导出任务 DDL 兜底初始化器：表结构幂等确认
 * （CREATE TABLE IF NOT EXISTS + ADD COLUMN IF NOT EXISTS + CREATE INDEX IF NOT EXISTS）。
 */
@Component
@RequiredArgsConstructor
public class DataExportSchemaInitializer {

    private static final Logger log = LoggerFactory.getLogger(DataExportSchemaInitializer.class);

    private final JdbcTemplate jdbcTemplate;

    public void initialize() {
        // IF NOT EXISTS leaves an existing table untouched along with whatever columns it has.
        // task_id is the only column that no ALTER below adds.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS data_export_task (\n"
                + "    task_id VARCHAR(64) PRIMARY KEY,\n"
                + "    data_source_id BIGINT,\n"
                + "    database_name VARCHAR(200),\n"
                + "    schema_name VARCHAR(200),\n"
                + "    source_type VARCHAR(20),\n"
                + "    table_name VARCHAR(300),\n"
                + "    sql_preview TEXT,\n"
                + "    format VARCHAR(20),\n"
                + "    channel VARCHAR(20),\n"
                + "    status VARCHAR(20),\n"
                + "    file_name VARCHAR(500),\n"
                + "    file_path VARCHAR(1000),\n"
                + "    total_rows BIGINT DEFAULT 0,\n"
                + "    exported_rows BIGINT DEFAULT 0,\n"
                + "    file_size BIGINT DEFAULT 0,\n"
                + "    progress INT DEFAULT 0,\n"
                + "    message TEXT,\n"
                + "    deleted TINYINT DEFAULT 0,\n"
                + "    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n"
                + "    finish_time TIMESTAMP,\n"
                + "    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP\n"
                + ")\n");

        // 老部署补列
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS data_source_id BIGINT");
        // Every non-key column of the CREATE has exactly one ALTER here, and on a fresh table each
        // of these statements does nothing.
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS database_name VARCHAR(200)");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS schema_name VARCHAR(200)");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS source_type VARCHAR(20)");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS table_name VARCHAR(300)");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS sql_preview TEXT");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS format VARCHAR(20)");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS channel VARCHAR(20)");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS status VARCHAR(20)");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS file_name VARCHAR(500)");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS file_path VARCHAR(1000)");
        // These defaults apply when the inserting code leaves the value out, so counters start at
        // 0 rather than NULL.
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS total_rows BIGINT DEFAULT 0");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS exported_rows BIGINT DEFAULT 0");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS file_size BIGINT DEFAULT 0");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS progress INT DEFAULT 0");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS message TEXT");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS deleted TINYINT DEFAULT 0");
        // Both audit timestamps default to the insertion time. finish_time has no default and
        // stays NULL until something sets it.
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS finish_time TIMESTAMP");
        jdbcTemplate.execute("ALTER TABLE data_export_task ADD COLUMN IF NOT EXISTS update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP");

        // The indexes come after the ALTERs because they name status, create_time and
        // data_source_id, which an older table may only just have gained. Ordering by status, then
        // create_time, lets a status filter return rows in creation order from the index.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_data_export_task_status_time ON data_export_task(status, create_time)");
        // Same pattern per data source, with data_source_id leading.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_data_export_task_ds_time ON data_export_task(data_source_id, create_time)");
        log.info("[data-export] schema initialized");
    }
}
