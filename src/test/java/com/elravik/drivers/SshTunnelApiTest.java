/*
 * Runs SQL against a local MariaDB through an SSH tunnel on port 22022 in two ways. The first uses
 * a saved SSH profile referenced by a saved data source; the second uses inline SSH fields on an
 * unsaved connection. createTable runs once before the tests over a direct JDBC connection and
 * builds the sshtunnel_test database. It uses IF NOT EXISTS and INSERT IGNORE, so reruns still
 * leave exactly the three rows the count queries expect. Both tests send the client key that
 * createTable reads into privateKey.
 */
package com.elravik.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.elravik.ApiTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JDBC through an SSH tunnel: MariaDB behind the sshd of .ci/run (127.0.0.1:22022, key /tmp/elravik-sshd/client_key). */
class SshTunnelApiTest extends ApiTestBase {

    static final String DB = "sshtunnel_test";
    /**
     * Key text read once per class and posted both as a profile key and as an inline key.
     */
    static String privateKey;

    @BeforeAll
    static void createTable() throws Exception {
        privateKey = Files.readString(Path.of("/tmp/elravik-sshd/client_key"));
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
             Statement st = conn.createStatement()) {
            st.execute("CREATE DATABASE IF NOT EXISTS " + DB);
            st.execute("CREATE TABLE IF NOT EXISTS " + DB + ".items (id INT PRIMARY KEY)");
            st.execute("INSERT IGNORE INTO " + DB + ".items VALUES (1), (2), (3)");
        }
    }

    /**
     * Copies into a HashMap because Map.of is immutable and callers add SSH keys afterwards;
     * sshEnabled is sent as 1.
     */
    static Map<String, Object> maria(String name) {
        return new HashMap<>(Map.of("name", name, "dbType", "MARIADB", "host", "127.0.0.1", "port", 3306,
                "databaseName", DB, "username", "root", "sshEnabled", 1));
    }

    Object query(long id, String database, String sql) {
        // The body is mutable because databaseName is put separately. Map.of rejects null values,
        // and callers pass null to use the data source's own database.
        Map<String, Object> body = new HashMap<>(Map.of("dataSourceId", id, "sql", sql));
        body.put("databaseName", database);
        Map<String, Object> result = data(post("/api/sql/execute", body));
        // The supplier builds the failure message only when the assertion fails.
        assertEquals(true, result.get("success"), () -> "result: " + result);
        return result.get("data");
    }

    @Test
    void queriesThroughProfileTunnelSurviveTestsAndOtherPools() {
        Map<String, Object> profile = data(post("/api/ssh-profile", Map.of("name", "sshtunnel-profile",
                "host", "127.0.0.1", "port", 22022, "username", System.getProperty("user.name"),
                "authType", "PRIVATE_KEY", "privateKey", privateKey)));
        // The profile response reports that a key is stored but must not echo the key itself.
        assertEquals(true, profile.get("hasPrivateKey"));
        assertFalse(profile.containsKey("privateKey"));
        Map<String, Object> dto = maria("sshtunnel-maria");
        dto.put("sshProfileId", profile.get("id"));
        // The id is read through Number because the JSON may decode it as Integer or Long.
        long id = ((Number) ((Map<?, ?>) data(post("/api/datasource", dto))).get("id")).longValue();

        String count = "SELECT COUNT(*) c FROM items";
        assertEquals(List.of(Map.of("c", 3)), query(id, null, count));
        // 连接测试与另一数据库的连接池都不得切断已有连接池的隧道
        assertEquals(true, data(post("/api/datasource/" + id + "/test", null)));
        assertEquals(List.of(Map.of("c", 3)), query(id, null, count));
        // Queries a different database over the same data source, then the next count re-checks
        // the original pool.
        assertEquals(List.of(Map.of("c", 1)), query(id, "information_schema",
                "SELECT COUNT(*) c FROM SCHEMATA WHERE SCHEMA_NAME = '" + DB + "'"));
        assertEquals(List.of(Map.of("c", 3)), query(id, null, count));
    }

    @Test
    void unsavedConnectionWithInlineSsh() {
        Map<String, Object> dto = maria("sshtunnel-unsaved");
        dto.putAll(Map.of("sshHost", "127.0.0.1", "sshPort", 22022, "sshUsername", System.getProperty("user.name"),
                "sshPrivateKey", privateKey));
        // The test endpoint takes the unsaved inline-SSH body and answers true when the tunnelled
        // connection works.
        assertEquals(true, data(post("/api/datasource/test", dto)));
    }
}
