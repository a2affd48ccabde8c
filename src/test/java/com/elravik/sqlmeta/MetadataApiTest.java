/*
 * Drives the metadata, DDL export, data dictionary, SQL execute and monitoring HTTP endpoints
 * against local MariaDB on 3306 and PostgreSQL on 5432, plus file-based SQLite and DuckDB sources.
 * Each test saves fresh data sources through create, whose names carry System.nanoTime so they
 * never collide. It then rebuilds a scratch database with freshDatabase, loads MARIA_SETUP or
 * PG_SETUP through exec, and reads objects back through md. The DDL checks export a whole
 * database, replay the script into a second fresh database and compare the tables, views, triggers
 * and foreign keys there, so export and re-import are tested as one round trip.
 */
package com.elravik.sqlmeta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elravik.ApiTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Metadata browsing, DDL export, routines, dictionary, database admin and monitoring over HTTP (MariaDB, PostgreSQL, SQLite). */
@SuppressWarnings("unchecked")
class MetadataApiTest extends ApiTestBase {

    /**
     * DELIMITER ;; switches the statement terminator, so procedure and trigger bodies that contain
     * semicolons reach the server whole. The partitioned table has two RANGE partitions, each
     * split into 2 HASH subpartitions.
     */
    static final String MARIA_SETUP = "CREATE TABLE sqlmeta_parent (id INT PRIMARY KEY COMMENT 'key', name VARCHAR(40) NOT NULL DEFAULT 'x') COMMENT 'parents';\n"
            + "CREATE TABLE sqlmeta_child (id INT AUTO_INCREMENT PRIMARY KEY, parent_id INT, amount DECIMAL(10,2), "
            + "KEY idx_sqlmeta_amount (amount), CONSTRAINT fk_sqlmeta_parent FOREIGN KEY (parent_id) REFERENCES sqlmeta_parent (id));\n"
            + "CREATE VIEW sqlmeta_view AS SELECT c.id, p.name FROM sqlmeta_child c JOIN sqlmeta_parent p ON p.id = c.parent_id;\n"
            + "CREATE FUNCTION sqlmeta_fn(a INT) RETURNS INT DETERMINISTIC RETURN a + 1;\n"
            + "DELIMITER ;;\nCREATE PROCEDURE sqlmeta_proc(IN a INT, OUT b INT) BEGIN SET b = a * 2; SELECT b; END;;\n"
            + "CREATE TRIGGER sqlmeta_trg BEFORE INSERT ON sqlmeta_child FOR EACH ROW BEGIN SET NEW.amount = IFNULL(NEW.amount, 0); END;;\nDELIMITER ;\n"
            + "CREATE TABLE sqlmeta_part (id INT, y INT) PARTITION BY RANGE (y) SUBPARTITION BY HASH (id) SUBPARTITIONS 2 "
            + "(PARTITION p0 VALUES LESS THAN (2000), PARTITION p1 VALUES LESS THAN MAXVALUE);";

    /**
     * The sequence starts at 5, and the trigger lowercases tag on insert. After the script is
     * replayed, the first child row is expected to have code 5 and tag "abc", which proves both
     * objects were copied.
     */
    static final String PG_SETUP = "CREATE TABLE sqlmeta_parent (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL DEFAULT 'x', "
            + "price NUMERIC(8,2) CHECK (price >= 0));\n"
            + "COMMENT ON TABLE sqlmeta_parent IS 'parents';\nCOMMENT ON COLUMN sqlmeta_parent.name IS 'the name';\n"
            + "CREATE SEQUENCE sqlmeta_seq START 5;\n"
            + "CREATE TABLE sqlmeta_child (id SERIAL PRIMARY KEY, parent_id INT REFERENCES sqlmeta_parent (id) ON DELETE CASCADE, "
            + "code INT DEFAULT nextval('sqlmeta_seq'), tag TEXT UNIQUE);\n"
            + "CREATE INDEX idx_sqlmeta_parent ON sqlmeta_child (parent_id);\n"
            + "CREATE VIEW sqlmeta_view AS SELECT c.id, p.name FROM sqlmeta_child c JOIN sqlmeta_parent p ON p.id = c.parent_id;\n"
            + "CREATE FUNCTION sqlmeta_fn(a integer, b text DEFAULT 'z') RETURNS integer LANGUAGE plpgsql AS $$ BEGIN RETURN a + 1; END; $$;\n"
            + "CREATE FUNCTION sqlmeta_trgfn() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN NEW.tag := lower(NEW.tag); RETURN NEW; END; $$;\n"
            + "CREATE TRIGGER sqlmeta_trg BEFORE INSERT ON sqlmeta_child FOR EACH ROW EXECUTE FUNCTION sqlmeta_trgfn();";

