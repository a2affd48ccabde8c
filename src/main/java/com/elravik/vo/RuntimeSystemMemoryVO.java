/*
 * Lombok data holder for system memory figures plus a list of Integer presets.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

@Data
public class RuntimeSystemMemoryVO {
    private Integer totalMemoryMb;
    private Integer defaultJvmMaxHeapMb;
    private Integer maxRecommendedHeapMb;
    private List<Integer> presetsMb;
}
