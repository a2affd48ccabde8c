package com.elravik.dto;

import com.elravik.vo.DriverLibraryVO;
import lombok.Data;

import java.util.List;
import java.util.Map;

/** 驱动定义表单；id 即 driverKey。 */
@Data
public class DriverDTO {

    private String id;
    private String name;
    private String description;
    private String category;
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
    private Boolean anonymousAccess;
    private Boolean allowsEmptyPassword;
    private Boolean propagateDriverProperties;
    private Boolean threadSafe;
    private Boolean instantiable;
    private Boolean disabled;
    private List<DriverLibraryVO> libraries;
    private Map<String, String> connectionProperties;
    private String providerId;
    private Map<String, String> driverParameters;
}
