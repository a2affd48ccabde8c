/*
 * Exercises the local server's workspace endpoints over HTTP through the request helpers of
 * ApiTestBase, reading each response either through data(...) for its payload or through its
 * "code" entry. Every test works against the same running server and database, so some guard
 * against earlier state: account setup runs only when bootstrap reports the server uninitialized,
 * and the audit test makes its own SUCCESS entries before counting. Two injected beans act on the
 * database directly, one replaying schema setup and one inserting tool usage rows without the API.
 */
package com.elravik.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elravik.ApiTestBase;
import com.elravik.config.CoreMetadataSchemaInitializer;
import com.elravik.entity.ToolUsageRecord;
import com.elravik.mapper.ToolUsageRecordMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/** Workspace jobs of the local server: account, settings, audit, records, snippets, saved items, system. */
class WorkspaceApiTest extends ApiTestBase {

    /**
     * Injected so a test can run schema setup again against a database that already holds the
     * schema.
     */
    @Autowired
    CoreMetadataSchemaInitializer schemaInitializer;
    @Autowired
    ToolUsageRecordMapper toolUsageRecordMapper;

    @Test
    void schemaReplayIsIdempotent() {
        // A second run over objects the first run made must not throw, or the test fails here.
        schemaInitializer.initialize();
        schemaInitializer.initialize();
        // A read through the replayed schema still works; -1 is an id no saved query uses, so the
        // list is empty.
        assertEquals(List.of(), data(get("/api/saved-queries?dataSourceId=-1")));
    }

    @Test
    void localAccountSetupLoginAndPassword() {
        // Setup runs only when bootstrap reports "initialized" other than true, since the owner
        // may already exist on this shared server.
        Map<String, Object> status = data(get("/api/users/bootstrap"));
        if (!Boolean.TRUE.equals(status.get("initialized"))) {
            data(post("/api/users/setup", Map.of("username", "owner", "password", "first-pass", "displayName", "Owner")));
        }
        assertEquals(true, ((Map<?, ?>) data(get("/api/users/bootstrap"))).get("initialized"));
        // A wrong password gives code 401 in the response envelope rather than a session.
        assertEquals(401, post("/api/users/login", Map.of("username", "owner", "password", "wrong")).get("code"));
        Map<String, Object> session = data(post("/api/users/login", Map.of("username", "owner", "password", "first-pass")));
        // The JSON login returns the account nested under "user".
        assertEquals("owner", ((Map<?, ?>) session.get("user")).get("username"));

        // Login again as an application/x-www-form-urlencoded form, built by hand through
        // rest.exchange with its own Content-Type header; this answer holds "username" at the top
        // of its payload, not under "user".
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", "owner");
        form.add("password", "first-pass");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        Map<String, Object> formLogin = rest.exchange("/api/users/login", HttpMethod.POST, new HttpEntity<>(form, headers), MAP).getBody();
        assertEquals("owner", ((Map<?, ?>) data(formLogin)).get("username"));

        // Only "not 200" is checked, so any refusal code passes when the current password is
        // wrong.
        assertNotEquals(200, post("/api/users/password", Map.of("password", "second-pass", "currentPassword", "bad")).get("code"));
        data(post("/api/users/password", Map.of("password", "second-pass", "currentPassword", "first-pass")));
        // After the change the old password gives 401 and the new one logs in.
        assertEquals(401, post("/api/users/login", Map.of("username", "owner", "password", "first-pass")).get("code"));
        data(post("/api/users/login", Map.of("username", "owner", "password", "second-pass")));
        assertEquals("owner", ((Map<?, ?>) ((Map<?, ?>) data(get("/api/users/me"))).get("user")).get("username"));
    }

    @Test
    void userAdmin() {
        // Register takes its fields as query parameters and no body.
        Map<String, Object> user = data(post("/api/users/register?username=analyst&password=pass-1234&nickname=A", null));
        Number id = (Number) user.get("id");
        // The new id must show up in the full user list.
        assertTrue(((List<?>) data(get("/api/users/list"))).stream().anyMatch(u -> id.equals(((Map<?, ?>) u).get("id"))));
        assertEquals("analyst", ((Map<?, ?>) data(get("/api/users/" + id))).get("username"));
        data(delete("/api/users/" + id));
        // A deleted id reads back as a null payload.
        assertNull(data(get("/api/users/" + id)));
    }

