/*
 * Pulls usable parts out of free-form AI replies: code for SQL, Mongo or Redis, the first balanced
 * JSON array or object, or the prose left once fenced blocks and headings are removed. Each public
 * method first trims its input through normalize, so null becomes empty. Fenced blocks are found
 * with one regex whose group 1 is the language tag and group 2 the body. extractCode tries sources
 * in this order: a language-specific fence; for SQL only, a string field inside a JSON object; any
 * fence not tagged json or markdown; and last, the Redis line filter or the whole text.
 */
package com.elravik.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses free-form AI text responses into executable code, JSON, or explanation text.
 */
public final class AiResponseParser {

    /**
     * DOTALL lets the lazy body span lines and end at the next closing fence. The tag may be
     * empty, so an untagged fence gives an empty group 1.
     */
    private static final Pattern FENCED_BLOCK_PATTERN = Pattern.compile(
            "```([a-zA-Z0-9_-]*)\\s*\\R?(.*?)\\s*```",
            Pattern.DOTALL);
    /**
     * Removes only the # marker and up to three spaces of indentation, so the heading text stays.
     */
    private static final Pattern MARKDOWN_HEADING_PATTERN = Pattern.compile("(?m)^\\s{0,3}#{1,6}\\s*");
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Order matters: findFirstText checks these keys in this order at each object level, so
     * fixedSql wins over sql when both exist.
     */
    private static final Set<String> SQL_VALUE_KEYS = Collections.unmodifiableSet(new LinkedHashSet<>(List.of(
            "fixedSql",
            "optimizedSql",
            "sql",
            "query",
            "statement",
            "ddl",
            "command"
    )));

    private AiResponseParser() {
    }

    public static String extractCode(String response, boolean isMongo, boolean isRedis) {
        String normalized = normalize(response);
        if (normalized.isEmpty()) {
            return "";
        }

        // Mongo and SQL each look for their own fence first, while Redis goes straight to the
        // generic block and the line filter.
        if (isMongo) {
            String js = findFencedBlock(normalized, Set.of("javascript", "js", "mongodb"));
            if (!js.isEmpty()) {
                return js;
            }
        } else if (!isRedis) {
            String sql = findFencedBlock(normalized, Set.of("sql"));
            if (!sql.isEmpty()) {
                return sql;
            }

            // Example: the reply {"explanation":"...","fixedSql":"SELECT 1"} with no sql fence
            // returns "SELECT 1".
            String jsonSql = extractJsonStringValue(normalized, SQL_VALUE_KEYS);
            if (!jsonSql.isEmpty()) {
                return jsonSql;
            }
        }

        // For Mongo this runs only when there is no javascript, js or mongodb fence, so a fence
        // with another tag, such as sql, can be returned.
        String generic = findGenericCodeBlock(normalized);
        if (!generic.isEmpty()) {
            return generic;
        }

        if (isRedis) {
            return filterRedisCommands(normalized);
        }
        // With no usable fence, SQL and Mongo callers get the whole trimmed reply.
        return normalized;
    }

    public static String extractJsonArray(String response) {
        String normalized = normalize(response);
        if (normalized.isEmpty()) {
            return "[]";
        }

        String jsonBlock = findFencedBlock(normalized, Set.of("json", "jsonc"));
        String json = jsonBlock.isEmpty() ? normalized : jsonBlock;
        // When one '[' has no balanced closing bracket, the search moves to the next '['. Example:
        // "see [note then [1,2]" returns "[1,2]".
        int arrayStart = json.indexOf('[');
        while (arrayStart >= 0) {
            int arrayEnd = findMatchingJsonEnd(json, arrayStart, '[', ']');
            if (arrayEnd > arrayStart) {
                return json.substring(arrayStart, arrayEnd + 1).trim();
            }
            arrayStart = json.indexOf('[', arrayStart + 1);
        }
        return "[]";
    }

    public static String extractJsonObject(String response) {
        String normalized = normalize(response);
        if (normalized.isEmpty()) {
            return "{}";
        }

        String jsonBlock = findFencedBlock(normalized, Set.of("json", "jsonc"));
        String json = jsonBlock.isEmpty() ? normalized : jsonBlock;
        // Uses the same retry scheme as extractJsonArray, and its "{}" fallback is what
        // extractJsonStringValue treats as no object.
        int objectStart = json.indexOf('{');
        while (objectStart >= 0) {
            int objectEnd = findMatchingJsonEnd(json, objectStart, '{', '}');
            if (objectEnd > objectStart) {
                return json.substring(objectStart, objectEnd + 1).trim();
            }
            objectStart = json.indexOf('{', objectStart + 1);
        }
        return "{}";
    }

