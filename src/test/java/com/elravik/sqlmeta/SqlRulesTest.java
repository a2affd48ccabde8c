/*
 * Unit tests for three pieces that need no database: the script splitter, the safety guard and the
 * result-query compiler. Each test builds its objects directly and checks their output. The
 * compiler test builds its DTOs through query and rule; query fixes a base SQL ending in a
 * semicolon and allows only the columns id and name, so filters on any other column must fail.
 */
package com.elravik.sqlmeta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elravik.common.BusinessException;
import com.elravik.config.SqlSafetyConfig;
import com.elravik.dto.ResultFilterRuleDTO;
import com.elravik.dto.ResultQueryDTO;
import com.elravik.dto.ResultSortRuleDTO;
import com.elravik.service.ResultQueryCompiler;
import com.elravik.service.analyzer.DruidSqlAnalyzer;
import com.elravik.service.analyzer.SqlScriptSplitter;
import com.elravik.service.impl.SqlSafetyGuardServiceImpl;
import com.elravik.vo.SqlSafetyCheckVO;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules the SQL jobs rest on: script splitting, the safety classifier, the result-query compiler. */
class SqlRulesTest {

    @Test
    void splitterKeepsQuotesCommentsAndDollarBodies() {
        SqlScriptSplitter splitter = new SqlScriptSplitter();
        // Semicolons inside single and double quotes, a line comment and a block comment must not
        // split, leaving three statements, the last prefixed by its block comment.
        assertEquals(3, splitter.split("MYSQL", "SELECT 'a;b';\n-- note; here\nSELECT \"c;d\";\n/* x; y */ SELECT 3").size());
        // The $body$ dollar-quoted body keeps its inner semicolon, so the function definition
        // stays one statement.
        List<String> pg = splitter.split("POSTGRESQL",
                "CREATE FUNCTION f() RETURNS int AS $body$ SELECT 1; $body$ LANGUAGE sql;\nSELECT f();");
        assertEquals(2, pg.size());
        assertTrue(pg.get(0).contains("SELECT 1;"));
        List<String> delimited = splitter.split("MYSQL",
                "DELIMITER ;;\nCREATE PROCEDURE p() BEGIN SELECT 1; SELECT 2; END;;\nDELIMITER ;\nSELECT 3; SELECT 'a;b';\nSELECT 4; -- c\nSELECT 5;");
        // The expected list shows the DELIMITER directives dropped, each trailing delimiter
        // stripped, and a comment after SELECT 4 attached to the following statement.
        assertEquals(List.of("CREATE PROCEDURE p() BEGIN SELECT 1; SELECT 2; END", "SELECT 3", "SELECT 'a;b'", "SELECT 4",
                "-- c\nSELECT 5"), delimited);
    }

    @Test
    void safetyClassifierBranches() {
        SqlSafetyConfig config = new SqlSafetyConfig();
        // The guard holds the config object itself, so the later setReadOnlyDefault call changes
        // what this same instance returns.
        SqlSafetyGuardServiceImpl guard = new SqlSafetyGuardServiceImpl(config, new DruidSqlAnalyzer());
        SqlSafetyCheckVO select = guard.inspect("SELECT * FROM t", "MYSQL");
        assertTrue(select.isSafe() && select.isReadOnly());
        assertEquals("LOW", select.getRiskLevel());
        SqlSafetyCheckVO drop = guard.inspect("DROP TABLE t", "POSTGRESQL");
        assertFalse(drop.isSafe());
        assertEquals("HIGH", drop.getRiskLevel());
        // CALL is rejected even with read-only off.
        assertFalse(guard.inspect("CALL p()", "MYSQL").isSafe());
        SqlSafetyCheckVO insert = guard.inspect("INSERT INTO t VALUES (1)", "MYSQL");
        assertTrue(insert.isSafe());
        assertEquals("MEDIUM", insert.getRiskLevel());
        // 无方言时走关键词扫描
        assertEquals("HIGH", guard.inspect("TRUNCATE TABLE t").getRiskLevel());

        // With read-only on, UPDATE is rejected, and so is a DELETE hidden behind a WITH clause,
        // while SELECT stays safe.
        config.setReadOnlyDefault(true);
        assertFalse(guard.inspect("UPDATE t SET a = 1", "MYSQL").isSafe());
        assertFalse(guard.inspect("WITH x AS (SELECT 1) DELETE FROM t").isSafe());
        assertTrue(guard.inspect("SELECT 1", "MYSQL").isSafe());
    }

