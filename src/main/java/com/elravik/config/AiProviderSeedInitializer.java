/*
 * Brings the ai_provider_config table in line with the AiProviderCatalog presets at startup, after
 * the core metadata schema bean has run. initialize runs four steps in a fixed order. First it
 * inserts presets whose provider_key has no row. Then it realigns sort_order on builtin rows and
 * rewrites known outdated values only where a column still holds the exact old value. Last it
 * tries to leave one enabled default. Inserts come first so the later steps also see fresh rows.
 * The default check comes last because every inserted row starts with is_default = 0.
 */
package com.elravik.config;

import jakarta.annotation.PostConstruct;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * AI 提供商 seed 初始化器（开箱即用）。
 *
 * <p>H2/schema 初始化之后补齐预置条目；已存在的行不覆盖（尊重用户配置）。
 * 失败仅 warn 不阻塞启动。</p>
 *
 * <ul>
 *   <li>seedMissing：插入缺失的预置行（已存在则跳过）。</li>
 *   <li>syncBuiltinSortOrders：同步内置条目 sort_order 到最新值。</li>
 *   <li>applyCorrections：修正历史错误或过期默认值（path / model / base_url / temperature / 重命名）。</li>
 *   <li>ensureSingleDefault：保证存在唯一默认且 enabled=1 的提供商。</li>
 * </ul>
 */
@Lazy(false)
@Component
@DependsOn("coreMetadataSchemaInitializer")
@RequiredArgsConstructor
public class AiProviderSeedInitializer {

    private static final Logger log = LoggerFactory.getLogger(AiProviderSeedInitializer.class);

    /** 没有可用默认提供商时兜底的默认 providerKey。 */
    private static final String FALLBACK_DEFAULT_KEY = "deepseek";

    /**
     * The only collaborator; every step runs plain SQL through it against ai_provider_config.
     */
    private final JdbcTemplate jdbcTemplate;

    /**
     * Runs once after injection, and because the bean is not lazy this happens during context
     * startup. An exception from any step skips the steps after it and is only logged as a
     * warning, so startup continues. On success the logged counts are the update counts each step
     * returned.
     */
    @PostConstruct
    public void initialize() {
        try {
            int inserted = seedMissing();
            int reordered = syncBuiltinSortOrders();
            int corrected = applyCorrections();
            // Placed last so that a fresh database, where all seeded rows have is_default = 0,
            // gets its fallback default in the same pass.
            ensureSingleDefault();
            log.info("[ai-provider] seed done: inserted={} reordered={} corrected={}", inserted, reordered, corrected);
        } catch (Exception e) {
            log.warn("[ai-provider] seed skipped: {}", e.getMessage());
        }
    }

