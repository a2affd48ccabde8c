/*
 * Implements VectorService by sending HTTP requests to a Qdrant server and turning its JSON
 * replies into table-shaped results. Every operation first resolves a DataSource, either saved by
 * id or built from a DTO, then goes through executeHttp, which takes the client and request from
 * the connection manager and turns status 400 and above, or any transport failure, into
 * BusinessException. The console path runs parseRestQuery, then executeHttp, then
 * normalizeResponse, and turns a failure at any of those stages into an error NoSqlResultVO
 * instead of throwing. Normalization flattens nested objects into dotted column names and pads
 * every row to the same column set.
 */
package com.elravik.vector.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.dto.DataSourceDTO;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.service.NativeDataSourceResolver;
import com.elravik.vector.config.QdrantConnectionManager;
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

/**
 * {@link VectorService} 的实现：基于 Qdrant REST API。
 *
 * <p>控制台语法（由 {@link #parseRestQuery} 解析）：首行为 {@code METHOD /path}，其后各行可作为 body，
 * 例如 {@code GET /collections}、{@code POST /collections/{name}/points/scroll}。
 * 仅输入 collection 名时，等价于对其执行默认的只读 scroll。
 */
@Slf4j
@RequiredArgsConstructor
public class QdrantVectorServiceImpl implements VectorService {

    /** 请求行：METHOD /path（path 须以 / 开头） */
    private static final Pattern METHOD_LINE =
            Pattern.compile("^(GET|POST|PUT|DELETE|PATCH)\\s+(/\\S*)\\s*$", Pattern.CASE_INSENSITIVE);

    /** 仅选 collection 时的默认只读执行：scroll 取前 50 条带 payload */
    static final String DEFAULT_SCROLL_BODY = "{\"limit\":50,\"with_payload\":true,\"with_vector\":false}";

    /**
     * Caps how much of an error response goes into the exception message: a 2000-character body
     * contributes only its first 500 characters.
     */
    private static final int MAX_ERROR_BODY_LENGTH = 500;

    private final QdrantConnectionManager connectionManager;
    private final NativeDataSourceResolver dataSourceResolver;
    /**
     * Used by collections and collectionDetail; the static normalizeResponse cannot reach it and
     * builds its own mapper.
     */
    private final ObjectMapper objectMapper;

