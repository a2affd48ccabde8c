/*
 * Defines the Pulsar operations the controller calls: connection tests, listing clusters, tenants,
 * namespaces and paged topics, and creating or deleting a topic.
 */
package com.elravik.pulsar.service;

import com.elravik.dto.DataSourceDTO;
import com.elravik.pulsar.dto.PulsarBaseRequest;
import com.elravik.pulsar.dto.PulsarTopicCreateRequest;
import com.elravik.pulsar.dto.PulsarTopicDeleteRequest;
import com.elravik.pulsar.dto.PulsarTopicsRequest;
import com.elravik.pulsar.vo.PulsarClustersVO;
import com.elravik.pulsar.vo.PulsarNamespacesVO;
import com.elravik.pulsar.vo.PulsarTenantsVO;
import com.elravik.pulsar.vo.PulsarTopicsVO;

public interface PulsarService {

    /**
     * Tests a saved data source, looked up by its id.
     */
    boolean testConnection(Long dataSourceId);

    /**
     * Tests connection settings given directly in the request, which the controller uses when they
     * carry no saved id.
     */
    boolean testConnection(DataSourceDTO dataSource);

    PulsarClustersVO clusters(Long dataSourceId);

    PulsarTenantsVO tenants(Long dataSourceId);

    PulsarNamespacesVO namespaces(PulsarBaseRequest request, String tenant);

    PulsarTopicsVO topics(PulsarTopicsRequest request);

    void createTopic(PulsarTopicCreateRequest request);

    void deleteTopic(PulsarTopicDeleteRequest request);
}
