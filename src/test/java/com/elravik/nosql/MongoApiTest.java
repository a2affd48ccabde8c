/*
 * Tests the MongoDB browser endpoints against an in-memory server that is started once per class
 * and shared by all tests. Each test saves a MONGODB_NATIVE source whose properties either enable
 * allowWrite or leave it unset. It then sends shell-style scripts through run to
 * /api/mongo/execute and checks the returned rows, counts or error results. Tests use different
 * database names because data persists across tests on the shared server.
 */
package com.elravik.nosql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.elravik.stubs.MongoStubServer;
import de.bwaldvogel.mongo.MongoServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MongoDB browser against mongo-java-server (real wire protocol, in-memory) started in-process on a free loopback port. */
class MongoApiTest extends NoSqlApiTestBase {

    private static MongoServer server;
    private static int port;

    @BeforeAll
    static void startServer() {
        // The port is read back from the running server after start(0), since it is not known
        // beforehand.
        server = MongoStubServer.start(0);
        port = MongoStubServer.port(server);
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
    }

    private Long source(String properties) {
        return saveSource("MONGODB_NATIVE", port, properties);
    }

    private Map<String, Object> run(Long id, String db, String script) {
        return data(post("/api/mongo/execute", body("dataSourceId", id, "database", db, "script", script)));
    }

    @Test
    void browsesDatabasesCollectionsAndCollectionInfo() {
        Long id = source("{\"allowWrite\":true}");
        // The NumberInt and ISODate shell literals reappear below as the Integer and Date sample
        // field types.
        run(id, "nosql_shop", "db.orders.insertOne({item: \"pen\", qty: NumberInt(\"3\"), at: ISODate(\"2024-01-02T03:04:05Z\")})");
        run(id, "nosql_shop", "db.customers.insertOne({name: 'x'})");
        run(id, "nosql_shop", "db.runCommand({createIndexes: \"orders\", indexes: [{key: {item: 1}, name: \"item_1\", unique: true}]})");

        List<String> dbs = data(post("/api/mongo/databases", body("dataSourceId", id)));
        assertTrue(dbs.contains("nosql_shop"), dbs.toString());
        // Collections are expected in name order, not creation order: orders was created first.
        assertEquals(List.of("customers", "orders"),
                data(post("/api/mongo/collections", body("dataSourceId", id, "database", "nosql_shop"))));

        Map<String, Object> info = data(post("/api/mongo/collection-info",
                body("dataSourceId", id, "database", "nosql_shop", "collection", "orders")));
        assertEquals("orders", info.get("collectionName"));
        List<Map<String, Object>> indexes = (List<Map<String, Object>>) info.get("indexes");
        Map<String, Object> item = indexes.stream().filter(i -> "item_1".equals(i.get("name"))).findFirst().orElseThrow();
        // Key direction 1 is reported as the string "1".
        assertEquals(Map.of("item", "1"), item.get("keys"));
        assertEquals(true, item.get("unique"));
        // The default _id_ index reports unique as false.
        assertTrue(indexes.stream().anyMatch(i -> "_id_".equals(i.get("name")) && Boolean.FALSE.equals(i.get("unique"))));
        // Sample fields follow the document's field order, with _id first.
        assertEquals(List.of(Map.of("name", "_id", "type", "ObjectId"), Map.of("name", "item", "type", "String"),
                Map.of("name", "qty", "type", "Integer"), Map.of("name", "at", "type", "Date")), info.get("sampleFields"));
    }

