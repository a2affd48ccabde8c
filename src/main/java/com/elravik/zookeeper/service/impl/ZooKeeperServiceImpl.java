/*
 * Serves ZooKeeper browsing and node edits for saved data sources: each call resolves the id
 * through NativeDataSourceResolver, then takes the cached client from ZooKeeperConnectionManager.
 * Writes run validateWrite before any client is fetched. Updates and deletes pass expectedVersion
 * to ZooKeeper, so a stale version is rejected and reported as ZooKeeperVersionConflictException
 * with the current version. Other client errors go through failure, which turns missing, existing
 * and non-empty nodes into 404 and 409 BusinessExceptions. The two connection tests are the only
 * calls that catch everything and answer false.
 */
package com.elravik.zookeeper.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.dto.DataSourceDTO;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.service.NativeDataSourceResolver;
import com.elravik.utils.PayloadCodec;
import com.elravik.utils.WriteGuard;
import com.elravik.zookeeper.config.ZooKeeperConnectionManager;
import com.elravik.zookeeper.dto.ZooKeeperChildrenRequest;
import com.elravik.zookeeper.dto.ZooKeeperCreateNodeRequest;
import com.elravik.zookeeper.dto.ZooKeeperDeleteNodeRequest;
import com.elravik.zookeeper.dto.ZooKeeperNodeRequest;
import com.elravik.zookeeper.dto.ZooKeeperUpdateNodeRequest;
import com.elravik.zookeeper.exception.ZooKeeperVersionConflictException;
import com.elravik.zookeeper.service.ZooKeeperService;
import com.elravik.zookeeper.vo.ZooKeeperChildrenPageVO;
import com.elravik.zookeeper.vo.ZooKeeperNodeVO;
import com.elravik.zookeeper.vo.ZooKeeperStatVO;
import com.elravik.zookeeper.vo.ZooKeeperUpdateResultVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.springframework.stereotype.Service;

/**
 * ZooKeeper 服务实现：基于原生 ZooKeeper 客户端浏览和修改节点。
 *
 * <p>写操作（创建、更新、删除）需要 properties 中 allowWrite=true，PROD 环境还需要
 * productionConfirmation=PROD；更新和删除按 expectedVersion 做 CAS，版本不一致抛出 409。</p>
 */
@Service
@RequiredArgsConstructor
public class ZooKeeperServiceImpl implements ZooKeeperService {

    /**
     * Supplies cached clients for reads and writes and throwaway clients for connection tests.
     */
    private final ZooKeeperConnectionManager connectionManager;
    private final NativeDataSourceResolver dataSourceResolver;
    /**
     * Passed only to WriteGuard.requireAllowWrite.
     */
    private final ObjectMapper objectMapper;