    /**
     * Saves a data source from the given fields and returns the id from the response.
     */
    long create(Map<String, Object> dto) {
        return ((Number) ((Map<?, ?>) data(post("/api/datasource", dto))).get("id")).longValue();
    }

    long maria() {
        return maria("test");
    }

    /**
     * maria() connects to database "test" and serves as the admin connection that creates and
     * drops the scratch databases.
     */
    long maria(String db) {
        return create(Map.of("name", "sqlmeta-md-maria-" + System.nanoTime(), "dbType", "MARIADB", "host", "127.0.0.1",
                "port", 3306, "databaseName", db, "username", "root"));
    }

    long postgres() {
        return postgres("test");
    }

    long postgres(String db) {
        return create(Map.of("name", "sqlmeta-md-pg-" + System.nanoTime(), "dbType", "POSTGRESQL", "host", "127.0.0.1",
                "port", 5432, "databaseName", db, "username", "postgres"));
    }

    /**
     * With stopOnError true the script halts at the first failing statement. The message lambda is
     * evaluated only when the assertion fails.
     */
    Map<String, Object> exec(long ds, String db, String script) {
        Map<String, Object> body = new HashMap<>();
        body.put("dataSourceId", ds);
        body.put("databaseName", db);
        body.put("sql", script);
        body.put("stopOnError", true);
        Map<String, Object> result = data(post("/api/sql/execute", body));
        assertEquals(true, result.get("success"), () -> "result " + result);
        return result;
    }

    /** Drops and re-creates a database through POST /api/metadata/databases. */
    void freshDatabase(long ds, String name, boolean pg) {
        // PostgreSQL cannot drop a database with open sessions unless WITH (FORCE) is given, and
        // MariaDB has no such clause. The create response must name the new database.
        exec(ds, null, "DROP DATABASE IF EXISTS " + name + (pg ? " WITH (FORCE)" : ""));
        Map<String, Object> created = data(post("/api/metadata/databases", Map.of("dataSourceId", ds, "databaseName", name)));
        assertTrue(String.valueOf(created.get("message")).contains(name));
    }

    <T> T md(String path, long ds, String db, String extra) {
        return data(get("/api/metadata/" + path + "?dataSourceId=" + ds + (db != null ? "&databaseName=" + db : "") + extra));
    }

