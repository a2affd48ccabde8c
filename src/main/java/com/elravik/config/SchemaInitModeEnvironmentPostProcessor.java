/*
 * Runs while the environment is prepared, before any DataSource exists, and turns schema.sql
 * execution off for electron starts whose marker file is already on disk, along with the .mv.db
 * file when the URL is an H2 file URL. It reads the same spring.datasource.url as the marker
 * writer, so both resolve the same marker path.
 */
package com.elravik.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * 在 Spring DataSource 初始化前检测 schema 初始化标记，决定是否跳过 schema.sql 执行。
 *
 * <p>设计要点：</p>
 * <ol>
 *     <li>仅在 {@code electron} profile 激活时生效；未激活时直接 return。</li>
 *     <li>满足以下条件才注入 {@code spring.sql.init.mode=never}：
 *         <ul>
 *             <li>marker 文件 {@code <dataDir>/.schema-init-v<N>.done} 存在</li>
 *             <li>JDBC URL 是 H2 file 模式时，H2 数据本体文件 {@code <basePath>.mv.db} 也存在</li>
 *         </ul>
 *         任一不满足就保持原有配置。</li>
 * </ol>
 *
 * <p>注入后会覆盖显式配置的 {@code spring.sql.init.mode}——MapPropertySource 加到属性源最前面，
 * 优先级高于 application.properties 等其它属性源。</p>
 */
public class SchemaInitModeEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    private static final String PROPERTY_SOURCE_NAME = "schemaInitModeOverride";
    private static final String INIT_MODE_KEY = "spring.sql.init.mode";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        if (!isElectronProfileActive(environment)) {
            return;
        }

        String datasourceUrl = environment.getProperty("spring.datasource.url");
        Path marker = SchemaBootstrapMarker.markerPath(datasourceUrl);
        if (!Files.exists(marker)) {
            return;
        }

        Path dbFile = SchemaBootstrapMarker.resolveH2DbFile(datasourceUrl);
        // Non-file URLs resolve to null and skip this check; a marker whose database file is gone
        // keeps schema initialization on.
        if (dbFile != null && !Files.exists(dbFile)) {
            return;
        }

        environment.getPropertySources().addFirst(
            new MapPropertySource(PROPERTY_SOURCE_NAME, Collections.singletonMap(INIT_MODE_KEY, "never")));
    }

    private boolean isElectronProfileActive(ConfigurableEnvironment environment) {
        // Checks the active-profile list and also parses spring.profiles.active, split on commas
        // and trimmed, matching electron case-insensitively either way.
        for (String profile : environment.getActiveProfiles()) {
            if ("electron".equalsIgnoreCase(profile)) {
                return true;
            }
        }
        String active = environment.getProperty("spring.profiles.active", "");
        for (String profile : active.split(",")) {
            if ("electron".equalsIgnoreCase(profile.trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getOrder() {
        // Lowest precedence sorts this after the other environment post-processors, so the
        // properties it reads are already loaded.
        return Ordered.LOWEST_PRECEDENCE;
    }
}
