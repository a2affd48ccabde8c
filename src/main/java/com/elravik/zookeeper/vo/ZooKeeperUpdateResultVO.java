/*
 * Lombok data holder returning a path with the stat produced by an update.
 */
package com.elravik.zookeeper.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 节点更新结果：更新后的 Stat（含新版本号）。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ZooKeeperUpdateResultVO {
    private String path;
    private ZooKeeperStatVO stat;
}
