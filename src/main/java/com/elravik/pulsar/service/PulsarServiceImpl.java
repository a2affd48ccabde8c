/*
 * Drives a Pulsar cluster's admin REST API for a configured data source: it lists clusters,
 * tenants, namespaces and topics, and creates or deletes topics. Every public method first
 * resolves the data source through the resolver as a PULSAR type. It then sends HTTP calls through
 * executeHttp, using the client and request built by the connection manager. Replies are parsed as
 * JSON string arrays, and topics adds offset paging with an opaque token. Writes pass a fixed
 * chain of checks before any request is sent: topic shape, the allowWrite property, a typed
 * confirmation, and for deletes a PROD confirmation.
 */
package com.elravik.pulsar.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.dto.DataSourceDTO;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.pulsar.config.PulsarConnectionManager;
import com.elravik.pulsar.dto.PulsarBaseRequest;
import com.elravik.pulsar.dto.PulsarTopicCreateRequest;
import com.elravik.pulsar.dto.PulsarTopicDeleteRequest;
import com.elravik.pulsar.dto.PulsarTopicsRequest;
import com.elravik.pulsar.vo.PulsarClustersVO;
import com.elravik.pulsar.vo.PulsarNamespacesVO;
import com.elravik.pulsar.vo.PulsarTenantsVO;
import com.elravik.pulsar.vo.PulsarTopicsVO;
import com.elravik.service.NativeDataSourceResolver;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PulsarServiceImpl implements PulsarService {

    /**
     * Each prefix is joined to the full topic path to form the exact text a caller must send, e.g.
     * CREATE persistent/public/default/orders.
     */
    private static final String CREATE_CONFIRMATION_PREFIX = "CREATE ";
    private static final String DELETE_CONFIRMATION_PREFIX = "DELETE ";
    private static final String PROD_CONFIRMATION = "PROD";

    private final PulsarConnectionManager connectionManager;
    private final NativeDataSourceResolver dataSourceResolver;
    private final ObjectMapper objectMapper;

    @Override
    public boolean testConnection(Long dataSourceId) {
        // Reuses the full clusters call, so an unknown data source, an HTTP error or unparseable
        // JSON all give false rather than an exception.
        try {
            clusters(dataSourceId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean testConnection(DataSourceDTO dataSource) {
        try {
            DataSource config = resolve(dataSource);
            String response = get(config, "/admin/v2/clusters");
            // executeHttp throws on any status of 400 or above, so reaching here means the request
            // succeeded; unlike the saved-id test, the body is not parsed.
            return response != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public PulsarClustersVO clusters(Long dataSourceId) {
        DataSource config = resolveSaved(dataSourceId);
        String response = get(config, "/admin/v2/clusters");
        List<String> clusters = parseStringArray(response);
        return new PulsarClustersVO(clusters);
    }

    @Override
    public PulsarTenantsVO tenants(Long dataSourceId) {
        DataSource config = resolveSaved(dataSourceId);
        String response = get(config, "/admin/v2/tenants");
        List<String> tenants = parseStringArray(response);
        return new PulsarTenantsVO(tenants);
    }

    @Override
    public PulsarNamespacesVO namespaces(PulsarBaseRequest request, String tenant) {
        DataSource config = resolveSaved(request.getDataSourceId());
        validateNotBlank(tenant, "tenant");
        String response = get(config, "/admin/v2/namespaces/" + urlEncode(tenant));
        List<String> namespaces = parseStringArray(response);
        return new PulsarNamespacesVO(namespaces);
    }

    @Override
    public PulsarTopicsVO topics(PulsarTopicsRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        String tenant = validateNotBlank(request.getTenant(), "tenant");
        String namespace = validateNotBlank(request.getNamespace(), "namespace");
        int limit = normalizeLimit(request.getLimit());

        // Persistent and non-persistent topics come from two separate admin calls, and either one
        // failing fails the whole listing.
        String persistent = get(config, "/admin/v2/persistent/" + urlEncode(tenant) + "/" + urlEncode(namespace));
        String nonPersistent = get(config, "/admin/v2/non-persistent/" + urlEncode(tenant) + "/" + urlEncode(namespace));

        List<String> allTopics = new ArrayList<>();
        allTopics.addAll(parseStringArray(persistent));
        allTopics.addAll(parseStringArray(nonPersistent));
        // Sorting gives the same order on every call, which the numeric offset in the token relies
        // on; topics added or removed between pages can still shift items.
        allTopics.sort(String::compareTo);

        // A stale token may point past the end of a list that has since shrunk
        int offset = Math.min(decodeOffset(request.getContinuationToken()), allTopics.size());
        // With 250 topics and limit 100: no token gives items 0 to 100 plus a next token, then 100
        // to 200, then 200 to 250 with a null token marking the last page.
        int end = Math.min(offset + limit, allTopics.size());
        List<String> page = allTopics.subList(offset, end);
        String nextToken = end < allTopics.size() ? encodeOffset(end) : null;

        return new PulsarTopicsVO(page, nextToken);
    }

    @Override
    public void createTopic(PulsarTopicCreateRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        String topic = validateNotBlank(request.getTopic(), "topic");
        validateTopicPath(topic);
        validateAllowWrite(config);
        // The confirmation must match exactly, case included, with a single space after the
        // prefix.
        validateConfirmation(request.getConfirmation(), CREATE_CONFIRMATION_PREFIX + topic,
                "Create requires exact confirmation: CREATE " + topic);
        // The validated path already begins with persistent or non-persistent, so it maps straight
        // onto the admin URL; the body is empty.
        put(config, "/admin/v2/" + topic, "");
    }

    @Override
    public void deleteTopic(PulsarTopicDeleteRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        String topic = validateNotBlank(request.getTopic(), "topic");
        validateTopicPath(topic);
        validateAllowWrite(config);
        validateConfirmation(request.getConfirmation(), DELETE_CONFIRMATION_PREFIX + topic,
                "Delete requires exact confirmation: DELETE " + topic);
        validateProdConfirmation(config, request.getProdConfirmation());
        delete(config, "/admin/v2/" + topic);
    }

    private String get(DataSource config, String path) {
        return executeHttp(config, "GET", path, null);
    }

    private void put(DataSource config, String path, String body) {
        executeHttp(config, "PUT", path, body);
    }

    private void delete(DataSource config, String path) {
        executeHttp(config, "DELETE", path, null);
    }

    /**
     * Shared by get, put and delete. A status of 400 or more becomes a BusinessException carrying
     * that status and the response body, so callers only receive bodies of successful responses.
     */
    private String executeHttp(DataSource config, String method, String path, String body) {
        try {
            HttpClient client = connectionManager.client(config);
            HttpRequest request = connectionManager.request(config, method, path, body);
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() >= 400) {
                throw new BusinessException(response.statusCode(), "Pulsar " + method + " " + path
                        + " failed: " + response.body());
            }
            return response.body();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, from building the client or request or from sending it, is
            // wrapped with the method and cause but not the path.
            throw new BusinessException("Pulsar " + method + " request failed: " + e.getMessage(), e);
        }
    }

    private DataSource resolveSaved(Long dataSourceId) {
        return dataSourceResolver.resolveSaved(dataSourceId, DbTypeEnum.PULSAR);
    }

    private DataSource resolve(DataSourceDTO dto) {
        return dataSourceResolver.resolve(dto, DbTypeEnum.PULSAR);
    }

    private String validateNotBlank(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new BusinessException(fieldName + " is required");
        }
        return value;
    }

    /**
     * Topic names span several path segments: domain/tenant/namespace/topic, where the domain is
     * persistent or non-persistent. Each segment must be non-empty and free of URL delimiters.
     */
    private void validateTopicPath(String topic) {
        // The -1 limit keeps trailing empty segments: persistent/public/default/orders/ gives five
        // segments and fails, where a plain split would drop the empty tail and accept it.
        String[] segments = topic.split("/", -1);
        boolean valid = !topic.contains("..")
                && segments.length == 4
                && ("persistent".equals(segments[0]) || "non-persistent".equals(segments[0]));
        for (String segment : segments) {
            // Each segment must be printable ASCII with no space, ?, #, % or backslash, so it
            // cannot change the URL it is appended to; persistent/public/default/my topic fails on
            // the space.
            if (segment.isEmpty()
                    || !segment.chars().allMatch(c -> c > 0x20 && c < 0x7f && "?#%\\".indexOf(c) < 0)) {
                valid = false;
            }
        }
        if (!valid) {
            throw new BusinessException("Invalid topic: " + topic);
        }
    }

    /**
     * Null, zero or negative gives the default of 100, and larger values are capped at 500, so 50
     * stays 50 and 800 becomes 500.
     */
    private int normalizeLimit(Integer limit) {
        if (limit == null || limit < 1) {
            return 100;
        }
        return Math.min(limit, 500);
    }

    private void validateAllowWrite(DataSource config) {
        JsonNode properties = parseProperties(config.getProperties());
        // Missing, blank or unparseable properties become an empty object, so writes stay blocked
        // unless allowWrite is present and reads as true.
        boolean allowWrite = properties != null && properties.has("allowWrite")
                && properties.get("allowWrite").asBoolean(false);
        if (!allowWrite) {
            throw new BusinessException(403, "Write operations forbidden: allowWrite not enabled");
        }
    }

    private void validateConfirmation(String actual, String expected, String message) {
        if (actual == null || !actual.equals(expected)) {
            throw new BusinessException(403, message);
        }
    }

    private void validateProdConfirmation(DataSource config, String prodConfirmation) {
        // The environment match ignores case, so prod or Prod also demand the confirmation, but
        // the confirmation itself must be exactly PROD.
        boolean isProd = PROD_CONFIRMATION.equalsIgnoreCase(config.getEnvironment());
        if (isProd) {
            if (prodConfirmation == null || !PROD_CONFIRMATION.equals(prodConfirmation)) {
                throw new BusinessException(403, "PROD operations require exact confirmation: PROD");
            }
        }
    }

    private List<String> parseStringArray(String json) {
        try {
            JsonNode node = objectMapper.readTree(json);
            List<String> result = new ArrayList<>();
            // A reply that is not an array, such as a JSON object, gives an empty list rather than
            // an error; each element is taken as text.
            if (node.isArray()) {
                node.forEach(item -> result.add(item.asText()));
            }
            return result;
        } catch (Exception e) {
            throw new BusinessException("Failed to parse Pulsar response", e);
        }
    }

    private JsonNode parseProperties(String json) {
        if (json == null || json.isBlank()) {
            return objectMapper.createObjectNode();
        }
        try {
            return objectMapper.readTree(json);
        } catch (Exception e) {
            return objectMapper.createObjectNode();
        }
    }

    /**
     * Rejects a segment holding a slash or a double dot, which could change the path it is joined
     * into; otherwise the segment is returned unchanged.
     */
    private String urlEncode(String segment) {
        if (segment.contains("/") || segment.contains("..")) {
            throw new BusinessException("Invalid path segment: " + segment);
        }
        return segment;
    }

    /**
     * A token holds the decimal offset in URL-safe Base64; a missing, malformed or non-numeric
     * token restarts at 0, and a negative value is clamped to 0.
     */
    private int decodeOffset(String token) {
        if (token == null || token.isBlank()) {
            return 0;
        }
        try {
            String decoded = new String(Base64.getUrlDecoder().decode(token));
            return Math.max(0, Integer.parseInt(decoded));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writes the offset as decimal digits, then encodes it with the URL-safe Base64 alphabet and
     * no padding, the form decodeOffset reads back.
     */
    private String encodeOffset(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(offset).getBytes());
    }
}
