/*
 * Shared helpers for the compare tests: they register data sources through the REST API and set up
 * or read tables over JDBC on local MariaDB and PostgreSQL servers. maria and postgres each save a
 * new connection, while exec, query and connect reach the databases directly, bypassing the API.
 * sides builds the source and target fields shared by the request bodies.
 */
package com.elravik.compare;

import com.elravik.ApiTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Saved connections and table setup on the machine's MariaDB (db test, cmp_tgt) and PostgreSQL (db test, schemas cmp_src / cmp_tgt). */
abstract class CompareTestSupport extends ApiTestBase {

    static final String MARIA_URL = "jdbc:mariadb://127.0.0.1:3306/";
    static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/test";

    long maria() {
        return create("MARIADB", 3306, "root");
    }

    long postgres() {
        return create("POSTGRESQL", 5432, "postgres");
    }

    private long create(String dbType, int port, String user) {
        // System.nanoTime gives repeated saves different names; every saved source points at
        // database test.
        Map<String, Object> dto = new HashMap<>(Map.of("name", "cmp-" + dbType + "-" + System.nanoTime(), "dbType", dbType,
                "host", "127.0.0.1", "port", port, "databaseName", "test", "username", user));
        // Unwraps the saved record and returns its id as a long, whatever numeric type JSON
        // parsing produced.
        return ((Number) ((Map<?, ?>) data(post("/api/datasource", dto))).get("id")).longValue();
    }

    /** Runs statements on MariaDB (database given) or PostgreSQL (db == null). */
    static void exec(String db, String... sqls) throws Exception {
        try (Connection c = connect(db); Statement st = c.createStatement()) {
            // Statements run in order on one connection; the first one that throws stops the rest.
            for (String sql : sqls) st.execute(sql);
        }
    }

    static List<List<Object>> query(String db, String sql) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection c = connect(db); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                // JDBC columns are 1-based; each row becomes a list of getObject values, so the
                // tests compare driver types such as Integer or BigDecimal.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getObject(i));
                rows.add(row);
            }
        }
        return rows;
    }

    private static Connection connect(String db) throws Exception {
        // A null db selects PostgreSQL database test; otherwise the name is appended to the
        // MariaDB URL.
        return db == null ? DriverManager.getConnection(PG_URL, "postgres", "")
                : DriverManager.getConnection(MARIA_URL + db, "root", "");
    }

    static Map<String, Object> sides(long srcDs, String srcDb, String srcSchema, long tgtDs, String tgtDb, String tgtSchema) {
        // A HashMap is used because database and schema are often null, which Map.of would reject.
        Map<String, Object> body = new HashMap<>();
        body.put("sourceDataSourceId", srcDs);
        body.put("sourceDatabaseName", srcDb);
        body.put("sourceSchemaName", srcSchema);
        body.put("targetDataSourceId", tgtDs);
        body.put("targetDatabaseName", tgtDb);
        body.put("targetSchemaName", tgtSchema);
        return body;
    }
}
