/*
 * Single read endpoint that returns partition metadata for one MySQL table, identified by data
 * source, database and table name, all required query parameters. It logs through an explicitly
 * declared SLF4J logger and returns the service's list wrapped in Result.success, letting
 * SQLException propagate uncaught.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.service.MySqlPartitionMetadataService;
import com.elravik.vo.mysql.MySqlPartitionVO;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mysql/partitions")
@RequiredArgsConstructor
public class MySqlPartitionController {

    private static final Logger log = LoggerFactory.getLogger(MySqlPartitionController.class);

    private final MySqlPartitionMetadataService partitionMetadataService;

    @GetMapping
    public Result<List<MySqlPartitionVO>> getPartitions(@RequestParam Long dataSourceId,
                                                        @RequestParam String databaseName,
                                                        @RequestParam String tableName) throws SQLException {
        // Logged at debug level, unlike the info logging in the other controllers, so these
        // lookups do not appear at an info threshold.
        log.debug("[mysql-partition] getPartitions dataSourceId={} databaseName={} tableName={}", dataSourceId, databaseName, tableName);
        return Result.success(partitionMetadataService.getPartitions(dataSourceId, databaseName, tableName));
    }

}
