/*
 * Lombok data holder pairing a node path with its encoded payload, the encoding name and its stat
 * object.
 */
package com.elravik.zookeeper.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 节点详情视图对象。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ZooKeeperNodeVO {
    private String path;
    /** 按 encoding 编码后的节点数据；节点无数据时为 null。 */
    private String payload;
    private String encoding;
    private ZooKeeperStatVO stat;
}
