/*
 * Lombok data holder pairing a heap mode string with an Integer size.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class RuntimeSettingsVO {
    private String backendMaxHeapMode;
    private Integer backendMaxHeapMb;
}
