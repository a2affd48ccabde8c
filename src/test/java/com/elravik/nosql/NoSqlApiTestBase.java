package com.elravik.nosql;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.elravik.ApiTestBase;

/** Redis, MongoDB and Kafka browser tests: save a connection through the data-source API, then call the browser with its id. */
abstract class NoSqlApiTestBase extends ApiTestBase {

    protected Long saveSource(String dbType, int port, String properties) {
        Map<String, Object> saved = data(post("/api/datasource", body("name", "nosql-" + dbType + "-" + UUID.randomUUID(),
                "dbType", dbType, "host", "127.0.0.1", "port", port, "properties", properties)));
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
