/*
 * Logs a one-off snapshot of timing, process, memory and environment facts once Spring reports the
 * application ready. onApplicationEvent takes the startup duration and hands logDiagnostics to a
 * daemon thread. logDiagnostics calls collectSnapshot, which reads JMX beans, system properties
 * and the Environment into a StartupSnapshot, then writes four info lines whose numbers pass
 * through the format helpers. Metrics the platform cannot supply travel as negative values and
 * print as "n/a". An exception during collection or logging is turned into a single warning with
 * the elapsed time.
 */
package com.elravik.config;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneId;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Lowest precedence makes this listener run after ready-event listeners that declare a higher
 * precedence.
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
public class StartupDiagnosticsLogger implements ApplicationListener<ApplicationReadyEvent> {
    private static final Logger log = LoggerFactory.getLogger(StartupDiagnosticsLogger.class);
    /**
     * One MiB is 1,048,576 bytes; formatMebibytes divides by this value.
     */
    private static final double BYTES_PER_MIB = 1024d * 1024d;

    /**
     * Only used to read the active and default profile names.
     */
    private final Environment environment;

    public StartupDiagnosticsLogger(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // Capture Spring's startup duration on the calling thread; JVM uptime is read later
        // inside the collection task.
        Duration springStartupTime = event.getTimeTaken();
        executeAsync(() -> logDiagnostics(springStartupTime));
    }

    /**
     * Runs the collection and logging on a daemon thread so it neither delays the caller nor
     * blocks shutdown.
     */
    void executeAsync(Runnable task) {
        Thread diagnosticsThread = new Thread(task, "startup-diagnostics");
        diagnosticsThread.setDaemon(true);
        diagnosticsThread.start();
    }

    void logDiagnostics(Duration springStartupTime) {
        long collectionStartedNanos = System.nanoTime();
        try {
            StartupSnapshot snapshot = collectSnapshot(environment, springStartupTime);
            // Nanoseconds are divided down to microseconds, e.g. 2,500,000 ns becomes 2500. The
            // value covers collection only, not the log calls that follow.
            long collectionMicros = (System.nanoTime() - collectionStartedNanos) / 1_000;

            log.info("[startup-diagnostics] application ready: springStartupMs={}, jvmUptimeMs={}, diagnosticsCollectionMicros={}",
                    snapshot.springStartupMs(),
                    snapshot.jvmUptimeMs(),
                    collectionMicros);
            log.info("[startup-diagnostics] process: pid={}, processors={}, systemLoadAverage={}, systemCpuLoad={}, processCpuLoad={}",
                    snapshot.pid(),
                    snapshot.availableProcessors(),
                    formatLoadAverage(snapshot.systemLoadAverage()),
                    formatPercentage(snapshot.systemCpuLoad()),
                    formatPercentage(snapshot.processCpuLoad()));
            log.info("[startup-diagnostics] memoryMiB: physicalTotal={}, physicalFree={}, heapUsed={}, heapCommitted={}, heapMax={}",
                    formatMebibytes(snapshot.physicalMemoryTotalBytes()),
                    formatMebibytes(snapshot.physicalMemoryFreeBytes()),
                    formatMebibytes(snapshot.heapUsedBytes()),
                    formatMebibytes(snapshot.heapCommittedBytes()),
                    formatMebibytes(snapshot.heapMaxBytes()));
            log.info("[startup-diagnostics] environment: profiles={}, os='{} {} {}', java='{} {}', locale={}, timezone={}, charset={}, workingDirectory='{}'",
                    snapshot.profiles(),
                    snapshot.osName(),
                    snapshot.osVersion(),
                    snapshot.osArch(),
                    snapshot.javaVendor(),
                    snapshot.javaVersion(),
                    snapshot.locale(),
                    snapshot.timezone(),
                    snapshot.charset(),
                    snapshot.workingDirectory());
        } catch (Exception e) {
            // The elapsed time here runs until the failure, so it may include log lines already
            // written before the exception.
            long collectionMicros = (System.nanoTime() - collectionStartedNanos) / 1_000;
            // Only the exception message is logged, without a stack trace, so the cause may need
            // reproducing to diagnose.
            log.warn("[startup-diagnostics] collection failed after {} microseconds: {}",
                    collectionMicros,
                    e.getMessage());
        }
    }

