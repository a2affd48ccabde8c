/*
 * Collects every AiTool bean into a name-keyed map at construction, then serves definitions and
 * runs tools by name. invoke does not throw for tool problems: unknown names, cancellation, null
 * results and exceptions all come back as error AiToolResults. renderForModel turns a result into
 * the JSON string given to the model. It masks sensitive fields and shrinks oversized data in
 * rounds until the string fits a character limit. The map is written only in the constructor and
 * only read afterwards.
 */
package com.elravik.service.tool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elravik.common.BusinessException;
import com.elravik.dto.agent.AiToolDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AiToolRegistry {

    private static final Logger log = LoggerFactory.getLogger(AiToolRegistry.class);

    /**
     * Insertion order is kept, so definitions() lists tools in the order the bean list supplied
     * them.
     */
    private final Map<String, AiTool> tools = new LinkedHashMap<>();
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Startup fails on a tool with no name, or on two tools sharing a name; the message names both
     * classes.
     */
    public AiToolRegistry(List<AiTool> toolBeans) {
        if (toolBeans != null) {
            for (AiTool tool : toolBeans) {
                AiToolDefinition definition = tool.definition();
                if (definition == null || definition.name() == null || definition.name().isBlank()) {
                    throw new IllegalStateException("AI 工具缺少名称: " + tool.getClass().getName());
                }
                // putIfAbsent keeps the first tool under a name and hands it back, so the clash
                // report can name it.
                AiTool existing = tools.putIfAbsent(definition.name(), tool);
                if (existing != null) {
                    throw new IllegalStateException("AI 工具名称重复: " + definition.name()
                            + "（" + existing.getClass().getName() + " / " + tool.getClass().getName() + "）");
                }
            }
        }
        log.info("AI Agent 工具注册完成，共 {} 个: {}", tools.size(), tools.keySet());
    }

    public List<AiToolDefinition> definitions() {
        List<AiToolDefinition> list = new ArrayList<>(tools.size());
        for (AiTool tool : tools.values()) {
            list.add(tool.definition());
        }
        // Definitions are re-read from each tool on every call and returned as an immutable list.
        return List.copyOf(list);
    }

    public Optional<AiToolDefinition> definition(String name) {
        // A null or unregistered name gives an empty Optional.
        AiTool tool = name == null ? null : tools.get(name);
        return Optional.ofNullable(tool).map(AiTool::definition);
    }

    public boolean contains(String name) {
        return name != null && tools.containsKey(name);
    }

    public int size() {
        return tools.size();
    }

    public AiToolResult invoke(String name, AiToolContext context, JsonNode arguments) {
        AiTool tool = name == null ? null : tools.get(name);
        if (tool == null) {
            return AiToolResult.error(AiToolErrorCode.TOOL_NOT_FOUND, "工具不存在: " + name);
        }
        // Cancellation is checked only before the tool starts; once running, the tool must watch
        // the context itself. A null context skips this check.
        if (context != null && context.cancelled()) {
            return AiToolResult.error(AiToolErrorCode.RUN_CANCELLED, "run 已取消，未启动工具 " + name);
        }
        AiToolDefinition definition = tool.definition();
        try {
            AiToolResult result = tool.execute(context, arguments);
            if (result == null) {
                return AiToolResult.error(AiToolErrorCode.TOOL_EXECUTION_FAILED, "工具未返回结果: " + name);
            }
            // trim records the serialized data length as both the original and returned char
            // counts.
            return trim(result, definition.maxResultChars());
        } catch (AiToolArgumentException e) {
            return AiToolResult.error(AiToolErrorCode.TOOL_ARGUMENT_INVALID, e.getMessage());
        } catch (BusinessException e) {
            log.warn("AI 工具业务失败: tool={} reason={}", name, AiToolSanitizer.sanitize(e.getMessage()));
            return AiToolResult.error(AiToolErrorCode.TOOL_EXECUTION_FAILED, AiToolSanitizer.sanitize(e.getMessage()));
        } catch (Exception e) {
            // Only the exception's simple class name and sanitized message are logged, with no
            // stack trace.
            log.warn("AI 工具执行异常: tool={} type={} reason={}", name, e.getClass().getSimpleName(),
                    AiToolSanitizer.sanitize(e.getMessage()));
            return AiToolResult.error(AiToolErrorCode.TOOL_EXECUTION_FAILED, AiToolSanitizer.sanitize(e.getMessage()));
        }
    }

    public String renderForModel(AiToolResult result) {
        // Default budget of 12000 characters for the rendered JSON.
        return renderForModel(result, 12000);
    }

    public String renderForModel(AiToolResult result, int maxChars) {
        if (result == null) {
            return "{\"ok\":false,\"errorCode\":\"" + AiToolErrorCode.TOOL_EXECUTION_FAILED + "\"}";
        }
        // Small budgets are raised to a floor: maxChars 100 gives limit 500.
        int limit = Math.max(500, maxChars);
        // Failures skip all size handling; only the message is sanitized.
        if (!result.ok()) {
            ObjectNode failed = objectMapper.createObjectNode();
            failed.put("ok", false);
            failed.put("errorCode", result.errorCode());
            failed.put("errorMessage", AiToolSanitizer.sanitize(result.errorMessage()));
            return writeJson(failed);
        }
        // Null data renders as an empty object. Masking and per-string caps are applied before any
        // size check, so every later projection works on sanitized data.
        JsonNode sanitizedData = sanitizeNode(
                objectMapper.valueToTree(result.data() == null ? Map.of() : result.data()),
                null,
                0
        );
        String summary = AiToolSanitizer.sanitizeText(result.summary(), 500);
        ObjectNode payload = modelPayload(result, sanitizedData, summary, result.truncated());
        String json = writeJson(payload);
        // Fast path: the full payload fits, so the tool's own truncated flag is kept.
        if (json.length() <= limit) {
            return json;
        }
        // Each round halves the collection cap, halves the string cap down to a floor of 64, and
        // removes one depth level down to a floor of 3. That gives seven tries, (64,512,8),
        // (32,256,7), (16,128,6), (8,64,5), (4,64,4), (2,64,3) and (1,64,3), before the loop ends.
        int collectionLimit = 64;
        int stringLimit = 512;
        int depthLimit = 8;
        while (collectionLimit >= 1) {
            JsonNode projected = projectNode(sanitizedData, collectionLimit, stringLimit, depthLimit);
            // A projected payload is always flagged truncated. Its originalChars and returnedChars
            // are the values trim stored, not sizes measured from this projection.
            payload = modelPayload(result, projected, summary, true);
            json = writeJson(payload);
            if (json.length() <= limit) {
                return json;
            }
            collectionLimit /= 2;
            stringLimit = Math.max(64, stringLimit / 2);
            depthLimit = Math.max(3, depthLimit - 1);
        }
        // Reached when even one entry per collection is too large: data and summary are dropped
        // and only a fixed notice remains.
        ObjectNode minimal = objectMapper.createObjectNode();
        minimal.put("ok", true);
        minimal.set("data", objectMapper.createObjectNode().put("truncated", true));
        minimal.put("truncated", true);
        minimal.put("truncationNotice", "结果过大已做结构化裁剪，请缩小查询范围");
        return writeJson(minimal);
    }

    /**
     * summary is omitted when null; the char counts and notice appear only when truncated is true.
     */
    private ObjectNode modelPayload(AiToolResult result, JsonNode data, String summary, boolean truncated) {
        ObjectNode payload = objectMapper.createObjectNode();
        payload.put("ok", true);
        payload.set("data", data);
        if (summary != null) {
            payload.put("summary", summary);
        }
        payload.put("truncated", truncated);
        if (truncated) {
            payload.put("originalChars", result.originalChars());
            payload.put("returnedChars", result.returnedChars());
            payload.put("truncationNotice", "结果过大已做结构化裁剪，请基于已返回部分作答或缩小查询范围");
        }
        return payload;
    }

    /**
     * Recursive copy with three rules. Values under sensitive field names become "***" whatever
     * their type. Each string is capped via sanitizeText. Non-string nodes at depth 16 or more
     * become a placeholder string.
     */
    private JsonNode sanitizeNode(JsonNode node, String fieldName, int depth) {
        if (node == null || node.isNull()) {
            return objectMapper.getNodeFactory().nullNode();
        }
        // The name check comes before the type checks, so a whole object or array under a
        // sensitive key is masked as one value.
        if (fieldName != null && AiToolSanitizer.isSensitiveName(fieldName)) {
            return objectMapper.getNodeFactory().textNode("***");
        }
        if (node.isTextual()) {
            return objectMapper.getNodeFactory().textNode(
                    AiToolSanitizer.sanitizeText(node.asText(), 20_000)
            );
        }
        // Strings are handled above this check, so text deeper than 16 levels is still kept, only
        // capped.
        if (depth >= 16) {
            return objectMapper.getNodeFactory().textNode("[层级过深，已裁剪]");
        }
        if (node.isObject()) {
            ObjectNode copy = objectMapper.createObjectNode();
            node.fields().forEachRemaining(entry ->
                    copy.set(entry.getKey(), sanitizeNode(entry.getValue(), entry.getKey(), depth + 1))
            );
            return copy;
        }
        if (node.isArray()) {
            ArrayNode copy = objectMapper.createArrayNode();
            node.forEach(item -> copy.add(sanitizeNode(item, fieldName, depth + 1)));
            return copy;
        }
        return node.deepCopy();
    }

    /**
     * Size-bounded copy. Strings longer than stringLimit are cut and suffixed "...", arrays and
     * objects keep their first collectionLimit entries, and deeper nodes become a placeholder.
     * With depthLeft 1, {"a":[1,2,3]} becomes {"a":placeholder}, because the array is reached with
     * depthLeft 0.
     */
    private JsonNode projectNode(JsonNode node, int collectionLimit, int stringLimit, int depthLeft) {
        if (node == null || node.isNull()) {
            return objectMapper.getNodeFactory().nullNode();
        }
        if (node.isTextual()) {
            String value = node.asText();
            return objectMapper.getNodeFactory().textNode(
                    value.length() > stringLimit ? value.substring(0, stringLimit) + "..." : value
            );
        }
        // Numbers and booleans at this depth are replaced as well; only strings and nulls survive
        // past the depth budget.
        if (depthLeft <= 0) {
            return objectMapper.getNodeFactory().textNode("[层级已裁剪]");
        }
        if (node.isArray()) {
            ArrayNode projected = objectMapper.createArrayNode();
            int count = 0;
            for (JsonNode item : node) {
                // The post-increment compare keeps indexes 0 to collectionLimit-1; with limit 2,
                // items 0 and 1 are kept, then the loop breaks.
                if (count++ >= collectionLimit) {
                    break;
                }
                projected.add(projectNode(item, collectionLimit, stringLimit, depthLeft - 1));
            }
            return projected;
        }
        if (node.isObject()) {
            ObjectNode projected = objectMapper.createObjectNode();
            // A one-element array lets the lambda count entries. Unlike the array branch,
            // iteration cannot break early and simply skips entries past the limit.
            int[] count = {0};
            node.fields().forEachRemaining(entry -> {
                if (count[0]++ < collectionLimit) {
                    projected.set(entry.getKey(),
                            projectNode(entry.getValue(), collectionLimit, stringLimit, depthLeft - 1));
                }
            });
            return projected;
        }
        return node.deepCopy();
    }

    /**
     * Failures pass through untouched. For successes, the data is serialized once and its length
     * is stored as both counts, leaving the tool's truncated flag as it was.
     */
    private AiToolResult trim(AiToolResult result, int maxResultChars) {
        if (!result.ok()) {
            return result;
        }
        String json = writeJson(result.data() == null ? Map.of() : result.data());
        int original = json.length();
        return result.withTruncation(result.truncated(), original, original);
    }

    /**
     * Serialization failure does not throw; callers get a fixed failure JSON string, and in trim
     * its length becomes the recorded count.
     */
    private String writeJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            log.warn("AI 工具结果序列化失败: {}", e.getMessage());
            return "{\"ok\":false,\"errorCode\":\"" + AiToolErrorCode.TOOL_EXECUTION_FAILED
                    + "\",\"errorMessage\":\"结果序列化失败\"}";
        }
    }
}
