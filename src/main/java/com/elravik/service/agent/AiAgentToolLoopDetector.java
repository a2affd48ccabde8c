/*
 * Counts calls per tool name and argument value, and reports when one combination reaches the
 * threshold. Arguments are reduced to a canonical string with object keys sorted, so the same
 * object written with keys in another order counts as the same call. A threshold of zero or less
 * turns reporting off.
 */
package com.elravik.service.agent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 单次 run 内的工具打转检测：同一工具以相同参数被调用达到阈值次数即视为循环。
 */
public class AiAgentToolLoopDetector {

    private final int threshold;
    /**
     * Entries are never removed or reset in this class.
     */
    private final Map<String, Integer> counts = new HashMap<>();

    public AiAgentToolLoopDetector(int threshold) {
        this.threshold = threshold;
    }

    /**
     * 记录一次调用。
     *
     * @return 该(工具, 参数)组合的调用次数达到阈值时返回 true
     */
    public synchronized boolean record(String toolName, JsonNode args) {
        String key = toolName + "|" + canonical(args);
        int count = counts.merge(key, 1, Integer::sum);
        // With a threshold of 3, the third identical call returns true, and so does every later
        // one.
        return threshold > 0 && count >= threshold;
    }

    private static String canonical(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return "null";
        }
        if (node.isObject()) {
            Map<String, String> sorted = new TreeMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                sorted.put(field.getKey(), canonical(field.getValue()));
            }
            // TreeMap sorts the keys, so {"b":1,"a":2} and {"a":2,"b":1} both render as {a=2,
            // b=1}.
            return sorted.toString();
        }
        if (node.isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (JsonNode item : node) {
                sb.append(canonical(item)).append(',');
            }
            // Arrays keep element order, so [1,2] and [2,1] count as different arguments.
            return sb.append(']').toString();
        }
        // Scalars use their JSON text, so the string "1" (quoted) and the number 1 stay distinct.
        return node.toString();
    }
}
