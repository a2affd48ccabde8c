/*
 * Lombok @Data bean for a workspace's id, name, type and member count.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class LocalWorkspaceVO {

    private Long id;
    private String name;
    private String type;
    private Integer memberCount;
}