    @Test
    void mariaDbBrowseDdlAndRoutines() {
        long root = maria();
        String db = "sqlmeta_src";
        freshDatabase(root, db, false);
        long ds = maria(db);
        exec(ds, db, MARIA_SETUP);

        assertTrue(((List<String>) md("databases", ds, null, "")).contains(db));
        // The listing order is not part of the contract, so the names are sorted before comparing.
        assertEquals(List.of("sqlmeta_child", "sqlmeta_parent", "sqlmeta_part"), ((List<String>) md("tables", ds, db, "")).stream().sorted().toList());
        assertEquals(List.of("sqlmeta_view"), md("views", ds, db, ""));
        assertTrue(((List<String>) md("functions", ds, db, "")).contains("sqlmeta_fn"));
        assertTrue(((List<String>) md("procedures", ds, db, "")).contains("sqlmeta_proc"));
        assertEquals(List.of("sqlmeta_trg"), md("triggers", ds, db, ""));
        assertEquals("sqlmeta_child", md("trigger-table", ds, db, "&triggerName=sqlmeta_trg"));
        // The (Object) cast makes String.valueOf bind to its Object overload; with a generic
        // argument the char[] overload could be chosen and the cast would fail.
        assertTrue(String.valueOf((Object) md("version", ds, null, "")).contains("MariaDB"));
        assertFalse(((Map<String, Object>) md("product", ds, null, "")).isEmpty());
        assertFalse(String.valueOf((Object) md("strategy", ds, null, "")).isBlank());

        Map<String, Object> detail = md("table-detail", ds, db, "&tableName=sqlmeta_child");
        // id, parent_id and amount make 3 columns.
        assertEquals(3, ((List<?>) detail.get("columns")).size());
        assertEquals("sqlmeta_parent", ((List<Map<String, Object>>) detail.get("foreignKeys")).get(0).get("referencedTableName"));
        assertTrue(((List<Map<String, Object>>) detail.get("indices")).stream().anyMatch(i -> "idx_sqlmeta_amount".equals(i.get("indexName"))));
        Map<String, Object> parent = md("table-detail", ds, db, "&tableName=sqlmeta_parent");
        assertEquals("parents", parent.get("tableComment"));

        Map<String, Object> hint = md("schema-hint", ds, db, "");
        assertTrue(((Map<String, List<String>>) hint.get("columns")).get("sqlmeta_parent").toString().contains("name"));
        Map<String, Object> smart = md("smart-schema-context", ds, db, "&query=parent");
        assertTrue(((List<String>) smart.get("tables")).contains("sqlmeta_parent"));
        Map<String, Object> forSql = data(post("/api/metadata/sql-schema-context?dataSourceId=" + ds + "&databaseName=" + db,
                Map.of("sql", "SELECT * FROM sqlmeta_parent")));
        // The SQL-based context lists only the tables the statement references.
        assertEquals(List.of("sqlmeta_parent"), forSql.get("tables"));

        List<Map<String, Object>> objects = md("objects", ds, db, "&objectKind=function");
        assertTrue(objects.stream().anyMatch(o -> "sqlmeta_fn".equals(o.get("name"))), () -> "objects " + objects);
        Map<String, Object> source = md("routine-source", ds, db, "&objectKind=procedure&objectName=sqlmeta_proc");
        assertTrue(String.valueOf(source.get("source")).contains("SET b = a * 2"));
        // A MariaDB procedure source is reported as not editable.
        assertEquals(false, source.get("editable"));
        // 连接自身库为 test 时读取另一库的过程源码
        assertTrue(String.valueOf(((Map<String, Object>) md("routine-source", root, db, "&objectKind=procedure&objectName=sqlmeta_proc")).get("source")).contains("SET b = a * 2"));
        Map<String, Object> preview = post("/api/metadata/routine-source/preview", Map.of("dataSourceId", ds, "databaseName", db,
                "objectKind", "procedure", "objectName", "sqlmeta_proc", "source", "CREATE PROCEDURE x() BEGIN END"));
        // A preview whose source creates a different procedure, x, must not return code 200.
        assertNotEquals(200, preview.get("code"));

        // 分区
        List<Map<String, Object>> partitions = data(get("/api/mysql/partitions?dataSourceId=" + ds + "&databaseName=" + db + "&tableName=sqlmeta_part"));
        // Partition names, the RANGE method and the 2 subpartitions come back as MARIA_SETUP
        // defined them.
        assertEquals(List.of("p0", "p1"), partitions.stream().map(p -> p.get("partitionName")).toList());
        assertEquals("RANGE", partitions.get(0).get("method"));
        assertEquals(2, ((List<?>) partitions.get(1).get("subpartitions")).size());

        // DDL：导出后在空库执行可重建全部对象
        String tableDdl = md("ddl/table", ds, db, "&tableName=sqlmeta_child&includeForeignKeys=false");
        // includeForeignKeys=false drops the FOREIGN KEY clause but keeps the secondary index.
        assertTrue(tableDdl.startsWith("CREATE TABLE `sqlmeta_child`") && !tableDdl.contains("FOREIGN KEY") && tableDdl.contains("idx_sqlmeta_amount"), tableDdl);
        assertTrue(String.valueOf((Object) md("ddl/object", ds, db, "&objectKind=view&objectName=sqlmeta_view")).contains("VIEW `sqlmeta_view`"));
        // A missing object gives a comment line instead of an error; (?s) lets the match run
        // across line breaks.
        assertTrue(String.valueOf((Object) md("ddl/object", ds, db, "&objectKind=function&objectName=nope")).matches("(?s)-- (DDL not found|Failed to get DDL).*"));
        // With views and routines included, the whole script runs in a fresh sqlmeta_dst, and that
        // copy must have 3 tables, the view, the trigger and the child's foreign key.
        String script = md("ddl/database", ds, db, "&includeViews=true&includeProcedures=true");
        freshDatabase(root, "sqlmeta_dst", false);
        long dst = maria("sqlmeta_dst");
        exec(dst, "sqlmeta_dst", script);
        assertEquals(3, ((List<?>) md("tables", dst, "sqlmeta_dst", "")).size());
        assertEquals(List.of("sqlmeta_view"), md("views", dst, "sqlmeta_dst", ""));
        assertEquals(List.of("sqlmeta_trg"), md("triggers", dst, "sqlmeta_dst", ""));
        Map<String, Object> copied = md("table-detail", dst, "sqlmeta_dst", "&tableName=sqlmeta_child");
        assertEquals(1, ((List<?>) copied.get("foreignKeys")).size());

        // 数据字典
        String html = md("data-dictionary", ds, db, "&format=html");
        // The HTML dictionary must contain markup, the table name and its comment.
        assertTrue(html.contains("<") && html.contains("sqlmeta_parent") && html.contains("parents"));
        String markdown = data(post("/api/metadata/data-dictionary", Map.of("dataSourceId", ds, "databaseName", db,
                "tableNames", List.of("sqlmeta_child"), "format", "markdown")));
        // Only the requested table is documented, and the underscore in a Markdown heading is
        // escaped as "\_".
        assertTrue(markdown.contains("## sqlmeta\\_child") && !markdown.contains("## sqlmeta\\_parent"), markdown);
    }

