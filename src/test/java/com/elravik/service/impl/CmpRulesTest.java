/*
 * Pins the static rules inside DataCompareServiceImpl and SyncServiceImpl by calling them directly
 * with hand-built rows, columns and tables; no database is involved. row builds insertion-ordered
 * maps that serve both as compared rows and as script values, so column order in the generated SQL
 * follows argument order. diff wraps diffRows with a fixed compare list of id and v and returns
 * only the summary counts, while selected and col build the DTOs read by buildScript and the DDL
 * builders. Every expectation is an exact string, so any change in quoting, escaping or dialect
 * mapping shows up as a text difference.
 */
package com.elravik.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.elravik.dto.DataCompareScriptDTO;
import com.elravik.vo.DataCompareResultVO;
import com.elravik.vo.TableVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rules under data compare and structure sync: row diff, value normalisation, repair scripts and DDL per dialect. */
class CmpRulesTest {

    /**
     * A LinkedHashMap keeps insertion order, and buildScript lists columns in that order: id,
     * name, ok, n.
     */
    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * diffRows fills the result in place, and only its summary is returned; the compared columns
     * are always id and v.
     */
    static DataCompareResultVO.RowDiffSummary diff(List<Map<String, Object>> src, List<Map<String, Object>> tgt, List<String> keys) {
        DataCompareResultVO result = new DataCompareResultVO();
        DataCompareServiceImpl.diffRows(result, src, tgt, keys, List.of("id", "v"));
        return result.getSummary();
    }

    @Test
    void rowDiffByKeyAndWithoutKey() {
        DataCompareResultVO.RowDiffSummary byKey = diff(
                List.of(row("id", 1, "v", "a"), row("id", 2, "v", "b"), row("id", 3, "v", "c")),
                new ArrayList<>(List.of(row("id", 1, "v", "a"), row("id", 2, "v", "B"), row("id", 4, "v", "d"))), List.of("id"));
        // Keyed on id: id 1 is equal (unchanged), id 2 has b against B (modified), id 3 exists
        // only in the source (added), and id 4 exists only in the target (deleted). That gives 1,
        // 1, 1, 1.
        assertEquals(List.of(1, 1, 1, 1), List.of(byKey.getAddedRows(), byKey.getDeletedRows(), byKey.getModifiedRows(), byKey.getUnchangedRows()));

        // 无主键：全字段为键，重复行逐一配对，不会出现 MODIFIED
        DataCompareResultVO.RowDiffSummary allColumns = diff(
                List.of(row("id", 1, "v", "a"), row("id", 1, "v", "a"), row("id", 2, "v", "b")),
                List.of(row("id", 1, "v", "a"), row("id", 2, "v", "B")), List.of("id", "v"));
        // With both columns as the key, the two source copies of (1,a) pair with the one target
        // (1,a): 1 unchanged and 1 added. (2,b) is added and (2,B) is deleted, giving 2, 1, 0, 1.
        assertEquals(List.of(2, 1, 0, 1), List.of(allColumns.getAddedRows(), allColumns.getDeletedRows(),
                allColumns.getModifiedRows(), allColumns.getUnchangedRows()));
    }

    @Test
    void valuesNormaliseAcrossTypes() throws Exception {
        // Scale is ignored, so 1.50 equals 1.5 and 10 equals 10.000, and true equals 1. Text "5"
        // still differs from the number 5, and null differs from the text "NULL".
        assertEquals(DataCompareServiceImpl.canonical(new BigDecimal("1.50")), DataCompareServiceImpl.canonical(1.5d));
        assertEquals(DataCompareServiceImpl.canonical(10L), DataCompareServiceImpl.canonical(new BigDecimal("10.000")));
        assertEquals(DataCompareServiceImpl.canonical(true), DataCompareServiceImpl.canonical(1));
        assertNotEquals(DataCompareServiceImpl.canonical("5"), DataCompareServiceImpl.canonical(5));
        assertNotEquals(DataCompareServiceImpl.canonical(null), DataCompareServiceImpl.canonical("NULL"));
        LocalDateTime t = LocalDateTime.of(2024, 1, 2, 3, 4, 5, 120_000_000);
        // A Timestamp and a LocalDateTime render the same way. A 120 ms fraction prints as ".12"
        // with its trailing zero dropped, and zero nanoseconds drop the fraction entirely.
        assertEquals("2024-01-02 03:04:05.12", DataCompareServiceImpl.displayValue(Timestamp.valueOf(t)));
        assertEquals("2024-01-02 03:04:05.12", DataCompareServiceImpl.displayValue(t));
        assertEquals("2024-01-02 03:04:05", DataCompareServiceImpl.displayValue(t.withNano(0)));
    }

