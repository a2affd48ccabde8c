/*
 * Builds the backend heap-memory settings view: it reads and writes a JSON settings file under a
 * user data directory, and works out recommended heap limits from the machine's physical memory.
 * The settings that are in effect are read once at construction and kept in `activeSettings`.
 * `getSettings` re-reads the file on every call, so a response can show saved settings that differ
 * from the ones in effect. Reads are lenient and fall back to auto mode, while saves are strict
 * and throw on invalid input.
 */
package com.elravik.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.service.RuntimeSettingsService;
import com.elravik.vo.RuntimeJvmMemoryVO;
import com.elravik.vo.RuntimeSettingsResponseVO;
import com.elravik.vo.RuntimeSettingsVO;
import com.elravik.vo.RuntimeSystemMemoryVO;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 后端堆内存运行时设置：推荐上限按操作系统物理内存计算，当前生效的设置在启动时读取。
 */
@Service
public class RuntimeSettingsServiceImpl implements RuntimeSettingsService {

    private static final Logger log = LoggerFactory.getLogger(RuntimeSettingsServiceImpl.class);
    /**
     * One shared mapper is used both to read the file in `readRuntimeSettings` and to write it in
     * `saveSettings`.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String MODE_AUTO = "auto";
    private static final String MODE_PRESET = "preset";
    private static final String MODE_CUSTOM = "custom";
    /**
     * The lower heap bound for both preset and custom values, and the floor for the recommended
     * maximum.
     */
    private static final int MIN_HEAP_MB = 512;
    private static final int MAX_RECOMMENDED_HEAP_MB = 32768;
    /**
     * A preset must also fall between `MIN_HEAP_MB` and the recommended maximum, because
     * `normalizeHeapMb` runs before the preset check; on a machine with 8192 MB the 8192 preset is
     * refused.
     */
    private static final List<Integer> BACKEND_HEAP_PRESETS_MB = List.of(1024, 2048, 4096, 6144, 8192);

    private final Path userDataDir;
    private final Path runtimeSettingsPath;
    /**
     * This is set once in the constructor and never refreshed, so it holds what the file contained
     * when the service was created.
     */
    private final RuntimeSettingsVO activeSettings;

    public RuntimeSettingsServiceImpl() {
        this(resolveUserDataDir(System.getenv(), Path.of(System.getProperty("user.home"))));
    }

    /**
     * Precedence is `MAGIC_SQL_AI_HOME` as given, then
     * `<MAGIC_DB_PRIVATE_ROOT>/runtime/electron-home`, then `<home>/.magic-sql-ai`; blank values
     * are skipped. For example, with only `MAGIC_DB_PRIVATE_ROOT=/data` set, the result is
     * `/data/runtime/electron-home`. The map and home path are parameters so callers can pass
     * their own.
     */
    static Path resolveUserDataDir(Map<String, String> environment, Path homeDir) {
        String explicitHome = nonBlank(environment.get("MAGIC_SQL_AI_HOME"));
        if (explicitHome != null) {
            return Path.of(explicitHome).normalize();
        }

        String privateRoot = nonBlank(environment.get("MAGIC_DB_PRIVATE_ROOT"));
        if (privateRoot != null) {
            return Path.of(privateRoot).resolve(Path.of("runtime", "electron-home")).normalize();
        }

        return homeDir.resolve(".magic-sql-ai").normalize();
    }