    /** 不存在才插；已存在保留用户修改。 */
    int seedMissing() {
        int inserted = 0;
        // Each preset is checked by a COUNT on provider_key, and any existing row is skipped, even
        // one the user edited or disabled. New rows get max_tokens 8000, timeout 60, not default,
        // builtin and enabled; only the temperature depends on the preset. Example: a catalog of
        // 10 presets with 8 rows already present inserts 2 and returns 2.
        for (AiProviderCatalog.Preset p : AiProviderCatalog.all()) {
            Integer exists = jdbcTemplate.queryForObject(
                    "SELECT COUNT(1) FROM ai_provider_config WHERE provider_key = ?",
                    Integer.class, p.providerKey());
            // A null count is treated like zero, so the preset is inserted.
            if (exists != null && exists > 0) continue;
            jdbcTemplate.update(
                    "INSERT INTO ai_provider_config\n"
                            + "    (provider_key, provider_name, provider_type, base_url, completions_path, model,\n"
                            + "     temperature, max_tokens, timeout_seconds, is_default, is_builtin, enabled, region, sort_order)\n"
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, 8000, 60, 0, 1, 1, ?, ?)\n",
                    p.providerKey(), p.providerName(), p.providerType(), p.baseUrl(),
                    p.completionsPath(), p.defaultModel(), defaultTemperatureOf(p), p.region(), p.sortOrder());
            inserted++;
        }
        return inserted;
    }

    /**
     * 同步 seed 的内置预置 sort_order 到 catalog 当前值，不改其它字段（保留用户改的 key / 模型 / path 等）。
     * 每次启动幂等执行，把现存行的 sort_order 拉齐到最新。
     */
    int syncBuiltinSortOrders() {
        int updated = 0;
        // One UPDATE per preset, guarded by is_builtin = 1 and a NULL or differing sort_order.
        // Rows already in line are not touched and add nothing to the count. A row that shares a
        // preset key but has is_builtin = 0 is left alone.
        for (AiProviderCatalog.Preset p : AiProviderCatalog.all()) {
            updated += jdbcTemplate.update(
                    "UPDATE ai_provider_config SET sort_order = ?\n"
                            + "WHERE provider_key = ? AND is_builtin = 1\n"
                            + "  AND (sort_order IS NULL OR sort_order <> ?)\n",
                    p.sortOrder(), p.providerKey(), p.sortOrder());
        }
        return updated;
    }

    /**
     * 历史错误 / 过期默认值修正。所有修正都按旧值精确 WHERE，用户改过的字段（不等于旧值）不会被覆盖。
     *
     * <p>过期默认值（model/baseUrl/temperature）修正集中在此收口：旧默认
     * （如 gemini-1.5-pro / kimi-latest）随版本静默升级；用户主动改过的（不等于旧值）一律不动。</p>
     */
    int applyCorrections() {
        // Each scenario is an independent UPDATE whose WHERE matches only the exact old value, so
        // once a row is rewritten, later startups no longer match it. The returned total is the
        // sum of rows changed across all scenarios.
        int updated = 0;
        // 场景 1：Gemini completionsPath 旧路径修正
        updated += jdbcTemplate.update(
                "UPDATE ai_provider_config SET completions_path = '/v1beta/openai/chat/completions'\n"
                        + "WHERE provider_key = 'gemini' AND completions_path = '/v1beta/chat/completions'\n");
        // 场景 2：DeepSeek 默认模型 deepseek-chat -> 预置当前默认
        updated += jdbcTemplate.update(
                "UPDATE ai_provider_config SET model = ?\n"
                        + "WHERE provider_key = 'deepseek' AND model = 'deepseek-chat'\n",
                defaultModelOf("deepseek"));
        // 场景 3：Claude / Gemini 默认模型过期 -> 预置当前默认
        updated += jdbcTemplate.update(
                "UPDATE ai_provider_config SET model = ?\n"
                        + "WHERE provider_key = 'claude' AND model = 'claude-3-5-sonnet'\n",
                defaultModelOf("claude"));
        updated += jdbcTemplate.update(
                "UPDATE ai_provider_config SET model = ?\n"
                        + "WHERE provider_key = 'gemini' AND model = 'gemini-1.5-pro'\n",
                defaultModelOf("gemini"));
        // 场景 4：Kimi base_url / model / temperature 迁到预置当前默认。
        //         base_url / model / temperature 三字段同时为历史默认时才覆盖，
        //         部分手改场景（例如只改了 base_url）保持不动。
        updated += jdbcTemplate.update(
                "UPDATE ai_provider_config\n"
                        + "SET base_url = ?, model = ?, temperature = 1\n"
                        + "WHERE provider_key = 'kimi'\n"
                        + "  AND base_url = 'https://api.moonshot.cn'\n"
                        + "  AND model = 'kimi-latest'\n"
                        + "  AND temperature = 0.2\n",
                defaultBaseUrlOf("kimi"), defaultModelOf("kimi"));
        // 场景 5：Anthropic 兼容 provider 误标
        updated += jdbcTemplate.update(
                "UPDATE ai_provider_config SET provider_type = 'anthropic'\n"
                        + "WHERE provider_key = 'claude' AND provider_type = 'openai_compatible'\n");
        // 场景 6：历史预置名称重命名（仅用户未改时）
        updated += renameIfUntouched("openai",  "OpenAI (GPT-4o)",     "OpenAI");
        updated += renameIfUntouched("claude",  "Anthropic (Claude)",  "Anthropic Claude");
        updated += renameIfUntouched("gemini",  "Google (Gemini)",     "Google Gemini");
        updated += renameIfUntouched("ollama",  "Ollama (本地开源)",   "Ollama (本地)");
        return updated;
    }

    /** 老名称 = 当前名称时改新名称；用户已改不会命中。 */
    private int renameIfUntouched(String providerKey, String legacyName, String newName) {
        // Matching on the legacy name as well as the key means a row the user renamed returns 0. A
        // row still holding legacyName is renamed and counts 1.
        return jdbcTemplate.update(
                "UPDATE ai_provider_config SET provider_name = ? WHERE provider_key = ? AND provider_name = ?",
                newName, providerKey, legacyName);
    }

    /** 当前 catalog 预置的 model（null 表示预置不存在该 provider）。 */
    private String defaultModelOf(String providerKey) {
        AiProviderCatalog.Preset p = AiProviderCatalog.find(providerKey);
        return p == null ? null : p.defaultModel();
    }

    /** 当前 catalog 预置的 baseUrl（null 表示预置不存在该 provider）。 */
    private String defaultBaseUrlOf(String providerKey) {
        AiProviderCatalog.Preset p = AiProviderCatalog.find(providerKey);
        return p == null ? null : p.baseUrl();
    }

    /** Kimi 使用 temperature=1；其他 provider 用 0.2 默认。 */
    private double defaultTemperatureOf(AiProviderCatalog.Preset p) {
        return "kimi".equals(p.providerKey()) ? 1.0 : 0.2;
    }

    /** 维持「enabled=1 的可见默认唯一」不变量：缺失时回填 FALLBACK_DEFAULT_KEY，多个时只保留 id 最小者。 */
    void ensureSingleDefault() {
        // Only rows that are both default and enabled are listed, ordered by id, so a disabled
        // default is ignored and index 0 is the smallest id.
        List<Long> ids = jdbcTemplate.queryForList(
                "SELECT id FROM ai_provider_config WHERE is_default = 1 AND enabled = 1 ORDER BY id",
                Long.class);
        if (ids.size() == 1) return;
        if (ids.size() > 1) {
            Long keep = ids.get(0);
            // Every row other than the kept id is cleared, disabled rows included. Example: ids
            // [3, 7] keep 3 and set row 7 to is_default = 0.
            jdbcTemplate.update(
                    "UPDATE ai_provider_config SET is_default = 0 WHERE id <> ?", keep);
            log.info("[ai-provider] multiple defaults found, kept id={}", keep);
            return;
        }
        // 0 个：兜底把 FALLBACK_DEFAULT_KEY 标默认
        jdbcTemplate.update("UPDATE ai_provider_config SET is_default = 0 WHERE is_default = 1");
        // The clear just above removes default flags left on disabled rows, which the query
        // ignored, so whichever row is marked next is the only default. The fallback key is marked
        // only if its row is enabled, and n is the number of rows changed.
        Integer n = jdbcTemplate.update(
                "UPDATE ai_provider_config SET is_default = 1 WHERE provider_key = ? AND enabled = 1",
                FALLBACK_DEFAULT_KEY);
        if (n == null || n == 0) {
            // FALLBACK 也被删/禁用：挑 sort_order 最小的可见记录
            List<Long> first = jdbcTemplate.queryForList(
                    "SELECT id FROM ai_provider_config WHERE enabled = 1 ORDER BY sort_order, id",
                    Long.class);
            // With no enabled rows at all the table is left with no default. Ties on sort_order go
            // to the smaller id.
            if (!first.isEmpty()) {
                jdbcTemplate.update(
                        "UPDATE ai_provider_config SET is_default = 1 WHERE id = ?", first.get(0));
            }
        }
    }
}
