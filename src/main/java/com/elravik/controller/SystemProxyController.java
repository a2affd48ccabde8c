/*
 * Exposes one GET endpoint that asks SystemProxyService to detect a system proxy. It logs the
 * detected flag, host, port, type and source, then returns the SystemProxyInfo inside
 * Result.success.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.SystemProxyInfo;
import com.elravik.service.SystemProxyService;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/system-proxy")
@RequiredArgsConstructor
public class SystemProxyController {

    private static final Logger log = LoggerFactory.getLogger(SystemProxyController.class);

    private final SystemProxyService systemProxyService;

    @GetMapping("/detect")
    public Result<SystemProxyInfo> detectSystemProxy() {
        SystemProxyInfo info = systemProxyService.detectSystemProxy();
        // The info object is read for logging before it is returned, so each detection result
        // appears in the backend log as well as in the response.
        log.info("System proxy detection: detected={}, host={}, port={}, type={}, source={}",
                info.isDetected(), info.getHost(), info.getPort(), info.getType(), info.getSource());
        return Result.success(info);
    }
}
