/*
 * Declares reading the safety settings as a map and updating them from named boolean switches.
 */
package com.elravik.service;

import java.util.Map;

public interface SqlSafetySettingsService {

    Map<String, Object> current();

    void update(Map<String, Boolean> settings);
}
