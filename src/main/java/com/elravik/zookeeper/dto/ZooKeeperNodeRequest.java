package com.elravik.zookeeper.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Request body for reading one node; the payload is returned in the given encoding
 * (UTF8, BASE64 or HEX).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ZooKeeperNodeRequest extends ZooKeeperBaseRequest {

    @NotBlank(message = "path is required")
    private String path;

    private String encoding = "UTF8";

}