    @Test
    void settingsDocumentsAndSizeLimit() {
        // The setting is stored as JSON text and returned as that same string.
        data(put("/api/settings?key=editor", "{\"fontSize\":14}"));
        assertEquals("{\"fontSize\":14}", data(get("/api/settings?key=editor")));
        // The value holds 70 * 1024 characters plus its wrapper, about 70 KiB, so the size limit
        // lies below that.
        assertNotEquals(200, put("/api/settings?key=editor", "{\"x\":\"" + "a".repeat(70 * 1024) + "\"}").get("code"));
        assertNotEquals(200, put("/api/settings?key=editor", "not json").get("code"));

        data(put("/api/settings/sql-safety", Map.of("guardEnabled", true, "readOnlyDefault", false)));
        assertEquals(true, ((Map<?, ?>) data(get("/api/settings/sql-safety"))).get("guardEnabled"));
        // guardEnabled is switched back to false, leaving the SQL guard off for other tests on
        // this server.
        data(put("/api/settings/sql-safety", Map.of("guardEnabled", false, "readOnlyDefault", false)));
        assertTrue(((Map<?, ?>) data(get("/api/settings/runtime"))).containsKey("settings"));
    }

    @Test
    void auditTrailFiltersAndPaging() {
        get("/api/snippets/categories");
        get("/api/snippets/categories");
        // The two category reads just above are what make at least two SUCCESS audit entries,
        // which the count >= 2 check needs; page 1 of size 1 holds exactly one of them.
        Map<String, Object> query = Map.of("status", "SUCCESS", "pageNum", 1, "pageSize", 1);
        List<Map<String, Object>> page = data(post("/api/audit/query", query));
        assertEquals(1, page.size());
        long count = ((Number) data(post("/api/audit/count", Map.of("status", "SUCCESS")))).longValue();
        assertTrue(count >= 2);
        // An unknown status counts 0 instead of failing.
        assertEquals(0L, ((Number) data(post("/api/audit/count", Map.of("status", "NO_SUCH_STATUS")))).longValue());
        // Delete takes a JSON list of ids; here the one entry from the page.
        data(post("/api/audit/delete", List.of(page.get(0).get("id"))));
        // The delta of 1 allows one extra entry logged meanwhile: with count 5 the expected 4
        // accepts 3 to 5.
        assertEquals(count - 1, ((Number) data(post("/api/audit/count", Map.of("status", "SUCCESS")))).longValue(), 1);
    }

    @Test
    void toolUsageRecords() {
        ToolUsageRecord record = new ToolUsageRecord();
        record.setToolType("WS_TEST");
        record.setStatus("SUCCESS");
        // The row goes in through the mapper, bypassing the API, and its id is read back from the
        // same object below.
        toolUsageRecordMapper.insert(record);
        // startTime lies before any inserted row, so total 1 holds only while no other WS_TEST row
        // exists.
        Map<String, Object> page = data(get("/api/tool-records?toolType=WS_TEST&status=SUCCESS&startTime=2000-01-01 00:00:00"));
        assertEquals(1, ((Number) page.get("total")).intValue());
        assertEquals(0, ((Number) ((Map<?, ?>) data(get("/api/tool-records?toolType=WS_TEST&status=FAILED"))).get("total")).intValue());
        assertEquals("WS_TEST", ((Map<?, ?>) data(get("/api/tool-records/" + record.getId()))).get("toolType"));
        data(delete("/api/tool-records/" + record.getId()));
        // The same object is inserted again so the batch delete by toolType has a row to remove.
        toolUsageRecordMapper.insert(record);
        data(delete("/api/tool-records/batch?toolType=WS_TEST"));
        assertEquals(0, ((Number) ((Map<?, ?>) data(get("/api/tool-records?toolType=WS_TEST"))).get("total")).intValue());
    }

