/*
 * Lombok @Data bean describing one driver for display, with its connection defaults,
 * classification flags, DriverLibraryVO libraries, property maps and timestamps.
 */
package com.elravik.vo;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/** 驱动视图。 */
@Data
public class DriverVO {

    private String id;
    private String name;
    private String description;
    private String category;
    private String primaryCategory;
    private String driverClass;
    private String sampleUrl;
    private Integer defaultPort;
    private String defaultDatabase;
    private String defaultUser;
    private String webUrl;
    private String icon;
    private Boolean embedded;
    private Boolean promoted;
    private Boolean custom;
    private String distribution;
    private String runtimeKind;
    /**
     * Primitive, so it reads false when unset, unlike the nullable Boolean flags above it.
     */
    private boolean registryManaged;
    /** BUILT_IN | INSTALLED | MISSING | UNKNOWN */
    private String availability;
    /**
     * Primitive int, so an unset revision reads 0 rather than null.
     */
    private int registryRevision;
    /**
     * Null until set; each entry carries its own library status.
     */
    private List<DriverLibraryVO> libraries;
    private Map<String, String> connectionProperties;
    private String providerId;
    private Boolean anonymousAccess;
    private Boolean allowsEmptyPassword;
    private Boolean propagateDriverProperties;
    private Boolean threadSafe;
    private Boolean instantiable;
    private Boolean disabled;
    private Map<String, String> driverParameters;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
}