    /**
     * Every failure, including failing to resolve the saved source, is logged and reported as
     * false; true means the listing request returned a status below 400.
     */
    @Override
    public boolean testConnection(Long dataSourceId) {
        try {
            DataSource config = resolveSaved(dataSourceId);
            // 列出 collections 即验证连接可用
            executeHttp(config, "GET", "/collections", null);
            return true;
        } catch (Exception e) {
            log.warn("[vector] testConnection id={} failed: {}", dataSourceId, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean testConnection(DataSourceDTO dto) {
        try {
            // Builds the config from unsaved DTO fields typed as QDRANT; errors thrown here are
            // also caught and reported as false.
            DataSource config = dataSourceResolver.resolve(dto, DbTypeEnum.QDRANT);
            executeHttp(config, "GET", "/collections", null);
            return true;
        } catch (Exception e) {
            // The dto null check keeps the warning itself from throwing when no body fields were
            // resolved.
            log.warn("[vector] testConnection host={} failed: {}", dto != null ? dto.getHost() : null, e.getMessage());
            return false;
        }
    }

    @Override
    public List<VectorCollectionVO> collections(Long dataSourceId) {
        DataSource config = resolveSaved(dataSourceId);
        String response = executeHttp(config, "GET", "/collections", null);
        try {
            // path() yields a missing node instead of null, so a reply without result or
            // collections is not an array and produces an empty list.
            JsonNode collections = objectMapper.readTree(response).path("result").path("collections");
            List<VectorCollectionVO> result = new ArrayList<>();
            if (collections.isArray()) {
                for (JsonNode item : collections) {
                    // Listing never fetches details, so dimension stays null; a nameless item
                    // becomes an empty-string name.
                    result.add(new VectorCollectionVO(item.path("name").asText(""), null));
                }
            }
            return result;
        } catch (BusinessException e) {
            // Rethrown unchanged so a BusinessException is not wrapped a second time as a parse
            // failure.
            throw e;
        } catch (Exception e) {
            throw new BusinessException("解析 Qdrant collections 响应失败", e);
        }
    }

    @Override
    public VectorCollectionVO collectionDetail(VectorCollectionRequest request) {
        String collection = request.getCollection();
        DataSource config = resolveSaved(request.getDataSourceId());
        // The HTTP call sits outside the try, so request errors propagate with their own message;
        // only JSON reading and dimension extraction are reported as detail-parse failures.
        String response = executeHttp(config, "GET", "/collections/" + encodePathSegment(collection), null);
        try {
            Integer dimension = extractDimension(objectMapper.readTree(response));
            return new VectorCollectionVO(collection, dimension);
        } catch (Exception e) {
            throw new BusinessException("解析 Qdrant collection 详情响应失败", e);
        }
    }

    @Override
    public NoSqlResultVO query(VectorQueryRequest request) {
        // Timing starts before resolution, so elapsed covers resolving, parsing and the HTTP round
        // trip but not normalization.
        long start = System.currentTimeMillis();
        // Resolution is outside any try, so an unknown or wrong-type source throws instead of
        // returning an error result.
        DataSource config = resolveSaved(request.getDataSourceId());

        RestStatement statement;
        try {
            statement = parseRestQuery(request.getQuery());
        } catch (BusinessException e) {
            // Syntax errors come back as an error result carrying the parser's message.
            return NoSqlResultVO.error(e.getMessage());
        }

        String response;
        try {
            response = executeHttp(config, statement.method(), statement.path(), statement.body());
        } catch (Exception e) {
            return NoSqlResultVO.error("执行失败: " + e.getMessage());
        }

        long elapsed = System.currentTimeMillis() - start;
        try {
            return normalizeResponse(response, elapsed);
        } catch (Exception e) {
            return NoSqlResultVO.error("解析响应失败: " + e.getMessage());
        }
    }

    /**
     * 解析 REST 轻控制台语句为 method/path/body。
     *
     * @param raw 用户输入（首行 METHOD /path，可选跟随若干行 body）
     */
    static RestStatement parseRestQuery(String raw) {
        // Null, empty or whitespace-only input is rejected before any splitting.
        if (raw == null || raw.isBlank()) {
            throw new BusinessException("查询语句不能为空");
        }
        String trimmed = raw.trim();
        String firstLine = trimmed;
        String remainder = "";
        // Only the first newline splits the request line from the body; with Windows line endings
        // the trim on the first line removes the trailing carriage return.
        int lineBreak = trimmed.indexOf('\n');
        if (lineBreak >= 0) {
            firstLine = trimmed.substring(0, lineBreak).trim();
            remainder = trimmed.substring(lineBreak + 1).trim();
        }

        Matcher matcher = METHOD_LINE.matcher(firstLine);
        if (matcher.matches()) {
            // The pattern is case-insensitive and the method is normalized, so "get /collections"
            // becomes GET with path /collections.
            String method = matcher.group(1).toUpperCase(Locale.ROOT);
            String path = matcher.group(2);
            // A request line with nothing after it gets a null body, so no body is sent.
            String body = remainder.isEmpty() ? null : remainder;
            return new RestStatement(method, path, body);
        }

        // 非请求行语法：单个 token（非空白、非 JSON）视为 collection 名，执行默认只读 scroll
        if (!trimmed.chars().anyMatch(Character::isWhitespace)
                && !trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            // Any whitespace-free input that is not JSON lands here: "my_docs" becomes POST
            // /collections/my_docs/points/scroll with DEFAULT_SCROLL_BODY, and even a bare "GET"
            // or "/collections" is treated as a collection name, the latter encoded to
            // %2Fcollections.
            return new RestStatement("POST",
                    "/collections/" + encodePathSegment(trimmed) + "/points/scroll",
                    DEFAULT_SCROLL_BODY);
        }
        // Reached by multi-word text whose first line is not a request line, or by bare JSON
        // starting with { or [.
        throw new BusinessException("无法识别的 REST 语句：首行应为 \"METHOD /path\"，或仅填写 collection 名");
    }

    /** 对 collection 名之类的路径段编码（空格编码为 %20） */
    static String encodePathSegment(String segment) {
        // URLEncoder does form encoding, turning a space into + and a literal + into %2B, so
        // replacing + afterwards only affects former spaces: "my docs" becomes my%20docs.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * 从 collection 详情响应中提取向量维度。
     * Detail 响应 {@code result.config.params.vectors.size}（单向量）或按命名向量分组。
     */
    static Integer extractDimension(JsonNode detailRoot) {
        if (detailRoot == null) {
            return null;
        }
        JsonNode vectors = detailRoot.path("result").path("config").path("params").path("vectors");
        // A missing chain of fields yields a missing node, which is not an object, so the result
        // is null rather than an exception.
        if (!vectors.isObject()) {
            return null;
        }
        // 单向量：vectors.size
        JsonNode size = vectors.path("size");
        if (size.isInt() || size.isLong()) {
            // Single unnamed vector config, e.g. {"size": 384, ...}, gives 384; a long value is
            // read through asInt.
            return size.asInt();
        }
        // 命名向量：取首个带 size 的命名向量
        Iterator<JsonNode> values = vectors.elements();
        // For named vectors the first entry in field order with a numeric size wins:
        // {"text":{"size":768},"image":{"size":512}} gives 768.
        while (values.hasNext()) {
            JsonNode namedSize = values.next().path("size");
            if (namedSize.isInt() || namedSize.isLong()) {
                return namedSize.asInt();
            }
        }
        return null;
    }

    /**
     * 把 Qdrant 成功响应归一为统一表格：取 {@code result}，再按形态落行。
     *
     * <ul>
     *   <li>{@code {points: [...]}} → 每个 point 为一行，展平 payload，列含 id/score
     *   <li>{@code {collections: [...]}} → 每项一行，仅含 name
     *   <li>数组 → 每元素一行
     *   <li>其他对象 → 展平为单行
     *   <li>标量 → 单列行
     * </ul>
     */
    static NoSqlResultVO normalizeResponse(String responseBody, long executionTime) {
        JsonNode root;
        try {
            // Invalid JSON becomes a BusinessException, which query reports as a response-parse
            // failure.
            root = new ObjectMapper().readTree(responseBody);
        } catch (Exception e) {
            throw new BusinessException("Qdrant 响应不是合法 JSON", e);
        }
        // Replies without a result field are normalized as a whole.
        JsonNode result = root.has("result") ? root.get("result") : root;

        List<Map<String, Object>> rows = new ArrayList<>();
        // Checks run in order, so an object holding both points and collections arrays is treated
        // as points.
        if (result.isObject() && result.path("points").isArray()) {
            for (JsonNode point : result.get("points")) {
                rows.add(pointToRow(point));
            }
        } else if (result.isObject() && result.path("collections").isArray()) {
            for (JsonNode item : result.get("collections")) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("name", item.path("name").asText(""));
                rows.add(row);
            }
        } else if (result.isArray()) {
            for (JsonNode item : result) {
                // Non-object array items go into a single column named value.
                rows.add(item.isObject() ? flattenToRow(item, "") : singleValueRow("value", item));
            }
        } else if (result.isObject()) {
            rows.add(flattenToRow(result, ""));
        } else {
            // A scalar such as {"result": true} becomes one row with one column named result.
            rows.add(singleValueRow("result", result));
        }

        // 统一列：按出现顺序汇总所有行的列，缺失字段补 null（保持列对齐）
        Set<String> columns = new LinkedHashSet<>();
        rows.forEach(row -> columns.addAll(row.keySet()));
        for (Map<String, Object> row : rows) {
            for (String column : columns) {
                // Padding appends missing keys at the end of each row, so with rows {id:1,a:2} and
                // {id:2,b:3} the columns are [id,a,b], but the second row's key order is id,b,a.
                row.putIfAbsent(column, null);
            }
        }
        // An empty points or collections array gives no rows and an empty column list.
        return NoSqlResultVO.success(List.copyOf(columns), rows, executionTime);
    }

    /** point 节点 → 行：id、score 优先，payload 字段展平 */
    private static Map<String, Object> pointToRow(JsonNode point) {
        Map<String, Object> row = new LinkedHashMap<>();
        if (point.has("id")) {
            row.put("id", leafValue(point.get("id")));
        }
        if (point.has("score")) {
            row.put("score", leafValue(point.get("score")));
        }
        JsonNode payload = point.get("payload");
        if (payload != null && payload.isObject()) {
            flattenInto(row, payload, "");
        }
        // 其它顶层字段（如 vector）也带上，避免丢信息
        Iterator<Map.Entry<String, JsonNode>> fields = point.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String key = field.getKey();
            if ("id".equals(key) || "score".equals(key) || "payload".equals(key) || row.containsKey(key)) {
                continue;
            }
            row.put(key, leafValue(field.getValue()));
        }
        return row;
    }

    /** 单个 JSON 对象 → 行（按前缀展平，用于数组项 / 单个对象结果） */
    private static Map<String, Object> flattenToRow(JsonNode object, String prefix) {
        Map<String, Object> row = new LinkedHashMap<>();
        flattenInto(row, object, prefix);
        return row;
    }

    /** 递归展平对象：嵌套对象以 a.b 形式作为列名，数组 / 标量直接落值 */
    private static void flattenInto(Map<String, Object> row, JsonNode object, String prefix) {
        // Recursion only descends into objects: {a:{b:1,c:[1,2]}} gives a.b=1 and a.c="[1,2]", an
        // empty nested object adds no column, and a later key producing the same dotted name
        // overwrites an earlier one.
        Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String key = prefix.isEmpty() ? field.getKey() : prefix + "." + field.getKey();
            JsonNode value = field.getValue();
            if (value != null && value.isObject()) {
                flattenInto(row, value, key);
            } else {
                row.put(key, leafValue(value));
            }
        }
    }

    private static Map<String, Object> singleValueRow(String key, JsonNode value) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(key, leafValue(value));
        return row;
    }

