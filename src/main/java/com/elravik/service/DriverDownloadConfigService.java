package com.elravik.service;

import com.elravik.dto.DriverDownloadConfigDTO;

import java.util.List;

/**
 * In-app driver download repository configuration.
 */
public interface DriverDownloadConfigService {

    DriverDownloadConfigDTO getConfig();

    DriverDownloadConfigDTO saveConfig(DriverDownloadConfigDTO config);

    /**
     * Resolved repositories used for driver downloads.
     */
    List<Repository> resolvedRepositories();

    record Repository(String id, String url) {
    }
}
