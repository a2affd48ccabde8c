/*
 * Exposes two POST endpoints under /api/migration: one runs a database migration between a source
 * and a target connection, the other only checks one. Each handler logs the request size, runs the
 * matching overload of validateRequest, and passes the DTO to its service only when that returns
 * null. The service result is wrapped with Result.success. IllegalArgumentException becomes an
 * explicit 400 error carrying its message. Any other exception is logged with its stack trace and
 * returned through Result.error with a prefixed message.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.MigrationExecuteDTO;
import com.elravik.dto.MigrationValidationDTO;
import com.elravik.service.MigrationExecuteService;
import com.elravik.service.MigrationValidationService;
import com.elravik.vo.MigrationExecuteResultVO;
import com.elravik.vo.MigrationValidationResultVO;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据库迁移执行接口
 */
@Slf4j
@RestController
@RequestMapping("/api/migration")
@RequiredArgsConstructor
public class MigrationExecuteController {

    private final MigrationExecuteService migrationExecuteService;
    private final MigrationValidationService migrationValidationService;

    @PostMapping("/execute")
    public Result<MigrationExecuteResultVO> execute(@Valid @RequestBody MigrationExecuteDTO dto) {
        log.info("收到迁移执行请求: {} 表, 源={}, 目标={}", 
                dto.getTables() != null ? dto.getTables().size() : 0,
                dto.getSourceConnectionId(), dto.getTargetConnectionId());
        
        // A non-null string is the first broken rule; it goes back as the error and the service is
        // never called.
        String validateError = validateRequest(dto);
        if (validateError != null) {
            return Result.error(validateError);
        }
        
        try {
            MigrationExecuteResultVO result = migrationExecuteService.execute(dto);
            return Result.success(result);
        } catch (IllegalArgumentException e) {
            log.warn("迁移执行请求无效: {}", e.getMessage());
            return Result.error(400, e.getMessage());
        } catch (Exception e) {
            log.error("迁移执行失败", e);
            return Result.error("迁移执行失败: " + e.getMessage());
        }
    }

    @PostMapping("/validate")
    public Result<MigrationValidationResultVO> validate(@Valid @RequestBody MigrationValidationDTO dto) {
        log.info("收到迁移校验请求: {} 张表", 
                dto.getTables() != null ? dto.getTables().size() : 0);
        
        String validateError = validateRequest(dto);
        if (validateError != null) {
            return Result.error(validateError);
        }
        
        try {
            MigrationValidationResultVO result = migrationValidationService.validate(dto);
            return Result.success(result);
        } catch (IllegalArgumentException e) {
            log.warn("迁移校验请求无效: {}", e.getMessage());
            return Result.error(400, e.getMessage());
        } catch (Exception e) {
            log.error("迁移校验失败", e);
            return Result.error("迁移校验失败: " + e.getMessage());
        }
    }

    /**
     * Returns the first failing rule as a message, or null when the request may proceed. Checks
     * run in the order source, target, tables, then the structure/data choice, so a request
     * missing both IDs reports only sourceConnectionId.
     */
    private String validateRequest(MigrationExecuteDTO dto) {
        if (dto.getSourceConnectionId() == null) {
            return "sourceConnectionId 不能为空";
        }
        if (dto.getTargetConnectionId() == null) {
            return "targetConnectionId 不能为空";
        }
        if (dto.getTables() == null || dto.getTables().isEmpty()) {
            return "tables 不能为空";
        }
        // At least one of structure or data must be migrated
        if (!Boolean.TRUE.equals(dto.getMigrateStructure()) && !Boolean.TRUE.equals(dto.getMigrateData())) {
            // Reached when neither flag is TRUE. Boolean.TRUE.equals treats null as false, so
            // omitting both flags is rejected here just like sending both as false.
            return "至少选择迁移结构或数据";
        }
        return null;
    }

    /**
     * Checks the same three fields in the same order as the execute overload but has no
     * structure/data rule.
     */
    private String validateRequest(MigrationValidationDTO dto) {
        if (dto.getSourceConnectionId() == null) {
            return "sourceConnectionId 不能为空";
        }
        if (dto.getTargetConnectionId() == null) {
            return "targetConnectionId 不能为空";
        }
        if (dto.getTables() == null || dto.getTables().isEmpty()) {
            return "tables 不能为空";
        }
        return null;
    }
}
