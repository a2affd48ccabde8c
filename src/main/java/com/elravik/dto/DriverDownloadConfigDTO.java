/*
 * Lombok data object holding one driver-download setting: a mode, an optional custom URL, resolved
 * repositories and a storage directory.
 */
package com.elravik.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 驱动下载配置。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DriverDownloadConfigDTO {

    private Mode mode;

    /**
     * Serialized even when null, so JSON always carries this key.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private String customUrl;

    private List<String> resolvedRepositories;

    private String storageDirectory;

    public enum Mode {
        CHINA,
        INTERNATIONAL,
        CUSTOM
    }
}
