/*
 * Tests the connection API over HTTP against MariaDB and PostgreSQL listening on 127.0.0.1. It
 * covers create, read, update, delete, connection tests for saved and unsaved connections,
 * duplication and batch operations. Static helpers build request bodies and create the MariaDB
 * account, and ConnectionImportBackupApiTest reuses them. Assertions check both the HTTP result
 * and the stored row, including the encrypted secrets, through the mapper and the password crypto
 * bean.
 */
package com.elravik.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elravik.ApiTestBase;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataSourcePasswordCrypto;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Connections over HTTP: CRUD, connection tests, duplicate and batch operations (MariaDB / PostgreSQL on the machine). */
class DataSourceApiTest extends ApiTestBase {

    /**
     * The user and password must match the account made by createMariaUser, because every
     * successful MariaDB connection test relies on them.
     */
    static final String MARIA_USER = "dsapi_user";
    static final String MARIA_PASSWORD = "dsapi-Pw-1";

    @Autowired
    DataSourceMapper dataSourceMapper;
    /**
     * Used to decrypt a stored SSH key and compare it with the value that was sent.
     */
    @Autowired
    DataSourcePasswordCrypto passwordCrypto;

    /** A MariaDB account with a password, so that copied / imported / restored secrets are really checked. */
    @BeforeAll
    static void createMariaUser() throws Exception {
        // Connects as root with an empty password to the local "test" database. The account is
        // created with IF NOT EXISTS, so running this from both test classes is harmless.
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
             Statement st = conn.createStatement()) {
            st.execute("CREATE USER IF NOT EXISTS '" + MARIA_USER + "'@'127.0.0.1' IDENTIFIED BY '" + MARIA_PASSWORD + "'");
            // Only SELECT on test.* is granted, which is enough for a connection test to log in.
            st.execute("GRANT SELECT ON test.* TO '" + MARIA_USER + "'@'127.0.0.1'");
        }
    }

    static Map<String, Object> maria(String name, String password) {
        // Map.of rejects null values, so the password is added afterwards with put. This lets
        // callers pass null. The HashMap copy also lets tests add or change fields.
        Map<String, Object> dto = new HashMap<>(Map.of("name", name, "dbType", "MARIADB", "host", "127.0.0.1",
                "port", 3306, "databaseName", "test", "username", MARIA_USER));
        dto.put("password", password);
        return dto;
    }

    /**
     * No password is set. The body is a mutable copy so that callers can change fields such as
     * databaseName.
     */
    static Map<String, Object> postgres(String name) {
        return new HashMap<>(Map.of("name", name, "dbType", "POSTGRESQL", "host", "127.0.0.1",
                "port", 5432, "databaseName", "test", "username", "postgres"));
    }

    long create(Map<String, Object> dto) {
        // The decoded JSON id may arrive as an Integer or a Long, so it is read through Number.
        return ((Number) ((Map<?, ?>) data(post("/api/datasource", dto))).get("id")).longValue();
    }

    @Test
    void crudForMariaDbAndPostgres() {
        Map<String, Object> withKey = maria("dsapi-crud-maria", MARIA_PASSWORD);
        // An SSH private key is sent so that its encrypted storage can be checked directly in the
        // table.
        withKey.put("sshPrivateKey", "dsapi-key-1");
        long mariaId = create(withKey);
        long pgId = create(postgres("dsapi-crud-pg"));

        Map<String, Object> detail = data(get("/api/datasource/" + mariaId));
        assertEquals("jdbc:mariadb://127.0.0.1:3306/test", detail.get("url"));
        // The detail response builds a JDBC URL from type, host, port and database, and never
        // returns the password.
        assertFalse(detail.containsKey("password"));
        DataSource stored = dataSourceMapper.selectById(mariaId);
        assertNotEquals(MARIA_PASSWORD, stored.getPassword());
        // Secrets are stored in a transformed form: the password differs from the plaintext, and
        // the SSH key carries the "ENC:v1:" prefix.
        assertTrue(stored.getSshPrivateKey().startsWith("ENC:v1:"), stored.getSshPrivateKey());

        List<Map<String, Object>> list = data(get("/api/datasource/list"));
        assertTrue(list.stream().anyMatch(d -> "dsapi-crud-pg".equals(d.get("name"))));

        Map<String, Object> change = postgres("dsapi-crud-pg2");
        change.put("databaseName", "postgres");
        // The update response reflects the new name at once.
        Map<String, Object> updated = data(put("/api/datasource/" + pgId, change));
        assertEquals("dsapi-crud-pg2", updated.get("name"));
        // 未填口令的更新保留原口令；新的 SSH 私钥同样加密保存
        withKey.put("password", null);
        withKey.put("sshPrivateKey", "dsapi-key-2");
        data(put("/api/datasource/" + mariaId, withKey));
        String storedKey = dataSourceMapper.selectById(mariaId).getSshPrivateKey();
        // The round trip through decryptIfPresent proves that the second key replaced the first in
        // encrypted form.
        assertTrue(storedKey.startsWith("ENC:v1:") && "dsapi-key-2".equals(passwordCrypto.decryptIfPresent(storedKey)), storedKey);
        // The update sent a null password, so a passing connection test shows that the stored one
        // was kept.
        assertEquals(true, data(post("/api/datasource/" + mariaId + "/test", null)));

        // A duplicate name gives 500, while missing type, missing name or a blank name give 400. A
        // name of only spaces therefore counts as missing.
        assertEquals(500, post("/api/datasource", maria("dsapi-crud-maria", "x")).get("code"));
        assertEquals(400, post("/api/datasource", Map.of("name", "dsapi-no-type")).get("code"));
        assertEquals(400, post("/api/datasource", Map.of("dbType", "MARIADB", "host", "127.0.0.1")).get("code"));
        assertEquals(400, post("/api/datasource", postgres(" ")).get("code"));

        data(delete("/api/datasource/" + pgId));
        assertNull(dataSourceMapper.selectById(pgId));
        // After deletion, the row is gone and reading it by id fails with 500.
        assertEquals(500, get("/api/datasource/" + pgId).get("code"));
    }

    @Test
    void testSavedAndUnsavedConnections() {
        long id = create(maria("dsapi-test-maria", MARIA_PASSWORD));
        assertEquals(true, data(post("/api/datasource/" + id + "/test", null)));
        // The unsaved test takes a full request body instead of an id, so nothing is stored.
        assertEquals(true, data(post("/api/datasource/test", postgres("dsapi-unsaved-pg"))));

        Map<String, Object> wrong = post("/api/datasource/test", maria("dsapi-unsaved-maria", "wrong-password"));
        assertEquals(500, wrong.get("code"));
        // The driver's "Access denied" text is passed through in the message. The supplier builds
        // the failure text only if the check fails.
        assertTrue(String.valueOf(wrong.get("message")).contains("Access denied"), () -> "result: " + wrong);
    }

    @Test
    void duplicateKeepsSecrets() {
        long id = create(maria("dsapi-dup", MARIA_PASSWORD));
        Map<String, Object> copy = data(post("/api/datasource/" + id + "/duplicate", null));
        // The first copy gets the " 副本" suffix. The second copy gets " (2)" added because that
        // name is already taken.
        assertEquals("dsapi-dup 副本", copy.get("name"));
        // The copy's own connection test passes, so the password was copied along with the other
        // fields.
        assertEquals(true, data(post("/api/datasource/" + copy.get("id") + "/test", null)));
        Map<String, Object> second = data(post("/api/datasource/" + id + "/duplicate", null));
        assertEquals("dsapi-dup 副本 (2)", second.get("name"));
    }

    @Test
    void batchFolderTestAndDelete() {
        long good = create(maria("dsapi-batch-ok", MARIA_PASSWORD));
        long bad = create(maria("dsapi-batch-bad", "wrong-password"));
        // REDIS and RABBITMQ entries show that the batch test also handles types that are not
        // JDBC.
        long redis = create(Map.of("name", "dsapi-batch-redis", "dbType", "REDIS", "host", "127.0.0.1", "port", 6379));
        long rabbit = create(Map.of("name", "dsapi-batch-rabbit", "dbType", "RABBITMQ", "host", "127.0.0.1", "port", 5672,
                "username", "guest", "password", "guest"));
        long missing = 987654321L;

        // Expected results: good, redis and rabbit succeed (3). Bad with its wrong password, the
        // repeated good and the missing id fail (3). Items follow request order, so index 3 is bad
        // and index 4 is the repeat.
        Map<String, Object> tested = data(post("/api/datasource/batch/test",
                Map.of("ids", List.of(good, redis, rabbit, bad, good, missing))));
        assertEquals(3, tested.get("successCount"), () -> "result: " + tested);
        assertEquals(3, tested.get("failedCount"));
        List<Map<String, Object>> items = (List<Map<String, Object>>) tested.get("items");
        assertTrue(String.valueOf(items.get(3).get("message")).contains("Access denied"));
        assertEquals("重复的数据源 ID", items.get(4).get("message"));

        // The missing id fails while the two real ones move. The folder path is trimmed from "
        // dsapi/grp " to "dsapi/grp".
        Map<String, Object> moved = data(put("/api/datasource/batch/folder",
                Map.of("ids", List.of(good, bad, missing), "folderPath", " dsapi/grp ")));
        assertEquals(2, moved.get("successCount"));
        assertEquals("dsapi/grp", dataSourceMapper.selectById(bad).getFolderPath());

        // DELETE carries a JSON body here, so the generic call helper is used instead of the
        // id-based delete.
        Map<String, Object> deleted = data(call(org.springframework.http.HttpMethod.DELETE, "/api/datasource/batch",
                Map.of("ids", List.of(good, bad))));
        assertEquals(2, deleted.get("successCount"));
        assertNull(dataSourceMapper.selectById(good));
        // An empty id list is rejected with 400 instead of returning zero counts.
        assertEquals(400, post("/api/datasource/batch/test", Map.of("ids", List.of())).get("code"));
    }
}
