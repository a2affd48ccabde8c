/*
 * Describes one database routine or package member, built by builder or constructors. It holds
 * schema, package, subprogram id, overload and signature, validity and editability flags, and
 * timestamps kept as strings.
 */
package com.elravik.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 数据库对象（存储过程、函数、包等）信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DbObjectInfoVO {
    private String name;
    private String objectType;
    private String schemaName;
    private String packageName;
    private Integer subprogramId;
    private String overload;
    private String signature;
    private Boolean valid;
    private String comment;
    private String createdAt;
    private String updatedAt;
    private Boolean editable;
}