    @Test
    void mariaDbRenameAndCacheEvict() {
        long ds = maria();
        String db = "sqlmeta_ren";
        freshDatabase(ds, db, false);
        exec(ds, db, "CREATE TABLE sqlmeta_a (id INT)");
        assertEquals(List.of("sqlmeta_a"), md("tables", ds, db, ""));
        exec(ds, db, "CREATE TABLE sqlmeta_b (id INT)");
        // 元数据缓存：新表在清缓存后才可见
        assertEquals(List.of("sqlmeta_a"), md("tables", ds, db, ""));
        data(post("/api/metadata/cache/evict?dataSourceId=" + ds, null));
        assertEquals(List.of("sqlmeta_a", "sqlmeta_b"), md("tables", ds, db, ""));
        data(post("/api/metadata/rename", Map.of("dataSourceId", ds, "databaseName", db, "objectType", "table",
                "oldName", "sqlmeta_b", "newName", "sqlmeta_c")));
        // After the rename the list shows sqlmeta_c in place of sqlmeta_b, with no evict call in
        // between.
        assertEquals(List.of("sqlmeta_a", "sqlmeta_c"), md("tables", ds, db, ""));
    }

    @Test
    void postgresBrowseDdlAndRoutines() {
        long root = postgres();
        String db = "sqlmeta_src";
        freshDatabase(root, db, true);
        long ds = postgres(db);
        exec(ds, db, PG_SETUP);

        assertTrue(((List<String>) md("databases", ds, null, "")).contains(db));
        assertTrue(((List<String>) md("schemas", ds, db, "")).contains("public"));
        assertEquals(List.of("sqlmeta_child", "sqlmeta_parent"), ((List<String>) md("tables", ds, db, "&schemaName=public")).stream().sorted().toList());
        assertEquals(List.of("sqlmeta_view"), md("views", ds, db, "&schemaName=public"));
        assertTrue(((List<String>) md("functions", ds, db, "&schemaName=public")).toString().contains("sqlmeta_fn"));
        // 连接自身库为 test 时读取另一库的 schema、表和视图
        assertTrue(((List<String>) md("schemas", root, db, "")).contains("public"));
        assertEquals(List.of("sqlmeta_child", "sqlmeta_parent"), ((List<String>) md("tables", root, db, "&schemaName=public")).stream().sorted().toList());
        assertEquals(List.of("sqlmeta_view"), md("views", root, db, ""));
        assertTrue(((List<String>) md("triggers", ds, db, "&schemaName=public")).contains("sqlmeta_trg"));
        // The sequences endpoint takes only a schema name, not a database name.
        assertTrue(String.valueOf((Object) data(get("/api/metadata/sequences?dataSourceId=" + ds + "&schemaName=public"))).contains("sqlmeta_seq"));
        assertFalse(((List<?>) md("extensions", ds, null, "")).isEmpty());
        assertFalse(((List<?>) md("tablespaces", ds, null, "")).isEmpty());

        Map<String, Object> parent = md("table-detail", ds, db, "&schemaName=public&tableName=sqlmeta_parent");
        assertEquals("parents", parent.get("tableComment"));
        // The single check constraint is price >= 0.
        assertEquals(1, ((List<?>) parent.get("checkConstraints")).size());

        List<Map<String, Object>> params = md("routine-parameters", ds, db, "&schemaName=public&routineName=sqlmeta_fn");
        // The RETURN row is filtered out, leaving a and b, including b, which has a default.
        assertEquals(List.of("a", "b"), params.stream().filter(p -> !"RETURN".equals(p.get("mode"))).map(p -> p.get("name")).toList());
        Map<String, Object> source = md("routine-source", ds, db, "&schemaName=public&objectKind=function&objectName=sqlmeta_fn");
        assertTrue(String.valueOf(source.get("source")).contains("RETURN a + 1"));

        String tableDdl = md("ddl/table", ds, db, "&schemaName=public&tableName=sqlmeta_parent");
        // The PostgreSQL table DDL carries both the CHECK and a separate COMMENT ON TABLE.
        assertTrue(tableDdl.contains("CHECK") && tableDdl.contains("COMMENT ON TABLE"), tableDdl);
        String script = md("ddl/database", ds, db, "&schemaName=public&includeViews=true&includeProcedures=true");
        freshDatabase(root, "sqlmeta_dst", true);
        long dst = postgres("sqlmeta_dst");
        exec(dst, "sqlmeta_dst", script);
        assertEquals(List.of("sqlmeta_child", "sqlmeta_parent"), ((List<String>) md("tables", dst, "sqlmeta_dst", "&schemaName=public")).stream().sorted().toList());
        assertEquals(List.of("sqlmeta_view"), md("views", dst, "sqlmeta_dst", "&schemaName=public"));
        exec(dst, "sqlmeta_dst", "INSERT INTO sqlmeta_parent (id, price) VALUES (1, 2);\nINSERT INTO sqlmeta_child (parent_id, tag) VALUES (1, 'ABC');");
        Map<String, Object> rows = exec(dst, "sqlmeta_dst", "SELECT id, code, tag FROM sqlmeta_child");
        // The copied trigger lowercased "ABC", and the copied sequence default supplied its start
        // value, 5.
        assertEquals("abc", ((List<Map<String, Object>>) rows.get("data")).get(0).get("tag"));
        assertEquals(5, ((Number) ((List<Map<String, Object>>) rows.get("data")).get(0).get("code")).intValue());
        Map<String, Object> copied = md("table-detail", dst, "sqlmeta_dst", "&schemaName=public&tableName=sqlmeta_child");
        assertFalse(((List<?>) copied.get("foreignKeys")).isEmpty());

        // 非 MySQL 类型拒绝分区查询
        assertNotEquals(200, get("/api/mysql/partitions?dataSourceId=" + ds + "&databaseName=" + db + "&tableName=sqlmeta_parent").get("code"));
    }

