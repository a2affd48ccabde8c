/*
 * Adds the audit-log interceptor to Spring MVC for requests under /api, apart from the audit
 * endpoints, the system log endpoint and the settings endpoint, taking the interceptor through
 * constructor injection.
 */
package com.elravik.config;

import com.elravik.config.interceptor.AuditLogInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcConfig implements WebMvcConfigurer {
    private final AuditLogInterceptor auditLogInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(auditLogInterceptor)
                .addPathPatterns("/api/**")
                .excludePathPatterns("/api/audit/**", "/api/system/logs", "/api/settings");
    }

    public WebMvcConfig(final AuditLogInterceptor auditLogInterceptor) {
        this.auditLogInterceptor = auditLogInterceptor;
    }
}
