/*
 * Answers read-only queries about database types from static sources, namely DbTypeEnum's
 * supported list and DatabaseCapabilityManifest's lookups, with no injected service or state.
 */
package com.elravik.controller;

import com.elravik.capability.DatabaseCapabilityDto;
import com.elravik.capability.DatabaseCapabilityManifest;
import com.elravik.common.Result;
import com.elravik.enums.DbTypeEnum;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据库类型控制器
 * 
 * <p>提供数据库类型及其能力的查询接口。
 */
@RestController
@RequestMapping("/api/db-types")
public class DatabaseTypeController {

    private static final Logger log = LoggerFactory.getLogger(DatabaseTypeController.class);

    /**
     * 获取支持的数据库类型列表
     *
     * <p>返回当前系统支持连接的所有数据库类型，
     * 包含类型名称、显示名称和驱动类名。
     *
     * @return 包含数据库类型列表的响应对象，每项包含 name（类型标识）、displayName（显示名称）、driverClass（驱动类名）
     * @apiNote GET /api/db-types
     */
    @GetMapping
    public Result<List<Map<String, String>>> getSupportedTypes() {
        log.info("[db-type] getSupportedTypes");
        // Each supported enum constant becomes an immutable three-entry map. Map.of throws
        // NullPointerException on a null value, so a constant with a null display name or driver
        // class fails the whole request.
        List<Map<String, String>> types = DbTypeEnum.getSupportedTypes().stream()
                .map(e -> Map.of(
                        "name", e.name(),
                        "displayName", e.getDisplayName(),
                        "driverClass", e.getDriverClass()
                ))
                .collect(Collectors.toList());
        log.info("[db-type] getSupportedTypes resultCount={}", types != null ? types.size() : 0);
        return Result.success(types);
    }

    /**
     * Returns the full manifest list unchanged and logs only its size.
     */
    @GetMapping("/capabilities")
    public Result<List<DatabaseCapabilityDto>> getCapabilities() {
        var capabilities = DatabaseCapabilityManifest.all();
        log.info("[db-type] getCapabilities resultCount={}", capabilities.size());
        return Result.success(capabilities);
    }

    @GetMapping("/capabilities/{dbType}")
    public Result<DatabaseCapabilityDto> getCapability(@PathVariable String dbType) {
        // Lookup uses the raw path string. The log pairs the requested name with the resolved
        // databaseType and the knownType flag, so any difference between what was asked for and
        // what was resolved shows up there.
        var capability = DatabaseCapabilityManifest.resolve(dbType);
        log.info("[db-type] getCapability requestedType={} resolvedType={} knownType={}",
                dbType, capability.databaseType(), capability.knownType());
        return Result.success(capability);
    }
}
