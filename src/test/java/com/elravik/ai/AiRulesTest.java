package com.elravik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elravik.common.BusinessException;
import com.elravik.common.SqlRewriteRules;
import com.elravik.config.AiModelProperties;
import com.elravik.dto.AiContextSnapshot;
import com.elravik.entity.AiProviderConfig;
import com.elravik.mcp.McpOriginPolicy;
import com.elravik.mcp.McpProperties;
import com.elravik.mcp.McpProtocolVersions;
import com.elravik.service.AiProviderConfigService;
import com.elravik.service.agent.AiAgentToolLoopDetector;
import com.elravik.service.impl.OpenAiCompatibleGatewayServiceImpl;
import com.elravik.service.tool.AiToolSanitizer;
import com.elravik.stubs.OpenAiCompatibleStub;
import com.elravik.utils.AiContextTrimUtils;
import com.elravik.utils.AiDdlValidator;
import com.elravik.utils.AiResponseParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Proxy;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/** Rules the AI jobs rest on (no application context). */
class AiRulesTest {

    @Test
    void responseParserHandlesFencedAndBareReplies() {
        assertEquals("SELECT 1", AiResponseParser.extractCode("Here:\n```sql\nSELECT 1\n```\nDone", false, false));
        assertEquals("SELECT 2", AiResponseParser.extractCode("SELECT 2", false, false));
        assertEquals("SELECT 3", AiResponseParser.extractCode("{\"sql\":\"SELECT 3\"}", false, false));
        assertEquals("db.t.find({})", AiResponseParser.extractCode("```javascript\ndb.t.find({})\n```", true, false));
        assertEquals("[{\"a\":[1]}]", AiResponseParser.extractJsonArray("text [{\"a\":[1]}] tail"));
        assertEquals("{\"k\":\"}\"}", AiResponseParser.extractJsonObject("```json\n{\"k\":\"}\"}\n```"));
        assertEquals("[]", AiResponseParser.extractJsonArray("no json"));
        assertEquals("why\nbecause", AiResponseParser.extractExplanation("```sql\nSELECT 1\n```\n## why\nbecause"));
    }

    @Test
    void ddlValidatorNeedsBalancedCreateTable() {
        assertTrue(AiDdlValidator.isCompleteCreateTable("CREATE TABLE t (a VARCHAR(10) COMMENT ')(')"));
        assertFalse(AiDdlValidator.isCompleteCreateTable("CREATE TABLE t (a INT"));
        assertFalse(AiDdlValidator.isCompleteCreateTable("CREATE TABLE t"));
        assertFalse(AiDdlValidator.isCompleteCreateTable("SELECT (1)"));
        assertThrows(IllegalArgumentException.class, () -> AiDdlValidator.requireCompleteCreateTable("CREATE TABLE t (a INT))"));
    }

