/*
 * At startup, asks the metadata DataSource for its database product name. Only when it reports H2,
 * compared case-insensitively, does it run the classpath script schema.sql as UTF-8 and log how
 * long that took. Any other product returns early with a log line. Failures are not caught here: a
 * connection error becomes IllegalStateException and a script error propagates, so the bean and
 * the context startup fail.
 */
package com.elravik.config;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Component;

/**
 * Replays the idempotent metadata schema script ({@code schema.sql}) when the metadata datasource
 * is H2; other databases are skipped.
 */
@Lazy(false)
@Component
@RequiredArgsConstructor
public class CoreMetadataSchemaInitializer {

    private static final Logger log = LoggerFactory.getLogger(CoreMetadataSchemaInitializer.class);
    private static final String H2_PRODUCT_NAME = "H2";

    private final DataSource dataSource;

    @PostConstruct
    public void initialize() {
        if (!isH2MetadataDatabase()) {
            log.info("[schema] core metadata schema replay skipped for non-H2 datasource");
            return;
        }
        long startedAt = System.nanoTime();
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
        populator.setSqlScriptEncoding(StandardCharsets.UTF_8.name());
        populator.addScript(new ClassPathResource("schema.sql"));
        DatabasePopulatorUtils.execute(populator, dataSource);
        // Nanoseconds become whole milliseconds by integer division, e.g. 2,499,999 ns is logged
        // as 2 ms.
        long elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L;
        log.info("[schema] core metadata schema verified/repaired in {} ms", elapsedMs);
    }

    /**
     * Checks the database product name reported by the metadata datasource.
     */
    private boolean isH2MetadataDatabase() {
        // The connection is opened only for this check and is closed by try-with-resources before
        // the script runs.
        try (Connection connection = dataSource.getConnection()) {
            return H2_PRODUCT_NAME.equalsIgnoreCase(connection.getMetaData().getDatabaseProductName());
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to inspect metadata datasource before schema initialization", e);
        }
    }
}