    static DataCompareScriptDTO.SelectedDiff selected(String type, Map<String, Object> pk, Map<String, Object> values) {
        DataCompareScriptDTO.SelectedDiff d = new DataCompareScriptDTO.SelectedDiff();
        d.setDiffType(type);
        d.setPkValues(pk);
        d.setSourceValues(values);
        return d;
    }

    @Test
    void repairScriptsInTargetDialect() {
        // The name holds a quote and a backslash, and the row also has a boolean and a null, so
        // each dialect's escaping is exercised.
        Map<String, Object> values = row("id", 1, "name", "a'b\\c", "ok", true, "n", null);
        // ADDED becomes an INSERT. The MariaDB form doubles both the quote and the backslash and
        // writes true as 1; the table name is used exactly as passed.
        assertEquals("INSERT INTO `t` (`id`, `name`, `ok`, `n`) VALUES (1, 'a''b\\\\c', 1, NULL);",
                DataCompareServiceImpl.buildScript(selected("ADDED", row("id", 1), values), "`t`", "MARIADB"));
        // MODIFIED becomes an UPDATE of the non-key columns, with the key in WHERE. PostgreSQL
        // keeps the backslash single and writes TRUE.
        assertEquals("UPDATE \"s\".\"t\" SET \"name\" = 'a''b\\c', \"ok\" = TRUE, \"n\" = NULL WHERE \"id\" = 1;",
                DataCompareServiceImpl.buildScript(selected("MODIFIED", row("id", 1), values), "\"s\".\"t\"", "POSTGRESQL"));
        // DELETED uses only the key map, joined with AND in map order; a null key value becomes IS
        // NULL instead of = NULL.
        assertEquals("DELETE FROM \"T\" WHERE \"A\" = 'x' AND \"B\" IS NULL;",
                DataCompareServiceImpl.buildScript(selected("DELETED", row("A", "x", "B", null), null), "\"T\"", "ORACLE"));
        // An empty key map yields null, so no DELETE without a WHERE is produced.
        assertEquals(null, DataCompareServiceImpl.buildScript(selected("DELETED", Map.of(), null), "t", "MYSQL"));
    }

    /**
     * Each column starts as neither primary key nor auto-increment; tests switch these on where
     * needed.
     */
    static TableVO.ColumnVO col(String name, String type, Integer size, boolean nullable, String def) {
        TableVO.ColumnVO c = new TableVO.ColumnVO();
        c.setColumnName(name);
        c.setDataType(type);
        c.setColumnSize(size);
        c.setNullable(nullable);
        c.setDefaultValue(def);
        c.setPrimaryKey(false);
        c.setAutoIncrement(false);
        return c;
    }