    @Test
    void sqliteFileDatabaseAndDdl() throws Exception {
        long pg = postgres();
        String name = "sqlmeta_file_" + System.nanoTime();
        // The file name carries nanoTime, so runs never share a file; the finally block deletes
        // both SQLite files even if a check fails.
        Path file = Path.of(System.getProperty("user.home"), ".magic-sql-ai", "files", name + ".db");
        try {
            // SQLite 类型的数据源新建文件库并自动添加连接
            long seed = create(Map.of("name", "sqlmeta-sqlite-seed-" + System.nanoTime(), "dbType", "SQLITE",
                    "databaseName", file.getParent().resolve("seed-" + name + ".db").toString()));
            // Creating a database through a SQLite source writes a new file and returns a
            // newDataSource, whose id is used below.
            Map<String, Object> created = data(post("/api/metadata/databases", Map.of("dataSourceId", seed, "databaseName", name)));
            assertTrue(Files.exists(file));
            long ds = ((Number) ((Map<String, Object>) created.get("newDataSource")).get("id")).longValue();
            exec(ds, null, "CREATE TABLE sqlmeta_s (id INTEGER PRIMARY KEY, v TEXT NOT NULL);\nCREATE INDEX idx_sqlmeta_s ON sqlmeta_s (v);");
            String ddl = md("ddl/table", ds, null, "&tableName=sqlmeta_s");
            assertTrue(ddl.startsWith("CREATE TABLE sqlmeta_s") && ddl.contains("CREATE INDEX idx_sqlmeta_s"), ddl);
            assertEquals(List.of("sqlmeta_s"), md("tables", ds, null, ""));
            // The new SQLite source must have its own id, distinct from the PostgreSQL source
            // saved earlier.
            assertNotEquals(pg, ds);

            // DuckDB 走自身的表/DDL 路径
            Path duck = Path.of("target", "sqlmeta-" + name + ".duckdb").toAbsolutePath();
            long duckDs = create(Map.of("name", "sqlmeta-duck-" + name, "dbType", "DUCKDB", "databaseName", duck.toString()));
            exec(duckDs, null, "CREATE TABLE sqlmeta_d (id INTEGER PRIMARY KEY, v VARCHAR);\nCREATE VIEW sqlmeta_dv AS SELECT id FROM sqlmeta_d;");
            assertEquals(List.of("sqlmeta_d"), md("tables", duckDs, null, ""));
            assertTrue(String.valueOf((Object) md("ddl/table", duckDs, null, "&tableName=sqlmeta_d")).startsWith("CREATE TABLE sqlmeta_d"));
            // The view DDL from DuckDB is checked only for CREATE VIEW.
            assertTrue(String.valueOf((Object) md("ddl/object", duckDs, null, "&objectKind=view&objectName=sqlmeta_dv")).contains("CREATE VIEW"));
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(file.getParent().resolve("seed-" + name + ".db"));
        }
    }

