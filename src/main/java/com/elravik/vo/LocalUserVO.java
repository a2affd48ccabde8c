/*
 * Lombok @Data bean for a local user profile; hasPassword flags a password without carrying it.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class LocalUserVO {

    private Long id;
    private Long tenantId;
    private String username;
    private String displayName;
    private String email;
    private String avatar;
    private String role;
    private Boolean hasPassword;
}
