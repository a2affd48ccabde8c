package com.elravik.nosql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Redis browser against the machine's Redis at 127.0.0.1:6379, logical DB 5, keys prefixed "nosql:<run>:". */
class RedisApiTest extends NoSqlApiTestBase {

    /**
     * The same index goes into the connection URI and into every request body, so the API and the
     * direct client see one keyspace.
     */
    private static final int DB = 5;
    /**
     * A random UUID per run keeps these keys apart from other runs and from other data in the
     * database, and gives cleanup one pattern, P + "*", to delete.
     */
    private static final String P = "nosql:" + UUID.randomUUID() + ":";
    private static RedisClient client;
    private static StatefulRedisConnection<String, String> conn;
    private static RedisCommands<String, String> redis;

    @BeforeAll
    static void connect() {
        // The path segment of the URI selects the logical database, so redis already works in DB 5
        // without a SELECT.
        client = RedisClient.create("redis://127.0.0.1:6379/" + DB);
        conn = client.connect();
        redis = conn.sync();
    }

    @AfterAll
    static void cleanup() {
        // Redis DEL needs at least one key, so an empty match list must skip the delete or the
        // command would fail.
        List<String> keys = redis.keys(P + "*");
        if (!keys.isEmpty()) {
            redis.del(keys.toArray(String[]::new));
        }
        // The connection is closed before the client that created it is shut down.
        conn.close();
        client.shutdown();
    }

    /**
     * Each call saves a new data source with a unique name, so a test's permission flags never
     * leak into another test.
     */
    private Long source(String properties) {
        return saveSource("REDIS", 6379, properties);
    }

    /**
     * Sends one raw command line against DB; the reply carries success, message, columns, rows and
     * rowCount.
     */
    private Map<String, Object> execute(Long id, String command) {
        return data(post("/api/redis/execute", body("dataSourceId", id, "db", DB, "command", command)));
    }

    @Test
    void listsDatabasesFromProperties() {
        // maxDatabases 4 gives indices 0 to 3 named "DB n". With no properties the list falls back
        // to 16 entries, and mode Cluster shrinks it to index 0 alone.
        List<Map<String, Object>> dbs = data(post("/api/redis/databases", body("dataSourceId", source("{\"maxDatabases\":4}"))));
        assertEquals(List.of(0, 1, 2, 3), dbs.stream().map(d -> d.get("index")).toList());
        assertEquals("DB 3", dbs.get(3).get("name"));
        assertEquals(16, ((List<?>) data(post("/api/redis/databases", body("dataSourceId", source(null))))).size());
        List<Map<String, Object>> cluster = data(post("/api/redis/databases", body("dataSourceId", source("{\"mode\":\"Cluster\"}"))));
        assertEquals(1, cluster.size());
        assertEquals(0, cluster.get(0).get("index"));
    }

    @Test
    void scansKeysPageByPageWithTypeAndTtl() {
        String scan = P + "scan:";
        // Seven string keys plus the list below make 8 keys in total. Only key 0 gets an expiry,
        // so its TTL is positive while key 1 reports -1.
        for (int i = 0; i < 7; i++) {
            redis.set(scan + i, "v" + i);
        }
        redis.expire(scan + "0", 300);
        redis.rpush(scan + "list", "a");
        Long id = source(null);
        // Keyed by name so a key returned on two pages counts once, since a SCAN cursor may return
        // a key more than once.
        Map<String, Map<String, Object>> seen = new HashMap<>();
        // Cursor protocol: start at 0, send back the cursor each page returns, and stop when it
        // comes back as 0. A count of 2 forces several round trips, and pages < 10000 bounds the
        // loop if 0 never returns.
        long cursor = 0;
        int pages = 0;
        do {
            Map<String, Object> page = data(post("/api/redis/keys",
                    body("dataSourceId", id, "db", DB, "pattern", scan + "*", "cursor", cursor, "count", 2)));
            for (Object k : (List<?>) page.get("keys")) {
                Map<String, Object> key = (Map<String, Object>) k;
                seen.put((String) key.get("key"), key);
            }
            cursor = ((Number) page.get("cursor")).longValue();
            // finished must be true exactly when the returned cursor is 0.
            assertEquals(cursor == 0, page.get("finished"));
            pages++;
        } while (cursor != 0 && pages < 10000);
        assertEquals(8, seen.size());
        assertEquals("list", seen.get(scan + "list").get("type"));
        assertEquals("string", seen.get(scan + "1").get("type"));
        assertEquals(-1, ((Number) seen.get(scan + "1").get("ttl")).intValue());
        assertTrue(((Number) seen.get(scan + "0").get("ttl")).intValue() > 0);
        // defaults: no db, cursor or count in the body
        Map<String, Object> first = data(post("/api/redis/keys", body("dataSourceId", id, "pattern", P + "none*")));
        // A pattern that matches nothing still yields a valid page with an empty key list.
        assertTrue(((List<?>) first.get("keys")).isEmpty());
    }

