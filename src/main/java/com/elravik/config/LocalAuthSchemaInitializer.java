/*
 * Creates and reshapes the tenant and sys_user tables through JdbcTemplate once the bean is
 * constructed, with eager creation forced even under global lazy initialization. Every statement
 * runs on every start, so each must stay repeatable: creations use IF NOT EXISTS and the ALTERs
 * leave an already reshaped table as it is.
 */
package com.elravik.config;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Lazy(false)
@Component
public class LocalAuthSchemaInitializer {

    private static final Logger log = LoggerFactory.getLogger(LocalAuthSchemaInitializer.class);

    private final JdbcTemplate jdbcTemplate;

    /**
     * Runs after constructor injection; any failing statement throws out of this method, which
     * fails creation of the bean and with it application startup.
     */
    @PostConstruct
    public void initialize() {
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS tenant (\n" +
                "    id BIGINT AUTO_INCREMENT PRIMARY KEY,\n" +
                "    name VARCHAR(100) NOT NULL,\n" +
                "    type VARCHAR(20) DEFAULT 'local',\n" +
                "    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
                "    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP\n" +
                ")\n");

        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS sys_user (\n" +
                "    id BIGINT AUTO_INCREMENT PRIMARY KEY,\n" +
                "    tenant_id BIGINT,\n" +
                "    username VARCHAR(100) NOT NULL UNIQUE,\n" +
                "    password VARCHAR(500),\n" +
                "    nickname VARCHAR(100),\n" +
                "    email VARCHAR(200),\n" +
                "    avatar VARCHAR(500),\n" +
                "    role VARCHAR(20) DEFAULT 'USER',\n" +
                "    status TINYINT DEFAULT 1,\n" +
                "    last_login_time TIMESTAMP,\n" +
                "    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
                "    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP\n" +
                ")\n");

        // The CREATE above skips a sys_user table that already exists, so these ALTERs add a
        // missing tenant_id and widen the password column and make it nullable; tenant_id has to
        // exist before the index on it is created.
        jdbcTemplate.execute("ALTER TABLE sys_user ADD COLUMN IF NOT EXISTS tenant_id BIGINT");
        jdbcTemplate.execute("ALTER TABLE sys_user ALTER COLUMN password VARCHAR(500)");
        jdbcTemplate.execute("ALTER TABLE sys_user ALTER COLUMN password DROP NOT NULL");
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_sys_user_tenant ON sys_user(tenant_id)");
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_tenant_type ON tenant(type)");
        log.info("[auth] local auth schema initialized");
    }


    public LocalAuthSchemaInitializer(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