    @Test
    void createTableAndIndexPerDialect() {
        TableVO t = new TableVO();
        t.setTableName("t");
        t.setTableComment("表");
        TableVO.ColumnVO id = col("id", "INT", 10, false, null);
        id.setPrimaryKey(true);
        id.setAutoIncrement(true);
        TableVO.ColumnVO name = col("name", "VARCHAR", 30, false, "'n'");
        // The quote in the column comment checks that comments are escaped in the DDL.
        name.setColumnComment("it's");
        t.setColumns(List.of(id, name));
        TableVO.IndexVO idx = new TableVO.IndexVO();
        idx.setIndexName("idx_name");
        idx.setUnique(true);
        idx.setColumnNames(List.of("name"));
        t.setIndices(List.of(idx));

        // The target is MySQL, so comments go inline (COMMENT 'it''s' and COMMENT='表'), and the
        // unique index is a separate statement after CREATE TABLE.
        assertEquals(List.of("CREATE TABLE `t` (\n  `id` INT NOT NULL AUTO_INCREMENT,\n  `name` VARCHAR(30) NOT NULL DEFAULT 'n' COMMENT 'it''s',\n"
                        + "  PRIMARY KEY (`id`)\n) COMMENT='表';", "CREATE UNIQUE INDEX `idx_name` ON `t` (`name`);"),
                SyncServiceImpl.createTableSql(t, null, "MARIADB", "MYSQL"));
        // For PostgreSQL, the auto-increment INT becomes SERIAL, both comments move into separate
        // COMMENT ON statements, and schema s qualifies every table reference.
        assertEquals(List.of("CREATE TABLE \"s\".\"t\" (\n  \"id\" SERIAL NOT NULL,\n  \"name\" VARCHAR(30) NOT NULL DEFAULT 'n',\n"
                        + "  PRIMARY KEY (\"id\")\n);", "COMMENT ON TABLE \"s\".\"t\" IS '表';",
                        "COMMENT ON COLUMN \"s\".\"t\".\"name\" IS 'it''s';", "CREATE UNIQUE INDEX \"idx_name\" ON \"s\".\"t\" (\"name\");"),
                SyncServiceImpl.createTableSql(t, "s", "MARIADB", "POSTGRESQL"));
        // MySQL and SQL Server name the table in DROP INDEX; PostgreSQL instead qualifies the
        // index with the schema.
        assertEquals("DROP INDEX `i` ON `t`;", SyncServiceImpl.dropIndexSql("i", "t", null, "MYSQL"));
        assertEquals("DROP INDEX \"s\".\"i\";", SyncServiceImpl.dropIndexSql("i", "t", "s", "POSTGRESQL"));
        assertEquals("DROP INDEX [i] ON [t];", SyncServiceImpl.dropIndexSql("i", "t", null, "SQLSERVER"));
    }

    @Test
    void alterColumnPerDialect() {
        TableVO.ColumnVO src = col("name", "VARCHAR", 30, false, "'n'");
        // The target differs in size (20 against 30), nullability and default, so every modify
        // call has something to change.
        TableVO.ColumnVO tgt = col("name", "varchar", 20, true, null);
        // The table name is passed through unquoted. Oracle maps to VARCHAR2 and puts DEFAULT
        // before NOT NULL; SQL Server uses NVARCHAR and omits the COLUMN keyword.
        assertEquals("ALTER TABLE t ADD COLUMN `name` VARCHAR(30) NOT NULL DEFAULT 'n';", SyncServiceImpl.addColumnSql("t", src, "MYSQL", "MYSQL"));
        assertEquals("ALTER TABLE T ADD (\"name\" VARCHAR2(30) DEFAULT 'n' NOT NULL);", SyncServiceImpl.addColumnSql("T", src, "MYSQL", "ORACLE"));
        assertEquals("ALTER TABLE t ADD [name] NVARCHAR(30) NOT NULL DEFAULT 'n';", SyncServiceImpl.addColumnSql("t", src, "MYSQL", "SQLSERVER"));

        assertEquals(List.of("ALTER TABLE t MODIFY COLUMN `name` VARCHAR(30) NOT NULL DEFAULT 'n';"),
                SyncServiceImpl.modifyColumnSql("t", src, tgt, "MYSQL", "MYSQL"));
        // PostgreSQL needs one statement each for the type (with a USING cast), the nullability
        // and the default.
        assertEquals(List.of("ALTER TABLE t ALTER COLUMN \"name\" TYPE VARCHAR(30) USING \"name\"::VARCHAR(30);",
                        "ALTER TABLE t ALTER COLUMN \"name\" SET NOT NULL;", "ALTER TABLE t ALTER COLUMN \"name\" SET DEFAULT 'n';"),
                SyncServiceImpl.modifyColumnSql("t", src, tgt, "MARIADB", "POSTGRESQL"));
        assertEquals(List.of("ALTER TABLE T MODIFY (\"name\" VARCHAR2(30) DEFAULT 'n' NOT NULL);"),
                SyncServiceImpl.modifyColumnSql("T", src, tgt, "MYSQL", "ORACLE"));
        // The SQL Server statement carries type and nullability but no default.
        assertEquals(List.of("ALTER TABLE t ALTER COLUMN [name] NVARCHAR(30) NOT NULL;"),
                SyncServiceImpl.modifyColumnSql("t", src, tgt, "MYSQL", "SQLSERVER"));
        // For SQLite no statement is produced.
        assertEquals(List.of(), SyncServiceImpl.modifyColumnSql("t", src, tgt, "MYSQL", "SQLITE"));
    }

