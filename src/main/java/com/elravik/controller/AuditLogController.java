/*
 * Serves audit-log queries, counts and batch deletion under /api/audit, passing each request body
 * straight to AuditLogService and wrapping the result in Result.success. Query and count take the
 * same filter DTO, so a client can fetch matching entries and their total with identical criteria.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.AuditLogQueryDTO;
import com.elravik.entity.AuditLog;
import com.elravik.service.AuditLogService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/audit")
@RequiredArgsConstructor
public class AuditLogController {

    private final AuditLogService auditLogService;

    @PostMapping("/query")
    public Result<List<AuditLog>> query(@RequestBody AuditLogQueryDTO dto) {
        log.info("[audit] query");
        List<AuditLog> result = auditLogService.query(dto);
        log.info("[audit] query resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @PostMapping("/count")
    public Result<Long> count(@RequestBody AuditLogQueryDTO dto) {
        log.info("[audit] count");
        Long result = auditLogService.count(dto);
        log.info("[audit] count result={}", result);
        return Result.success(result);
    }

    /**
     * Ids arrive as a JSON array in the body. An empty array logs a count of zero and is still
     * handed to batchDelete, as is a null list.
     */
    @PostMapping("/delete")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        log.info("[audit] delete idsCount={}", ids != null ? ids.size() : 0);
        auditLogService.batchDelete(ids);
        log.info("[audit] delete success");
        return Result.success();
    }
}
