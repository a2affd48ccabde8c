/*
 * Holds a fixed registry of provider presets keyed by providerKey, filled once in a static
 * initializer and read only through static lookups. The LinkedHashMap keeps insertion order, so
 * all() returns presets in put order, which here matches ascending sortOrder from 1 to 13. find
 * normalizes the key with trim and lowercase before the lookup. fallbackModels builds on find and
 * turns a null or unknown key into an empty list.
 */
package com.elravik.config;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AI 供应商预设目录。
 * <p>
 * 除 Claude 外均走 OpenAI 兼容协议。每个预设同时给出 fallbackModels（兜底模型清单）。
 */
public final class AiProviderCatalog {

    /** 拉取模型列表端点的鉴权方式 */
    public enum ModelsAuth {
        /** Authorization: Bearer */
        BEARER,
        /** x-api-key 头（Anthropic） */
        X_API_KEY,
        /** 无需鉴权（本地 Ollama） */
        NONE
    }

    /**
     * Several presets leave modelsPath null, and one has an empty fallbackModels list, so readers
     * of a Preset need to handle both. apiKeyRequired is false only for the local preset on
     * localhost.
     */
    public record Preset(String providerKey, String providerName, String providerType,
                         String baseUrl, String completionsPath, String defaultModel,
                         String modelsPath, ModelsAuth modelsAuth,
                         List<String> fallbackModels, String region, int sortOrder,
                         boolean apiKeyRequired) {}

    /**
     * Written only through put in the static block. all() exposes this map's values view rather
     * than a copy.
     */
    private static final Map<String, Preset> PRESETS = new LinkedHashMap<>();

    static {
        // ====== 国内（均为 OpenAI 兼容）======
        put(new Preset("deepseek", "深度求索 DeepSeek", "openai_compatible",
                "https://api.deepseek.com", "/v1/chat/completions",
                "deepseek-v4-flash", "/v1/models", ModelsAuth.BEARER,
                List.of("deepseek-v4-flash", "deepseek-v4-pro"),
                "domestic", 1, true));

        put(new Preset("qwen", "阿里云通义千问", "openai_compatible",
                "https://dashscope.aliyuncs.com/compatible-mode", "/v1/chat/completions",
                "qwen-plus", "/v1/models", ModelsAuth.BEARER,
                List.of("qwen-max", "qwen-plus", "qwen-turbo", "qwen-long"),
                "domestic", 2, true));

        put(new Preset("kimi", "月之暗面 Kimi", "openai_compatible",
                "https://api.kimi.com/coding", "/v1/chat/completions",
                "kimi-for-coding", "/v1/models", ModelsAuth.BEARER,
                List.of("kimi-for-coding", "kimi-for-coding-highspeed", "k3", "k3-256k"),
                "domestic", 3, true));

        put(new Preset("glm", "智谱 AI GLM", "openai_compatible",
                "https://open.bigmodel.cn/api/paas", "/v4/chat/completions",
                "glm-4-plus", null, ModelsAuth.BEARER,
                List.of("glm-4.5", "glm-4-plus", "glm-4-air", "glm-4-flash"),
                "domestic", 4, true));

        put(new Preset("baichuan", "百川智能", "openai_compatible",
                "https://api.baichuan-ai.com", "/v1/chat/completions",
                "Baichuan4-Turbo", null, ModelsAuth.BEARER,
                List.of("Baichuan4-Turbo", "Baichuan4", "Baichuan3-Turbo"),
                "domestic", 5, true));

        put(new Preset("minimax", "MiniMax", "openai_compatible",
                "https://api.minimax.chat", "/v1/text/chatcompletion_v2",
                "MiniMax-Text-01", null, ModelsAuth.BEARER,
                List.of("MiniMax-Text-01", "abab6.5s-chat"),
                "domestic", 6, true));

        put(new Preset("spark", "讯飞星火", "openai_compatible",
                "https://spark-api-open.xf-yun.com", "/v1/chat/completions",
                "4.0Ultra", null, ModelsAuth.BEARER,
                List.of("4.0Ultra", "generalv3.5", "generalv3"),
                "domestic", 7, true));

        put(new Preset("yi", "零一万物 Yi", "openai_compatible",
                "https://api.lingyiwanwu.com", "/v1/chat/completions",
                "yi-large", "/v1/models", ModelsAuth.BEARER,
                List.of("yi-large", "yi-medium", "yi-lightning"),
                "domestic", 8, true));

        // ====== 本地 / 国际 ======
        put(new Preset("ollama", "Ollama (本地)", "openai_compatible",
                "http://localhost:11434", "/v1/chat/completions",
                "llama3.1", "/v1/models", ModelsAuth.NONE,
                List.of("llama3.1", "qwen2.5", "deepseek-r1", "mistral"),
                "global", 9, false));

        put(new Preset("openai", "OpenAI", "openai_compatible",
                "https://api.openai.com", "/v1/chat/completions",
                "gpt-4o-mini", "/v1/models", ModelsAuth.BEARER,
                List.of("gpt-4.1", "gpt-4.1-mini", "gpt-4o", "gpt-4o-mini", "o4-mini"),
                "global", 10, true));

        // The only preset with providerType "anthropic" and X_API_KEY auth. Every other preset is
        // openai_compatible with BEARER, except the local one, which uses NONE.
        put(new Preset("claude", "Anthropic Claude", "anthropic",
                "https://api.anthropic.com", "/v1/chat/completions",
                "claude-sonnet-5", "/v1/models", ModelsAuth.X_API_KEY,
                List.of("claude-opus-5", "claude-sonnet-5", "claude-haiku-4-5-20251001"),
                "global", 11, true));

        put(new Preset("gemini", "Google Gemini", "openai_compatible",
                "https://generativelanguage.googleapis.com", "/v1beta/openai/chat/completions",
                "gemini-2.5-flash", "/v1beta/openai/models", ModelsAuth.BEARER,
                List.of("gemini-2.5-pro", "gemini-2.5-flash", "gemini-2.0-flash"),
                "global", 12, true));

        // Its completionsPath carries a query string and its model list is empty, so
        // fallbackModels("azure") returns the same empty list as an unknown key.
        put(new Preset("azure", "Azure OpenAI", "openai_compatible",
                "https://your-resource.openai.azure.com",
                "/openai/deployments/your-deployment/chat/completions?api-version=2024-10-21",
                "your-deployment", null, ModelsAuth.BEARER,
                List.of(), "global", 13, true));
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private AiProviderCatalog() {
    }

    private static void put(Preset preset) {
        // Keys are stored as given, so each providerKey must already be trimmed and lowercase for
        // find to reach it. A repeated key would replace the earlier preset but keep the first
        // one's place in iteration order.
        PRESETS.put(preset.providerKey(), preset);
    }

    public static Collection<Preset> all() {
        return PRESETS.values();
    }

    public static Preset find(String providerKey) {
        if (providerKey == null) return null;
        // Example: " OpenAI " trims to "OpenAI", lowercases to "openai", and matches a preset. A
        // key absent from the map returns null.
        return PRESETS.get(providerKey.trim().toLowerCase());
    }

    public static List<String> fallbackModels(String providerKey) {
        Preset preset = find(providerKey);
        // Both branches return immutable List.of lists, so callers cannot modify the result.
        return preset == null ? List.of() : preset.fallbackModels();
    }
}
