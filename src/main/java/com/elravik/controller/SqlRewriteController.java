/*
 * Accepts a SQL rewrite request under /api/migration. It rejects the request with Result.error
 * when the source SQL or either database type is null or blank, and otherwise returns what
 * SqlRewriteService produces.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.SqlRewriteDTO;
import com.elravik.service.SqlRewriteService;
import com.elravik.vo.SqlRewriteResultVO;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * SQL 改写控制器
 */
@RestController
@RequestMapping({"/api/migration"})
@RequiredArgsConstructor
public class SqlRewriteController {
    private final SqlRewriteService sqlRewriteService;

    private static final Logger log = LoggerFactory.getLogger(SqlRewriteController.class);

    @PostMapping({"/rewrite"})
    public Result<SqlRewriteResultVO> rewrite(@Valid @RequestBody SqlRewriteDTO dto) {
        // The request is logged before the checks, so rejected requests still appear in the log
        // with their database types.
        log.info("收到 SQL 改写请求: {} -> {}, objectType={}, useAi={}", dto.getSourceDbType(), dto.getTargetDbType(), dto.getObjectType(), dto.getUseAi());
        // The checks run in the order sourceSql, sourceDbType, targetDbType, and only the first
        // failing field is reported; a whitespace-only value counts as blank.
        if (dto.getSourceSql() == null || dto.getSourceSql().isBlank()) {
            return Result.error("sourceSql 不能为空");
        }
        if (dto.getSourceDbType() == null || dto.getSourceDbType().isBlank()) {
            return Result.error("sourceDbType 不能为空");
        }
        if (dto.getTargetDbType() == null || dto.getTargetDbType().isBlank()) {
            return Result.error("targetDbType 不能为空");
        }
        SqlRewriteResultVO result = this.sqlRewriteService.rewrite(dto);
        return Result.success(result);
    }
}
