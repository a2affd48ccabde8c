/*
 * Plain data holder, with Lombok-generated accessors, for one inline completion text and its model
 * provider.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class AiInlineCompleteResultVO {
    private String completion;
    private String modelProvider;
}
