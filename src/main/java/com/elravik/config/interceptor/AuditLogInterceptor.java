/*
 * Records one audit row per finished /api/ request. preHandle stamps the start time on the
 * request. afterCompletion, which runs after the handler whether or not it threw, reads that stamp
 * back to get the duration. It then classifies the call into an operation and a resource type by
 * substring tests on the path, adds status, client address and parameter names, and hands the row
 * to AuditLogService. Failures while building or saving the row are logged and swallowed, so they
 * never change the response.
 */
package com.elravik.config.interceptor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.entity.AuditLog;
import com.elravik.service.AuditLogService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 审计日志拦截器
 *
 * <p>拦截 /api/** 请求，记录操作审计日志。
 *
 * <p>注意：userId/username 使用占位值。
 *
 * <p>跳过审计自身的查询/统计/删除接口，以及高频轮询接口（metrics、logs）。
 */
@Component
public class AuditLogInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AuditLogInterceptor.class);

    /**
     * Request attribute key shared by preHandle and afterCompletion. The attribute lives only for
     * the current request, so concurrent requests never see each other's start times.
     */
    private static final String START_TIME_ATTR = "AUDIT_START_TIME";

    /** 不记录的路径（高频轮询、自身） */
    private static final Set<String> EXCLUDE_PATHS = Set.of(
            "/api/audit/query",
            "/api/audit/count",
            "/api/audit/delete",
            "/api/ai/metrics",
            "/api/system/logs",
            "/api/settings"
    );

    private final AuditLogService auditLogService;
    private final ObjectMapper objectMapper;

    public AuditLogInterceptor(AuditLogService auditLogService, ObjectMapper objectMapper) {
        this.auditLogService = auditLogService;
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        request.setAttribute(START_TIME_ATTR, System.currentTimeMillis());
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
                                 Object handler, Exception ex) {
        // getRequestURI excludes the query string, and exclusion is an exact match on the path. So
        // /api/settings is skipped, but /api/settings/x is still audited.
        String path = request.getRequestURI();

        // 跳过排除路径
        if (EXCLUDE_PATHS.contains(path) || !path.startsWith("/api/")) {
            return;
        }

        Long startTime = (Long) request.getAttribute(START_TIME_ATTR);
        // If preHandle did not run for this request, the start time is missing and the duration
        // becomes 0 instead of failing.
        long duration = startTime != null ? System.currentTimeMillis() - startTime : 0;

        try {
            AuditLog auditLog = new AuditLog();
            // 使用占位值
            auditLog.setUserId(0L);
            auditLog.setUsername("anonymous");
            auditLog.setOperation(resolveOperation(request.getMethod(), path));
            auditLog.setResourceType(resolveResourceType(path));
            auditLog.setResourceId(path);
            // A thrown exception or a status of 400 or more counts as FAILURE. For example, a
            // handler that returns 404 without throwing is a FAILURE with a null error message.
            auditLog.setStatus(ex == null && response.getStatus() < 400 ? "SUCCESS" : "FAILURE");
            auditLog.setErrorMsg(ex != null ? ex.getMessage() : null);
            auditLog.setDurationMs((int) duration);
            auditLog.setClientIp(getClientIp(request));
            auditLog.setUserAgent(request.getHeader("User-Agent"));
            auditLog.setCreateTime(LocalDateTime.now());

            // 提取前 10 个请求参数名作为 detail
            try {
                // Only parameter names are kept, at most ten, serialized as a JSON array such as
                // ["id","name"]. Parameter values are not written. If this step fails, detail
                // stays null but the row is still saved.
                Map<String, String[]> paramMap = request.getParameterMap();
                if (!paramMap.isEmpty()) {
                    String detail = objectMapper.writeValueAsString(
                            paramMap.keySet().stream().limit(10).toList()
                    );
                    auditLog.setDetail(detail);
                }
            } catch (Exception ignored) {
                // detail 提取失败不阻断
            }

            auditLogService.save(auditLog);
        } catch (Exception e) {
            log.warn("Audit log write failed: {}", e.getMessage());
        }
    }

    /**
     * 路径与 HTTP 方法 → 操作类型映射
     */
    private String resolveOperation(String httpMethod, String path) {
        // 根据路径特征精细化操作类型
        String p = path.toLowerCase();
        // Rules are checked in order by substring, and the first match wins. /api/sql/run-export
        // gives EXECUTE because /run is tested before /export, and /api/address matches /add and
        // gives CREATE.
        if (p.contains("/delete") || p.contains("/drop") || p.contains("/remove")) return "DELETE";
        if (p.contains("/create") || p.contains("/save") || p.contains("/add") || p.contains("/insert")) return "CREATE";
        if (p.contains("/update") || p.contains("/edit") || p.contains("/modify")) return "UPDATE";
        if (p.contains("/execute") || p.contains("/run") || p.contains("/perform")) return "EXECUTE";
        if (p.contains("/export") || p.contains("/download")) return "EXPORT";
        if (p.contains("/import") || p.contains("/upload")) return "IMPORT";

        // 默认按 HTTP 方法
        return "GET".equals(httpMethod) ? "QUERY" : "ACTION";
    }

    /**
     * 路径 → 资源类型映射
     */
    private String resolveResourceType(String path) {
        String p = path.toLowerCase();
        // Order matters here as in resolveOperation. /api/ai/sql gives SQL because /sql is tested
        // before /ai. Anything that matches no rule is SYSTEM.
        if (p.contains("/datasource") || p.contains("/connection")) return "DATASOURCE";
        if (p.contains("/database")) return "DATABASE";
        if (p.contains("/table") || p.contains("/metadata")) return "TABLE";
        if (p.contains("/sql") || p.contains("/query") || p.contains("/executor")) return "SQL";
        if (p.contains("/setting") || p.contains("/config")) return "SETTING";
        if (p.contains("/tool") || p.contains("/sync") || p.contains("/compare") || p.contains("/transfer")) return "TOOL";
        if (p.contains("/ai") || p.contains("/provider")) return "AI";
        if (p.contains("/user") || p.contains("/account")) return "USER";
        return "SYSTEM";
    }

    /**
     * 获取客户端真实 IP
     */
    private String getClientIp(HttpServletRequest request) {
        // Forwarding headers are client-controlled; the container's remote address is used as-is
        // (proxy handling, if any, belongs to the server's forwarded-header configuration).
        return request.getRemoteAddr();
    }
}
