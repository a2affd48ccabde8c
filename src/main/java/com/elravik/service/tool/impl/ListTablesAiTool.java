/*
 * Lists the table names of the context's data source, database and schema. execute takes the data
 * source id from the context, reads the optional namePattern and limit, and rejects connection
 * overrides. It then loads all tables from MetadataService and filters them in memory by
 * case-insensitive substring. It returns up to limit names together with the full match count and
 * a truncated flag.
 */
package com.elravik.service.tool.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.elravik.dto.agent.AiToolDefinition;
import com.elravik.service.MetadataService;
import com.elravik.service.tool.AiTool;
import com.elravik.service.tool.AiToolArguments;
import com.elravik.service.tool.AiToolContext;
import com.elravik.service.tool.AiToolResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * 只读工具：列出当前数据源 / 库 / schema 下的表名。
 *
 * <p>设计要点：
 * <ul>
 *   <li>{@code dataSourceId} 由执行上下文（{@link AiToolContext}）提供，<strong>不</strong>
 *       暴露在 schema 入参里；ctx 缺 dataSourceId 就拒绝，入参中的连接覆盖项也会被拒绝。</li>
 *   <li>{@code database / schema} 由 ctx 传入，工具透传给 {@link MetadataService}。</li>
 *   <li>{@code namePattern} 在<strong>应用层</strong>做包含匹配（大小写不敏感），
 *       不拼成 SQL。</li>
 *   <li>{@code limit} 上限 500，超出后置 {@code truncated=true}，响应里告诉模型真实匹配总数。</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class ListTablesAiTool implements AiTool {

    public static final String NAME = "metadata.tables";
    /**
     * DEFAULT_LIMIT and MAX_LIMIT are the default and upper bound passed to optionalInt; the lower
     * bound is 1.
     */
    private static final int DEFAULT_LIMIT = 200;
    private static final int MAX_LIMIT = 500;

    private final MetadataService metadataService;

    @Override
    public AiToolDefinition definition() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("namePattern", Map.of(
                "type", "string",
                "description", "表名过滤片段，大小写不敏感的包含匹配；留空返回全部"
        ));
        props.put("limit", Map.of(
                "type", "integer",
                "description", "最多返回多少个表名，默认 200，上限 500",
                "minimum", 1,
                "maximum", MAX_LIMIT
        ));
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", props);
        // No property is required, so an empty argument object lists every table up to the default
        // limit.
        schema.put("required", List.of());
        return AiToolDefinition.readOnly(NAME,
                "列出当前数据源与数据库下的表名，可按名称片段过滤。不需要也不接受 dataSourceId 参数。",
                schema, true);
    }

    @Override
    public AiToolResult execute(AiToolContext ctx, JsonNode args) throws Exception {
        // dataSourceId 必须来自会话上下文，不接受模型在入参里覆盖。
        Long dataSourceId = AiToolContexts.requireDataSourceId(ctx);

        // A null pattern means no filter. An empty string also keeps every name, because
        // contains("") is always true.
        String namePattern = AiToolArguments.optionalString(args, "namePattern", null);
        int limit = AiToolArguments.optionalInt(args, "limit", DEFAULT_LIMIT, 1, MAX_LIMIT);
        // Arguments are parsed before this check, so an invalid limit is reported ahead of any
        // override.
        AiToolContexts.rejectConnectionOverride(args);

        // database / schema 由 ctx 提供，可为 null。
        List<String> tables = metadataService.getTables(dataSourceId, ctx.databaseName(), ctx.schemaName());
        // A null result from the metadata service is treated as no tables, which gives count 0 and
        // matchedTotal 0.
        if (tables == null) {
            tables = List.of();
        }

        // 应用层按名过滤。
        List<String> filtered = new ArrayList<>();
        // Locale.ROOT keeps lowercasing independent of the default locale, for example a Turkish
        // locale's dotted i.
        String needle = namePattern == null ? null : namePattern.toLowerCase(Locale.ROOT);
        for (String t : tables) {
            // Null names are dropped and are not counted in matchedTotal.
            if (t == null) {
                continue;
            }
            if (needle == null || t.toLowerCase(Locale.ROOT).contains(needle)) {
                filtered.add(t);
            }
        }

        int totalMatched = filtered.size();
        // For example, 750 matches with limit 200 return the first 200 with matchedTotal 750 and
        // truncated true. Exactly 200 matches are not truncated.
        boolean truncated = totalMatched > limit;
        List<String> returned = truncated ? filtered.subList(0, limit) : filtered;

        Map<String, Object> data = new LinkedHashMap<>();
        // subList is a view of filtered, so it is copied into an immutable list. Null names were
        // already skipped, so List.copyOf does not see any.
        data.put("tables", List.copyOf(returned));
        data.put("count", returned.size());
        data.put("matchedTotal", totalMatched);
        data.put("truncated", truncated);
        // 回显当前库名 / schema 名（非 null 时）。
        if (ctx.databaseName() != null) {
            data.put("databaseName", ctx.databaseName());
        }
        if (ctx.schemaName() != null) {
            data.put("schemaName", ctx.schemaName());
        }

        String summary = truncated
                ? "匹配 " + totalMatched + " 个表，已返回前 " + returned.size() + " 个"
                : "匹配 " + totalMatched + " 个表";
        return AiToolResult.ok(data, summary)
                .withTruncation(truncated, 0, 0);
    }
}