    @Test
    void runsShellOperationsWhenWriteAllowed() {
        Long id = source("{\"allowWrite\":true}");
        String db = "nosql_ops";
        Map<String, Object> inserted = run(id, db, "db.people.insertMany([{name: \"ann\", age: 30}, {name: \"bob\", age: 40}, {name: \"cy\", age: 50}]);");
        assertEquals(List.of(Map.of("acknowledged", true, "insertedCount", 3)), inserted.get("rows"));

        Map<String, Object> found = run(id, db, "db.people.find({age: {$gte: 40}})");
        assertEquals(2, found.get("rowCount"));
        // Columns follow the field order of the returned documents.
        assertEquals(List.of("_id", "name", "age"), found.get("columns"));
        assertEquals("bob", ((List<Map<String, Object>>) found.get("rows")).get(0).get("name"));

        assertEquals(List.of(Map.of("acknowledged", true, "matchedCount", 1, "modifiedCount", 1)),
                run(id, db, "db.people.updateOne({name: \"ann\"}, {$set: {age: 31}})").get("rows"));
        assertEquals(31, ((List<Map<String, Object>>) run(id, db, "db.people.findOne({name: 'ann'})").get("rows")).get(0).get("age"));
        assertEquals(List.of(Map.of("acknowledged", true, "deletedCount", 1)), run(id, db, "db.people.deleteOne({name: \"cy\"})").get("rows"));
        assertEquals(List.of(Map.of("count", 2)), run(id, db, "db.people.countDocuments({})").get("rows"));

        Map<String, Object> agg = run(id, db, "db.people.aggregate([{$group: {_id: null, total: {$sum: \"$age\"}}}])");
        // Only total is compared, because each group row also holds _id. Ages 31 + 40 = 71 after
        // ann's update and cy's deletion.
        assertEquals(List.of(Map.of("total", 71)), ((List<Map<String, Object>>) agg.get("rows")).stream()
                .map(r -> Map.of("total", r.get("total"))).toList());
        // $in with null matches documents where nick is missing, so only bob matches.
        assertEquals(1, run(id, db, "db.people.aggregate([{$match: {nick: {$in: [null]}, name: 'bob'}}])").get("rowCount"));

        // shell forms: ObjectId(...), new Date(...), single quotes
        String oid = (String) ((List<Map<String, Object>>) run(id, db,
                "db.people.insertOne({name: 'dee', since: new Date(\"2020-05-06T00:00:00Z\")})").get("rows")).get(0).get("insertedId");
        Map<String, Object> dee = ((List<Map<String, Object>>) run(id, db,
                "db.people.find({_id: ObjectId(\"" + oid + "\")})").get("rows")).get(0);
        // Both the ObjectId and the Date come back as strings, the date in ISO-8601 form.
        assertEquals(Map.of("_id", oid, "name", "dee", "since", "2020-05-06T00:00:00Z"), dee);
        run(id, db, "db.people.deleteOne({_id: ObjectId(\"" + oid + "\")})");

        Map<String, Object> cmd = run(id, db, "db.runCommand({count: \"people\"})");
        // runCommand returns the raw reply, where n is the count: 2 once dee was removed.
        assertEquals(2, ((List<Map<String, Object>>) cmd.get("rows")).get(0).get("n"));
    }

    @Test
    void refusesWritesWithoutAllowWrite() {
        Long writer = source("{\"allowWrite\":true}");
        String db = "nosql_ro";
        run(writer, db, "db.items.insertOne({k: 1})");
        // A null properties value leaves allowWrite unset, which makes this a read-only source.
        Long reader = source(null);
        // Covers write helpers, aggregation stages that write ($out, $merge), and write commands
        // sent through runCommand. Each is expected to fail with a message mentioning allowWrite.
        for (String script : List.of("db.items.insertOne({k: 2})", "db.items.updateMany({}, {$set: {k: 3}})",
                "db.items.deleteMany({})", "db.items.aggregate([{$match: {}}, {$out: \"copy\"}])",
                "db.runCommand({delete: \"items\", deletes: [{q: {}, limit: 0}]})",
                "db.runCommand({aggregate: \"items\", pipeline: [{$merge: \"copy\"}], cursor: {}})")) {
            Map<String, Object> result = run(reader, db, script);
            assertEquals(false, result.get("success"), script);
            assertTrue(((String) result.get("message")).contains("allowWrite"), script);
        }
        // Exactly one document with k 1 remains and no copy collection exists, so none of the
        // refused scripts changed data.
        assertEquals(List.of(Map.of("count", 1)), run(reader, db, "db.items.countDocuments({k: 1})").get("rows"));
        assertEquals(List.of("items"), data(post("/api/mongo/collections", body("dataSourceId", reader, "database", db))));
        // unknown forms and operations are error results
        assertEquals(false, run(reader, db, "show dbs").get("success"));
        assertEquals(false, run(reader, db, "db.items.drop()").get("success"));
    }

    @Test
    void testsSavedAndUnsavedConnections() {
        assertEquals(true, data(post("/api/mongo/test-connection", body("id", source(null)))));
        assertEquals(true, data(post("/api/mongo/test-connection", body("dbType", "MONGODB_NATIVE", "host", "127.0.0.1", "port", port))));
        // Using a REDIS source on a Mongo endpoint is answered with code 500.
        assertEquals(500, post("/api/mongo/databases", body("dataSourceId", saveSource("REDIS", port, null))).get("code"));
    }
}
