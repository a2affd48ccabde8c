package com.elravik.zookeeper.service;

import com.elravik.dto.DataSourceDTO;
import com.elravik.zookeeper.dto.ZooKeeperChildrenRequest;
import com.elravik.zookeeper.dto.ZooKeeperCreateNodeRequest;
import com.elravik.zookeeper.dto.ZooKeeperDeleteNodeRequest;
import com.elravik.zookeeper.dto.ZooKeeperNodeRequest;
import com.elravik.zookeeper.dto.ZooKeeperUpdateNodeRequest;
import com.elravik.zookeeper.vo.ZooKeeperChildrenPageVO;
import com.elravik.zookeeper.vo.ZooKeeperNodeVO;
import com.elravik.zookeeper.vo.ZooKeeperUpdateResultVO;

/**
 * ZooKeeper 服务
 */
public interface ZooKeeperService {

    /**
     * 通过数据源 ID 测试 ZooKeeper 连接
     *
     * @param dataSourceId 数据源 ID
     * @return 是否连接成功
     */
    boolean testConnection(Long dataSourceId);

    /**
     * 通过数据源配置测试 ZooKeeper 连接
     *
     * @param dataSourceDTO 数据源配置
     * @return 是否连接成功
     */
    boolean testConnection(DataSourceDTO dataSourceDTO);

    /**
     * 分页查询子节点
     *
     * @param request 子节点查询请求
     * @return 分页子节点信息
     */
    ZooKeeperChildrenPageVO children(ZooKeeperChildrenRequest request);

    /**
     * 读取节点详情
     *
     * @param request 节点读取请求
     * @return 节点详情
     */
    ZooKeeperNodeVO readNode(ZooKeeperNodeRequest request);

    /**
     * 新建节点
     *
     * @param request 节点创建请求
     */
    void createNode(ZooKeeperCreateNodeRequest request);

    /**
     * 更新节点内容
     *
     * @param request 节点更新请求
     * @return 更新结果
     */
    ZooKeeperUpdateResultVO updateNode(ZooKeeperUpdateNodeRequest request);

    /**
     * 删除节点
     *
     * @param request 节点删除请求
     */
    void deleteNode(ZooKeeperDeleteNodeRequest request);
}