    public static String extractExplanation(String response) {
        String normalized = normalize(response);
        if (normalized.isEmpty()) {
            return "";
        }

        // Whole fenced blocks are removed before headings lose their # markers. Any line still
        // starting with ``` afterwards is a lone fence and is dropped.
        String text = FENCED_BLOCK_PATTERN.matcher(normalized).replaceAll("");
        text = MARKDOWN_HEADING_PATTERN.matcher(text).replaceAll("");
        // Lines are trimmed and blank ones skipped, so paragraph gaps shrink to single newlines.
        String[] lines = text.split("\\r?\\n");
        StringBuilder explanation = new StringBuilder();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("```")) {
                continue;
            }
            if (explanation.length() > 0) {
                explanation.append("\n");
            }
            explanation.append(trimmed);
        }
        return explanation.toString().trim();
    }

    public static String filterRedisCommands(String response) {
        String[] lines = normalize(response).split("\\r?\\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            String trimmed = line.trim();
            // Lines starting with #, - or * are treated as comments or bullets and dropped.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-") || trimmed.startsWith("*")) {
                continue;
            }
            // Only lines longer than 50 characters that contain a CJK ideograph in U+4E00 to
            // U+9FA5 are treated as prose, so a short Chinese line is kept.
            if (trimmed.length() > 50 && trimmed.matches(".*[\\u4e00-\\u9fa5].*")) {
                continue;
            }
            sb.append(trimmed).append("\n");
        }
        return sb.toString().trim();
    }

    private static String findFencedBlock(String response, Set<String> languages) {
        Matcher matcher = FENCED_BLOCK_PATTERN.matcher(response);
        while (matcher.find()) {
            // The first fence whose lowercased tag is in the set wins, and an untagged fence
            // matches only if the set holds "".
            String language = matcher.group(1).toLowerCase(Locale.ROOT);
            if (languages.contains(language)) {
                return matcher.group(2).trim();
            }
        }
        return "";
    }

    private static String findGenericCodeBlock(String response) {
        Matcher matcher = FENCED_BLOCK_PATTERN.matcher(response);
        while (matcher.find()) {
            String language = matcher.group(1).trim();
            String code = matcher.group(2).trim();
            // Untagged fences are accepted, and only the json, jsonc, markdown and md tags are
            // skipped.
            if (!language.isEmpty()) {
                String lower = language.toLowerCase(Locale.ROOT);
                if (Set.of("json", "jsonc", "markdown", "md").contains(lower)) {
                    continue;
                }
            }
            return code;
        }
        return "";
    }

    private static String extractJsonStringValue(String response, Set<String> keys) {
        // The first balanced {...} in the reply, or in its first json fence, is parsed. A parse
        // error and a missing key both give "".
        String object = extractJsonObject(response);
        if ("{}".equals(object)) {
            return "";
        }
        try {
            JsonNode root = OBJECT_MAPPER.readTree(object);
            String value = findFirstText(root, keys);
            return value == null ? "" : value.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String findFirstText(JsonNode node, Set<String> keys) {
        if (node == null || node.isNull()) {
            return null;
        }

        // Keys are checked on the current object before its children, so a shallow match beats a
        // deeper one. Values that are not text, or are blank, are skipped.
        if (node.isObject()) {
            for (String key : keys) {
                JsonNode value = node.get(key);
                if (value != null && value.isTextual() && !value.asText().isBlank()) {
                    return value.asText();
                }
            }
            // Iterating an object node visits its field values in document order, depth-first.
            for (JsonNode child : node) {
                String value = findFirstText(child, keys);
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
        } else if (node.isArray()) {
            for (JsonNode child : node) {
                String value = findFirstText(child, keys);
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
        }
        return null;
    }

    private static int findMatchingJsonEnd(String text, int start, char open, char close) {
        boolean inString = false;
        boolean escaped = false;
        int depth = 0;
        for (int i = start; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Escapes are recognised only inside double-quoted strings, and only double quotes
            // start a string.
            if (escaped) {
                escaped = false;
                continue;
            }
            if (ch == '\\' && inString) {
                escaped = true;
                continue;
            }
            if (ch == '"') {
                inString = !inString;
                continue;
            }
            if (inString) {
                continue;
            }
            if (ch == open) {
                depth++;
            } else if (ch == close) {
                depth--;
                // Returns the index of the bracket matching start, and -1 when the text ends
                // before depth returns to zero.
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static String normalize(String response) {
        return response == null ? "" : response.trim();
    }
}
