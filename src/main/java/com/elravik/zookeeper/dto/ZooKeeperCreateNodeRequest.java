package com.elravik.zookeeper.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Request body for creating a node.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ZooKeeperCreateNodeRequest extends ZooKeeperBaseRequest {

    @NotBlank(message = "path is required")
    private String path;

    /** Node data; null creates a node without data. */
    private String payload;

    @NotBlank(message = "encoding is required")
    private String encoding = "UTF8";

    /** org.apache.zookeeper.CreateMode name, e.g. PERSISTENT or EPHEMERAL. */
    @NotBlank(message = "mode is required")
    private String mode = "PERSISTENT";

    /** Optional confirmation text. */
    private String productionConfirmation;

}
