/*
 * Reads and replaces the driver download configuration at /api/drivers/download-config, passing
 * the DTO to and from DriverDownloadConfigService unchanged.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.DriverDownloadConfigDTO;
import com.elravik.service.DriverDownloadConfigService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/drivers/download-config")
@RequiredArgsConstructor
public class DriverDownloadConfigController {

    private final DriverDownloadConfigService driverDownloadConfigService;

    /**
     * The literal download-config path is more specific than DriverCenterController's GET
     * /{driverKey}, so Spring routes that URL to this handler.
     */
    @GetMapping
    public Result<DriverDownloadConfigDTO> getConfig() {
        return Result.success(driverDownloadConfigService.getConfig());
    }

    /**
     * The body is not validated here, and the response carries saveConfig's return value rather
     * than echoing the request body.
     */
    @PutMapping
    public Result<DriverDownloadConfigDTO> saveConfig(@RequestBody DriverDownloadConfigDTO config) {
        return Result.success(driverDownloadConfigService.saveConfig(config));
    }
}
