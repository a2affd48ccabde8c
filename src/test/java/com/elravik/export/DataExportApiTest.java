/*
 * Checks export tasks that write exp_export_items as CSV, JSONL, INSERT SQL and split, zipped
 * XLSX. It also covers SQL-source exports with row estimates, task listing and deletion, schema
 * selection, and refusal of write statements. tables creates the same three rows in the test
 * database on both MariaDB and PostgreSQL before any test runs. request builds a mutable
 * table-source body that tests adjust. export posts it, waits for SUCCESS, requires three exported
 * rows and returns the downloaded bytes.
 */
package com.elravik.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Export of queries and tables to files (POST /api/data-export/...), against MariaDB and PostgreSQL. */
class DataExportApiTest extends ExportApiTestSupport {

    /**
     * Row 2 holds a comma, double quotes and a null price. Row 3 holds a newline and a 14-digit
     * integer part, which fills DECIMAL(16,2) exactly.
     */
    static final String ROWS = "(1, 'plain', 1.50),\n(2, 'a,b \"q\"', NULL),\n(3, 'line\nbreak', 12345678901234.25)";

    @BeforeAll
    static void tables() throws Exception {
        for (boolean pg : new boolean[]{false, true}) {
            exec(pg, "test", "DROP TABLE IF EXISTS exp_export_items;\n"
                    + "CREATE TABLE exp_export_items (id INT PRIMARY KEY, name VARCHAR(50), price DECIMAL(16,2));\n"
                    + "INSERT INTO exp_export_items VALUES " + ROWS.replace(";", ""));
        }
    }

    Map<String, Object> request(long ds, String format) {
        // A HashMap, so tests can add or remove keys such as compressed, splitRows or schemaName.
        Map<String, Object> body = new HashMap<>();
        body.put("dataSourceId", ds);
        body.put("databaseName", "test");
        body.put("sourceType", "TABLE");
        body.put("tableName", "exp_export_items");
        body.put("format", format);
        body.put("fileName", "items");
        return body;
    }

    /** Creates the task, waits for SUCCESS and returns the downloaded bytes. */
    byte[] export(Map<String, Object> body) throws Exception {
        Map<String, Object> task = data(post("/api/data-export/tasks", body));
        String id = (String) task.get("taskId");
        // Waits until the task reports SUCCESS or FAILED; the next line then requires SUCCESS.
        Map<String, Object> done = await(() -> data(get("/api/data-export/tasks/" + id)), "SUCCESS", "FAILED");
        assertEquals("SUCCESS", done.get("status"), () -> "task " + done);
        // Three rows are required, so every body passed here must select exactly three rows.
        assertEquals(3, ((Number) done.get("exportedRows")).intValue());
        return rest.getForObject("/api/data-export/download/" + id, byte[].class);
    }

