/*
 * Calls DdlExportServiceImpl and RoutineSourceServiceImpl directly with null constructor
 * dependencies, so only methods that build or check text without a connection are covered. table()
 * builds one PostgreSQL-style table with a sequence-backed key, a column on a shared sequence, a
 * check constraint, a unique index and a foreign key. generatedTableDdlPerDialect renders that
 * table for two dialects, mysqlShowCreateFilter trims SHOW CREATE text, and
 * routineSourceSaveChecks covers how routine source is prepared, compared and split before saving.
 */
package com.elravik.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elravik.common.BusinessException;
import com.elravik.vo.TableVO;

import java.util.List;

import org.junit.jupiter.api.Test;

/** DDL generation per dialect and the routine-source save checks (sqlmeta). */
class SqlmetaDdlRulesTest {

    static TableVO.ColumnVO column(String name, String type, Integer size, boolean nullable, String def, boolean pk, boolean auto) {
        TableVO.ColumnVO c = new TableVO.ColumnVO();
        c.setColumnName(name);
        c.setDataType(type);
        c.setColumnSize(size);
        c.setNullable(nullable);
        c.setDefaultValue(def);
        c.setPrimaryKey(pk);
        c.setAutoIncrement(auto);
        return c;
    }

    static TableVO table() {
        TableVO t = new TableVO();
        t.setTableName("orders");
        t.setTableComment("it's orders");
        t.setColumns(List.of(
                column("id", "int4", 10, false, "nextval('orders_id_seq'::regclass)", true, true),
                column("no", "int4", 10, true, "nextval('shared_seq'::regclass)", false, true),
                column("name", "varchar", 40, false, "'x'::character varying", false, false)));
        TableVO.IndexVO pk = new TableVO.IndexVO();
        pk.setIndexName("orders_pkey");
        pk.setPrimaryKey(true);
        pk.setColumnNames(List.of("id"));
        TableVO.IndexVO idx = new TableVO.IndexVO();
        idx.setIndexName("idx_name");
        idx.setUnique(true);
        idx.setColumnNames(List.of("name"));
        t.setIndices(List.of(pk, idx));
        TableVO.CheckConstraintVO check = new TableVO.CheckConstraintVO();
        check.setConstraintName("ck_no");
        check.setCheckClause("no > 0");
        t.setCheckConstraints(List.of(check));
        TableVO.ForeignKeyVO fk = new TableVO.ForeignKeyVO();
        fk.setConstraintName("fk_a");
        fk.setColumnName("no");
        fk.setReferencedTableName("other");
        fk.setReferencedColumnName("id");
        // These are the JDBC DatabaseMetaData rule codes: 0 is importedKeyCascade and 3 is
        // importedKeyNoAction. The output therefore ends with ON DELETE CASCADE and has no ON
        // UPDATE clause.
        fk.setDeleteRule(0);
        fk.setUpdateRule(3);
        t.setForeignKeys(List.of(fk));
        return t;
    }

