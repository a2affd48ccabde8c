package com.elravik.service;

import com.elravik.dto.AiSqlGenerateDTO;

/**
 * Prompt 模板服务 — 负责各 AI SQL 功能的提示词。
 *
 * 拆分为两部分：
 *  - 「System Prompt」：定义模型角色、输出契约
 *  - 「User Prompt」：根据入参拼装，承载库类型、Schema、用户提问等动态内容
 */
public interface PromptTemplateService {

	/** 生成 SQL 的 User Prompt */
	String buildGenerateSqlPrompt(AiSqlGenerateDTO dto);

	/** 解释 SQL 的 User Prompt（无库类型参数版） */
	String buildExplainSqlPrompt(String sql);

	/** 解释 SQL 的 User Prompt，按库类型输出 */
	String buildExplainSqlPrompt(String sql, String dbType);

	/** 生成 SQL 的 System Prompt */
	String getGenerateSqlSystemPrompt();

	/** 解释 SQL 的 System Prompt */
	String getExplainSqlSystemPrompt();

	/**
	 * 修复 SQL 的 User Prompt。
	 *
	 * @param sql         用户原始 SQL
	 * @param error       执行报错信息
	 * @param schemaCtx   Schema 上下文
	 * @param dbTypeLabel 库类型展示名（如 MySQL / SQL Server）
	 */
	String buildFixSqlPrompt(String sql, String error, String schemaCtx, String dbTypeLabel);

	/** 修复 SQL 的 System Prompt */
	String getFixSqlSystemPrompt();

	/** 分析查询结果的 User Prompt（无 locale 入口） */
	String buildAnalyzeResultPrompt(String sql, String columns, int rowCount, String sampleText);

	/**
	 * 分析查询结果的 User Prompt。
	 *
	 * @param locale 期望 AI 回复的自然语言
	 */
	String buildAnalyzeResultPrompt(String sql, String columns, int rowCount, String sampleText, String locale);

	/**
	 * 分析查询结果的 User Prompt（带 locale + 库类型）。
	 *
	 * @param sql    原始查询 SQL
	 * @param dbType 库类型展示名
	 */
	String buildAnalyzeResultPrompt(String sql, String columns, int rowCount, String sampleText, String locale, String dbType);

	/** 分析查询结果的 System Prompt */
	String getAnalyzeResultSystemPrompt();

	/** 优化 SQL 的 User Prompt */
	String buildOptimizeSqlPrompt(String sql, String planJson, String schemaSnapshot, String dbType);

	/** 优化 SQL 的 System Prompt */
	String getOptimizeSqlSystemPrompt();

	/**
	 * 设计表结构的 User Prompt。
	 *
	 * @param requirement 业务需求描述
	 * @param dbType      目标数据库类型
	 */
	String buildDesignTablePrompt(String requirement, String dbType);

	/** 设计表结构的 System Prompt */
	String getDesignTableSystemPrompt();

	/** 推断 Mock 生成规则的 User Prompt */
	String buildInferGeneratorRulesPrompt(String schemaSnapshot, String sampleText, String dbType);

	String getInferGeneratorRulesSystemPrompt();

	String buildRewriteSqlPrompt(String sql, String schemaSnapshot, String dbType, String purpose, String executionPlan);

	String getRewriteSqlSystemPrompt();

	String buildInlineCompletePrompt(String prefix, String suffix, String schemaSnapshot, String dbType);

	String getInlineCompleteSystemPrompt();

	String buildGenerateNextQueryPrompt(String sql, String resultSummary, String schemaSnapshot, String dbType, Integer limit);

	String getGenerateNextQuerySystemPrompt();

	String buildRiskCheckSqlPrompt(String sql, String schemaSnapshot, String dbType);

	/** 风险检测（带连接环境） */
	String buildRiskCheckSqlPrompt(String sql, String schemaSnapshot, String dbType, String environment);

	String getRiskCheckSqlSystemPrompt();

	String buildExplainPlanPrompt(String sql, String planJson, String schemaSnapshot, String dbType);

	String getExplainPlanSystemPrompt();

	String buildGenerateIndexPrompt(String sql, String planJson, String schemaSnapshot, String dbType);

	String getGenerateIndexSystemPrompt();

	// ===== NoSQL（MongoDB / Redis）AI 翻译 =====

	/** MongoDB 自然语言 → 查询命令的 User Prompt。 */
	String buildGenerateMongoPrompt(AiSqlGenerateDTO dto);

	/** Redis 自然语言 → 命令的 User Prompt。 */
	String buildGenerateRedisPrompt(AiSqlGenerateDTO dto);

	String getGenerateMongoSystemPrompt();

	String getGenerateRedisSystemPrompt();
}