    @Test
    void contextTrimCutsRowsAndLongValues() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            rows.add(Map.of("v", "x".repeat(200), "n", i));
        }
        List<Map<String, Object>> trimmed = AiContextTrimUtils.trimSampleRows(rows);
        assertEquals(20, trimmed.size());
        assertEquals(131, ((String) trimmed.get(0).get("v")).length());
        assertEquals(5, trimmed.get(5).get("n"));
        AiContextSnapshot snapshot = new AiContextSnapshot();
        snapshot.setSampleRows(rows);
        AiContextTrimUtils.applyStructureOnly(snapshot);
        assertNull(snapshot.getSampleRows());
        assertEquals(AiContextSnapshot.ContextMode.STRUCTURE_ONLY, snapshot.getContextMode());
    }

    @Test
    void rewriteRulesPerDialectPair() {
        SqlRewriteRules.RewriteResult r = SqlRewriteRules.applyRules("SELECT IFNULL(`a`,0) FROM t", "MARIADB", "ORACLE");
        assertEquals("SELECT NVL(\"a\",0) FROM t", r.sql());
        assertEquals(2, r.rewrittenRuleCount());
        SqlRewriteRules.RewriteResult review = SqlRewriteRules.applyRules("SELECT DECODE(a,1,'x') FROM t", "ORACLE", "MYSQL");
        assertTrue(review.requiresManualReview());
        assertEquals("SELECT DECODE(a,1,'x') FROM t", review.sql());
        assertEquals(0, SqlRewriteRules.applyRules("SELECT `a`", "MYSQL", "TIDB").issues().size());
    }

    @Test
    void loopDetectorCountsSameToolAndCanonicalArguments() throws Exception {
        ObjectMapper json = new ObjectMapper();
        AiAgentToolLoopDetector detector = new AiAgentToolLoopDetector(3);
        assertFalse(detector.record("sql.explain", json.readTree("{\"sql\":\"S\",\"limit\":1}")));
        assertFalse(detector.record("sql.explain", json.readTree("{\"limit\":1,\"sql\":\"S\"}")));
        assertFalse(detector.record("sql.execute_select", json.readTree("{\"limit\":1,\"sql\":\"S\"}")));
        assertFalse(detector.record("sql.explain", json.readTree("{\"sql\":\"T\",\"limit\":1}")));
        assertTrue(detector.record("sql.explain", json.readTree("{\"sql\":\"S\",\"limit\":1}")));
    }

    @Test
    void sanitizerMasksSecrets() {
        String s = AiToolSanitizer.sanitize("Bearer abc.def key sk-abcdefghijk jdbc:mysql://root:pw@h/db password=hunter2");
        assertFalse(s.contains("abc.def") || s.contains("abcdefghijk") || s.contains(":pw@") || s.contains("hunter2"), s);
        assertNull(AiToolSanitizer.sanitizeText(null, 5));
        assertEquals("12345...", AiToolSanitizer.sanitizeText("1234567", 5));
        assertTrue(AiToolSanitizer.isSensitiveName("db_password") && AiToolSanitizer.isSensitiveName("apiKey"));
        assertFalse(AiToolSanitizer.isSensitiveName("name") || AiToolSanitizer.isSensitiveName(null));
    }

    @Test
    void mcpVersionNegotiationAndOriginPolicy() {
        assertEquals("2024-11-05", McpProtocolVersions.negotiate("2024-11-05"));
        assertEquals(McpProtocolVersions.LATEST, McpProtocolVersions.negotiate("2020-01-01"));
        assertEquals(McpProtocolVersions.LATEST, McpProtocolVersions.negotiate(null));
        McpProperties props = new McpProperties();
        McpOriginPolicy policy = new McpOriginPolicy(props);
        assertTrue(policy.isAllowed(null) && policy.isAllowed("null") && policy.isAllowed("http://[::1]:8000"));
        assertTrue(policy.isAllowed("http://localhost:5173"));
        assertFalse(policy.isAllowed("https://evil.example") || policy.isAllowed("not a uri"));
        props.setAllowLocalhostOrigins(false);
        props.setAllowNullOrigin(false);
        assertFalse(policy.isAllowed("http://localhost:9") || policy.isAllowed("null"));
        assertTrue(policy.isAllowed("http://127.0.0.1:3000"));
        props.setOriginCheckEnabled(false);
        assertTrue(policy.isAllowed("https://evil.example"));
    }

    /** Provider choice: request key, else DB default, else AiModelProperties; blank row fields fall back. */
    @Test
    void gatewayProviderChoiceAndFallbacks() throws Exception {
        try (OpenAiCompatibleStub stub = new OpenAiCompatibleStub(0, List.of("yml-model", "row-model"))) {
            AiModelProperties props = new AiModelProperties();
            props.setDefaultProvider("yml");
            props.setBaseUrl(stub.baseUrl());
            props.setModel("yml-model");
            props.setApiKey("yml-key");
            AiProviderConfig row = new AiProviderConfig();
            row.setProviderKey("row");
            row.setModel("row-model");
            row.setEnabled(1);
            AiProviderConfig[] dbDefault = {null};
            AiProviderConfigService configs = (AiProviderConfigService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{AiProviderConfigService.class}, (p, m, a) -> switch (m.getName()) {
                        case "findByKey" -> "row".equals(a[0]) ? row : null;
                        case "getDefault" -> dbDefault[0];
                        case "listAll" -> List.of();
                        default -> null;
                    });
            HttpClient http = HttpClient.newHttpClient();
            var gateway = new OpenAiCompatibleGatewayServiceImpl(
                    new RestTemplate(new JdkClientHttpRequestFactory(http)), props, configs, http);

            assertEquals("yml", gateway.defaultProvider());
            gateway.chat("s", "SELECT a FROM t", null);
            assertEquals("yml-model", stub.requests().get(0).path("model").asText());
            dbDefault[0] = row;
            assertEquals("row", gateway.defaultProvider());
            gateway.chat("s", "SELECT a FROM t", null);
            assertEquals("row-model", stub.requests().get(1).path("model").asText());
            assertEquals("/v1/chat/completions", props.getCompletionsPath());

            props.setApiKey(null);
            BusinessException noKey = assertThrows(BusinessException.class, () -> gateway.chat("s", "u", "row"));
            assertEquals("未配置 AI 提供商 API Key: row", noKey.getMessage());
            props.setApiKey("k");
            props.setModel("missing-model");
            BusinessException remote = assertThrows(BusinessException.class, () -> gateway.chat("s", "u", "other"));
            assertTrue(remote.getMessage().startsWith("模型调用失败") && remote.getMessage().contains("missing-model"), remote.getMessage());
        }
    }
}
