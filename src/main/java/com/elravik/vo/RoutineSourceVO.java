/*
 * Carries routine source text, an editable flag, a read-only reason and a database type, with
 * Lombok builder and constructors.
 */
package com.elravik.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoutineSourceVO {
    private String source;
    private boolean editable;
    private String readOnlyReason;
    private String dbType;
}
