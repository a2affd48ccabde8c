/*
 * Lombok @Data bean describing one driver library: id, name, kind, version, size as text, status,
 * path, Maven coordinates, its DriverFileInfoVO files and two string keys.
 */
package com.elravik.vo;

import lombok.Data;

import java.util.List;

/** 驱动库视图。 */
@Data
public class DriverLibraryVO {

    private Long id;

    private String name;

    /** maven | jar */
    private String type;

    private String version;

    private String size;

    /** missing | available | installed | downloading | unknown */
    private String status;

    private String path;

    private String mavenCoords;

    private List<DriverFileInfoVO> files;

    private String artifactSetId;

    private String installKey;
}
