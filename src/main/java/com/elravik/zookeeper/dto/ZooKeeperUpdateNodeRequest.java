/*
 * Holds an update request: the node path, the version the caller expects, the payload text and the
 * name of its encoding. The dataSourceId field and its check are inherited from the base request.
 */
package com.elravik.zookeeper.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Request body for ZooKeeper data update.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ZooKeeperUpdateNodeRequest extends ZooKeeperBaseRequest {

    @NotBlank(message = "path is required")
    private String path;

    /** Node version the update expects. */
    @NotNull(message = "expectedVersion is required")
    @Min(value = 0, message = "expectedVersion must be non-negative")
    private Integer expectedVersion;

    @NotBlank(message = "encoding is required")
    private String encoding = "UTF8";

    /**
     * Only null is rejected, so an empty string passes validation.
     */
    @NotNull(message = "payload is required")
    private String payload;

    /** Optional confirmation text. */
    private String productionConfirmation;

}