    /**
     * Any exception, including one from resolving the id, becomes false.
     */
    @Override
    public boolean testConnection(Long dataSourceId) {
        try {
            return connectionManager.testConnection(resolveSaved(dataSourceId));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks unsaved settings with a throwaway client; nothing is cached.
     */
    @Override
    public boolean testConnection(DataSourceDTO dataSourceDTO) {
        try {
            return connectionManager.testConnection(dataSourceResolver.resolve(dataSourceDTO, DbTypeEnum.ZOOKEEPER));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pages in memory after fetching and sorting the full child list. Example: 250 children with
     * offset 200 and limit 100 give end 250 and no further page; offset 0 gives end 100, which is
     * passed on as the next offset.
     */
    @Override
    public ZooKeeperChildrenPageVO children(ZooKeeperChildrenRequest request) {
        String path = validatePath(request.getPath());
        ZooKeeper client = client(request.getDataSourceId());
        List<String> children;
        try {
            // Copied into an ArrayList so it can be sorted in place.
            children = new ArrayList<>(client.getChildren(path, false));
        } catch (Exception e) {
            throw failure("查询子节点", path, e);
        }
        // Plain String order, case-sensitive and not numeric: "B" precedes "a" and "node10"
        // precedes "node2".
        children.sort(String::compareTo);
        // Null falls back to 0 like the request default; an offset past the end is clamped to the
        // size and yields an empty page.
        int offset = Math.min(request.getOffset() == null ? 0 : request.getOffset(), children.size());
        // Null falls back to 100, matching the request default.
        int limit = request.getLimit() == null ? 100 : request.getLimit();
        int end = Math.min(offset + limit, children.size());
        boolean hasMore = end < children.size();
        // The sublist is copied so the result does not keep a view of the full list; end is passed
        // only while more children remain, otherwise null.
        return new ZooKeeperChildrenPageVO(path, new ArrayList<>(children.subList(offset, end)), children.size(),
                hasMore ? end : null, hasMore);
    }

    @Override
    public ZooKeeperNodeVO readNode(ZooKeeperNodeRequest request) {
        String path = validatePath(request.getPath());
        // The normalized encoding is both used to encode the data and returned with it.
        String encoding = PayloadCodec.normalizeEncoding(request.getEncoding());
        ZooKeeper client = client(request.getDataSourceId());
        // Filled in by getData with the node's metadata.
        Stat stat = new Stat();
        try {
            byte[] data = client.getData(path, false, stat);
            // A node without data yields a null payload rather than an empty string.
            return new ZooKeeperNodeVO(path, data == null ? null : PayloadCodec.encode(data, encoding), encoding,
                    ZooKeeperStatVO.from(stat));
        } catch (Exception e) {
            throw failure("读取节点", path, e);
        }
    }

    @Override
    public void createNode(ZooKeeperCreateNodeRequest request) {
        String path = validatePath(request.getPath());
        DataSource config = resolveSaved(request.getDataSourceId());
        // Write checks run before the mode is parsed or a client is fetched.
        validateWrite(config, request.getProductionConfirmation());
        CreateMode mode;
        try {
            // Trimmed and upper-cased, so " ephemeral " becomes EPHEMERAL; an unknown name becomes
            // a BusinessException. Ephemeral nodes last only as long as the cached client's
            // session, which ends for example when getClient replaces the client or
            // removeConnection closes it.
            mode = CreateMode.valueOf(request.getMode().trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new BusinessException("不支持的节点类型: " + request.getMode());
        }
        // A null payload creates the node without data.
        byte[] data = request.getPayload() == null ? null : PayloadCodec.decode(request.getPayload(), request.getEncoding());
        try {
            // A missing parent or an existing node lands here, and failure maps it to 404 or 409.
            connectionManager.getClient(config).create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
        } catch (Exception e) {
            throw failure("创建节点", path, e);
        }
    }

    /**
     * Example: with the node at version 3 and expectedVersion 2, setData throws
     * BadVersionException and the conflict reports 2 against the re-read 3, or null if the node
     * vanished meanwhile. An expectedVersion of -1 matches any version, as ZooKeeper defines.
     */
    @Override
    public ZooKeeperUpdateResultVO updateNode(ZooKeeperUpdateNodeRequest request) {
        String path = validatePath(request.getPath());
        DataSource config = resolveSaved(request.getDataSourceId());
        validateWrite(config, request.getProductionConfirmation());
        byte[] data = PayloadCodec.decode(request.getPayload(), request.getEncoding());
        ZooKeeper client = connectionManager.getClient(config);
        try {
            Stat stat = client.setData(path, data, request.getExpectedVersion());
            // The returned Stat carries the node's version after this write.
            return new ZooKeeperUpdateResultVO(path, ZooKeeperStatVO.from(stat));
        } catch (KeeperException.BadVersionException e) {
            throw new ZooKeeperVersionConflictException(path, request.getExpectedVersion(), actualVersion(client, path));
        } catch (Exception e) {
            throw failure("更新节点", path, e);
        }
    }

    @Override
    public void deleteNode(ZooKeeperDeleteNodeRequest request) {
        String path = validatePath(request.getPath());
        DataSource config = resolveSaved(request.getDataSourceId());
        validateWrite(config, request.getProductionConfirmation());
        ZooKeeper client = connectionManager.getClient(config);
        try {
            // The root version is checked first for an early answer; the multi below checks it
            // again on the root delete, since the node may change in between.
            if (request.isRecursive()) {
                Integer actual = actualVersion(client, path);
                if (actual == null) {
                    // Thrown so failure reports 404, as for a plain delete.
                    throw new KeeperException.NoNodeException(path);
                }
                if (!actual.equals(request.getExpectedVersion())) {
                    throw new ZooKeeperVersionConflictException(path, request.getExpectedVersion(), actual);
                }
                // Breadth-first listing puts the root first and every node before its descendants,
                // so walking it backwards down to index 1 deletes children before parents.
                // Example: [/a, /a/b, /a/b/c] gives deletes of /a/b/c, /a/b, then /a.
                List<String> tree = ZKUtil.listSubTreeBFS(client, path);
                List<Op> ops = new ArrayList<>();
                for (int i = tree.size() - 1; i > 0; i--) {
                    // Descendants are deleted at any version (-1); only the root is
                    // version-checked.
                    ops.add(Op.delete(tree.get(i), -1));
                }
                ops.add(Op.delete(path, request.getExpectedVersion()));
                // multi applies all deletes or none, so a child created after the listing or a
                // root version change leaves the whole subtree in place.
                client.multi(ops);
            } else {
                // Fails with NotEmptyException if children exist, which failure turns into a 409
                // pointing at recursive delete.
                client.delete(path, request.getExpectedVersion());
            }
        } catch (KeeperException.BadVersionException e) {
            throw new ZooKeeperVersionConflictException(path, request.getExpectedVersion(), actualVersion(client, path));
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw failure("删除节点", path, e);
        }
    }

    /**
     * Every operation resolves the saved data source by id together with DbTypeEnum.ZOOKEEPER.
     */
    private DataSource resolveSaved(Long dataSourceId) {
        return dataSourceResolver.resolveSaved(dataSourceId, DbTypeEnum.ZOOKEEPER);
    }

    /**
     * May reconnect when the saved settings changed since the client was cached.
     */
    private ZooKeeper client(Long dataSourceId) {
        return connectionManager.getClient(resolveSaved(dataSourceId));
    }

    /**
     * Current data version of the node, or null when it is missing or the lookup fails; used for
     * conflict reports and the recursive pre-check.
     */
    private Integer actualVersion(ZooKeeper client, String path) {
        try {
            Stat stat = client.exists(path, false);
            return stat == null ? null : stat.getVersion();
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    /**
     * Only trims, so " /a/b " becomes "/a/b" and all later calls use the trimmed path.
     */
    private String validatePath(String path) {
        // 路径格式由 ZooKeeper 客户端校验（非法路径抛 IllegalArgumentException）
        return path.trim();
    }

    /**
     * allowWrite is checked before the production confirmation, and both before a client is
     * fetched.
     */
    private void validateWrite(DataSource config, String productionConfirmation) {
        WriteGuard.requireAllowWrite(objectMapper, config, "ZooKeeper");
        WriteGuard.requireProductionConfirmation(config, productionConfirmation);
    }

    /**
     * Maps client errors to responses: BusinessExceptions pass through, NoNode gives 404,
     * NodeExists and NotEmpty give 409, and anything else gives a generic message naming the
     * action, with the cause kept. Example: reading /missing returns 404 with that path.
     */
    private BusinessException failure(String action, String path, Exception e) {
        if (e instanceof BusinessException business) {
            return business;
        }
        if (e instanceof InterruptedException) {
            // Restores the interrupt flag before falling through to the generic message.
            Thread.currentThread().interrupt();
        }
        if (e instanceof KeeperException.NoNodeException) {
            return new BusinessException(404, "ZooKeeper 节点不存在: " + path);
        }
        if (e instanceof KeeperException.NodeExistsException) {
            return new BusinessException(409, "ZooKeeper 节点已存在: " + path);
        }
        if (e instanceof KeeperException.NotEmptyException) {
            return new BusinessException(409, "ZooKeeper 节点存在子节点，请使用递归删除: " + path);
        }
        return new BusinessException("ZooKeeper " + action + "失败: " + e.getMessage(), e);
    }
}
