/*
 * Starts the Spring Boot server and can record its startup steps. Whether recording is on, and how
 * many steps to buffer, is read from a system property first and then from an environment
 * variable. When it is on, a BufferingApplicationStartup sized to that capacity is attached before
 * run(). After run() returns, a reporter is handed the recorder and the capacity to print the
 * report asynchronously.
 */
package com.elravik;

import com.elravik.config.StartupProfilingReporter;

import java.util.function.UnaryOperator;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.context.metrics.buffering.BufferingApplicationStartup;

/**
 * 应用入口：排除 Mongo / Redis 自动配置；启动分析仅在显式开启时通过 {@link BufferingApplicationStartup} 记录，
 * 启动完成后异步输出报告。
 */
@SpringBootApplication(exclude = {
        MongoAutoConfiguration.class,
        MongoDataAutoConfiguration.class,
        RedisAutoConfiguration.class
})
public class ElraVikServerApplication {

    static final String PROFILING_ENABLED_PROPERTY = "magic.sql.ai.startup-profiling";
    static final String PROFILING_ENABLED_ENV = "MAGIC_SQL_AI_STARTUP_PROFILING";
    static final String PROFILING_CAPACITY_PROPERTY = "magic.sql.ai.startup-profiling.capacity";
    static final String PROFILING_CAPACITY_ENV = "MAGIC_SQL_AI_STARTUP_PROFILING_CAPACITY";
    // The capacity is the number of startup steps buffered; parsed values are clamped to the
    // MIN..MAX range, and missing or unparsable values fall back to the default.
    static final int DEFAULT_PROFILING_CAPACITY = 16_384;
    static final int MIN_PROFILING_CAPACITY = 256;
    static final int MAX_PROFILING_CAPACITY = 262_144;

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(ElraVikServerApplication.class);
        StartupProfilingSettings profiling = resolveProfilingSettings(System::getProperty, System::getenv);
        // Must happen before run(): steps are only captured once the startup recorder is installed
        // on the application.
        BufferingApplicationStartup recorder = applyProfiling(application, profiling);

        application.run(args);

        // The recorder is null when profiling was not explicitly enabled, so no report is
        // produced.
        if (recorder != null) {
            new StartupProfilingReporter(recorder, profiling.capacity()).reportAsync();
        }
    }

    static BufferingApplicationStartup applyProfiling(SpringApplication application, StartupProfilingSettings profiling) {
        if (!profiling.enabled()) {
            return null;
        }
        BufferingApplicationStartup recorder = new BufferingApplicationStartup(profiling.capacity());
        application.setApplicationStartup(recorder);
        return recorder;
    }

    // Lookups are passed in as functions rather than read directly, so any property or environment
    // source can be supplied. Each setting picks its own source independently: a blank system
    // property yields to the environment variable.
    static StartupProfilingSettings resolveProfilingSettings(
            java.util.function.UnaryOperator<String> systemProperties,
            java.util.function.UnaryOperator<String> environmentVariables
    ) {
        // Only the literal "true" (any case, surrounding spaces allowed) enables profiling; "1",
        // "yes" or a missing value leave it off.
        boolean enabled = isExplicitlyTrue(firstPresent(
                systemProperties.apply(PROFILING_ENABLED_PROPERTY),
                environmentVariables.apply(PROFILING_ENABLED_ENV)
        ));
        int capacity = parseCapacity(firstPresent(
                systemProperties.apply(PROFILING_CAPACITY_PROPERTY),
                environmentVariables.apply(PROFILING_CAPACITY_ENV)
        ));
        return new StartupProfilingSettings(enabled, capacity);
    }

    // Examples: " 100 " -> 256 (raised to the minimum), "500000" -> 262144 (capped), "abc" ->
    // 16384. A number beyond int range such as "9999999999" throws NumberFormatException and so
    // also returns the default, not the maximum.
    static int parseCapacity(String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT_PROFILING_CAPACITY;
        }
        try {
            int parsed = Integer.parseInt(raw.trim());
            return Math.min(MAX_PROFILING_CAPACITY, Math.max(MIN_PROFILING_CAPACITY, parsed));
        } catch (NumberFormatException e) {
            return DEFAULT_PROFILING_CAPACITY;
        }
    }

    // The fallback is returned as-is even when it is null or blank; callers handle that case.
    private static String firstPresent(String preferred, String fallback) {
        return preferred != null && !preferred.isBlank() ? preferred : fallback;
    }

    private static boolean isExplicitlyTrue(String raw) {
        return raw != null && "true".equalsIgnoreCase(raw.trim());
    }

    record StartupProfilingSettings(boolean enabled, int capacity) {
    }
}
