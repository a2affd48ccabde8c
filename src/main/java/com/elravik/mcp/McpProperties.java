package com.elravik.mcp;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "app.mcp")
public class McpProperties {

    private boolean enabled = true;
    private String path = "/api/mcp";
    private String authToken;
    private String serverName = "magic-sql-ai-mcp";
    private String serverVersion = "1.0.0";
    private boolean writeEnabled = true;

    /** Reject requests whose Origin header is present but not allowed. */
    private boolean originCheckEnabled = true;

    /** Allow the literal Origin: null. */
    private boolean allowNullOrigin = true;

    /** Allow origins whose host is localhost, 127.0.0.1 or ::1. */
    private boolean allowLocalhostOrigins = true;

    /** Additional exact Origin values, e.g. https://editor.example.com */
    private List<String> allowedOrigins = new ArrayList<>(List.of(
            "http://localhost:3000",
            "http://127.0.0.1:3000",
            "http://localhost:5173",
            "http://127.0.0.1:5173"
    ));
}
