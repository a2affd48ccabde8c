/*
 * Keeps the two SQL safety switches held in SqlSafetyConfig in step with a JSON document stored
 * through UserSettingService under the key sql_safety. The bean is created eagerly, and at startup
 * loadPersistedSettings overwrites the configured defaults with any stored booleans. update
 * changes the live config first and then saves the complete current() snapshot. After a successful
 * save, the stored JSON holds the live values plus a version number.
 */
package com.elravik.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.config.SqlSafetyConfig;
import com.elravik.service.SqlSafetySettingsService;
import com.elravik.service.UserSettingService;

import jakarta.annotation.PostConstruct;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/** SQL 安全设置服务实现。 */
@Service
@Lazy(false)
@RequiredArgsConstructor
@Slf4j
public class SqlSafetySettingsServiceImpl implements SqlSafetySettingsService {

    /** 持久化 SQL 安全设置所用的键。 */
    private static final String SETTINGS_KEY = "sql_safety";
    /**
     * Written into every saved snapshot. loadPersistedSettings never reads it back.
     */
    private static final int SCHEMA_VERSION = 1;

    private final SqlSafetyConfig sqlSafetyConfig;
    private final UserSettingService userSettingService;
    private final ObjectMapper objectMapper;

    @PostConstruct
    public void loadPersistedSettings() {
        try {
            String raw = userSettingService.get(SETTINGS_KEY);
            // Any failure here, such as no stored value or unparsable JSON, is caught, and the
            // config keeps the application defaults. A stored map missing a key leaves only that
            // switch unchanged.
            Map<String, Object> saved = objectMapper.readValue(raw, new TypeReference<>() {});
            applyIfBoolean(saved, "guardEnabled");
            applyIfBoolean(saved, "readOnlyDefault");
            log.info("[settings] sql safety settings loaded from persistence");
        } catch (Exception e) {
            log.info("[settings] no persisted sql safety settings, using application defaults");
        }
    }

    /** 返回当前 SQL 安全开关状态。 */
    @Override
    public Map<String, Object> current() {
        // LinkedHashMap keeps the keys in the order version, guardEnabled, readOnlyDefault, in
        // both the returned map and the saved JSON.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("version", SCHEMA_VERSION);
        result.put("guardEnabled", sqlSafetyConfig.isGuardEnabled());
        result.put("readOnlyDefault", sqlSafetyConfig.isReadOnlyDefault());
        return result;
    }

    /** 更新 SQL 安全开关状态，并通过 UserSettingService 持久化。 */
    @Override
    public void update(Map<String, Boolean> body) {
        // A null or empty body returns without saving. A key present with a null value leaves that
        // switch unchanged, but the snapshot is still saved.
        if (body == null || body.isEmpty()) return;
        if (body.containsKey("guardEnabled") && body.get("guardEnabled") != null) {
            sqlSafetyConfig.setGuardEnabled(body.get("guardEnabled"));
        }
        if (body.containsKey("readOnlyDefault") && body.get("readOnlyDefault") != null) {
            sqlSafetyConfig.setReadOnlyDefault(body.get("readOnlyDefault"));
        }
        persist();
    }

    private void applyIfBoolean(Map<String, Object> saved, String key) {
        Object value = saved.get(key);
        // Values that are not Boolean, such as the string "true", are ignored.
        if (!(value instanceof Boolean bool)) return;
        if ("guardEnabled".equals(key)) {
            sqlSafetyConfig.setGuardEnabled(bool);
        } else if ("readOnlyDefault".equals(key)) {
            sqlSafetyConfig.setReadOnlyDefault(bool);
        }
    }

    private void persist() {
        try {
            userSettingService.save(SETTINGS_KEY, objectMapper.writeValueAsString(current()));
        } catch (Exception e) {
            // The in-memory changes made by update are kept when this exception is thrown.
            throw new IllegalArgumentException("failed to persist sql safety settings: " + e.getMessage(), e);
        }
    }
}
