package com.elravik.driver.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** 驱动 registry：仓库与驱动清单。 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DriverRegistry(
        String schemaVersion,
        int revision,
        String minimumAppVersion,
        List<RegistryRepository> repositories,
        List<RegistryDriver> drivers
) {
}
