/*
 * Provides connection tests, collection listing, per-collection dimension lookup and a free-form
 * REST query console for data sources of type QDRANT, MILVUS, WEAVIATE or CHROMA. Each public
 * method loads the config through resolveSaved or the resolver and narrows its type with
 * vectorType. It then picks a type-specific path and body, which executeHttp sends using the
 * client and request built by VectorConnectionManager. Replies are parsed with the injected
 * ObjectMapper, and MILVUS replies are also checked for a non-success "code" field inside a 2xx
 * response. Query replies are flattened from nested JSON into rows with dotted column keys, and
 * every row is padded to one shared column set for NoSqlResultVO.
 */
package com.elravik.vector.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.dto.DataSourceDTO;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.NativeDataSourceResolver;
import com.elravik.vector.config.VectorConnectionManager;
import com.elravik.vector.dto.VectorCollectionRequest;
import com.elravik.vector.dto.VectorQueryRequest;
import com.elravik.vector.service.VectorService;
import com.elravik.vector.vo.VectorCollectionVO;
import com.elravik.vo.NoSqlResultVO;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * 向量数据库原生能力实现。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VectorServiceImpl implements VectorService {

    /**
     * Matches a whole first line such as "post /collections/x/points/search": an HTTP verb in any
     * case, whitespace, then a path that must start with a slash and contain no spaces. Group 1 is
     * the verb and group 2 the path, including any query string.
     */
    private static final Pattern METHOD_LINE = Pattern.compile(
            "^(GET|POST|PUT|DELETE|PATCH)\\s+(/\\S*)\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Database name put into every MILVUS request body, so all MILVUS calls here target this one
     * database.
     */
    private static final String MILVUS_DEFAULT_DB = "default";
    /**
     * CHROMA collection path fixed to default_tenant and default_database; collectionDetail
     * appends an encoded collection name to it.
     */
    private static final String CHROMA_COLLECTIONS = "/api/v2/tenants/default_tenant/databases/default_database/collections";
    /**
     * Maximum number of characters of a failed response body copied into the exception message.
     */
    private static final int MAX_ERROR_BODY_LENGTH = 500;

    private final VectorConnectionManager connectionManager;
    private final NativeDataSourceResolver dataSourceResolver;
    private final DataSourceMapper dataSourceMapper;
    private final ObjectMapper objectMapper;

    /**
     * Any failure here is logged at warn and reported as false instead of thrown, including a
     * missing record, an unsupported type, a network error or a non-2xx status.
     */
    @Override
    public boolean testConnection(Long dataSourceId) {
        try {
            DataSource config = resolveSaved(dataSourceId);
            executeProbe(config, vectorType(config.getDbType()));
            return true;
        } catch (Exception e) {
            log.warn("[vector] testConnection id={} failed: {}", dataSourceId, e.getMessage());
            return false;
        }
    }

    /**
     * Tests an unsaved configuration by resolving the DTO directly, without a database lookup. A
     * null dto passes a null type name to vectorType, and whatever that throws is caught, so the
     * result is false.
     */
    @Override
    public boolean testConnection(DataSourceDTO dto) {
        try {
            DbTypeEnum dbType = vectorType(dto == null ? null : dto.getDbType());
            executeProbe(dataSourceResolver.resolve(dto, dbType), dbType);
            return true;
        } catch (Exception e) {
            log.warn("[vector] testConnection host={} failed: {}",
                    dto != null ? dto.getHost() : null, e.getMessage());
            return false;
        }
    }

    /**
     * Each type has its own listing call; MILVUS uses POST with dbName in the body. A
     * BusinessException from the MILVUS code check passes through unchanged, while JSON parse
     * errors are wrapped with the type's display name.
     */
    @Override
    public List<VectorCollectionVO> collections(Long dataSourceId) {
        DataSource config = resolveSaved(dataSourceId);
        DbTypeEnum dbType = vectorType(config.getDbType());
        String response = switch (dbType) {
            case QDRANT -> executeHttp(config, dbType, "GET", "/collections", null);
            case MILVUS -> executeHttp(config, dbType, "POST", "/v2/vectordb/collections/list",
                    "{\"dbName\":\"" + MILVUS_DEFAULT_DB + "\"}");
            case WEAVIATE -> executeHttp(config, dbType, "GET", "/v1/schema", null);
            case CHROMA -> executeHttp(config, dbType, "GET", CHROMA_COLLECTIONS, null);
            default -> throw unsupported(dbType);
        };
        try {
            return parseCollections(objectMapper.readTree(response), dbType);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException("解析 " + dbType.getDisplayName() + " collections 响应失败", e);
        }
    }

    /**
     * The collection name is URL-encoded into the path for QDRANT and CHROMA and serialized by
     * Jackson into the MILVUS body. For WEAVIATE it is embedded in a GraphQL query after an
     * identifier check. A null dimension in the result means none could be found.
     */
    @Override
    public VectorCollectionVO collectionDetail(VectorCollectionRequest request) {
        DataSource config = resolveSaved(request.getDataSourceId());
        DbTypeEnum dbType = vectorType(config.getDbType());
        String collection = request.getCollection();
        try {
            String response = switch (dbType) {
                case QDRANT -> executeHttp(config, dbType, "GET",
                        "/collections/" + encodePathSegment(collection), null);
                case MILVUS -> executeHttp(config, dbType, "POST", "/v2/vectordb/collections/describe",
                        objectMapper.writeValueAsString(Map.of("dbName", MILVUS_DEFAULT_DB,
                                "collectionName", collection)));
                case WEAVIATE -> executeHttp(config, dbType, "POST", "/v1/graphql",
                        objectMapper.writeValueAsString(Map.of("query", weaviateDimensionQuery(collection))));
                case CHROMA -> executeHttp(config, dbType, "GET",
                        CHROMA_COLLECTIONS + "/" + encodePathSegment(collection), null);
                default -> throw unsupported(dbType);
            };
            JsonNode root = objectMapper.readTree(response);
            ensureBusinessSuccess(root, dbType);
            return new VectorCollectionVO(collection, extractDimension(root, dbType, collection));
        } catch (Exception e) {
            // For WEAVIATE every failure, including a name rejected by weaviateDimensionQuery
            // inside this try, still yields the collection, just with a null dimension.
            if (dbType == DbTypeEnum.WEAVIATE) {
                log.debug("[vector] Weaviate collection={} dimension probe unavailable: {}", collection, e.getMessage());
                return new VectorCollectionVO(collection, null);
            }
            if (e instanceof BusinessException be) throw be;
            throw new BusinessException("解析 " + dbType.getDisplayName() + " collection 详情响应失败", e);
        }
    }

    @Override
    public NoSqlResultVO query(VectorQueryRequest request) {
        long start = System.currentTimeMillis();
        DataSource config = resolveSaved(request.getDataSourceId());
        DbTypeEnum dbType = vectorType(config.getDbType());
        RestStatement statement;
        // A parse failure returns its own message unchanged; only failures from the request or the
        // response handling below get the "执行失败" prefix.
        try {
            statement = parseRestQuery(request.getQuery(), dbType);
        } catch (BusinessException e) {
            return NoSqlResultVO.error(e.getMessage());
        }
        try {
            String bare = request.getQuery().trim();
            if (dbType == DbTypeEnum.CHROMA && statement.equals(defaultCollectionQuery(bare, dbType))) {
                // Chroma 的记录接口（/get）只认 collection UUID：默认浏览先按名称查出 id
                JsonNode collection = objectMapper.readTree(executeHttp(config, dbType, "GET",
                        CHROMA_COLLECTIONS + "/" + encodePathSegment(bare), null));
                statement = defaultCollectionQuery(collection.path("id").asText(bare), dbType);
            }
            String response = executeHttp(config, dbType, statement.method(), statement.path(), statement.body());
            JsonNode root = objectMapper.readTree(response);
            ensureBusinessSuccess(root, dbType);
            return normalizeResponse(root, dbType, System.currentTimeMillis() - start);
        } catch (Exception e) {
            return NoSqlResultVO.error("执行失败: " + e.getMessage());
        }
    }

    /**
     * Sends one request per type and discards the body; success simply means executeHttp threw
     * nothing. The MILVUS probe is the same list call used by collections, so the MILVUS
     * business-code check applies here too.
     */
    private void executeProbe(DataSource config, DbTypeEnum dbType) {
        switch (dbType) {
            case QDRANT -> executeHttp(config, dbType, "GET", "/collections", null);
            case MILVUS -> executeHttp(config, dbType, "POST", "/v2/vectordb/collections/list",
                    "{\"dbName\":\"" + MILVUS_DEFAULT_DB + "\"}");
            case WEAVIATE -> executeHttp(config, dbType, "GET", "/v1/meta", null);
            case CHROMA -> executeHttp(config, dbType, "GET", "/api/v2/heartbeat", null);
            default -> throw unsupported(dbType);
        }
    }

    /**
     * Accepts two forms. In the first, the first line is "METHOD /path" and everything after the
     * first newline, trimmed, is the body, or null if nothing follows. In the second, the input is
     * a single token with no whitespace that does not start with { or [, and it is treated as a
     * collection name. Example: "GET /collections" gives ("GET", "/collections", null), and
     * "my_points" on QDRANT becomes a scroll request.
     */
    static RestStatement parseRestQuery(String raw, DbTypeEnum dbType) {
        if (raw == null || raw.isBlank()) throw new BusinessException("查询语句不能为空");
        String trimmed = raw.trim();
        String firstLine = trimmed;
        String remainder = "";
        // Only '\n' splits lines; with CRLF input, the trailing '\r' on the first line is removed
        // by trim() before matching.
        int lineBreak = trimmed.indexOf('\n');
        if (lineBreak >= 0) {
            firstLine = trimmed.substring(0, lineBreak).trim();
            remainder = trimmed.substring(lineBreak + 1).trim();
        }
        Matcher matcher = METHOD_LINE.matcher(firstLine);
        if (matcher.matches()) {
            return new RestStatement(matcher.group(1).toUpperCase(Locale.ROOT), matcher.group(2),
                    remainder.isEmpty() ? null : remainder);
        }
        // A first line that looks like a request but fails the pattern, such as "GET collections",
        // contains whitespace, so it falls through to the error below.
        if (!trimmed.chars().anyMatch(Character::isWhitespace) && !trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            return defaultCollectionQuery(trimmed, dbType);
        }
        throw new BusinessException("无法识别的 REST 语句：首行应为 \"METHOD /path\"，或仅填写 collection 名");
    }

    /**
     * Builds a preset browse request for the named collection, returning up to 50 entries from
     * offset 0 in each type's own request shape. The name is path-encoded for URLs; in the
     * hand-built MILVUS JSON it instead has backslashes and quotes escaped by jsonEscape.
     */
    static RestStatement defaultCollectionQuery(String collection, DbTypeEnum dbType) {
        String encoded = encodePathSegment(collection);
        return switch (dbType) {
            // Scrolls points with their payload but without vectors, keeping rows small for the
            // table view.
            case QDRANT -> new RestStatement("POST", "/collections/" + encoded + "/points/scroll",
                    "{\"limit\":50,\"with_payload\":true,\"with_vector\":false}");
            case MILVUS -> new RestStatement("POST", "/v2/vectordb/entities/query",
                    "{\"dbName\":\"" + MILVUS_DEFAULT_DB + "\",\"collectionName\":\"" + jsonEscape(collection)
                            + "\",\"filter\":\"\",\"limit\":50,\"offset\":0,\"outputFields\":[\"*\"]}");
            case WEAVIATE -> new RestStatement("GET", "/v1/objects?class=" + encoded + "&limit=50&offset=0", null);
            // Asks for documents and metadatas; chromaRows later turns these column arrays into
            // row cells.
            case CHROMA -> new RestStatement("POST",
                    "/api/v2/tenants/default_tenant/databases/default_database/collections/" + encoded + "/get",
                    "{\"limit\":50,\"offset\":0,\"include\":[\"documents\",\"metadatas\"]}");
            default -> throw unsupported(dbType);
        };
    }

    /**
     * URLEncoder applies form encoding, in which a space becomes '+'; replacing it with %20 makes
     * the result valid in a URL path. Example: "my docs" becomes "my%20docs". A literal '+' in the
     * name is already %2B before the replace, so it is unaffected.
     */
    static String encodePathSegment(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Finds the array of entries per type: result.collections for QDRANT, data for MILVUS, classes
     * for WEAVIATE and the root array for CHROMA. A missing or non-array node gives an empty list
     * rather than an error, and entries without a usable name are skipped. Only CHROMA entries can
     * carry a dimension here; the others get null and need collectionDetail.
     */
    static List<VectorCollectionVO> parseCollections(JsonNode root, DbTypeEnum dbType) {
        ensureBusinessSuccess(root, dbType);
        JsonNode values = switch (dbType) {
            case QDRANT -> root.path("result").path("collections");
            case MILVUS -> root.path("data");
            case WEAVIATE -> root.path("classes");
            case CHROMA -> root;
            default -> throw unsupported(dbType);
        };
        List<VectorCollectionVO> result = new ArrayList<>();
        if (!values.isArray()) return result;
        for (JsonNode item : values) {
            String name = switch (dbType) {
                case QDRANT, CHROMA -> item.path("name").asText("");
                // MILVUS data may hold plain name strings or objects; objects use collectionName
                // and fall back to name.
                case MILVUS -> item.isTextual() ? item.asText()
                        : item.path("collectionName").asText(item.path("name").asText(""));
                case WEAVIATE -> item.path("class").asText("");
                default -> "";
            };
            if (!name.isBlank()) {
                Integer dimension = dbType == DbTypeEnum.CHROMA && item.path("dimension").canConvertToInt()
                        ? item.path("dimension").asInt() : null;
                result.add(new VectorCollectionVO(name, dimension));
            }
        }
        return result;
    }

    /**
     * Never throws: a null root, an unknown shape or an unsupported type all give null. For
     * WEAVIATE the dimension is the length of the first object's vector, so a 384-element array
     * gives 384 and an empty Get result gives null.
     */
    static Integer extractDimension(JsonNode root, DbTypeEnum dbType, String collection) {
        if (root == null) return null;
        return switch (dbType) {
            case QDRANT -> qdrantDimension(root);
            case MILVUS -> milvusDimension(root);
            case WEAVIATE -> {
                JsonNode vector = root.path("data").path("Get").path(collection).path(0)
                        .path("_additional").path("vector");
                yield vector.isArray() && !vector.isEmpty() ? vector.size() : null;
            }
            case CHROMA -> root.path("dimension").canConvertToInt() ? root.path("dimension").asInt() : null;
            default -> null;
        };
    }

    /**
     * Picks the row source by reply shape. CHROMA replies with an ids array are column-oriented
     * and go through chromaRows. WEAVIATE GraphQL replies use the first class under data.Get. All
     * other replies search for the item array below.
     */
    static NoSqlResultVO normalizeResponse(JsonNode root, DbTypeEnum dbType, long executionTime) {
        List<Map<String, Object>> rows;
        if (dbType == DbTypeEnum.CHROMA && root.path("ids").isArray()) {
            rows = chromaRows(root);
        } else if (dbType == DbTypeEnum.WEAVIATE && root.path("data").path("Get").isObject()) {
            // elements() is called twice to get a fresh iterator each time. Only the first class
            // in data.Get is shown, and an empty Get yields an empty array and so zero rows.
            JsonNode items = root.path("data").path("Get").elements().hasNext()
                    ? root.path("data").path("Get").elements().next() : objectArray();
            rows = rowsFrom(items, true);
        } else {
            // Fallback order: points under result, collections under result, a root data array, a
            // root objects array, and otherwise result itself. Example: {"result":true} matches
            // none of them, so rowsFrom makes one row with the column result set to true.
            JsonNode result = root.has("result") ? root.get("result") : root;
            JsonNode items = result.isObject() && result.path("points").isArray() ? result.path("points")
                    : result.isObject() && result.path("collections").isArray() ? result.path("collections")
                    : root.path("data").isArray() ? root.path("data")
                    : root.path("objects").isArray() ? root.path("objects")
                    : result;
            rows = rowsFrom(items, true);
        }
        return toResult(rows, executionTime);
    }

    /**
     * Acts only for MILVUS and only when the body has a top-level code. A numeric 0, a text "0" or
     * a text "Success" in any case counts as success. Anything else throws with the message field,
     * or with the code text if message is absent. Example: {"code":1100,"message":"x"} throws
     * "Milvus 业务错误: x".
     */
    static void ensureBusinessSuccess(JsonNode root, DbTypeEnum dbType) {
        if (dbType != DbTypeEnum.MILVUS || root == null || !root.has("code")) return;
        JsonNode code = root.get("code");
        boolean success = code.isNumber() && code.asInt() == 0
                || code.isTextual() && ("0".equals(code.asText()) || "Success".equalsIgnoreCase(code.asText()));
        if (!success) {
            throw new BusinessException("Milvus 业务错误: " + root.path("message").asText(code.asText()));
        }
    }

    /**
     * Handles a single vector config, where vectors holds size directly, and named vectors, where
     * vectors maps names to configs. In the named case the first entry with a size wins, in JSON
     * order.
     */
    private static Integer qdrantDimension(JsonNode root) {
        JsonNode vectors = root.path("result").path("config").path("params").path("vectors");
        if (!vectors.isObject()) return null;
        if (vectors.path("size").canConvertToInt()) return vectors.path("size").asInt();
        Iterator<JsonNode> values = vectors.elements();
        while (values.hasNext()) {
            JsonNode size = values.next().path("size");
            if (size.canConvertToInt()) return size.asInt();
        }
        return null;
    }

    /**
     * Uses the first field whose type is the text FloatVector or BinaryVector, or the number 101
     * or 102. The dim may be a key of a params object, or an entry in a params array of key/value
     * pairs, and it may be a number or numeric text. Example: params [{"key":"dim","value":"768"}]
     * gives 768.
     */
    private static Integer milvusDimension(JsonNode root) {
        JsonNode fields = root.path("data").path("fields");
        if (!fields.isArray()) return null;
        for (JsonNode field : fields) {
            JsonNode type = field.path("type");
            boolean vector = "FloatVector".equals(type.asText()) || "BinaryVector".equals(type.asText())
                    || (type.isNumber() && (type.asInt() == 101 || type.asInt() == 102));
            if (!vector) continue;
            // When params is an array, path("dim") yields a missing node and integerValue returns
            // null, so the array form below is tried next.
            JsonNode direct = field.path("params").path("dim");
            Integer parsed = integerValue(direct);
            if (parsed != null) return parsed;
            JsonNode params = field.path("params");
            if (params.isArray()) {
                for (JsonNode param : params) {
                    if ("dim".equals(param.path("key").asText())) {
                        parsed = integerValue(param.path("value"));
                        if (parsed != null) return parsed;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Accepts int-convertible numbers and numeric strings; anything else, including text such as
     * "768d", becomes null rather than an exception.
     */
    private static Integer integerValue(JsonNode value) {
        if (value == null || value.isMissingNode() || value.isNull()) return null;
        if (value.canConvertToInt()) return value.asInt();
        if (value.isTextual()) {
            try {
                return Integer.parseInt(value.asText());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * CHROMA replies hold parallel column arrays, possibly nested one level, keyed by position.
     * Each column is flattened and the i-th entries are zipped into the row for ids[i]. When a
     * column is shorter, later rows just lack that cell, and toResult fills it with null. Metadata
     * keys are merged without a prefix after id and document, so a metadata key of the same name
     * overwrites them, while distance is written last.
     */
    private static List<Map<String, Object>> chromaRows(JsonNode root) {
        List<JsonNode> ids = flattenColumn(root.path("ids"));
        List<JsonNode> documents = flattenColumn(root.path("documents"));
        List<JsonNode> metadatas = flattenColumn(root.path("metadatas"));
        List<JsonNode> distances = flattenColumn(root.path("distances"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", leafValue(ids.get(i)));
            if (i < documents.size()) row.put("document", leafValue(documents.get(i)));
            if (i < metadatas.size() && metadatas.get(i).isObject()) {
                flattenInto(row, metadatas.get(i), "");
            }
            if (i < distances.size()) row.put("distance", leafValue(distances.get(i)));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Unwraps exactly one level of nesting, so [["a","b"],["c"]] becomes a, b, c. A missing or
     * non-array column gives an empty list.
     */
    private static List<JsonNode> flattenColumn(JsonNode column) {
        List<JsonNode> values = new ArrayList<>();
        if (!column.isArray()) return values;
        for (JsonNode value : column) {
            if (value.isArray()) value.forEach(values::add);
            else values.add(value);
        }
        return values;
    }

    /**
     * An array gives one row per element, an object gives one row, and a scalar gives one row with
     * a single result column. Every caller here passes true for flattenSpecial.
     */
    private static List<Map<String, Object>> rowsFrom(JsonNode value, boolean flattenSpecial) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (value.isArray()) {
            for (JsonNode item : value) rows.add(rowFrom(item, flattenSpecial));
        } else if (value.isObject()) {
            rows.add(rowFrom(value, flattenSpecial));
        } else {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("result", leafValue(value));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Nested objects become dotted keys, except payload, properties and _additional, whose
     * contents are lifted to the top level without a prefix. Example:
     * {"id":1,"payload":{"city":"x","geo":{"lat":1}}} gives the columns id, city and geo.lat.
     * Lifted keys overwrite earlier keys of the same name, arrays stay as JSON text, and a
     * non-object element becomes a single value column.
     */
    private static Map<String, Object> rowFrom(JsonNode item, boolean flattenSpecial) {
        if (!item.isObject()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("value", leafValue(item));
            return row;
        }
        Map<String, Object> row = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = item.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (flattenSpecial && Set.of("payload", "properties", "_additional").contains(field.getKey())
                    && field.getValue().isObject()) {
                flattenInto(row, field.getValue(), "");
            } else if (field.getValue().isObject()) {
                flattenInto(row, field.getValue(), field.getKey());
            } else {
                row.put(field.getKey(), leafValue(field.getValue()));
            }
        }
        return row;
    }

    /**
     * Columns are the union of all row keys in first-seen order. Each row is then padded in place
     * with null for the keys it lacks, so all rows share one column set.
     */
    private static NoSqlResultVO toResult(List<Map<String, Object>> rows, long executionTime) {
        Set<String> columns = new LinkedHashSet<>();
        rows.forEach(row -> columns.addAll(row.keySet()));
        rows.forEach(row -> columns.forEach(column -> row.putIfAbsent(column, null)));
        return NoSqlResultVO.success(List.copyOf(columns), rows, executionTime);
    }

    /**
     * Recurses into nested objects, joining keys with dots; an empty prefix leaves keys unchanged.
     * Arrays and scalars stop the recursion, and a later key overwrites an earlier one with the
     * same name.
     */
    private static void flattenInto(Map<String, Object> row, JsonNode object, String prefix) {
        Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String key = prefix.isEmpty() ? field.getKey() : prefix + "." + field.getKey();
            if (field.getValue().isObject()) flattenInto(row, field.getValue(), key);
            else row.put(key, leafValue(field.getValue()));
        }
    }

    /**
     * Text, booleans and numbers become Java values, JSON null becomes Java null, and arrays or
     * objects are returned as their JSON text.
     */
    private static Object leafValue(JsonNode node) {
        if (node == null || node.isNull()) return null;
        if (node.isTextual()) return node.asText();
        if (node.isBoolean()) return node.asBoolean();
        if (node.isNumber()) return node.numberValue();
        return node.toString();
    }

    /**
     * Every remote call passes through here. A non-2xx status throws with that status, the method
     * and path, and at most MAX_ERROR_BODY_LENGTH characters of the body. A non-blank MILVUS 2xx
     * body is also parsed and checked for its business code. A BusinessException passes through
     * unchanged so its status survives, while transport and parse errors are wrapped.
     */
    private String executeHttp(DataSource config, DbTypeEnum dbType, String method, String path, String body) {
        try {
            HttpClient client = connectionManager.client(config);
            HttpRequest request = connectionManager.request(config, dbType, method, path, body);
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                String responseBody = response.body();
                String snippet = responseBody == null ? ""
                        : responseBody.substring(0, Math.min(responseBody.length(), MAX_ERROR_BODY_LENGTH));
                throw new BusinessException(response.statusCode(),
                        dbType.getDisplayName() + " " + method + " " + path
                                + " 失败(" + response.statusCode() + "): " + snippet);
            }
            String responseBody = response.body();
            if (dbType == DbTypeEnum.MILVUS && responseBody != null && !responseBody.isBlank()) {
                ensureBusinessSuccess(objectMapper.readTree(responseBody), dbType);
            }
            return responseBody;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException(dbType.getDisplayName() + " " + method + " 请求失败: " + e.getMessage(), e);
        }
    }

    /**
     * Rejects a null id, a missing row and a row whose deleted flag is 1. It also checks that the
     * stored type is a vector type before asking the resolver for the usable config, so other
     * kinds of source fail early.
     */
    private DataSource resolveSaved(Long dataSourceId) {
        if (dataSourceId == null) throw new BusinessException("数据源 ID 不能为空");
        DataSource stored = dataSourceMapper.selectById(dataSourceId);
        if (stored == null || Integer.valueOf(1).equals(stored.getDeleted())) {
            throw new BusinessException("数据源不存在");
        }
        DbTypeEnum dbType = vectorType(stored.getDbType());
        return dataSourceResolver.resolveSaved(dataSourceId, dbType);
    }

    /**
     * Any RuntimeException from fromName, such as an unknown name, becomes an error quoting the
     * raw text. A recognized type outside the four vector types is rejected by unsupported, which
     * names the enum constant instead.
     */
    static DbTypeEnum vectorType(String raw) {
        DbTypeEnum dbType;
        try {
            dbType = DbTypeEnum.fromName(raw);
        } catch (RuntimeException e) {
            throw new BusinessException("不支持的向量数据库类型: " + raw);
        }
        if (!Set.of(DbTypeEnum.QDRANT, DbTypeEnum.MILVUS, DbTypeEnum.WEAVIATE, DbTypeEnum.CHROMA).contains(dbType)) {
            throw unsupported(dbType);
        }
        return dbType;
    }

    /**
     * The name goes into the GraphQL text unquoted, so it must be an identifier: a letter or
     * underscore, then letters, digits or underscores. Example: "Article" passes and "my-docs"
     * throws. The query fetches one object's vector so that its length can serve as the dimension.
     */
    private static String weaviateDimensionQuery(String collection) {
        if (!collection.matches("[_A-Za-z][_0-9A-Za-z]*")) {
            throw new BusinessException("Weaviate collection 名称不符合 GraphQL 标识符规则");
        }
        return "{ Get { " + collection + "(limit: 1) { _additional { vector } } } }";
    }

    /**
     * Used where the MILVUS body is built by string concatenation; a name such as a"b becomes a\"b
     * inside the JSON string.
     */
    private static String jsonEscape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Supplies an empty array for a WEAVIATE reply whose data.Get has no class; this static helper
     * has no access to the injected mapper, so it builds its own.
     */
    private static JsonNode objectArray() {
        return new ObjectMapper().createArrayNode();
    }

    /**
     * Returns the exception instead of throwing it, so switch arms can write throw
     * unsupported(...) and still complete the switch.
     */
    private static BusinessException unsupported(DbTypeEnum dbType) {
        return new BusinessException("不支持的向量数据库类型: " + dbType);
    }

    /**
     * A parsed request: an upper-case method, a path starting with a slash (possibly with a query
     * string), and a body that is null when none is sent.
     */
    record RestStatement(String method, String path, String body) { }
}
