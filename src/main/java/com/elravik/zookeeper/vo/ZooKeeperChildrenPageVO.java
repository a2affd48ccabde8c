/*
 * Lombok data holder for one page of a node's child names, with a total, the next offset and a
 * more-pages flag.
 */
package com.elravik.zookeeper.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 子节点分页视图对象。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ZooKeeperChildrenPageVO {
    private String path;
    private List<String> children;
    private int total;
    /** 下一页的 offset；没有下一页时为 null。 */
    private Integer nextOffset;
    private boolean hasMore;
}