    @Test
    void columnsCompareAcrossTypesAndDefaultsConvert() {
        // int4 matches INT, and a literal NULL default counts as no default.
        assertEquals(true, SyncServiceImpl.sameColumn(col("a", "INT", 10, true, "NULL"), col("a", "int4", 10, true, null), "MARIADB", "POSTGRESQL"));
        // The PostgreSQL cast suffix ::character varying is ignored when defaults are compared.
        assertEquals(true, SyncServiceImpl.sameColumn(col("a", "VARCHAR", 9, true, "'x'"), col("a", "varchar", 9, true, "'x'::character varying"),
                "MARIADB", "POSTGRESQL"));
        assertEquals(false, SyncServiceImpl.sameColumn(col("a", "VARCHAR", 9, true, null), col("a", "varchar", 8, true, null), "MARIADB", "POSTGRESQL"));
        // A size change (9 against 8) or a type change (INT against BIGINT) counts as a
        // difference.
        assertEquals(false, SyncServiceImpl.sameColumn(col("a", "INT", 10, true, null), col("a", "BIGINT", 19, true, null), "MYSQL", "MYSQL"));
        // 同步后目标的等价写法不算差异：timestamptz → DATETIME(6)、now() / current_timestamp(6)、0 / 0.00、true / 1
        assertEquals(true, SyncServiceImpl.sameColumn(col("a", "timestamptz", 35, true, "now()"),
                col("a", "DATETIME", 26, true, "current_timestamp(6)"), "POSTGRESQL", "MARIADB"));
        assertEquals(true, SyncServiceImpl.sameColumn(col("a", "numeric", 10, true, "0"), col("a", "DECIMAL", 10, true, "0.00"), "POSTGRESQL", "MARIADB"));
        assertEquals(true, SyncServiceImpl.sameColumn(col("a", "bool", 1, true, "true"), col("a", "BOOLEAN", 1, true, "1"), "POSTGRESQL", "MARIADB"));
        // The second argument is the column type; it is null except in the last case, where
        // BOOLEAN turns default 1 into TRUE for PostgreSQL.
        assertEquals("1", SyncServiceImpl.defaultSql("true", null, "POSTGRESQL", "MARIADB"));
        assertEquals("'abc'", SyncServiceImpl.defaultSql("'abc'::character varying", null, "POSTGRESQL", "MYSQL"));
        assertEquals("current_timestamp", SyncServiceImpl.defaultSql("current_timestamp()", null, "MARIADB", "POSTGRESQL"));
        assertEquals("'5'", SyncServiceImpl.defaultSql("'5'", null, "MARIADB", "MYSQL"));
        // A nextval sequence default converts to null for MySQL, so no default is emitted.
        assertEquals(null, SyncServiceImpl.defaultSql("nextval('s'::regclass)", null, "POSTGRESQL", "MYSQL"));
        assertEquals("TRUE", SyncServiceImpl.defaultSql("1", "BOOLEAN", "MARIADB", "POSTGRESQL"));
    }
}
