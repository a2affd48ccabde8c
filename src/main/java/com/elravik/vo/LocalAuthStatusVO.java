/*
 * Lombok @Data bean reporting local setup state: initialized, password presence, identity and
 * workspace.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class LocalAuthStatusVO {

    private Boolean initialized;
    private Boolean hasPassword;
    private String username;
    private String displayName;
    private LocalWorkspaceVO workspace;
}
