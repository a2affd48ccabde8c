package com.elravik.brokers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.elravik.ApiTestBase;

/**
 * Tests of the broker and vector browsers: saves a connection through the data-source API the way
 * a user does, then calls the browser endpoints with its id.
 */
abstract class BrokersApiTestBase extends ApiTestBase {

    /** Saves a connection and returns its id. */
    protected Long saveSource(String dbType, String host, int port, String username, String password,
                              String properties, String environment) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", "brokers-" + dbType + "-" + UUID.randomUUID());
        body.put("dbType", dbType);
        body.put("host", host);
        body.put("port", port);
        body.put("username", username);
        body.put("password", password);
        body.put("properties", properties);
        body.put("environment", environment);
        Map<String, Object> saved = data(post("/api/datasource", body));
        return ((Number) saved.get("id")).longValue();
    }

    protected static Map<String, Object> body(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
