/*
 * Holds a delete request: the node path, the version the caller expects the node to have, and a
 * recursion flag. The dataSourceId field and its not-null check come from the inherited base
 * request.
 */
package com.elravik.zookeeper.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Request body for ZooKeeper delete.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ZooKeeperDeleteNodeRequest extends ZooKeeperBaseRequest {

    @NotBlank(message = "path is required")
    private String path;

    /**
     * Both checks must pass, so a missing value or a negative one such as -1 is rejected during
     * validation.
     */
    @NotNull(message = "expectedVersion is required")
    @Min(value = 0, message = "expectedVersion must be non-negative")
    private Integer expectedVersion;

    /**
     * Stays false when the JSON omits the field, so a delete is non-recursive unless the caller
     * asks for recursion.
     */
    private boolean recursive = false;

    /** Optional confirmation text. */
    private String productionConfirmation;

}
