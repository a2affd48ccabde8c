/*
 * Paged topic listing: an optional name filter (case-insensitive substring) and a 1-based page.
 */
package com.elravik.rocketmq.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RocketMqTopicListRequest extends RocketMqBaseRequest {

    private String keyword;

    @Min(value = 1, message = "pageNo must be at least 1")
    private Integer pageNo = 1;

    @Min(value = 1, message = "pageSize must be at least 1")
    @Max(value = 500, message = "pageSize must not exceed 500")
    private Integer pageSize = 50;
}