    private static Object leafValue(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isTextual()) {
            return node.asText();
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        if (node.isNumber()) {
            // numberValue keeps the parsed numeric type instead of forcing one, so integers and
            // decimals keep their form in the row.
            return node.numberValue();
        }
        // 数组 / 复杂对象折叠为 JSON 字符串，避免破坏表格
        return node.toString();
    }

    private String executeHttp(DataSource config, String method, String path, String body) {
        try {
            // Every call asks the connection manager for the client and request, so connection
            // settings come only from the resolved config.
            HttpClient client = connectionManager.client(config);
            HttpRequest httpRequest = connectionManager.request(config, method, path, body);
            HttpResponse<String> response = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            // Any status below 400 counts as success and its body is returned as is.
            if (response.statusCode() >= 400) {
                String responseBody = response.body();
                String snippet = responseBody == null ? "" :
                        responseBody.substring(0, Math.min(responseBody.length(), MAX_ERROR_BODY_LENGTH));
                // The status code is passed into the exception alongside a message naming the
                // method, path and truncated body.
                throw new BusinessException(response.statusCode(),
                        "Qdrant " + method + " " + path + " 失败(" + response.statusCode() + "): " + snippet);
            }
            return response.body();
        } catch (BusinessException e) {
            // Rethrown unchanged so the status-carrying error above is not wrapped in the generic
            // request-failure message.
            throw e;
        } catch (Exception e) {
            // Transport, timeout and interruption failures, and errors thrown while building the
            // client or request, all become one BusinessException naming the method.
            throw new BusinessException("Qdrant " + method + " 请求失败: " + e.getMessage(), e);
        }
    }

    /**
     * Saved sources are always resolved with the QDRANT type, shared by every id-based operation
     * here.
     */
    private DataSource resolveSaved(Long dataSourceId) {
        return dataSourceResolver.resolveSaved(dataSourceId, DbTypeEnum.QDRANT);
    }

    /** 已解析的 REST 语句：方法、路径（以 / 开头）、可选 body */
    record RestStatement(String method, String path, String body) {}
}
