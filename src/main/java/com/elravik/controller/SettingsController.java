/*
 * Serves three groups of settings through one controller: SQL safety flags, backend runtime
 * settings, and free-form user settings kept as text under a key. Each endpoint delegates straight
 * to its service and logs around the call. Reads return the service's value, and the runtime
 * update returns the result of saving.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.service.RuntimeSettingsService;
import com.elravik.service.SqlSafetySettingsService;
import com.elravik.service.UserSettingService;
import com.elravik.vo.RuntimeSettingsResponseVO;
import com.elravik.vo.RuntimeSettingsVO;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/settings")
@RequiredArgsConstructor
public class SettingsController {

    private final SqlSafetySettingsService sqlSafetySettingsService;
    private final UserSettingService userSettingService;
    private final RuntimeSettingsService runtimeSettingsService;

    @GetMapping("/sql-safety")
    public Result<Map<String, Object>> getSqlSafety() {
        log.info("[settings] getSqlSafety");
        Map<String, Object> result = sqlSafetySettingsService.current();
        log.info("[settings] getSqlSafety success");
        return Result.success(result);
    }

    @PutMapping("/sql-safety")
    public Result<Void> updateSqlSafety(@RequestBody Map<String, Boolean> body) {
        // Only guardEnabled and readOnlyDefault are logged, but the whole map, including any other
        // keys, goes to update unchanged; the null checks protect the log line only.
        log.info("[settings] updateSqlSafety guardEnabled={} readOnlyDefault={}", body != null ? body.get("guardEnabled") : null, body != null ? body.get("readOnlyDefault") : null);
        sqlSafetySettingsService.update(body);
        log.info("[settings] updateSqlSafety success");
        return Result.success(null);
    }

    @GetMapping("/runtime")
    public Result<RuntimeSettingsResponseVO> getRuntimeSettings() {
        log.info("[settings] getRuntimeSettings");
        RuntimeSettingsResponseVO result = runtimeSettingsService.getSettings();
        log.info("[settings] getRuntimeSettings success");
        return Result.success(result);
    }

    @PutMapping("/runtime")
    public Result<RuntimeSettingsResponseVO> updateRuntimeSettings(@RequestBody RuntimeSettingsVO body) {
        // Heap mode and size are logged, and the whole RuntimeSettingsVO goes to saveSettings,
        // whose result is returned.
        log.info("[settings] updateRuntimeSettings mode={} heapMb={}", body != null ? body.getBackendMaxHeapMode() : null, body != null ? body.getBackendMaxHeapMb() : null);
        RuntimeSettingsResponseVO result = runtimeSettingsService.saveSettings(body);
        log.info("[settings] updateRuntimeSettings success");
        return Result.success(result);
    }

    @GetMapping
    public Result<String> getSettings(@RequestParam(defaultValue = "global") String key) {
        log.info("[settings] getSettings key={}", key);
        // Without a key parameter the "global" entry is read, and the stored value comes back as a
        // string, not parsed JSON.
        String result = userSettingService.get(key);
        log.info("[settings] getSettings success");
        return Result.success(result);
    }

    @PutMapping
    public Result<Void> updateSettings(@RequestParam(defaultValue = "global") String key,
                                       @RequestBody String json) {
        log.info("[settings] updateSettings key={}", key);
        // The raw request body text is passed to save under the key as-is; nothing here parses it,
        // so this method does not reject malformed JSON.
        userSettingService.save(key, json);
        log.info("[settings] updateSettings success");
        return Result.success(null);
    }
}
