package com.elravik.zookeeper.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Request body for listing a node's children page by page (children sorted by name).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ZooKeeperChildrenRequest extends ZooKeeperBaseRequest {

    @NotBlank(message = "path is required")
    private String path = "/";

    /** Index of the first child of the page. */
    @Min(value = 0, message = "offset must be non-negative")
    private Integer offset = 0;

    @Min(value = 1, message = "limit must be at least 1")
    @Max(value = 1000, message = "limit must be at most 1000")
    private Integer limit = 100;

}