    @Test
    void readsEveryValueType() {
        String k = P + "detail:";
        redis.set(k + "s", "hello");
        redis.hset(k + "h", Map.of("f", "1"));
        redis.rpush(k + "l", "x", "y");
        redis.sadd(k + "set", "m");
        redis.zadd(k + "z", 2.5, "b", 1.0, "a");
        // The stream id is generated by the server, so it is captured here to build the expected
        // entry.
        String streamId = redis.xadd(k + "x", Map.of("field", "value"));
        Long id = source(null);
        Map<String, Object> expected = new HashMap<>();
        expected.put("s", "hello");
        expected.put("h", Map.of("f", "1"));
        expected.put("l", List.of("x", "y"));
        expected.put("set", List.of("m"));
        // The sorted set comes back in ascending score order as member/score maps: "a" at 1.0
        // comes before "b" at 2.5, although they were added the other way round.
        expected.put("z", List.of(Map.of("member", "a", "score", 1.0), Map.of("member", "b", "score", 2.5)));
        expected.put("x", List.of(Map.of("id", streamId, "body", Map.of("field", "value"))));
        Map<String, String> types = Map.of("s", "string", "h", "hash", "l", "list", "set", "set", "z", "zset", "x", "stream");
        for (String suffix : types.keySet()) {
            Map<String, Object> detail = data(post("/api/redis/key-detail", body("dataSourceId", id, "db", DB, "key", k + suffix)));
            // The suffix is the assertion message, so a failure names the type that broke.
            assertEquals(types.get(suffix), detail.get("type"), suffix);
            assertEquals(expected.get(suffix), detail.get("value"), suffix);
        }
        Map<String, Object> missing = data(post("/api/redis/key-detail", body("dataSourceId", id, "db", DB, "key", k + "missing")));
        // An absent key reports type "none" and TTL -2, which is how Redis reports a missing key.
        assertEquals("none", missing.get("type"));
        assertEquals(-2, ((Number) missing.get("ttl")).intValue());
    }

    @Test
    void updatesKeyInPlaceKeepingTtlOnlyWhenWriteAllowed() {
        String key = P + "update:h";
        redis.hset(key, Map.of("old", "1"));
        redis.expire(key, 500);
        Map<String, Object> refused = post("/api/redis/key-update",
                body("dataSourceId", source(null), "db", DB, "key", key, "type", "hash", "value", Map.of("a", 1)));
        // A source without allowWrite gets code 403, and the hash keeps its old field.
        assertEquals(403, refused.get("code"));
        assertEquals(Map.of("old", "1"), redis.hgetall(key));

        Long id = source("{\"allowWrite\":true}");
        Map<String, Object> updated = data(post("/api/redis/key-update",
                body("dataSourceId", id, "db", DB, "key", key, "type", "hash", "value", Map.of("a", 1, "b", "two"))));
        // Values are stored as strings, so the number 1 in the request comes back as "1".
        assertEquals(Map.of("a", "1", "b", "two"), updated.get("value"));
        assertEquals(Map.of("a", "1", "b", "two"), redis.hgetall(key));
        long ttl = redis.ttl(key);
        // No ttl was sent, so the 500 s expiry must survive the rewrite; after a short run it sits
        // between 400 and 500.
        assertTrue(ttl > 400 && ttl <= 500, "ttl kept: " + ttl);

        // a type mismatch and an empty collection are refused without touching the key
        assertEquals(500, post("/api/redis/key-update", body("dataSourceId", id, "db", DB, "key", key, "type", "list",
                "value", List.of("x"))).get("code"));
        // A key that does not exist is refused too, so key-update only rewrites keys that are
        // already there.
        assertEquals(500, post("/api/redis/key-update", body("dataSourceId", id, "db", DB, "key", P + "update:none",
                "type", "string", "value", "x")).get("code"));
        assertEquals(500, post("/api/redis/key-update", body("dataSourceId", id, "db", DB, "key", key, "type", "hash",
                "value", Map.of())).get("code"));
        assertEquals(Map.of("a", "1", "b", "two"), redis.hgetall(key));
        // explicit ttl -1 persists
        String zkey = P + "update:z";
        redis.zadd(zkey, 1, "a");
        redis.expire(zkey, 100);
        Map<String, Object> z = data(post("/api/redis/key-update", body("dataSourceId", id, "db", DB, "key", zkey, "type", "zset",
                "ttl", -1, "value", List.of(Map.of("member", "q", "score", "3")))));
        // Member "a" is gone, so the whole value is replaced. The score sent as the string "3"
        // comes back as the number 3.0.
        assertEquals(List.of(Map.of("member", "q", "score", 3.0)), z.get("value"));
        // Sending ttl -1 removes the 100 s expiry, and Redis then reports -1.
        assertEquals(-1L, redis.ttl(zkey));
    }

