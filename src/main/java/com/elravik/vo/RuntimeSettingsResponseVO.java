/*
 * Bundles two settings objects with system and JVM memory figures into one Lombok data response.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class RuntimeSettingsResponseVO {
    private RuntimeSettingsVO settings;
    private RuntimeSettingsVO activeSettings;
    private RuntimeSystemMemoryVO system;
    private RuntimeJvmMemoryVO jvm;
}