    /**
     * Reads every value at call time; static and taking the Environment as a parameter, so it
     * needs no instance.
     */
    static StartupSnapshot collectSnapshot(Environment environment, Duration springStartupTime) {
        OperatingSystemMXBean baseOsBean = ManagementFactory.getOperatingSystemMXBean();
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();

        // -1 marks "not available" and is kept when the platform bean lacks the extended
        // interface; the formatters turn it into "n/a".
        double systemCpuLoad = -1d;
        double processCpuLoad = -1d;
        long physicalMemoryTotalBytes = -1L;
        long physicalMemoryFreeBytes = -1L;
        // The com.sun.management extension is the only source here for CPU load and physical
        // memory sizes.
        if (baseOsBean instanceof com.sun.management.OperatingSystemMXBean osBean) {
            systemCpuLoad = osBean.getCpuLoad();
            processCpuLoad = osBean.getProcessCpuLoad();
            physicalMemoryTotalBytes = osBean.getTotalMemorySize();
            physicalMemoryFreeBytes = osBean.getFreeMemorySize();
        }

        return new StartupSnapshot(
                springStartupTime == null ? -1L : springStartupTime.toMillis(),
                ManagementFactory.getRuntimeMXBean().getUptime(),
                ProcessHandle.current().pid(),
                Runtime.getRuntime().availableProcessors(),
                baseOsBean.getSystemLoadAverage(),
                systemCpuLoad,
                processCpuLoad,
                physicalMemoryTotalBytes,
                physicalMemoryFreeBytes,
                heap.getUsed(),
                heap.getCommitted(),
                heap.getMax(),
                activeProfiles(environment),
                systemProperty("os.name"),
                systemProperty("os.version"),
                systemProperty("os.arch"),
                systemProperty("java.vendor"),
                systemProperty("java.version"),
                Locale.getDefault().toLanguageTag(),
                ZoneId.systemDefault().getId(),
                Charset.defaultCharset().name(),
                Path.of("").toAbsolutePath().normalize().toString());
    }

    private static String activeProfiles(Environment environment) {
        String[] activeProfiles = environment.getActiveProfiles();
        // With no active profiles the default ones are shown in brackets, e.g. default profiles
        // [default] give "default(default)".
        if (activeProfiles.length > 0) {
            return String.join(",", activeProfiles);
        }
        return "default(" + String.join(",", environment.getDefaultProfiles()) + ")";
    }

    private static String systemProperty(String key) {
        // A missing system property prints as "unknown" instead of null.
        return System.getProperty(key, "unknown");
    }

    static String formatPercentage(double ratio) {
        // Negative or NaN load means "unavailable"; otherwise the ratio becomes a percentage, e.g.
        // 0.1234 gives "12.3%". Locale.ROOT keeps the decimal point a dot whatever the default
        // locale.
        if (ratio < 0 || Double.isNaN(ratio)) {
            return "n/a";
        }
        return String.format(Locale.ROOT, "%.1f%%", ratio * 100d);
    }

    static String formatLoadAverage(double loadAverage) {
        // The JMX load average is negative where unsupported, and then prints as "n/a"; 1.5 prints
        // as "1.50".
        if (loadAverage < 0 || Double.isNaN(loadAverage)) {
            return "n/a";
        }
        return String.format(Locale.ROOT, "%.2f", loadAverage);
    }

    static String formatMebibytes(long bytes) {
        // Negative sizes, such as an undefined heap maximum (-1) or the -1 sentinel, print as
        // "n/a"; 1,572,864 bytes prints as "1.5".
        if (bytes < 0) {
            return "n/a";
        }
        return String.format(Locale.ROOT, "%.1f", bytes / BYTES_PER_MIB);
    }

    /**
     * Component order must match the positional constructor call in collectSnapshot, since several
     * adjacent components share a type and a swap would still compile.
     */
    record StartupSnapshot(
            long springStartupMs,
            long jvmUptimeMs,
            long pid,
            int availableProcessors,
            double systemLoadAverage,
            double systemCpuLoad,
            double processCpuLoad,
            long physicalMemoryTotalBytes,
            long physicalMemoryFreeBytes,
            long heapUsedBytes,
            long heapCommittedBytes,
            long heapMaxBytes,
            String profiles,
            String osName,
            String osVersion,
            String osArch,
            String javaVendor,
            String javaVersion,
            String locale,
            String timezone,
            String charset,
            String workingDirectory) {
    }
}
