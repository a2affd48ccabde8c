/*
 * Reads and writes the application's network proxy settings under /api/network-proxy and reports
 * the proxy currently in effect. GET and PUT on /config deal with the stored configuration, while
 * /effective returns the service's SystemProxyInfo. No handler catches exceptions.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.NetworkProxyConfigDTO;
import com.elravik.dto.SystemProxyInfo;
import com.elravik.service.NetworkProxyConfigService;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 网络代理配置接口
 */
@RestController
@RequestMapping("/api/network-proxy")
@RequiredArgsConstructor
public class NetworkProxyController {

    private static final Logger log = LoggerFactory.getLogger(NetworkProxyController.class);

    private final NetworkProxyConfigService networkProxyConfigService;

    @GetMapping("/config")
    public Result<NetworkProxyConfigDTO> getConfig() {
        return Result.success(networkProxyConfigService.getProxyConfigForApi());
    }

    @PutMapping("/config")
    public Result<Void> saveConfig(@RequestBody NetworkProxyConfigDTO config) {
        // The body has no @Valid, so no bean validation runs before saving. The log is written
        // only after saveProxyConfig returns, so a failed save leaves no "updated" entry.
        networkProxyConfigService.saveProxyConfig(config);
        log.info("Proxy config updated: mode={}", config.getMode());
        return Result.success();
    }

    @GetMapping("/effective")
    public Result<SystemProxyInfo> getEffective() {
        return Result.success(networkProxyConfigService.getEffectiveProxy());
    }
}
