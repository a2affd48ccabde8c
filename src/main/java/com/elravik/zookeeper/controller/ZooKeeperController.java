/*
 * Turns each POST under the base path into exactly one ZooKeeperService call and wraps what comes
 * back in Result.success. Spring binds the JSON body and runs bean validation because of @Valid,
 * so a request that fails its constraints never reaches a handler method. Handlers catch nothing,
 * so any exception from the service propagates instead of reaching the Result.success line. The
 * only state is the injected service, so calls are independent and need no particular order.
 */
package com.elravik.zookeeper.controller;

import com.elravik.common.Result;
import com.elravik.dto.DataSourceDTO;
import com.elravik.zookeeper.dto.ZooKeeperChildrenRequest;
import com.elravik.zookeeper.dto.ZooKeeperCreateNodeRequest;
import com.elravik.zookeeper.dto.ZooKeeperDeleteNodeRequest;
import com.elravik.zookeeper.dto.ZooKeeperNodeRequest;
import com.elravik.zookeeper.dto.ZooKeeperUpdateNodeRequest;
import com.elravik.zookeeper.service.ZooKeeperService;
import com.elravik.zookeeper.vo.ZooKeeperChildrenPageVO;
import com.elravik.zookeeper.vo.ZooKeeperNodeVO;
import com.elravik.zookeeper.vo.ZooKeeperUpdateResultVO;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ZooKeeper HTTP API.
 *
 * <p>Base path: /api/zookeeper. The controller validates requests and delegates to
 * {@link ZooKeeperService}.</p>
 */
@RestController
@RequestMapping("/api/zookeeper")
@RequiredArgsConstructor
public class ZooKeeperController {

    private final ZooKeeperService zooKeeperService;

    /**
     * Tests a ZooKeeper connection. Requests with a datasource id test the saved datasource;
     * requests without one test the configuration in the request.
     */
    @PostMapping("/test-connection")
    public Result<Boolean> testConnection(@Valid @RequestBody DataSourceDTO request) {
        // A null id selects the overload that takes the whole DTO, so the connection settings in
        // the body are tested. A non-null id passes only the id, so any other settings in the same
        // body are not passed to the service.
        boolean connected = request.getId() == null
                ? zooKeeperService.testConnection(request)
                : zooKeeperService.testConnection(request.getId());
        // A failed test that returns false is still wrapped by Result.success, so callers must
        // read the boolean itself rather than rely on an error response.
        return Result.success(connected);
    }

    /** Lists the children of a node. */
    @PostMapping("/children")
    public Result<ZooKeeperChildrenPageVO> children(@Valid @RequestBody ZooKeeperChildrenRequest request) {
        return Result.success(zooKeeperService.children(request));
    }

    /** Reads one node. */
    @PostMapping("/node")
    public Result<ZooKeeperNodeVO> readNode(@Valid @RequestBody ZooKeeperNodeRequest request) {
        return Result.success(zooKeeperService.readNode(request));
    }

    /** Creates a node. */
    @PostMapping("/node/create")
    public Result<Void> createNode(@Valid @RequestBody ZooKeeperCreateNodeRequest request) {
        zooKeeperService.createNode(request);
        // Reached only when createNode returns normally, since an exception from the service skips
        // this line; the response then carries no data.
        return Result.success();
    }

    /** Updates a node's data and returns the update result. */
    @PostMapping("/node/update")
    public Result<ZooKeeperUpdateResultVO> updateNode(@Valid @RequestBody ZooKeeperUpdateNodeRequest request) {
        return Result.success(zooKeeperService.updateNode(request));
    }

    /** Deletes a node, optionally recursively. */
    @PostMapping("/node/delete")
    public Result<Void> deleteNode(@Valid @RequestBody ZooKeeperDeleteNodeRequest request) {
        zooKeeperService.deleteNode(request);
        // As with create, success is returned only after deleteNode finishes without throwing, and
        // the body carries no data.
        return Result.success();
    }

}