    @Test
    void generatedTableDdlPerDialect() {
        DdlExportServiceImpl service = new DdlExportServiceImpl(null, null, null);
        // With both trailing flags true, the script includes comments, indexes and the foreign
        // key.
        String pg = service.buildTableDdl(new DdlExportServiceImpl.Ctx(1L, "POSTGRESQL", "db", "public", null), table(), "orders", true, true);
        assertTrue(pg.startsWith("CREATE TABLE \"public\".\"orders\" (\n  \"id\" SERIAL NOT NULL,\n"), pg);
        // 引用独立序列的列保留类型与默认值
        assertTrue(pg.contains("\"no\" int4 DEFAULT nextval('shared_seq'::regclass)"), pg);
        assertTrue(pg.contains("\"name\" varchar(40) NOT NULL DEFAULT 'x'::character varying"), pg);
        assertTrue(pg.contains("CONSTRAINT \"orders_pkey\" PRIMARY KEY (\"id\")"), pg);
        assertTrue(pg.contains("CONSTRAINT \"ck_no\" CHECK (no > 0)"), pg);
        assertTrue(pg.contains("COMMENT ON TABLE \"public\".\"orders\" IS 'it''s orders';"), pg);
        assertTrue(pg.contains("CREATE UNIQUE INDEX \"idx_name\" ON \"public\".\"orders\" (\"name\");"), pg);
        // The foreign key is emitted after the table body, as an ALTER TABLE ADD CONSTRAINT
        // statement.
        assertTrue(pg.endsWith("ALTER TABLE \"public\".\"orders\" ADD CONSTRAINT \"fk_a\" FOREIGN KEY (\"no\") REFERENCES \"other\" (\"id\") ON DELETE CASCADE;"), pg);

        // With no schema given, SQL Server names fall back to [dbo]; both flags false drop
        // comments, indexes and foreign keys.
        String mssql = service.buildTableDdl(new DdlExportServiceImpl.Ctx(1L, "SQLSERVER", "db", null, null), table(), "orders", false, false);
        assertTrue(mssql.startsWith("CREATE TABLE [dbo].[orders] ("), mssql);
        assertFalse(mssql.contains("COMMENT ON") || mssql.contains("INDEX") || mssql.contains("FOREIGN KEY"), mssql);
    }

    @Test
    void mysqlShowCreateFilter() {
        String ddl = "CREATE TABLE `c` (\n  `id` int(11) NOT NULL,\n  `p` int(11) DEFAULT NULL,\n  PRIMARY KEY (`id`),\n"
                + "  KEY `fk_p` (`p`),\n  CONSTRAINT `fk_p` FOREIGN KEY (`p`) REFERENCES `parent` (`id`)\n) ENGINE=InnoDB";
        // With both flags true the statement is returned unchanged.
        assertEquals(ddl, DdlExportServiceImpl.filterMySqlTableDdl(ddl, true, true));
        // With both flags false the KEY and CONSTRAINT lines are removed, and so is the comma that
        // ended the PRIMARY KEY line.
        assertEquals("CREATE TABLE `c` (\n  `id` int(11) NOT NULL,\n  `p` int(11) DEFAULT NULL,\n  PRIMARY KEY (`id`)\n) ENGINE=InnoDB",
                DdlExportServiceImpl.filterMySqlTableDdl(ddl, false, false));
    }

    @Test
    void routineSourceSaveChecks() {
        RoutineSourceServiceImpl service = new RoutineSourceServiceImpl(null, null, null);
        String oracle = service.prepareExecutableSql("create function f return number is begin return 1; end;\n/", "ORACLE", 1L, null);
        // The trailing "/" line is removed, and the leading create becomes CREATE OR REPLACE, with
        // the rest of the text left as written.
        assertEquals("CREATE OR REPLACE function f return number is begin return 1; end;", oracle);
        // Keyword case and whitespace do not matter, but a "DDL not found" placeholder is never
        // equivalent to real source.
        assertTrue(service.sourcesEquivalent(oracle, "CREATE OR REPLACE FUNCTION  f return number is\nbegin return 1; end;", "ORACLE"));
        assertFalse(service.sourcesEquivalent(oracle, "-- DDL not found for FUNCTION: F", "ORACLE"));
        assertThrows(BusinessException.class, () -> service.prepareExecutableSql("SELECT 1", "SQLSERVER", 1L, null));
        // A bare GO line splits the text into 2 batches; GO followed by a repeat count is
        // rejected.
        assertEquals(2, service.splitSqlServerBatches("CREATE PROCEDURE p AS SELECT 1\nGO\nALTER PROCEDURE p AS SELECT 2").size());
        assertThrows(BusinessException.class, () -> service.splitSqlServerBatches("CREATE PROCEDURE p AS SELECT 1\nGO 2"));
        assertThrows(BusinessException.class, () -> service.prepareExecutableSql("CREATE PROCEDURE p() BEGIN END", "MYSQL", 1L, null));
    }
}
