/*
 * Exposes Pulsar admin features as POST endpoints under /api/pulsar. Each endpoint passes its body
 * to the Pulsar service and wraps the return value in a success Result. Bodies marked @Valid are
 * checked against their bean constraints before the service runs, so a missing dataSourceId never
 * reaches it. Create and delete return an empty success once the service finishes; their
 * confirmation and write-permission checks live in the service.
 */
package com.elravik.pulsar.controller;

import com.elravik.common.Result;
import com.elravik.dto.DataSourceDTO;
import com.elravik.pulsar.dto.PulsarBaseRequest;
import com.elravik.pulsar.dto.PulsarTopicCreateRequest;
import com.elravik.pulsar.dto.PulsarTopicDeleteRequest;
import com.elravik.pulsar.dto.PulsarTopicsRequest;
import com.elravik.pulsar.service.PulsarService;
import com.elravik.pulsar.vo.PulsarClustersVO;
import com.elravik.pulsar.vo.PulsarNamespacesVO;
import com.elravik.pulsar.vo.PulsarTenantsVO;
import com.elravik.pulsar.vo.PulsarTopicsVO;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pulsar")
@RequiredArgsConstructor
public class PulsarController {

    private final PulsarService pulsarService;

    @PostMapping("/test-connection")
    public Result<Boolean> testConnection(@RequestBody DataSourceDTO dataSource) {
        // A body with an id tests the saved data source and ignores its other fields; without an
        // id, the inline settings are tested. This endpoint has no @Valid, and a failed test comes
        // back as false rather than as an error.
        boolean connected = dataSource.getId() != null
                ? pulsarService.testConnection(dataSource.getId())
                : pulsarService.testConnection(dataSource);
        return Result.success(connected);
    }

    @PostMapping("/clusters")
    public Result<PulsarClustersVO> clusters(@Valid @RequestBody PulsarBaseRequest request) {
        return Result.success(pulsarService.clusters(request.getDataSourceId()));
    }

    @PostMapping("/tenants")
    public Result<PulsarTenantsVO> tenants(@Valid @RequestBody PulsarBaseRequest request) {
        return Result.success(pulsarService.tenants(request.getDataSourceId()));
    }

    @PostMapping("/namespaces")
    public Result<PulsarNamespacesVO> namespaces(@Valid @RequestBody PulsarBaseRequest request,
                                                  @RequestParam String tenant) {
        return Result.success(pulsarService.namespaces(request, tenant));
    }

    @PostMapping("/topics")
    public Result<PulsarTopicsVO> topics(@Valid @RequestBody PulsarTopicsRequest request) {
        return Result.success(pulsarService.topics(request));
    }

    @PostMapping("/topic/create")
    public Result<Void> createTopic(@Valid @RequestBody PulsarTopicCreateRequest request) {
        pulsarService.createTopic(request);
        return Result.success();
    }

    @PostMapping("/topic/delete")
    public Result<Void> deleteTopic(@Valid @RequestBody PulsarTopicDeleteRequest request) {
        pulsarService.deleteTopic(request);
        return Result.success();
    }
}
