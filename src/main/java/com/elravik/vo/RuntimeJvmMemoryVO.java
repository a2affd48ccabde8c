/*
 * Lombok @Data holder for three nullable Integer heap figures, with generated accessors.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class RuntimeJvmMemoryVO {
    private Integer heapUsedMb;
    private Integer heapCommittedMb;
    private Integer heapMaxMb;
}
