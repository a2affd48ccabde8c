/*
 * Reports this backend's process identity and lets a caller stop the process by presenting the
 * startup token held in the JVM system property magic.startup.token. instance returns that token
 * together with the current pid. shutdown checks the X-Magic-Startup-Token header against the same
 * property before closing the Spring context and exiting.
 */
package com.elravik.controller;

import com.elravik.common.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/system")
public class SystemInstanceController {

    private static final String STARTUP_TOKEN_PROPERTY = "magic.startup.token";

    private final ConfigurableApplicationContext applicationContext;

    public SystemInstanceController(ConfigurableApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @GetMapping("/instance")
    public Result<Map<String, Object>> instance() {
        Map<String, Object> data = new HashMap<>();
        data.put("startupToken", System.getProperty(STARTUP_TOKEN_PROPERTY));
        data.put("pid", ProcessHandle.current().pid());
        return Result.success(data);
    }

    @PostMapping("/shutdown")
    public Result<Void> shutdown(@RequestHeader(value = "X-Magic-Startup-Token", required = false) String startupToken) {
        String expectedToken = System.getProperty(STARTUP_TOKEN_PROPERTY);
        // When the property is unset, every request is rejected. A missing header arrives as null,
        // which never equals a set token.
        if (expectedToken == null || !expectedToken.equals(startupToken)) {
            return Result.error(403, "Invalid startup token");
        }

        // Exit after a short delay so the response can still be sent
        CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS).execute(() -> {
            // exit closes the context and returns the code from its exit code generators;
            // System.exit then ends the JVM with that code.
            int exitCode = SpringApplication.exit(applicationContext);
            System.exit(exitCode);
        });
        return Result.success();
    }
}
