/*
 * Writes the versioned schema marker file after startup under the electron profile, so that
 * SchemaInitModeEnvironmentPostProcessor can skip schema.sql on a later start. As an
 * ApplicationRunner it runs only once the context has started, which means schema initialization
 * has already got through.
 */
package com.elravik.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * 在 Electron 启动完成后写入 schema 初始化 marker 文件；文件已存在时不再写入。
 */
@Profile("electron")
@Component
public class SchemaBootstrapMarkerWriter implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(SchemaBootstrapMarkerWriter.class);

    @Value("${spring.datasource.url:}")
    private String datasourceUrl;

    @Override
    public void run(ApplicationArguments args) {
        try {
            Path marker = SchemaBootstrapMarker.markerPath(datasourceUrl);
            // An existing marker is left as it is, keeping its first initialized-at time.
            if (Files.exists(marker)) {
                return;
            }
            Path dir = marker.getParent();
            if (dir != null) {
                Files.createDirectories(dir);
            }
            Files.writeString(marker, "schema-version=" + SchemaBootstrapMarker.SCHEMA_VERSION
                + "\ninitialized-at=" + Instant.now());
            log.info("[schema] bootstrap marker written: {} (v{})", marker, SchemaBootstrapMarker.SCHEMA_VERSION);
        } catch (Exception e) {
            log.warn("[schema] failed to write bootstrap marker: {}", e.getMessage());
        }
    }
}
