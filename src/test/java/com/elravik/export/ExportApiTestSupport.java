/*
 * Gives the export and import tests two ways into the local MariaDB and PostgreSQL servers. One is
 * registering a data source through the application's REST API; the other is plain JDBC for
 * preparing tables and reading back results. A typical test resets a table with exec, registers a
 * source with maria or postgres, starts work over HTTP, waits for it with await, then compares
 * rows.
 */
package com.elravik.export;

import static org.junit.jupiter.api.Assertions.fail;

import com.elravik.ApiTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Helpers of the data-tools tests: data sources on the machine's MariaDB/PostgreSQL and plain JDBC for setup/checks. */
abstract class ExportApiTestSupport extends ApiTestBase {

    static final String MARIA_URL = "jdbc:mariadb://127.0.0.1:3306/";
    static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/";

    long maria(String db) {
        return dataSource("MARIADB", 3306, db, "root");
    }

    long postgres(String db) {
        return dataSource("POSTGRESQL", 5432, db, "postgres");
    }

    /**
     * Posts the DTO and returns the id from the unwrapped response. The name gets System.nanoTime
     * appended, for example "exp-MARIADB-123456789", so several sources registered in one run get
     * distinct names.
     */
    private long dataSource(String type, int port, String db, String user) {
        Map<String, Object> dto = new HashMap<>();
        dto.put("name", "exp-" + type + "-" + System.nanoTime());
        dto.put("dbType", type);
        dto.put("host", "127.0.0.1");
        dto.put("port", port);
        dto.put("databaseName", db);
        dto.put("username", user);
        Map<String, Object> created = data(post("/api/datasource", dto));
        return ((Number) created.get("id")).longValue();
    }

    /**
     * Opens a new connection with an empty password: user postgres for PostgreSQL, root for
     * MariaDB. The caller must close it.
     */
    static Connection jdbc(boolean pg, String db) throws Exception {
        return pg ? DriverManager.getConnection(PG_URL + db, "postgres", "")
                : DriverManager.getConnection(MARIA_URL + db, "root", "");
    }

    /** Runs statements (separated by ";\n") on the database. */
    static void exec(boolean pg, String db, String script) throws Exception {
        try (Connection c = jdbc(pg, db); Statement st = c.createStatement()) {
            // Splitting only on a semicolon followed by a newline keeps semicolons inside a line
            // as part of their statement. Blank pieces, such as the one after a trailing ";\n",
            // are skipped.
            for (String sql : script.split(";\n")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
    }

    /** Rows of a query as lists of strings. */
    static List<List<String>> rows(boolean pg, String db, String sql) throws Exception {
        List<List<String>> out = new ArrayList<>();
        try (Connection c = jdbc(pg, db); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= n; i++) {
                    // JDBC columns are 1-based, and SQL NULL arrives here as a Java null entry in
                    // the row.
                    row.add(rs.getString(i));
                }
                out.add(row);
            }
        }
        return out;
    }

    /** Drops and creates an empty database. */
    static void recreateDatabase(boolean pg, String db) throws Exception {
        if (pg) {
            // Connects to the postgres maintenance database because the target cannot be dropped
            // from a session on itself. WITH (FORCE) ends other sessions so the drop is not
            // blocked.
            exec(true, "postgres", "DROP DATABASE IF EXISTS " + db + " WITH (FORCE);\nCREATE DATABASE " + db);
        } else {
            // On MariaDB the statements run through the test database, which must already exist.
            exec(false, "test", "DROP DATABASE IF EXISTS " + db + ";\nCREATE DATABASE " + db);
        }
    }

    /** Polls until the supplier gives a map whose status is one of the terminal values. */
    static Map<String, Object> await(Supplier<Map<String, Object>> task, String... terminal) throws Exception {
        // 300 polls 100 ms apart allow about 30 seconds. A task that is terminal on the third poll
        // returns after about 200 ms.
        for (int i = 0; i < 300; i++) {
            Map<String, Object> t = task.get();
            for (String s : terminal) {
                if (s.equals(t.get("status"))) {
                    return t;
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so the return below is never reached. The message calls the supplier once
        // more to show the last state seen.
        fail("task did not finish: " + task.get());
        return null;
    }
}
