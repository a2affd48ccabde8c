/*
 * Looks up data_source rows by driver key and runs in-place updates that rewrite older connection
 * settings to current ones. Every statement ignores soft-deleted rows through deleted = 0. Each
 * update returns the number of affected rows and matches only rows that still hold the old value,
 * so a row it has already rewritten is not matched again.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.DataSource;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface DataSourceMapper extends BaseMapper<DataSource> {

    @Select("SELECT * FROM data_source WHERE deleted = 0 AND driver_key = #{driverKey}")
    List<DataSource> selectByDriverKey(@Param("driverKey") String driverKey);

    /**
     * Fills in driver_key only where it is NULL or blank, for rows whose db_type, upper-cased with
     * hyphens turned to underscores, equals dbType. For example, a db_type of 'oracle' compares as
     * 'ORACLE', so dbType must be passed in that upper-cased, underscored form or nothing matches.
     */
    @Update("UPDATE data_source "
            + "SET driver_key = #{driverKey} "
            + "WHERE deleted = 0 "
            + "  AND (driver_key IS NULL OR TRIM(driver_key) = '') "
            + "  AND UPPER(REPLACE(db_type, '-', '_')) = #{dbType}")
    int backfillLegacyDriverKey(@Param("driverKey") String driverKey, @Param("dbType") String dbType);

    /**
     * Folds MongoDB spelling variants into MONGODB_NATIVE and clears the JDBC url, driver_class
     * and driver_key. Normalising trims the value, turns hyphens and spaces into underscores and
     * upper-cases it, so 'mongodb native' and 'MongoDB-Native' both match. The last condition
     * skips rows already exactly MONGODB_NATIVE with all three fields NULL.
     */
    @Update("UPDATE data_source "
            + "SET db_type = 'MONGODB_NATIVE', "
            + "    url = NULL, "
            + "    driver_class = NULL, "
            + "    driver_key = NULL "
            + "WHERE deleted = 0 "
            + "  AND UPPER(REPLACE(REPLACE(TRIM(db_type), '-', '_'), ' ', '_')) "
            + "      IN ('MONGODB', 'MONGODB_NATIVE', 'MONGODBNATIVE') "
            + "  AND (TRIM(db_type) <> 'MONGODB_NATIVE' "
            + "       OR url IS NOT NULL "
            + "       OR driver_class IS NOT NULL "
            + "       OR driver_key IS NOT NULL)")
    int migrateLegacyMongoDbNativeDataSources();

    /**
     * Swaps the driver class only on GBASE8S rows that still hold the old class name, leaving any
     * other custom class untouched.
     */
    @Update("UPDATE data_source "
            + "SET driver_class = 'com.gbasedbt.jdbc.Driver' "
            + "WHERE deleted = 0 "
            + "  AND UPPER(REPLACE(db_type, '-', '_')) = 'GBASE8S' "
            + "  AND driver_class = 'com.informix.jdbc.IfxDriver'")
    int migrateLegacyGbase8sDriverClass();

    /**
     * Replaces the BigQuery driver class only where the old class name is still set.
     */
    @Update("UPDATE data_source "
            + "SET driver_class = 'com.google.cloud.bigquery.jdbc.BigQueryDriver' "
            + "WHERE deleted = 0 "
            + "  AND UPPER(REPLACE(db_type, '-', '_')) = 'BIGQUERY' "
            + "  AND driver_class = 'com.simba.googlebigquery.jdbc.Driver'")
    int migrateLegacyBigQueryDriverClass();

    /**
     * Rewrites the URL only when it equals the old default string exactly, so any URL a user has
     * edited is left alone.
     */
    @Update("UPDATE data_source "
            + "SET url = 'jdbc:bigquery://https://bigquery.googleapis.com:443;ProjectId=test;OAuthType=3' "
            + "WHERE deleted = 0 "
            + "  AND UPPER(REPLACE(db_type, '-', '_')) = 'BIGQUERY' "
            + "  AND url = 'jdbc:bigquery://https://www.googleapis.com/bigquery/v2:443;ProjectId=test'")
    int migrateLegacyBigQueryUrl();
}