    @Test
    void executesCommandsThroughWriteAndDangerChecks() {
        String key = P + "exec";
        redis.set(key, "v1");
        Long readOnly = source(null);
        Map<String, Object> get = execute(readOnly, "get " + key);
        assertEquals(true, get.get("success"));
        // A plain reply becomes a one-column table with a column named result and one row.
        assertEquals(List.of("result"), get.get("columns"));
        assertEquals(List.of(Map.of("result", "v1")), get.get("rows"));
        assertEquals(1, get.get("rowCount"));

        Map<String, Object> write = execute(readOnly, "SET " + key + " v2");
        assertEquals(false, write.get("success"));
        assertTrue(((String) write.get("message")).contains("allowWrite"));
        // SET needs allowWrite, and KEYS needs allowDangerous. Each refusal message names the flag
        // that is missing.
        Map<String, Object> keys = execute(readOnly, "KEYS " + P + "*");
        assertEquals(false, keys.get("success"));
        assertTrue(((String) keys.get("message")).contains("allowDangerous"));
        assertEquals(false, execute(readOnly, "APPEND " + key + " x").get("success"));
        // The refused SET and APPEND left the value as it was.
        assertEquals("v1", redis.get(key));
        // SLOWLOG GET runs with neither flag set.
        assertEquals(true, execute(readOnly, "SLOWLOG GET 5").get("success"));

        Long writable = source("{\"allowWrite\":true}");
        // FLUSHDB is still refused when allowWrite is the only flag.
        assertEquals(false, execute(writable, "FLUSHDB").get("success"));
        // The quoted "two words" stays one argument, and EX 60 gives the key an expiry, checked
        // just below.
        assertEquals(List.of(Map.of("result", "OK")), execute(writable, "SET " + key + " \"two words\" EX 60").get("rows"));
        assertEquals("two words", redis.get(key));
        assertTrue(redis.ttl(key) > 0);
        Map<String, Object> zadd = execute(writable, "ZADD " + P + "z 1 a 2 b");
        // ZADD reports the 2 members added; ZCOUNT over scores 2 to 5 matches only "b", so it
        // reports 1.
        assertEquals(List.of(Map.of("result", 2)), zadd.get("rows"));
        assertEquals(List.of(Map.of("result", 1)), execute(writable, "ZCOUNT " + P + "z 2 5").get("rows"));

        Long dangerous = source("{\"allowDangerous\":true}");
        // A list reply, here the matching keys, sits as a single result value in one row.
        assertEquals(List.of(Map.of("result", List.of(key))), execute(dangerous, "KEYS " + key).get("rows"));
        // CONFIG is in both lists: allowDangerous alone is not enough
        assertTrue(((String) execute(dangerous, "CONFIG GET maxmemory").get("message")).contains("allowWrite"));
        Map<String, Object> config = execute(source("{\"allowDangerous\":true,\"allowWrite\":true}"), "config get maxmemory");
        // With both flags set, CONFIG GET returns a map that contains the requested parameter.
        assertTrue(((Map<?, ?>) ((List<Map<String, Object>>) config.get("rows")).get(0).get("result")).containsKey("maxmemory"));
        // commands outside the dispatch table and missing arguments become error results
        assertEquals(false, execute(writable, "XADD " + key + " * f v").get("success"));
        // GET with no key fails as an error result.
        assertEquals(false, execute(readOnly, "GET").get("success"));
    }

    @Test
    void testsSavedAndUnsavedConnections() {
        assertEquals(true, data(post("/api/redis/test-connection", body("id", source(null)))));
        assertEquals(true, data(post("/api/redis/test-connection", body("dbType", "REDIS", "host", "127.0.0.1", "port", 6379))));
        // An unreachable port yields false rather than an error response.
        assertEquals(false, data(post("/api/redis/test-connection", body("dbType", "REDIS", "host", "127.0.0.1", "port", 1))));
    }
}