    @Test
    void monitoringMariaDbAndPostgres() throws Exception {
        long maria = maria();
        Map<String, Object> status = data(get("/api/monitoring/status?dataSourceId=" + maria));
        assertTrue(String.valueOf(status.get("version")).contains("MariaDB"));
        assertTrue(((Number) status.get("uptime")).longValue() > 0);
        Map<String, String> vars = data(get("/api/monitoring/variables?dataSourceId=" + maria + "&like=max_connections"));
        assertTrue(vars.containsKey("max_connections"));
        // The slow-query calls only need to succeed; their content is not checked.
        data(get("/api/monitoring/slow-queries?dataSourceId=" + maria));
        // A separate JDBC connection, opened outside the application, must appear in the process
        // list under its own CONNECTION_ID. After the kill, any further query on it throws
        // SQLException.
        try (Connection victim = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
             Statement st = victim.createStatement(); ResultSet rs = st.executeQuery("SELECT CONNECTION_ID()")) {
            rs.next();
            String id = rs.getString(1);
            List<Map<String, Object>> processes = data(get("/api/monitoring/process-list?dataSourceId=" + maria));
            assertTrue(processes.stream().anyMatch(p -> id.equals(p.get("id"))));
            assertEquals(true, data(post("/api/monitoring/kill-process?dataSourceId=" + maria + "&processId=" + id, null)));
            assertThrows(java.sql.SQLException.class, () -> st.executeQuery("SELECT 1"));
        }

        long pg = postgres();
        assertTrue(String.valueOf(((Map<String, Object>) data(get("/api/monitoring/status?dataSourceId=" + pg))).get("version")).contains("PostgreSQL"));
        assertEquals("on", ((Map<String, String>) data(get("/api/monitoring/variables?dataSourceId=" + pg + "&like=fsync"))).get("fsync"));
        data(get("/api/monitoring/slow-queries?dataSourceId=" + pg));
        // The same check for PostgreSQL uses pg_backend_pid, and here only the kill result is
        // asserted.
        try (Connection victim = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
             Statement st = victim.createStatement(); ResultSet rs = st.executeQuery("SELECT pg_backend_pid()")) {
            rs.next();
            String pid = rs.getString(1);
            assertTrue(((List<Map<String, Object>>) data(get("/api/monitoring/process-list?dataSourceId=" + pg))).stream().anyMatch(p -> pid.equals(p.get("id"))));
            assertEquals(true, data(post("/api/monitoring/kill-process?dataSourceId=" + pg + "&processId=" + pid, null)));
        }

        long sqlite = create(Map.of("name", "sqlmeta-mon-sqlite-" + System.nanoTime(), "dbType", "SQLITE", "databaseName", "target/sqlmeta-mon.db"));
        // Monitoring is refused for a SQLite source, so the status call returns a code other than
        // 200.
        assertNotEquals(200, get("/api/monitoring/status?dataSourceId=" + sqlite).get("code"));
    }
}
