/*
 * Checks the mapping of column types between dialects by calling TypeMappingHelper.mapType with a
 * source type, source database and target database, then reading the target type and optional
 * warning from the TypeMappingResult. Clean mappings must carry no warning, lossy ones must carry
 * a warning with a given fragment, and blank or null input must still produce a usable default
 * type.
 */
package com.elravik.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elravik.common.TypeMappingHelper;
import com.elravik.common.TypeMappingHelper.TypeMappingResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Type mapping across the dialect families and its warnings. */
class TypeMappingHelperTest {

    /**
     * Each row reads source type, source database, target database and expected target type, split
     * on '|' because some expected types contain spaces or commas. For example, INT UNSIGNED from
     * MARIADB to MARIADB gains a display width and becomes INT(10) UNSIGNED.
     */
    @ParameterizedTest(name = "{0} {1} -> {2}")
    @CsvSource(delimiter = '|', value = {
            "VARCHAR|MARIADB|POSTGRESQL|VARCHAR",
            "DATETIME|MYSQL|POSTGRESQL|TIMESTAMP",
            "DOUBLE|MYSQL|POSTGRESQL|DOUBLE PRECISION",
            "VARCHAR|MYSQL|ORACLE|VARCHAR2",
            "INT|MYSQL|DM|NUMBER(10)",
            "DOUBLE|MYSQL|ORACLE|BINARY_DOUBLE",
            "LONGTEXT|MYSQL|ORACLE|CLOB",
            "int4|POSTGRESQL|MARIADB|INT",
            "bool|POSTGRESQL|MYSQL|TINYINT(1)",
            "text|POSTGRESQL|MYSQL|LONGTEXT",
            "bytea|POSTGRESQL|SQLSERVER|VARBINARY(MAX)",
            "NUMBER|ORACLE|POSTGRESQL|NUMERIC",
            "NVARCHAR2|ORACLE|SQLSERVER|NVARCHAR",
            "float|SQLSERVER|MYSQL|DOUBLE",
            "uniqueidentifier|SQLSERVER|POSTGRESQL|UUID",
            "VARCHAR|MYSQL|SQLITE|TEXT",
            "INT UNSIGNED|MYSQL|CLICKHOUSE|UInt32",
            "DATETIME|MYSQL|CLICKHOUSE|DateTime64(6)",
            "INTEGER|SQLITE|H2|INTEGER",
            // 同家族保持原样，只规范化不能追加长度的类型
            "VARCHAR|MARIADB|MYSQL|VARCHAR",
            "int4|POSTGRESQL|POSTGRESQL|int4",
            "bool|POSTGRESQL|KINGBASE|BOOLEAN",
            "timestamptz|POSTGRESQL|POSTGRESQL|TIMESTAMP(6) WITH TIME ZONE",
            "INT UNSIGNED|MARIADB|MARIADB|INT(10) UNSIGNED",
            "VARCHAR2|ORACLE|DM|VARCHAR2"})
    void mapsCleanly(String source, String sourceDb, String targetDb, String expected) {
        TypeMappingResult result = TypeMappingHelper.mapType(source, sourceDb, targetDb);
        assertEquals(expected, result.getTargetType());
        // A correct target type is not enough here, because a mapping that also emits a warning
        // fails this test.
        assertNull(result.getWarning());
    }

    /**
     * The fifth column is a fragment that the warning must contain, not the whole message. The
     * _int4 row shows that a type with no mapping keeps its source spelling and still produces a
     * warning.
     */
    @ParameterizedTest(name = "{0} {1} -> {2}")
    @CsvSource(delimiter = '|', value = {
            "ENUM|MYSQL|POSTGRESQL|VARCHAR|ENUM",
            "BIT|MYSQL|POSTGRESQL|BOOLEAN|BIT",
            "SET|MARIADB|ORACLE|VARCHAR2|SET",
            "INT UNSIGNED|MYSQL|POSTGRESQL|BIGINT|手动",
            "BIGINT UNSIGNED|MYSQL|ORACLE|NUMBER(20)|手动",
            "timestamptz|POSTGRESQL|MYSQL|DATETIME(6)|时区",
            "DATE|ORACLE|POSTGRESQL|TIMESTAMP|DATE",
            "JSON|MYSQL|ORACLE|CLOB|JSON",
            "_int4|POSTGRESQL|MYSQL|_int4|手动"})
    void warnsWhenLossy(String source, String sourceDb, String targetDb, String expected, String warning) {
        TypeMappingResult result = TypeMappingHelper.mapType(source, sourceDb, targetDb);
        assertEquals(expected, result.getTargetType());
        // The null check runs before contains, and the warning itself is the failure message, so a
        // missing or different warning shows up in the report.
        assertTrue(result.getWarning() != null && result.getWarning().contains(warning), result.getWarning());
    }

    @Test
    void emptyTypeStillGivesTargetType() {
        // A null type still maps to a sized default, VARCHAR2(255) for ORACLE, but it is flagged
        // with a warning.
        TypeMappingResult result = TypeMappingHelper.mapType(null, "MYSQL", "ORACLE");
        assertEquals("VARCHAR2(255)", result.getTargetType());
        assertNotNull(result.getWarning());
        // A blank type with null source and target databases falls back to the generic
        // VARCHAR(255).
        assertEquals("VARCHAR(255)", TypeMappingHelper.mapType(" ", null, null).getTargetType());
    }
}
