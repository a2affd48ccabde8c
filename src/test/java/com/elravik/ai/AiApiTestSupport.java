/*
 * Shared setup for the AI tests. One OpenAI-compatible stub is started per JVM in a static
 * initializer. Before each test, that stub is registered as provider ai-stub and made default,
 * unless a provider with that key already exists. The helpers build provider DTOs that point at
 * the stub, create a MariaDB data source on the local server, run SQL through the execute
 * endpoint, and build request bodies whose modelProvider defaults to ai-stub.
 */
package com.elravik.ai;

import com.elravik.ApiTestBase;
import com.elravik.stubs.OpenAiCompatibleStub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

/** AI tests: one OpenAI-compatible stand-in per JVM, registered once as provider {@link #PROVIDER}. */
abstract class AiApiTestSupport extends ApiTestBase {

    static final String PROVIDER = "ai-stub";
    static final String MODEL = "stub-model";
    static final OpenAiCompatibleStub STUB;

    static {
        try {
            // These two model names are what the provider models test expects back from the stub.
            STUB = new OpenAiCompatibleStub(0, List.of(MODEL, "stub-model-large"));
        } catch (IOException e) {
            // A static initializer cannot throw checked exceptions, so a startup failure is
            // rethrown unchecked and the class fails to load.
            throw new UncheckedIOException(e);
        }
    }

    @BeforeEach
    void registerStubProvider() {
        List<Map<String, Object>> all = data(get("/api/ai/provider-configs/all"));
        // The context and database are shared, so the row survives between tests; this check
        // avoids a second save, which the endpoint refuses for a duplicate key.
        if (all.stream().anyMatch(p -> PROVIDER.equals(p.get("providerKey")))) {
            return;
        }
        Map<String, Object> dto = provider(PROVIDER, "sk-stub-secret-0001");
        dto.put("isDefault", true);
        data(post("/api/ai/provider-configs", dto));
    }

    static Map<String, Object> provider(String key, String apiKey) {
        Map<String, Object> dto = new HashMap<>();
        dto.put("providerKey", key);
        dto.put("providerName", "Stub " + key);
        dto.put("providerType", "openai");
        dto.put("baseUrl", STUB.baseUrl());
        dto.put("completionsPath", "/v1/chat/completions");
        dto.put("model", MODEL);
        dto.put("apiKey", apiKey);
        dto.put("temperature", 0.2);
        dto.put("timeoutSeconds", 30);
        dto.put("enabled", true);
        return dto;
    }

    /** A MariaDB data source on the machine's server (database test). */
    long mariaDataSource() {
        // nanoTime keeps the names distinct, because each call inserts a new data source row.
        Map<String, Object> dto = Map.of("name", "ai-maria-" + System.nanoTime(), "dbType", "MARIADB",
                "host", "127.0.0.1", "port", 3306, "databaseName", "test", "username", "root");
        return ((Number) ((Map<?, ?>) data(post("/api/datasource", dto))).get("id")).longValue();
    }

    /** Runs SQL on the data source through the SQL endpoint. */
    void runSql(long dataSourceId, String sql) {
        Map<String, Object> result = data(post("/api/sql/execute", Map.of("dataSourceId", dataSourceId, "sql", sql)));
        // data() checks only the response code; whether the statement itself worked is in success,
        // which must be TRUE.
        if (!Boolean.TRUE.equals(result.get("success"))) {
            throw new IllegalStateException("SQL failed: " + result);
        }
    }

    static Map<String, Object> body(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Expects alternating key, value pairs: an odd-length array throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        // An explicit modelProvider is kept; tests that want none remove the key afterwards.
        map.putIfAbsent("modelProvider", PROVIDER);
        return map;
    }
}