    /**
     * Each item here is created, changed, read back and deleted, so no rows are left behind.
     */
    @Test
    void snippetsSavedQueriesDashboardsAndProfiles() {
        Map<String, Object> snippet = data(post("/api/snippets", Map.of("title", "top", "content", "select 1", "category", "ws")));
        Object sid = snippet.get("id");
        data(put("/api/snippets/" + sid, Map.of("title", "top2", "content", "select 2", "category", "ws")));
        List<Map<String, Object>> snippets = data(get("/api/snippets?category=ws"));
        // The first snippet of category "ws" must be the updated one, which holds while it is the
        // only one.
        assertEquals("top2", snippets.get(0).get("title"));
        assertTrue(((List<?>) data(get("/api/snippets/categories"))).contains("ws"));
        data(delete("/api/snippets/" + sid));

        Map<String, Object> query = data(post("/api/saved-queries", Map.of("name", "q", "dataSourceId", 77, "sqlContent", "select 1")));
        // The update omits sqlContent; only the renamed "name" is checked.
        data(put("/api/saved-queries/" + query.get("id"), Map.of("name", "q2", "dataSourceId", 77)));
        assertEquals("q2", ((List<Map<String, Object>>) data(get("/api/saved-queries?dataSourceId=77"))).get(0).get("name"));
        data(delete("/api/saved-queries/" + query.get("id")));

        Map<String, Object> board = data(post("/api/bi/dashboard", Map.of("name", "b", "layout", "[]")));
        data(put("/api/bi/dashboard/" + board.get("id"), Map.of("name", "b2", "layout", "[{\"i\":1}]")));
        assertEquals("b2", ((Map<?, ?>) data(get("/api/bi/dashboard/" + board.get("id")))).get("name"));
        data(delete("/api/bi/dashboard/" + board.get("id")));
        // After delete the dashboard lookup answers with code 404.
        assertEquals(404, get("/api/bi/dashboard/" + board.get("id")).get("code"));

        data(post("/api/profile/sync", Map.of("name", "s", "sourceDatasourceId", 1, "targetDatasourceId", 2, "tableNames", List.of("t"))));
        List<Map<String, Object>> syncs = data(get("/api/profile/sync"));
        // The newest profile is taken as the last list entry, so this relies on the list ending
        // with the one just created.
        data(delete("/api/profile/sync/" + syncs.get(syncs.size() - 1).get("id")));
        data(post("/api/profile/transfer", Map.of("name", "t", "sourceDatasourceId", 1, "targetDatasourceId", 2, "batchSize", 100)));
        List<Map<String, Object>> transfers = data(get("/api/profile/transfer"));
        // batchSize must round-trip as 100.
        assertEquals(100, transfers.get(transfers.size() - 1).get("batchSize"));
        data(delete("/api/profile/transfer/" + transfers.get(transfers.size() - 1).get("id")));
    }

    @Test
    void systemInstanceShutdownLogsAndDbTypes() {
        assertTrue(((Map<?, ?>) data(get("/api/system/instance"))).containsKey("pid"));
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Magic-Startup-Token", "wrong");
        Map<String, Object> shutdown = rest.exchange("/api/system/shutdown", HttpMethod.POST, new HttpEntity<>(null, headers), MAP).getBody();
        // A wrong X-Magic-Startup-Token is refused with 403, so the server keeps running for later
        // tests.
        assertEquals(403, shutdown.get("code"));
        data(post("/api/system/log-level?level=DEBUG", null));
        // The level goes to DEBUG and then back to INFO.
        data(post("/api/system/log-level?level=INFO", null));
        // a logged Chinese message is read back as UTF-8
        assertEquals(500, post("/api/datasource/test", Map.of("name", "日志", "dbType", "日志类型")).get("code"));
        // Only the last 20 log lines are read, so the message logged by the failed call above must
        // be among them; the log list is the failure message.
        List<String> logs = data(get("/api/system/logs?lines=20"));
        assertTrue(logs.stream().anyMatch(line -> line.contains("msg=不支持的数据库类型: 日志类型")), logs::toString);
        assertFalse(((List<?>) data(get("/api/db-types"))).isEmpty());
        assertFalse(((List<?>) data(get("/api/db-types/capabilities"))).isEmpty());
        // The lookup takes the lower-case name and reports the type as "POSTGRESQL".
        assertEquals("POSTGRESQL", ((Map<?, ?>) data(get("/api/db-types/capabilities/postgresql"))).get("databaseType"));
    }
}
