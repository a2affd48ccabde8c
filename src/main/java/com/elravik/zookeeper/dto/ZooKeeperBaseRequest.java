package com.elravik.zookeeper.dto;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * Shared request envelope for ZooKeeper operations.
 */
@Data
public class ZooKeeperBaseRequest {

    /** Saved ZOOKEEPER datasource id. */
    @NotNull(message = "dataSourceId is required")
    private Long dataSourceId;

}
