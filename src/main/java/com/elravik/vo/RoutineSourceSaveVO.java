/*
 * Pairs routine source text with a primitive verified flag, which defaults to false when not set.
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
public class RoutineSourceSaveVO {
    private String source;
    private boolean verified;
}
