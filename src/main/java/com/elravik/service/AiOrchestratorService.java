/*
 * Declares the AI operations on SQL and schemas, each taking its own DTO and returning its own
 * result VO. Generating SQL, explaining SQL and designing a table also have streaming variants
 * that return an SseEmitter instead of a finished result. explainSql and explainSqlStream each
 * come in two overloads: one with only the SQL and provider, and one that adds a schemaContext
 * string. executeWithSnapshot takes a saved context snapshot and returns a plain Object, so
 * callers must know which result type to expect.
 */
package com.elravik.service;

import com.elravik.dto.AiAnalyzeResultDTO;
import com.elravik.dto.AiContextSnapshot;
import com.elravik.dto.AiDesignTableDTO;
import com.elravik.dto.AiExplainPlanDTO;
import com.elravik.dto.AiFixSqlDTO;
import com.elravik.dto.AiGenerateIndexDTO;
import com.elravik.dto.AiGenerateNextQueryDTO;
import com.elravik.dto.AiInferGeneratorRulesDTO;
import com.elravik.dto.AiInlineCompleteDTO;
import com.elravik.dto.AiOptimizeSqlDTO;
import com.elravik.dto.AiRewriteSqlDTO;
import com.elravik.dto.AiRiskCheckSqlDTO;
import com.elravik.dto.AiSqlGenerateDTO;
import com.elravik.vo.AiAnalyzeResultVO;
import com.elravik.vo.AiDesignTableResultVO;
import com.elravik.vo.AiExplainPlanResultVO;
import com.elravik.vo.AiFixResultVO;
import com.elravik.vo.AiGenerateIndexResultVO;
import com.elravik.vo.AiGenerateNextQueryResultVO;
import com.elravik.vo.AiInferGeneratorRulesResultVO;
import com.elravik.vo.AiInlineCompleteResultVO;
import com.elravik.vo.AiOptimizeResultVO;
import com.elravik.vo.AiRewriteResultVO;
import com.elravik.vo.AiRiskCheckSqlResultVO;
import com.elravik.vo.AiSqlResultVO;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * AI 编排服务
 */
public interface AiOrchestratorService {

    AiSqlResultVO generateSql(AiSqlGenerateDTO dto);

    /**
     * Same inputs as the three-argument overload below, minus the schema context.
     */
    String explainSql(String sql, String provider);

    String explainSql(String sql, String provider, String schemaContext);

    AiFixResultVO fixSql(AiFixSqlDTO dto);

    AiAnalyzeResultVO analyzeResult(AiAnalyzeResultDTO dto);

    AiOptimizeResultVO optimizeSql(AiOptimizeSqlDTO dto);

    AiDesignTableResultVO designTable(AiDesignTableDTO dto);

    AiInferGeneratorRulesResultVO inferGeneratorRules(AiInferGeneratorRulesDTO dto);

    SseEmitter generateSqlStream(AiSqlGenerateDTO dto);

    SseEmitter explainSqlStream(String sql, String provider);

    SseEmitter explainSqlStream(String sql, String provider, String schemaContext);

    SseEmitter designTableStream(AiDesignTableDTO dto);

    AiRewriteResultVO rewriteSql(AiRewriteSqlDTO dto);

    AiInlineCompleteResultVO inlineComplete(AiInlineCompleteDTO dto);

    AiGenerateNextQueryResultVO generateNextQuery(AiGenerateNextQueryDTO dto);

    AiRiskCheckSqlResultVO riskCheckSql(AiRiskCheckSqlDTO dto);

    AiExplainPlanResultVO explainPlan(AiExplainPlanDTO dto);

    AiGenerateIndexResultVO generateIndex(AiGenerateIndexDTO dto);

    /**
     * Returns Object rather than a typed VO, so its result type depends on the snapshot given.
     */
    Object executeWithSnapshot(AiContextSnapshot snapshot);
}
