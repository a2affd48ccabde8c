/*
 * Holds two SQL safety switches injected from sql.safety properties, both false when unset, with
 * accessors generated by Lombok @Data.
 */
package com.elravik.config;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class SqlSafetyConfig {

    @Value("${sql.safety.guard-enabled:false}")
    private boolean guardEnabled;

    @Value("${sql.safety.read-only-default:false}")
    private boolean readOnlyDefault;
}