    static ResultQueryDTO query(ResultFilterRuleDTO... filters) {
        ResultQueryDTO dto = new ResultQueryDTO();
        dto.setBaseSql("SELECT id, name FROM t;");
        dto.setColumns(List.of("id", "name"));
        dto.setFilters(List.of(filters));
        return dto;
    }

    static ResultFilterRuleDTO rule(String column, String operator, Object value) {
        ResultFilterRuleDTO rule = new ResultFilterRuleDTO();
        rule.setColumn(column);
        rule.setOperator(operator);
        rule.setValue(value);
        return rule;
    }

    @Test
    void resultQueryCompilerOperatorsAndPaging() {
        ResultQueryCompiler compiler = new ResultQueryCompiler();
        // IN reads its list from values rather than value.
        ResultFilterRuleDTO in = rule("id", "IN", null);
        in.setValues(List.of(1, 2));
        // A lowercase, hyphenated operator name is accepted, and OR joins this rule to the
        // previous ones.
        ResultFilterRuleDTO or = rule("name", "starts-with", "a%b");
        or.setConjunction("OR");
        ResultQueryDTO dto = query(rule("id", "GTE", 5), in, or, rule("name", "IS_NOT_NULL", null));
        ResultSortRuleDTO sort = new ResultSortRuleDTO();
        sort.setColumn("name");
        sort.setDirection("DESC");
        dto.setSorts(List.of(sort));
        dto.setOffset(20);
        dto.setLimit(10);

        ResultQueryCompiler.CompileResult mysql = compiler.compile(dto, "MYSQL", false);
        assertTrue(mysql.filteredSql().contains("`magic_result`.`id` >= ?"));
        assertTrue(mysql.filteredSql().contains("`magic_result`.`id` IN (?, ?)"));
        assertTrue(mysql.filteredSql().contains("OR (`magic_result`.`name` LIKE ? ESCAPE '!')"));
        assertTrue(mysql.sortedSql().endsWith("ORDER BY `magic_result`.`name` DESC"));
        assertTrue(mysql.pageSql().endsWith("LIMIT ? OFFSET ?"));
        // Parameters follow the filters in order, then LIMIT 10 and OFFSET 20; the % in a%b is
        // escaped with ! and a trailing % is added for starts-with, giving a!%b%.
        assertEquals(List.of(5, 1, 2, "a!%b%", 10, 20),
                mysql.parameters().stream().map(ResultQueryCompiler.BoundParameter::value).toList());

        assertTrue(compiler.compile(dto, "SQLSERVER", false).pageSql().endsWith("OFFSET ? ROWS FETCH NEXT ? ROWS ONLY"));
        ResultQueryCompiler.CompileResult oracle = compiler.compile(dto, "ORACLE", false);
        assertTrue(oracle.pageSql().contains("ROWNUM <= ?"));
        // Oracle's ROWNUM bound is offset plus limit, 20 + 10 = 30, bound as a Long in the
        // second-to-last slot.
        assertEquals(30L, oracle.parameters().get(oracle.parameters().size() - 2).value());
        // The count flag wraps the filtered query in SELECT COUNT(*).
        assertTrue(compiler.compile(dto, "POSTGRESQL", true).pageSql().startsWith("SELECT COUNT(*) FROM ("));

        // A column outside the allowed list, and LIKE with a numeric value, are both rejected with
        // BusinessException.
        assertThrows(BusinessException.class, () -> compiler.compile(query(rule("secret", "EQ", 1)), "MYSQL", false));
        assertThrows(BusinessException.class, () -> compiler.compile(query(rule("id", "LIKE", 1)), "MYSQL", false));
        // A base query that carries its own LIMIT is reported as unsupported rather than rejected
        // with an exception.
        ResultQueryDTO paged = query();
        paged.setBaseSql("SELECT id, name FROM t LIMIT 5");
        assertFalse(compiler.compile(paged, "MYSQL", false).supported());
    }
}
