/*
 * Plain page holder for topic listings: the items on the page, the filtered total, and the page
 * number and size.
 */
package com.elravik.rocketmq.vo;

import java.util.List;

import lombok.Data;

@Data
public class RocketMqTopicPageVO {

    private List<RocketMqTopicVO> items;
    private Integer total;
    private Integer pageNo;
    private Integer pageSize;
}
