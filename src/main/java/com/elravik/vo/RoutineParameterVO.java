/*
 * Lombok bean for one routine parameter, built through the builder or either constructor; @Builder
 * needs the all-args constructor, and @NoArgsConstructor keeps an empty one beside it.
 */
package com.elravik.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 存储过程/函数参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoutineParameterVO {
    private String name;
    private String dataType;
    private String mode;
    private Integer ordinal;
    private String defaultKnowledge;
    private String defaultValue;
    private String packageName;
    private String overload;
    private Integer subprogramId;
    private Integer maxLength;
    private Integer precision;
    private Integer scale;
}
