/*
 * Lombok @Data bean pairing the local user with their workspace.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class LocalAuthSessionVO {

    private LocalUserVO user;
    private LocalWorkspaceVO workspace;
}