    @Test
    void exportsTableAsCsvJsonlSqlAndXlsxFromMariaDb() throws Exception {
        long ds = maria("test");
        String csv = new String(export(request(ds, "CSV")), StandardCharsets.UTF_8);
        // CSV quotes fields containing a comma, a quote or a newline, doubles inner quotes, writes
        // null as empty and ends lines with LF.
        assertEquals("id,name,price\n1,plain,1.50\n2,\"a,b \"\"q\"\"\",\n3,\"line\nbreak\",12345678901234.25\n", csv);

        String jsonl = new String(export(request(ds, "JSONL")), StandardCharsets.UTF_8);
        // id stays a JSON number while price is a string, keeping the scale as "1.50".
        assertEquals("{\"id\":1,\"name\":\"plain\",\"price\":\"1.50\"}", jsonl.lines().findFirst().orElseThrow());
        assertTrue(jsonl.contains("{\"id\":2,\"name\":\"a,b \\\"q\\\"\",\"price\":null}"), jsonl);

        String sql = new String(export(request(ds, "INSERT_SQL")), StandardCharsets.UTF_8);
        assertEquals("INSERT INTO `exp_export_items` (`id`, `name`, `price`) VALUES (1, 'plain', 1.50);",
                sql.lines().findFirst().orElseThrow());

        Map<String, Object> zipped = request(ds, "XLSX");
        zipped.put("compressed", true);
        // splitRows 2 over 3 rows yields two files: items_1 with rows 1 and 2, items_2 with row 3.
        zipped.put("splitRows", 2);
        List<List<String>> sheetRows = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export(zipped)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.add(e.getName());
                // Each zip entry is read whole and opened as a workbook, and the rows of its
                // "Result" sheet are appended in order.
                try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(zip.readAllBytes()))) {
                    Sheet sheet = wb.getSheet("Result");
                    sheet.forEach(r -> {
                        List<String> cells = new ArrayList<>();
                        r.forEach(c -> cells.add(c.toString()));
                        sheetRows.add(cells);
                    });
                }
            }
        }
        // Entry names combine the fileName "items" with the part number.
        assertEquals(List.of("items_1.xlsx", "items_2.xlsx"), entries);
        // header in each part, BigDecimal as text
        assertEquals(List.of("id", "name", "price"), sheetRows.get(0));
        // Collected rows are header, row 1, row 2, header, row 3. The id cell is numeric, so
        // toString gives "1.0", while price stays the text "1.50".
        assertEquals(List.of("1.0", "plain", "1.50"), sheetRows.get(1));
        assertEquals(List.of("id", "name", "price"), sheetRows.get(3));
        assertEquals("12345678901234.25", sheetRows.get(4).get(2));
    }

    @Test
    void exportsQueryFromPostgresAndManagesTasks() throws Exception {
        long ds = postgres("test");
        Map<String, Object> body = new HashMap<>();
        body.put("dataSourceId", ds);
        body.put("databaseName", "test");
        body.put("sql", "SELECT id, name FROM exp_export_items WHERE id <= 2 ORDER BY id");
        body.put("format", "CSV");
        body.put("fileName", "q");

        Map<String, Object> estimate = data(post("/api/data-export/estimate", body));
        // The estimate counts the two rows the query selects and recommends the STANDARD channel.
        assertEquals(2, ((Number) estimate.get("estimatedRows")).intValue());
        assertEquals("STANDARD", estimate.get("channelRecommendation"));

        Map<String, Object> task = data(post("/api/data-export/tasks", body));
        String id = (String) task.get("taskId");
        await(() -> data(get("/api/data-export/tasks/" + id)), "SUCCESS", "FAILED");
        assertEquals("id,name\n1,plain\n2,\"a,b \"\"q\"\"\"\n",
                rest.getForObject("/api/data-export/download/" + id, String.class));

        Map<String, Object> page = data(get("/api/data-export/tasks?dataSourceId=" + ds));
        // The page for this data source holds just this one task.
        assertEquals(1, ((Number) page.get("total")).intValue());
        data(delete("/api/data-export/tasks/" + id));
        assertEquals(404, get("/api/data-export/tasks/" + id).get("code"));
        // Deleting the task also removes its file: the download answers 404.
        assertEquals(404, rest.getForEntity("/api/data-export/download/" + id, String.class).getStatusCode().value());

        // text with CR LF or two line breaks is quoted; an array column is written as its elements
        body.put("sql", "SELECT 'a' || chr(13) || chr(10) || 'b' AS t, 'c' || chr(10) || chr(10) || 'd' AS u, ARRAY[1, 2] AS a");
        String lines = (String) ((Map<String, Object>) data(post("/api/data-export/tasks", body))).get("taskId");
        await(() -> data(get("/api/data-export/tasks/" + lines)), "SUCCESS", "FAILED");
        assertEquals("t,u,a\n\"a\r\nb\",\"c\n\nd\",\"{1,2}\"\n", rest.getForObject("/api/data-export/download/" + lines, String.class));
    }

    @Test
    void schemaOfAnExportStaysOffThePool() throws Exception {
        // exp_other holds a same-named table with ids 7, 8 and 9 to tell the two schemas apart.
        exec(true, "test", "DROP SCHEMA IF EXISTS exp_other CASCADE;\nCREATE SCHEMA exp_other;\n"
                + "CREATE TABLE exp_other.exp_export_items (id INT);\nINSERT INTO exp_other.exp_export_items VALUES (7), (8), (9)");
        long ds = postgres("test");
        Map<String, Object> body = request(ds, "CSV");
        body.put("sourceType", "SQL");
        body.put("sql", "SELECT id FROM exp_export_items ORDER BY id");
        body.put("schemaName", "exp_other");
        // With schemaName the unqualified table resolves in exp_other.
        assertEquals("id\n7\n8\n9\n", new String(export(body), StandardCharsets.UTF_8));
        body.remove("schemaName");
        // Without it the default schema gives 1, 2 and 3 again, showing the schema setting did not
        // remain on the pooled connection.
        assertEquals("id\n1\n2\n3\n", new String(export(body), StandardCharsets.UTF_8));
    }

    @Test
    void refusesStatementsThatAreNotReadOnly() {
        long ds = maria("test");
        Map<String, Object> body = new HashMap<>();
        body.put("dataSourceId", ds);
        body.put("sql", "DELETE FROM exp_export_items");
        Map<String, Object> result = post("/api/data-export/tasks", body);
        // A DELETE is refused when the task is created, and the exact message text is checked.
        assertNotEquals(200, result.get("code"));
        assertEquals("全量导出只允许只读查询 SQL", result.get("message"));
    }
}
