/*
 * Converts SQL from one database dialect to another in two stages. SqlRewriteRules.applyRules
 * always runs first and supplies the working SQL, the issue list, the review flag and the rewrite
 * count. An AI pass through AiOrchestratorService follows only when useAi is true and either the
 * rules asked for manual review or the object type is procedural. The AI receives the rule output
 * plus a prompt listing the detected issues, and only the contents of its fenced code blocks are
 * kept. An AI failure, or an empty or unchanged reply, leaves the rule output as the answer.
 */
package com.elravik.service.impl;

import com.elravik.common.SqlRewriteRules;
import com.elravik.dto.AiRewriteSqlDTO;
import com.elravik.dto.SqlRewriteDTO;
import com.elravik.service.AiOrchestratorService;
import com.elravik.service.SqlRewriteService;
import com.elravik.vo.SqlRewriteResultVO;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * SQL 改写服务实现
 *
 * <p>两层架构:
 * 1. 规则引擎快速扫描 - 检测常见兼容性问题并机械改写
 * 2. AI 辅助处理 - 规则无法覆盖的场景（过程体、复杂语法）
 *
 * <p>简单场景（SELECT/UPDATE/DELETE/INSERT/DDL）仅使用规则引擎，
 * 快速、确定、无需 LLM 调用。仅在请求中显式 useAi=true 且满足以下任一条件时触发 AI:
 * - 对象类型为 PROCEDURE/FUNCTION/TRIGGER/PACKAGE
 * - 规则引擎标记 requiresManualReview=true
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class SqlRewriteServiceImpl implements SqlRewriteService {

    /**
     * Used only inside callAiRewrite, so requests handled by the rules alone never reach it.
     */
    private final AiOrchestratorService aiOrchestratorService;

    @Override
    public SqlRewriteResultVO rewrite(SqlRewriteDTO dto) {
        String sourceSql = dto.getSourceSql();
        // Null or blank input returns an empty result straight away, without running the rules or
        // writing the request log line.
        if (sourceSql == null || sourceSql.isBlank()) {
            return SqlRewriteResultVO.builder()
                    .rewrittenSql("")
                    .explanation("输入 SQL 为空")
                    .issues(List.of())
                    .requiresManualReview(false)
                    .build();
        }

        String sourceDbType = dto.getSourceDbType();
        String targetDbType = dto.getTargetDbType();
        // The type is upper-cased so that the exact comparisons in isProcedural match inputs such
        // as "procedure". A missing type becomes QUERY, which is never treated as procedural.
        String objectType = dto.getObjectType() != null ? dto.getObjectType().toUpperCase() : "QUERY";

        log.info("SQL 改写请求: {} -> {}, objectType={}, useAi={}, sqlLength={}",
                sourceDbType, targetDbType, objectType, dto.getUseAi(), sourceSql.length());

        // ========== 第 1 层: 规则引擎快速扫描 ==========
        SqlRewriteRules.RewriteResult rulesResult = SqlRewriteRules.applyRules(sourceSql, sourceDbType, targetDbType);

        String rewrittenSql = rulesResult.sql();
        List<SqlRewriteResultVO.CompatibilityIssue> issues = rulesResult.issues();
        boolean requiresReview = rulesResult.requiresManualReview();
        int ruleCount = rulesResult.rewrittenRuleCount();

        log.info("规则引擎改写完成: 命中 {} 条规则, 机械改写 {} 处, requiresReview={}",
                issues.size(), ruleCount, requiresReview);

        StringBuilder explanation = new StringBuilder();
        // For example, 3 issues and 2 mechanical rewrites give "规则引擎检测到 3 个兼容性问题，已机械改写 2 处。"
        // followed by a newline.
        explanation.append(String.format("规则引擎检测到 %d 个兼容性问题，已机械改写 %d 处。\n", issues.size(), ruleCount));

        // Boolean.TRUE.equals treats a null useAi as false. With useAi=true, a FUNCTION object
        // calls the AI even when the rules raised no review flag. A QUERY object without that flag
        // stays rule-only.
        boolean shouldCallAi = Boolean.TRUE.equals(dto.getUseAi())
                && (requiresReview || isProcedural(objectType));

        if (shouldCallAi) {
            // ========== 第 2 层: AI 辅助处理 ==========
            log.info("规则未覆盖全部场景，调用 AI 辅助改写（objectType={}）", objectType);

            try {
                // The AI gets the SQL that the rules already rewrote, not the original source,
                // together with the issues those rules found.
                String aiResult = callAiRewrite(rewrittenSql, sourceDbType, targetDbType,
                        objectType, dto.getModelProvider(), issues);

                // A reply identical to the rule output counts as "no effective rewrite", the same
                // as a blank reply.
                if (aiResult != null && !aiResult.isBlank() && !aiResult.equals(rewrittenSql)) {
                    rewrittenSql = aiResult;
                    explanation.append("\nAI 已对规则引擎改写后的 SQL 作进一步处理（过程体/复杂语法）。");
                } else {
                    explanation.append("\nAI 未返回有效改写结果，保留规则引擎输出。");
                }
            } catch (Exception e) {
                log.warn("AI 改写失败: {}", e.getMessage());
                explanation.append(String.format("\nAI 改写失败: %s，保留规则引擎输出。", e.getMessage()));
            }
        } else if (isProcedural(objectType) && !Boolean.TRUE.equals(dto.getUseAi())) {
            explanation.append("\n检测到过程/函数/触发器类型对象，建议启用 AI 改写以处理过程体语法。");
            requiresReview = true;
        }

        return SqlRewriteResultVO.builder()
                .rewrittenSql(rewrittenSql)
                .explanation(explanation.toString().trim())
                .issues(issues)
                .requiresManualReview(requiresReview)
                .build();
    }

    /**
     * 判断是否为过程体类型对象
     */
    private boolean isProcedural(String objectType) {
        // The comparison is exact and case-sensitive, so it relies on rewrite upper-casing
        // objectType first.
        return objectType.equals("PROCEDURE") || objectType.equals("FUNCTION")
                || objectType.equals("TRIGGER") || objectType.equals("PACKAGE");
    }

    /**
     * 调用 AI 辅助改写规则引擎未覆盖的复杂场景
     *
     * <p>将规则引擎的初步改写结果和检测到的问题作为上下文，
     * 引导 AI 专注处理过程体/复杂语法级差异。
     */
    private String callAiRewrite(String sqlAfterRules, String sourceDbType, String targetDbType,
                                  String objectType, String modelProvider,
                                  List<SqlRewriteResultVO.CompatibilityIssue> detectedIssues) {
        StringBuilder prompt = new StringBuilder();
        prompt.append(String.format("以下是一段 %s 对象（%s），需从 %s 语法迁移至 %s 语法。\n",
                objectType, objectType, sourceDbType, targetDbType));
        prompt.append("规则引擎已作初步机械改写，并检测到以下兼容性问题：\n");
        // Each issue becomes one bullet showing its description and confidence. An empty list
        // leaves the heading with no bullets.
        for (var issue : detectedIssues) {
            prompt.append(String.format("- %s (置信度: %s)\n", issue.getDescription(), issue.getConfidence()));
        }
        prompt.append("\n请对下面的 SQL 作进一步改写，确保在目标数据库上可执行。");
        prompt.append("若无需进一步改动，返回原 SQL 即可。\n\n");
        prompt.append("```sql\n").append(sqlAfterRules).append("\n```");

        AiRewriteSqlDTO aiDto = new AiRewriteSqlDTO();
        // The same rule-rewritten SQL goes both in the sql field and inside the fenced block of
        // customPrompt. dbType carries the target type, not the source type.
        aiDto.setSql(sqlAfterRules);
        aiDto.setDbType(targetDbType);
        aiDto.setRewriteType("CUSTOM");
        aiDto.setCustomPrompt(prompt.toString());
        aiDto.setModelProvider(modelProvider);

        var result = aiOrchestratorService.rewriteSql(aiDto);
        return extractSqlFromMarkdown(result.getRewrittenSql());
    }

    /**
     * 从 AI 返回的 Markdown 格式文本中提取 SQL 代码块
     */
    private String extractSqlFromMarkdown(String aiResponse) {
        // Null or blank replies are passed through unchanged, so the blank check in rewrite
        // rejects them.
        if (aiResponse == null || aiResponse.isBlank()) {
            return aiResponse;
        }
        // Every line whose trimmed text starts with ``` toggles the in-block state. Only the lines
        // between fences are kept, and several blocks are joined together. For example,
        // "Here:\n```sql\nSELECT 1;\n```\nDone" yields "SELECT 1;". An unclosed fence collects
        // everything to the end.
        String[] lines = aiResponse.split("\n");
        StringBuilder extracted = new StringBuilder();
        boolean inCodeBlock = false;
        for (String line : lines) {
            if (line.trim().startsWith("```")) {
                inCodeBlock = !inCodeBlock;
                continue;
            }
            if (inCodeBlock) {
                extracted.append(line).append("\n");
            }
        }
        String result = extracted.toString().trim();
        // When the reply contains no fenced content, the whole reply is returned as is, so a bare
        // SQL answer still works.
        return result.isEmpty() ? aiResponse : result;
    }
}