    private static String nonBlank(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * `runtimeSettingsPath` must be assigned before `readRuntimeSettings` runs, because the read
     * uses it.
     */
    RuntimeSettingsServiceImpl(Path userDataDir) {
        this.userDataDir = userDataDir;
        this.runtimeSettingsPath = userDataDir.resolve("runtime-settings.json");
        this.activeSettings = readRuntimeSettings();
    }

    @Override
    public RuntimeSettingsResponseVO getSettings() {
        return buildResponse(readRuntimeSettings());
    }

    @Override
    public RuntimeSettingsResponseVO saveSettings(RuntimeSettingsVO settings) {
        RuntimeSettingsVO normalized = normalizeRuntimeSettings(settings);
        try {
            Files.createDirectories(userDataDir);
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(runtimeSettingsPath.toFile(), normalized);
        } catch (IOException e) {
            throw new IllegalStateException("failed to save runtime settings: " + e.getMessage(), e);
        }
        return buildResponse(normalized);
    }

    /**
     * Both settings objects are copied, so a caller that changes the response cannot change
     * `activeSettings`.
     */
    private RuntimeSettingsResponseVO buildResponse(RuntimeSettingsVO savedSettings) {
        RuntimeSettingsResponseVO response = new RuntimeSettingsResponseVO();
        response.setSettings(copySettings(savedSettings));
        response.setActiveSettings(copySettings(activeSettings));
        response.setSystem(getSystemMemoryInfo());
        response.setJvm(getJvmMemoryInfo());
        return response;
    }

    /**
     * A missing file, unreadable JSON or any other exception yields auto mode; failures are only
     * logged at warn level, never thrown.
     */
    private RuntimeSettingsVO readRuntimeSettings() {
        if (!Files.exists(runtimeSettingsPath)) {
            return defaultRuntimeSettings();
        }
        try {
            RuntimeSettingsVO raw = MAPPER.readValue(runtimeSettingsPath.toFile(), RuntimeSettingsVO.class);
            return normalizeRuntimeSettingsForRead(raw);
        } catch (Exception e) {
            log.warn("[runtime] failed to read runtime settings: {}", e.getMessage());
            return defaultRuntimeSettings();
        }
    }

    /**
     * This is the lenient counterpart of `normalizeRuntimeSettings`: anything that does not fit
     * falls back to auto. For example, `preset` with 3000 MB is not a preset value and becomes
     * auto, and `custom` with 100 MB is below 512 and also becomes auto.
     */
    private RuntimeSettingsVO normalizeRuntimeSettingsForRead(RuntimeSettingsVO input) {
        if (input == null) {
            return defaultRuntimeSettings();
        }
        String mode = input.getBackendMaxHeapMode();
        if (mode == null || mode.isBlank()) {
            return defaultRuntimeSettings();
        }
        // Mode matching ignores case and surrounding spaces, so " Preset " is accepted.
        mode = mode.trim().toLowerCase();
        Integer heapMb = normalizeHeapMb(input.getBackendMaxHeapMb());
        if (MODE_PRESET.equals(mode) && heapMb != null && BACKEND_HEAP_PRESETS_MB.contains(heapMb)) {
            return settings(MODE_PRESET, heapMb);
        }
        if (MODE_CUSTOM.equals(mode) && heapMb != null) {
            return settings(MODE_CUSTOM, heapMb);
        }
        if (MODE_AUTO.equals(mode)) {
            return settings(MODE_AUTO, null);
        }
        return defaultRuntimeSettings();
    }

    /**
     * The mode is trimmed and lower-cased before matching. An out-of-range or missing heap value
     * raises an error that names the bounds or the allowed presets, instead of falling back.
     */
    private RuntimeSettingsVO normalizeRuntimeSettings(RuntimeSettingsVO input) {
        if (input == null) {
            throw new IllegalArgumentException("运行时设置不能为 null");
        }
        String mode = input.getBackendMaxHeapMode();
        if (mode == null || mode.isBlank()) {
            throw new IllegalArgumentException("backendMaxHeapMode 不能为空");
        }
        mode = mode.trim().toLowerCase();
        Integer heapMb = normalizeHeapMb(input.getBackendMaxHeapMb());
        if (MODE_PRESET.equals(mode)) {
            if (heapMb == null) {
                throw new IllegalArgumentException("preset 模式需要指定有效的 backendMaxHeapMb");
            }
            if (!BACKEND_HEAP_PRESETS_MB.contains(heapMb)) {
                throw new IllegalArgumentException(String.format(
                        "preset 模式的堆内存必须是预设值之一：%s，实际值：%d MB",
                        BACKEND_HEAP_PRESETS_MB, heapMb
                ));
            }
            return settings(MODE_PRESET, heapMb);
        }
        if (MODE_CUSTOM.equals(mode)) {
            if (heapMb == null) {
                throw new IllegalArgumentException(String.format(
                        "custom 模式的堆内存必须在 %d MB 到 %d MB 之间",
                        MIN_HEAP_MB, getSystemMemoryInfo().getMaxRecommendedHeapMb()
                ));
            }
            return settings(MODE_CUSTOM, heapMb);
        }
        if (MODE_AUTO.equals(mode)) {
            return settings(MODE_AUTO, null);
        }
        throw new IllegalArgumentException(String.format(
                "backendMaxHeapMode 必须是 auto、preset 或 custom 之一，实际值：%s",
                mode
        ));
    }

    /**
     * Returns null for a value outside [512, recommended maximum]. The maximum comes from current
     * system memory, so whether a stored value is accepted can depend on the machine.
     */
    private Integer normalizeHeapMb(Integer value) {
        if (value == null) {
            return null;
        }
        int maxRecommendedHeapMb = getSystemMemoryInfo().getMaxRecommendedHeapMb();
        if (value < MIN_HEAP_MB || value > maxRecommendedHeapMb) {
            return null;
        }
        return value;
    }

    private RuntimeSettingsVO defaultRuntimeSettings() {
        return settings(MODE_AUTO, null);
    }

    private RuntimeSettingsVO settings(String mode, Integer heapMb) {
        RuntimeSettingsVO settings = new RuntimeSettingsVO();
        settings.setBackendMaxHeapMode(mode);
        settings.setBackendMaxHeapMb(heapMb);
        return settings;
    }

    private RuntimeSettingsVO copySettings(RuntimeSettingsVO source) {
        if (source == null) {
            return null;
        }
        return settings(source.getBackendMaxHeapMode(), source.getBackendMaxHeapMb());
    }

    /**
     * If physical memory cannot be detected, the total is taken as 4 × JVM max heap, at least 2048
     * MB. With 16384 MB the default is 4096 and the maximum 12288; with 65536 MB, 75% is 49152,
     * which is capped to 32768; with 600 MB, 75% is 450, which is raised to 512.
     */
    private RuntimeSystemMemoryVO getSystemMemoryInfo() {
        int totalMemoryMb = detectTotalPhysicalMemoryMb();
        if (totalMemoryMb <= 0) {
            totalMemoryMb = Math.max(2048, getJvmMemoryInfo().getHeapMaxMb() * 4);
        }
        RuntimeSystemMemoryVO system = new RuntimeSystemMemoryVO();
        system.setTotalMemoryMb(totalMemoryMb);
        system.setDefaultJvmMaxHeapMb((int) Math.floor(totalMemoryMb * 0.25));
        system.setMaxRecommendedHeapMb(Math.max(MIN_HEAP_MB, Math.min(MAX_RECOMMENDED_HEAP_MB, (int) Math.floor(totalMemoryMb * 0.75))));
        system.setPresetsMb(BACKEND_HEAP_PRESETS_MB);
        return system;
    }

    /**
     * All values are taken from `Runtime` for the heap only; used memory is committed minus free.
     */
    private RuntimeJvmMemoryVO getJvmMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        RuntimeJvmMemoryVO jvm = new RuntimeJvmMemoryVO();
        jvm.setHeapCommittedMb(bytesToMb(runtime.totalMemory()));
        jvm.setHeapUsedMb(bytesToMb(runtime.totalMemory() - runtime.freeMemory()));
        jvm.setHeapMaxMb(bytesToMb(runtime.maxMemory()));
        return jvm;
    }

    /**
     * Returns 0 when the platform bean is not the `com.sun.management` subtype; the caller treats
     * 0 as unknown.
     */
    private int detectTotalPhysicalMemoryMb() {
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        if (osBean instanceof com.sun.management.OperatingSystemMXBean sunOsBean) {
            return bytesToMb(sunOsBean.getTotalPhysicalMemorySize());
        }
        return 0;
    }

    /**
     * Rounds to the nearest MiB, so 1.5 MiB becomes 2. Zero or negative input gives 0, which keeps
     * the sentinel used by `getSystemMemoryInfo`.
     */
    private int bytesToMb(long bytes) {
        if (bytes <= 0) {
            return 0;
        }
        return (int) Math.round(bytes / 1024.0 / 1024.0);
    }
}
