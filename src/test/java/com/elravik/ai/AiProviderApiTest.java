/*
 * Exercises provider configuration through the API and checks what is stored directly through the
 * MyBatis-Plus mapper. It covers the seeded presets and templates, encryption and hiding of API
 * keys, edits that keep a stored key, and the duplicate and built-in protections. It also covers
 * connection tests and model listing against the stub, choosing a default, and the error for a
 * seeded provider without a key. The default test restores the stub as default in finally, because
 * other tests rely on it.
 */
package com.elravik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.elravik.entity.AiProviderConfig;
import com.elravik.mapper.AiProviderConfigMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Provider configuration, choice and model listing against the stand-in. */
class AiProviderApiTest extends AiApiTestSupport {

    @Autowired
    AiProviderConfigMapper mapper;

    AiProviderConfig row(String key) {
        // selectOne returns null when no row has the key, which the deletion check relies on.
        return mapper.selectOne(new LambdaQueryWrapper<AiProviderConfig>().eq(AiProviderConfig::getProviderKey, key));
    }

    @Test
    void seededPresetsTemplatesAndPresetCatalog() {
        List<Map<String, Object>> all = data(get("/api/ai/provider-configs/all"));
        List<Object> keys = all.stream().map(p -> p.get("providerKey")).toList();
        assertTrue(keys.containsAll(List.of("deepseek", "qwen", "kimi", "ollama", "openai", "claude", "gemini")), keys::toString);
        List<Map<String, Object>> templates = data(get("/api/ai/provider-configs/templates"));
        // Exactly 13 templates are expected, so adding or removing one breaks this count.
        assertEquals(13, templates.size());
        List<Map<String, Object>> presets = data(get("/api/ai/provider-configs/presets"));
        assertTrue(presets.stream().anyMatch(p -> "deepseek".equals(p.get("providerKey"))));
        List<Map<String, Object>> enabled = data(get("/api/ai/provider-configs"));
        assertTrue(enabled.stream().anyMatch(p -> PROVIDER.equals(p.get("providerKey"))));
    }

    @Test
    void saveStoresKeyEncryptedAndNeverReturnsIt() {
        // The modulo keeps the key short while still varying it between tests that share the
        // database.
        String key = "ai-save-" + System.nanoTime() % 100000;
        data(post("/api/ai/provider-configs", provider(key, "sk-plain-secret-42")));
        AiProviderConfig stored = row(key);
        assertNotNull(stored.getApiKey());
        assertNotEquals("sk-plain-secret-42", stored.getApiKey());
        // The stored value must carry the ENC:v1: prefix instead of the plain key.
        assertTrue(stored.getApiKey().startsWith("ENC:v1:"), stored.getApiKey());
        Map<String, Object> vo = ((List<Map<String, Object>>) data(get("/api/ai/provider-configs/all"))).stream()
                .filter(p -> key.equals(p.get("providerKey"))).findFirst().orElseThrow();
        assertEquals(true, vo.get("hasApiKey"));
        // The view exposes only hasApiKey; the apiKey field itself must be absent.
        assertFalse(vo.containsKey("apiKey"));

        // editing with a blank key keeps the stored one
        Map<String, Object> edit = provider(key, "");
        // The id makes this an update of the stored row, not a new insert.
        edit.put("id", stored.getId());
        edit.put("providerName", "renamed");
        data(post("/api/ai/provider-configs", edit));
        assertEquals(stored.getApiKey(), row(key).getApiKey());
        assertEquals("renamed", row(key).getProviderName());

        // duplicate key is refused; delete works; built-in rows cannot be deleted
        assertTrue(String.valueOf(post("/api/ai/provider-configs", provider(key, "x")).get("message")).contains("已存在"));
        data(delete("/api/ai/provider-configs/" + stored.getId()));
        assertEquals(null, row(key));
        Map<String, Object> builtin = delete("/api/ai/provider-configs/" + row("qwen").getId());
        assertTrue(String.valueOf(builtin.get("message")).contains("内置"), builtin::toString);
    }

    @Test
    void testConnectionAndListModelsFromStub() {
        Long id = row(PROVIDER).getId();
        // The test endpoint answers with a text message that must report the connection passed.
        String result = data(post("/api/ai/provider-configs/" + id + "/test", null));
        assertTrue(result.contains("连接测试通过"), result);

        Map<String, Object> models = data(post("/api/ai/provider-configs/models", Map.of("id", id)));
        // source says whether the list came from the remote models endpoint or from the preset's
        // fallback.
        assertEquals("remote", models.get("source"));
        assertEquals(List.of(MODEL, "stub-model-large"), models.get("models"));

        // unknown host -> fallback list of the preset
        Map<String, Object> fallback = data(post("/api/ai/provider-configs/models",
                Map.of("providerKey", "deepseek", "baseUrl", "http://127.0.0.1:1", "apiKey", "k")));
        assertEquals("fallback", fallback.get("source"));
        assertFalse(((List<?>) fallback.get("models")).isEmpty());
    }

    @Test
    void defaultProviderChoiceAndMissingKeyError() {
        String key = "ai-dflt-" + System.nanoTime() % 100000;
        data(post("/api/ai/provider-configs", provider(key, "sk-other")));
        Long id = row(key).getId();
        // Makes the new row default; finally puts the stub back so later tests that omit
        // modelProvider still reach it.
        data(post("/api/ai/provider-configs/" + id + "/default", null));
        try {
            Map<String, Object> providers = data(get("/api/ai/providers"));
            assertEquals(key, providers.get("defaultProvider"));
            assertTrue(((List<?>) providers.get("providers")).contains(PROVIDER));
            // no modelProvider: the default row answers
            Map<String, Object> body = body("sql", "SELECT 1");
            // body() always adds modelProvider, so it is removed here to exercise the default
            // choice.
            body.remove("modelProvider");
            assertNotNull(data(post("/api/ai/explain-sql", body)));
            // The new default also points at the stub, so the stub's last recorded request must
            // contain the SQL.
            assertTrue(STUB.requests().get(STUB.requests().size() - 1).toString().contains("SELECT 1"));
        } finally {
            data(post("/api/ai/provider-configs/" + row(PROVIDER).getId() + "/default", null));
        }
        // a seeded provider without key gives a clear error
        Map<String, Object> noKey = post("/api/ai/generate-sql",
                Map.of("dataSourceId", 1, "description", "count users", "modelProvider", "openai"));
        // The seeded openai row has no key, and the error message names that provider.
        assertTrue(String.valueOf(noKey.get("message")).contains("未配置 AI 提供商 API Key: openai"), noKey::toString);
    }
}
