/*
 * Catalogs each supported data source as an enum constant. Each constant carries a display name, a
 * JDBC driver class, a URL template with ${host}/${port}/${database} placeholders, a
 * SchemaStrategy, a DriverFamily and a RuntimeKind. The SchemaStrategy tells where user databases
 * appear in JDBC metadata, the DriverFamily gives a provider id and Maven coordinate, and the
 * RuntimeKind separates JDBC sources from NATIVE ones. fromName turns free-form user or stored
 * text into a constant and folds the deprecated MONGODB into MONGODB_NATIVE. buildUrl produces
 * connection strings: native kinds get an empty string, a set of constants is routed to dedicated
 * builders that read extra settings from a JSON properties string via Jackson, and the rest fill
 * the template and strip separators left behind by an empty database. Constants hold only final
 * data, so no call order is required.
 */
package com.elravik.enums;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public enum DbTypeEnum {

    /**
     * This template, query string included, is reused verbatim by every MYSQL-family constant
     * except MANTICORE. With a blank database, buildUrl turns "/?useSSL" into "?useSSL" rather
     * than leaving an empty path segment.
     */
    MYSQL("MySQL",
          "com.mysql.cj.jdbc.Driver",
          "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
          SchemaStrategy.CATALOG_ONLY,
          DriverFamily.MYSQL),

    MARIADB("MariaDB",
            "org.mariadb.jdbc.Driver",
            "jdbc:mariadb://${host}:${port}/${database}",
            SchemaStrategy.CATALOG_ONLY,
            DriverFamily.MARIADB),

    /**
     * Many constants below repeat this exact driver, template, CATALOG_THEN_SCHEMA and POSTGRESQL
     * family. They differ only in display name and in how fromName resolves them, and none of them
     * has a dedicated branch in buildUrl.
     */
    POSTGRESQL("PostgreSQL",
               "org.postgresql.Driver",
               "jdbc:postgresql://${host}:${port}/${database}",
               SchemaStrategy.CATALOG_THEN_SCHEMA,
               DriverFamily.POSTGRESQL),

    GREENPLUM("Greenplum",
              "org.postgresql.Driver",
              "jdbc:postgresql://${host}:${port}/${database}",
              SchemaStrategy.CATALOG_THEN_SCHEMA,
              DriverFamily.POSTGRESQL),

    OPENGAUSS("openGauss",
              "org.postgresql.Driver",
              "jdbc:postgresql://${host}:${port}/${database}",
              SchemaStrategy.CATALOG_THEN_SCHEMA,
              DriverFamily.POSTGRESQL),

    KINGBASE("Kingbase",
             "com.kingbase8.Driver",
             "jdbc:kingbase8://${host}:${port}/${database}",
             SchemaStrategy.CATALOG_THEN_SCHEMA,
             DriverFamily.KINGBASE),

    KINGBASE_ES("KingbaseES",
                "com.kingbase8.Driver",
                "jdbc:kingbase8://${host}:${port}/${database}",
                SchemaStrategy.CATALOG_THEN_SCHEMA,
                DriverFamily.KINGBASE),

    GAUSSDB("GaussDB",
            "org.postgresql.Driver",
            "jdbc:postgresql://${host}:${port}/${database}",
            SchemaStrategy.CATALOG_THEN_SCHEMA,
            DriverFamily.POSTGRESQL),

    SUNDB("SUNDB",
          "org.postgresql.Driver",
          "jdbc:postgresql://${host}:${port}/${database}",
          SchemaStrategy.CATALOG_THEN_SCHEMA,
          DriverFamily.POSTGRESQL),

    COCKROACHDB("CockroachDB",
                "org.postgresql.Driver",
                "jdbc:postgresql://${host}:${port}/${database}?sslmode=disable",
                SchemaStrategy.CATALOG_THEN_SCHEMA,
                DriverFamily.POSTGRESQL),

    REDSHIFT("Redshift",
             "com.amazon.redshift.Driver",
             "jdbc:redshift://${host}:${port}/${database}",
             SchemaStrategy.CATALOG_THEN_SCHEMA,
             DriverFamily.REDSHIFT),

    /**
     * buildUrl never fills this template, because ORACLE, OCEANBASE_ORACLE and ORACLE_AUTONOMOUS
     * all go to buildOracleUrl. Within this enum the template is read only through getUrlTemplate.
     */
    ORACLE("Oracle",
           "oracle.jdbc.OracleDriver",
           "jdbc:oracle:thin:@${host}:${port}:${database}",
           SchemaStrategy.SCHEMA_ONLY,
           DriverFamily.ORACLE),

    DM("DM",
       "dm.jdbc.driver.DmDriver",
       "jdbc:dm://${host}:${port}/${database}",
       SchemaStrategy.SCHEMA_ONLY,
       DriverFamily.DM),

    GBASE8A("GBase8a",
            "com.gbase.jdbc.Driver",
            "jdbc:gbase://${host}:${port}/${database}",
            SchemaStrategy.CATALOG_ONLY,
            DriverFamily.GBASE8A),

    // GBase 8s 需要在连接参数中提供 INFORMIXSERVER 实例名，未提供时使用默认值 myserver。
    GBASE8S("GBase8s",
            "com.gbasedbt.jdbc.Driver",
            "jdbc:gbasedbt-sqli://${host}:${port}/${database}:INFORMIXSERVER=myserver",
            SchemaStrategy.SCHEMA_ONLY,
            DriverFamily.GBASE8S),

    DB2("DB2",
        "com.ibm.db2.jcc.DB2Driver",
        "jdbc:db2://${host}:${port}/${database}",
        SchemaStrategy.CATALOG_THEN_SCHEMA,
        DriverFamily.DB2),

    /**
     * The INFORMIXSERVER suffix is fixed in this template, and the constant goes through the
     * generic template path. GBASE8S, by contrast, has its suffix rebuilt from properties by
     * normalizeGBase8sParams.
     */
    INFORMIX("Informix",
             "com.informix.jdbc.IfxDriver",
             "jdbc:informix-sqli://${host}:${port}/${database}:INFORMIXSERVER=myserver",
             SchemaStrategy.SCHEMA_ONLY,
             DriverFamily.INFORMIX),

    SQLSERVER("SQL Server",
              "com.microsoft.sqlserver.jdbc.SQLServerDriver",
              "jdbc:sqlserver://${host}:${port};databaseName=${database}",
              SchemaStrategy.CATALOG_THEN_SCHEMA,
              DriverFamily.SQLSERVER),

    /**
     * The only placeholder is ${database}, so host and port never reach the URL. The FLAT strategy
     * means there is no database level above tables.
     */
    SQLITE("SQLite",
           "org.sqlite.JDBC",
           "jdbc:sqlite:${database}",
           SchemaStrategy.FLAT,
           DriverFamily.SQLITE),

    H2("H2",
       "org.h2.Driver",
       "jdbc:h2:tcp://${host}:${port}/${database}",
       SchemaStrategy.CATALOG_THEN_SCHEMA,
       DriverFamily.H2),

    HIVE("Hive",
         "org.apache.hive.jdbc.HiveDriver",
         "jdbc:hive2://${host}:${port}/${database}",
         SchemaStrategy.CATALOG_ONLY,
         DriverFamily.HIVE),

    /**
     * buildUrl routes CLICKHOUSE and BYCONITY to buildClickHouseUrl, so this template is only what
     * getUrlTemplate returns for them.
     */
    CLICKHOUSE("ClickHouse",
               "com.clickhouse.jdbc.ClickHouseDriver",
               "jdbc:clickhouse://${host}:${port}/${database}",
               SchemaStrategy.CATALOG_ONLY,
               DriverFamily.CLICKHOUSE),

    DORIS("Doris",
          "com.mysql.cj.jdbc.Driver",
          "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
          SchemaStrategy.CATALOG_ONLY,
          DriverFamily.MYSQL),

    STARROCKS("StarRocks",
              "com.mysql.cj.jdbc.Driver",
              "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
              SchemaStrategy.CATALOG_ONLY,
              DriverFamily.MYSQL),

    OCEANBASE("OceanBase",
              "com.mysql.cj.jdbc.Driver",
              "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
              SchemaStrategy.CATALOG_ONLY,
              DriverFamily.MYSQL),

    OCEANBASE_ORACLE("OceanBase Oracle",
                     "oracle.jdbc.OracleDriver",
                     "jdbc:oracle:thin:@${host}:${port}:${database}",
                     SchemaStrategy.SCHEMA_ONLY,
                     DriverFamily.ORACLE),

    TIDB("TiDB",
         "com.mysql.cj.jdbc.Driver",
         "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
         SchemaStrategy.CATALOG_ONLY,
         DriverFamily.MYSQL),

    PRESTO("Presto",
           "io.prestosql.jdbc.PrestoDriver",
           "jdbc:presto://${host}:${port}/${database}",
           SchemaStrategy.CATALOG_ONLY,
           DriverFamily.PRESTO),

    // Apache Kylin — URL: jdbc:kylin://host:port/project_name
    APACHE_KYLIN("Apache Kylin",
                 "org.apache.kylin.jdbc.Driver",
                 "jdbc:kylin://${host}:${port}/${database}",
                 SchemaStrategy.CATALOG_ONLY,
                 DriverFamily.KYLIN),

    XUGUDB("xuguDB",
           "com.xugu.cloudjdbc.Driver",
           "jdbc:xugu://${host}:${port}/${database}",
           SchemaStrategy.SCHEMA_ONLY,
           DriverFamily.XUGUDB),

    /**
     * The fixed endpoint and OAuthType in this template are superseded by buildBigQueryUrl, which
     * takes the project from the database argument and ignores host and port.
     */
    BIGQUERY("BigQuery",
             "com.google.cloud.bigquery.jdbc.BigQueryDriver",
             "jdbc:bigquery://https://bigquery.googleapis.com:443;ProjectId=${database};OAuthType=3",
             SchemaStrategy.CATALOG_THEN_SCHEMA,
             DriverFamily.BIGQUERY),

    /**
     * The template has no ${database} placeholder, so the database argument never appears in the
     * URL; only host and port are substituted.
     */
    ELASTICSEARCH("Elasticsearch",
                  "org.elasticsearch.xpack.sql.jdbc.EsDriver",
                  "jdbc:es://${host}:${port}",
                  SchemaStrategy.CATALOG_ONLY,
                  DriverFamily.ELASTICSEARCH),

    TDENGINE("TDengine",
             "com.taosdata.jdbc.rs.RestfulDriver",
             "jdbc:TAOS-RS://${host}:${port}/${database}",
             SchemaStrategy.CATALOG_ONLY,
             DriverFamily.TDENGINE),

    // 原生 MongoDB，不需要 JDBC。
    // MONGODB 保留仅用于旧数据兼容，fromName 会将其映射为 MONGODB_NATIVE。
    @Deprecated MONGODB("MongoDB", "", "",
                        SchemaStrategy.CATALOG_ONLY,
                        RuntimeKind.NATIVE),
    /**
     * MONGODB_NATIVE shares the display name "MongoDB" with the deprecated MONGODB above. fromName
     * short-circuits MongoDB spellings to this constant, so declaration order never lets the
     * deprecated one win. The empty driver and template are not read by buildUrl, because it
     * returns "" for NATIVE kinds.
     */
    MONGODB_NATIVE("MongoDB", "", "",
                   SchemaStrategy.CATALOG_ONLY,
                   RuntimeKind.NATIVE),

    /**
     * Native entries use the constructor that takes a RuntimeKind, which fixes the DriverFamily to
     * GENERIC.
     */
    REDIS("Redis", "", "",
          SchemaStrategy.CATALOG_ONLY,
          RuntimeKind.NATIVE),

    KAFKA("Kafka", "", "",
          SchemaStrategy.FLAT,
          RuntimeKind.NATIVE),

    /**
     * As with SQLITE, only ${database} is substituted, so host and port are irrelevant for this
     * file-style URL.
     */
    DUCKDB("DuckDB",
           "org.duckdb.DuckDBDriver",
           "jdbc:duckdb:${database}",
           SchemaStrategy.FLAT,
           DriverFamily.DUCKDB),

    /**
     * buildUrl answers IOTDB before the template path and builds host:port with a trailing "/".
     * That slash survives because the template cleanup that strips trailing separators is never
     * reached.
     */
    IOTDB("Apache IoTDB",
          "org.apache.iotdb.jdbc.IoTDBDriver",
          "jdbc:iotdb://${host}:${port}/",
          SchemaStrategy.SCHEMA_ONLY,
          DriverFamily.IOTDB),

    // Apache Cloudberry — PostgreSQL-compatible MPP database, shares pgjdbc driver
    CLOUDBERRY("Apache Cloudberry",
               "org.postgresql.Driver",
               "jdbc:postgresql://${host}:${port}/${database}",
               SchemaStrategy.CATALOG_THEN_SCHEMA,
               DriverFamily.POSTGRESQL),

    // SelectDB / Apache Doris Cloud — MySQL 协议兼容
    SELECTDB("SelectDB",
             "com.mysql.cj.jdbc.Driver",
             "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
             SchemaStrategy.CATALOG_ONLY,
             DriverFamily.MYSQL),

    KWDB("KWDB",
         "com.kaiwudb.Driver",
         "jdbc:kaiwudb://${host}:${port}/${database}",
         SchemaStrategy.CATALOG_THEN_SCHEMA,
         DriverFamily.KWDB),

    // GoldenDB — MySQL 协议兼容 HTAP 数据库
    GOLDENDB("GoldenDB",
             "com.mysql.cj.jdbc.Driver",
             "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
             SchemaStrategy.CATALOG_ONLY,
             DriverFamily.MYSQL),

    // 腾讯云 TDSQL — MySQL 协议兼容分布式数据库
    TDSQL("TDSQL",
          "com.mysql.cj.jdbc.Driver",
          "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
          SchemaStrategy.CATALOG_ONLY,
          DriverFamily.MYSQL),

    // 阿里云 PolarDB MySQL — MySQL 协议兼容
    POLARDB("PolarDB",
            "com.mysql.cj.jdbc.Driver",
            "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
            SchemaStrategy.CATALOG_ONLY,
            DriverFamily.MYSQL),

    // GreatSQL — MySQL/Percona 协议兼容
    GREATSQL("GreatSQL",
             "com.mysql.cj.jdbc.Driver",
             "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
             SchemaStrategy.CATALOG_ONLY,
             DriverFamily.MYSQL),

    // QuestDB — PostgreSQL wire protocol 兼容，时序数据库
    QUESTDB("QuestDB",
            "org.postgresql.Driver",
            "jdbc:postgresql://${host}:${port}/${database}",
            SchemaStrategy.CATALOG_THEN_SCHEMA,
            DriverFamily.POSTGRESQL),

    // Manticore Search — MySQL 协议兼容全文搜索引擎
    MANTICORE("Manticore Search",
              "com.mysql.cj.jdbc.Driver",
              "jdbc:mysql://${host}:${port}/${database}?characterEncoding=utf8&maxAllowedPacket=512000&serverTimezone=UTC",
              SchemaStrategy.FLAT,
              DriverFamily.MYSQL),

    // Trino — 独立大数据 SQL 引擎，URL: jdbc:trino://host:port/catalog/schema
    TRINO("Trino",
          "io.trino.jdbc.TrinoDriver",
          "jdbc:trino://${host}:${port}/${database}",
          SchemaStrategy.CATALOG_THEN_SCHEMA,
          DriverFamily.TRINO),

    // Apache Spark — 通过 Spark Thrift Server 暴露 Hive JDBC 接口，底层复用 HiveDriver
    SPARK("Apache Spark",
          "org.apache.hive.jdbc.HiveDriver",
          "jdbc:hive2://${host}:${port}/${database}",
          SchemaStrategy.CATALOG_ONLY,
          DriverFamily.HIVE),

    // YugabyteDB — PostgreSQL 协议兼容分布式数据库，底层复用 pgjdbc 驱动
    YUGABYTEDB("YugabyteDB",
               "org.postgresql.Driver",
               "jdbc:postgresql://${host}:${port}/${database}",
               SchemaStrategy.CATALOG_THEN_SCHEMA,
               DriverFamily.POSTGRESQL),

    // Google AlloyDB for PostgreSQL — PostgreSQL 协议兼容，层级结构与 PostgreSQL 完全一致
    ALLOYDB("AlloyDB",
            "org.postgresql.Driver",
            "jdbc:postgresql://${host}:${port}/${database}",
            SchemaStrategy.CATALOG_THEN_SCHEMA,
            DriverFamily.POSTGRESQL),

    // SingleStore — 曾用名 MemSQL，MySQL 协议兼容，使用标准层级结构
    SINGLESTORE("SingleStore",
                "com.mysql.cj.jdbc.Driver",
                "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
                SchemaStrategy.CATALOG_THEN_SCHEMA,
                DriverFamily.MYSQL),

    // Snowflake — 层级结构：数据库/schema，数据库通过 URL 参数 db 指定
    SNOWFLAKE("Snowflake",
              "net.snowflake.client.jdbc.SnowflakeDriver",
              "jdbc:snowflake://${host}:${port}/?db=${database}",
              SchemaStrategy.CATALOG_THEN_SCHEMA,
              DriverFamily.SNOWFLAKE),

    // Firebird — 层级结构为 database/schema（无中间 catalog 层），jdbcUrl = jdbc:firebirdsql://host:port/database
    FIREBIRD("Firebird",
             "org.firebirdsql.jdbc.FBDriver",
             "jdbc:firebirdsql://${host}:${port}/${database}",
             SchemaStrategy.SCHEMA_ONLY,
             DriverFamily.FIREBIRD),

    // Sybase ASE — 层级结构 catalog/schema，使用 jTDS 驱动，jdbcUrl = jdbc:jtds:sybase://host:port/database
    SYBASE("Sybase ASE",
           "net.sourceforge.jtds.jdbc.Driver",
           "jdbc:jtds:sybase://${host}:${port}/${database}",
           SchemaStrategy.CATALOG_THEN_SCHEMA,
           DriverFamily.JTDS),

    // SAP HANA — 层级结构为 schema，jdbcUrl 带 databaseName 参数：jdbc:sap://host:port/?databaseName=xxx
    SAP_HANA("SAP HANA",
             "com.sap.db.jdbc.Driver",
             "jdbc:sap://${host}:${port}/?databaseName=${database}",
             SchemaStrategy.SCHEMA_ONLY,
             DriverFamily.SAPHANA),

    // Vertica — 层级结构 catalog(database)/schema，jdbcUrl = jdbc:vertica://host:port/database
    VERTICA("Vertica",
            "com.vertica.jdbc.Driver",
            "jdbc:vertica://${host}:${port}/${database}",
            SchemaStrategy.CATALOG_THEN_SCHEMA,
            DriverFamily.VERTICA),

    // Teradata — 层级结构为 schema，jdbcUrl 含 DATABASE=xxx,DBS_PORT=yyy 参数
    TERADATA("Teradata",
             "com.teradata.jdbc.TeraDriver",
             "jdbc:teradata://${host}/DATABASE=${database},DBS_PORT=${port}",
             SchemaStrategy.SCHEMA_ONLY,
             DriverFamily.TERADATA),

    // Exasol — jdbcUrl = jdbc:exa:${host}:${port};schema=${database}
    EXASOL("Exasol",
           "com.exasol.jdbc.EXADriver",
           "jdbc:exa:${host}:${port};schema=${database}",
           SchemaStrategy.SCHEMA_ONLY,
           DriverFamily.EXASOL),

    // HighGo（瀚高数据库）— 使用 HighGo 自带 JDBC 驱动，层级结构与 PostgreSQL 一致
    HIGHGO("HighGo",
           "com.highgo.jdbc.Driver",
           "jdbc:highgo://${host}:${port}/${database}",
           SchemaStrategy.CATALOG_THEN_SCHEMA,
           DriverFamily.HIGHGO),

    // Vastbase — 使用 Vastbase 自带 JDBC 驱动，层级结构与 PostgreSQL 一致
    VASTBASE("Vastbase",
             "cn.com.vastbase.Driver",
             "jdbc:vastbase://${host}:${port}/${database}",
             SchemaStrategy.CATALOG_THEN_SCHEMA,
             DriverFamily.VASTBASE),

    NEO4J("Neo4j",
          "org.neo4j.jdbc.Neo4jDriver",
          "jdbc:neo4j://${host}:${port}/${database}",
          SchemaStrategy.CATALOG_ONLY,
          DriverFamily.NEO4J),

    ORIENTDB("OrientDB",
             "com.orientechnologies.orient.jdbc.OrientJdbcDriver",
             "jdbc:orient:remote:${host}:${port}/${database}",
             SchemaStrategy.CATALOG_ONLY,
             DriverFamily.ORIENTDB),

    CASSANDRA("Cassandra",
              "com.ing.data.cassandra.jdbc.CassandraDriver",
              "jdbc:cassandra://${host}:${port}/${database}",
              SchemaStrategy.CATALOG_ONLY,
              DriverFamily.CASSANDRA),

    DATABEND("Databend",
             "com.databend.jdbc.DatabendDriver",
             "jdbc:databend://${host}:${port}/${database}",
             SchemaStrategy.CATALOG_ONLY,
             DriverFamily.DATABEND),

    DATABRICKS("Databricks",
               "com.databricks.client.jdbc.Driver",
               "jdbc:databricks://${host}:${port}/${database}",
               SchemaStrategy.CATALOG_ONLY,
               DriverFamily.DATABRICKS),

    YASHANDB("YashanDB",
             "com.yashandb.jdbc.Driver",
             "jdbc:yasdb://${host}:${port}/${database}",
             SchemaStrategy.SCHEMA_ONLY,
             DriverFamily.YASHANDB),

    IRIS("InterSystems IRIS",
         "com.intersystems.jdbc.IRISDriver",
         "jdbc:IRIS://${host}:${port}/${database}",
         SchemaStrategy.SCHEMA_ONLY,
         DriverFamily.IRIS),

    /**
     * Only the database value is substituted; host and port have no place in this URL.
     */
    ACCESS("Microsoft Access",
           "net.ucanaccess.jdbc.UcanaccessDriver",
           "jdbc:ucanaccess://${database}",
           SchemaStrategy.FLAT,
           DriverFamily.ACCESS),

    /**
     * The template has no placeholders, and none of the cleanup patterns match it. buildUrl
     * therefore returns this string unchanged for any host, port or database.
     */
    ATHENA("Amazon Athena",
           "com.amazon.athena.jdbc.AthenaDriver",
           "jdbc:athena://Region=us-east-1;WorkGroup=primary;",
           SchemaStrategy.CATALOG_ONLY,
           DriverFamily.ATHENA),

    TIMESCALEDB("TimescaleDB",
                "org.postgresql.Driver",
                "jdbc:postgresql://${host}:${port}/${database}",
                SchemaStrategy.CATALOG_THEN_SCHEMA,
                DriverFamily.POSTGRESQL),

    EDB("EDB Postgres Advanced Server",
        "org.postgresql.Driver",
        "jdbc:postgresql://${host}:${port}/${database}",
        SchemaStrategy.CATALOG_THEN_SCHEMA,
        DriverFamily.POSTGRESQL),

    NEON("Neon",
         "org.postgresql.Driver",
         "jdbc:postgresql://${host}:${port}/${database}",
         SchemaStrategy.CATALOG_THEN_SCHEMA,
         DriverFamily.POSTGRESQL),

    SUPABASE("Supabase",
             "org.postgresql.Driver",
             "jdbc:postgresql://${host}:${port}/${database}",
             SchemaStrategy.CATALOG_THEN_SCHEMA,
             DriverFamily.POSTGRESQL),

    RISINGWAVE("RisingWave",
               "org.postgresql.Driver",
               "jdbc:postgresql://${host}:${port}/${database}",
               SchemaStrategy.CATALOG_THEN_SCHEMA,
               DriverFamily.POSTGRESQL),

    MATERIALIZE("Materialize",
                "org.postgresql.Driver",
                "jdbc:postgresql://${host}:${port}/${database}",
                SchemaStrategy.CATALOG_THEN_SCHEMA,
                DriverFamily.POSTGRESQL),

    CRATEDB("CrateDB",
            "org.postgresql.Driver",
            "jdbc:postgresql://${host}:${port}/${database}",
            SchemaStrategy.CATALOG_THEN_SCHEMA,
            DriverFamily.POSTGRESQL),

    AURORA_POSTGRESQL("Amazon Aurora PostgreSQL",
                      "org.postgresql.Driver",
                      "jdbc:postgresql://${host}:${port}/${database}",
                      SchemaStrategy.CATALOG_THEN_SCHEMA,
                      DriverFamily.POSTGRESQL),

    PERCONA("Percona Server for MySQL",
            "com.mysql.cj.jdbc.Driver",
            "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
            SchemaStrategy.CATALOG_ONLY,
            DriverFamily.MYSQL),

    MATRIXONE("MatrixOne",
              "com.mysql.cj.jdbc.Driver",
              "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
              SchemaStrategy.CATALOG_ONLY,
              DriverFamily.MYSQL),

    GREPTIMEDB("GreptimeDB",
               "com.mysql.cj.jdbc.Driver",
               "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
               SchemaStrategy.CATALOG_ONLY,
               DriverFamily.MYSQL),

    AURORA_MYSQL("Amazon Aurora MySQL",
                 "com.mysql.cj.jdbc.Driver",
                 "jdbc:mysql://${host}:${port}/${database}?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
                 SchemaStrategy.CATALOG_ONLY,
                 DriverFamily.MYSQL),

    AZURE_SQL("Azure SQL Database",
              "com.microsoft.sqlserver.jdbc.SQLServerDriver",
              "jdbc:sqlserver://${host}:${port};databaseName=${database}",
              SchemaStrategy.CATALOG_THEN_SCHEMA,
              DriverFamily.SQLSERVER),

    AZURE_SYNAPSE("Azure Synapse Analytics",
                  "com.microsoft.sqlserver.jdbc.SQLServerDriver",
                  "jdbc:sqlserver://${host}:${port};databaseName=${database}",
                  SchemaStrategy.CATALOG_THEN_SCHEMA,
                  DriverFamily.SQLSERVER),

    BABELFISH("Babelfish for Aurora PostgreSQL",
              "com.microsoft.sqlserver.jdbc.SQLServerDriver",
              "jdbc:sqlserver://${host}:${port};databaseName=${database}",
              SchemaStrategy.CATALOG_THEN_SCHEMA,
              DriverFamily.SQLSERVER),

    ORACLE_AUTONOMOUS("Oracle Autonomous Database",
                      "oracle.jdbc.OracleDriver",
                      "jdbc:oracle:thin:@${host}:${port}:${database}",
                      SchemaStrategy.SCHEMA_ONLY,
                      DriverFamily.ORACLE),

    /**
     * Routed together with CASSANDRA to buildCassandraUrl, so a localDatacenter property applies
     * here as well.
     */
    SCYLLADB("ScyllaDB",
             "com.ing.data.cassandra.jdbc.CassandraDriver",
             "jdbc:cassandra://${host}:${port}/${database}",
             SchemaStrategy.CATALOG_ONLY,
             DriverFamily.CASSANDRA),

    KYUUBI("Apache Kyuubi",
           "org.apache.hive.jdbc.HiveDriver",
           "jdbc:hive2://${host}:${port}/${database}",
           SchemaStrategy.CATALOG_ONLY,
           DriverFamily.HIVE),

    /**
     * This constant shares TRINO's driver and template but is not matched by the TRINO branch in
     * buildUrl. It takes the generic template path, so a "schema" property is not appended.
     */
    STARBURST("Starburst Enterprise",
              "io.trino.jdbc.TrinoDriver",
              "jdbc:trino://${host}:${port}/${database}",
              SchemaStrategy.CATALOG_THEN_SCHEMA,
              DriverFamily.TRINO),

    /**
     * Routed with CLICKHOUSE to buildClickHouseUrl, so it also gets the compress=0 parameter and
     * can use the native protocol switch.
     */
    BYCONITY("ByConity",
             "com.clickhouse.jdbc.ClickHouseDriver",
             "jdbc:clickhouse://${host}:${port}/${database}",
             SchemaStrategy.CATALOG_ONLY,
             DriverFamily.CLICKHOUSE),

    /**
     * From here to the end, every constant is NATIVE with FLAT strategy and an empty driver class
     * and template. buildUrl returns "" for all of them.
     */
    ZOOKEEPER("Apache ZooKeeper", "", "", SchemaStrategy.FLAT, RuntimeKind.NATIVE),
    RABBITMQ("RabbitMQ", "", "", SchemaStrategy.FLAT, RuntimeKind.NATIVE),
    ROCKETMQ("Apache RocketMQ", "", "", SchemaStrategy.FLAT, RuntimeKind.NATIVE),
    PULSAR("Apache Pulsar", "", "", SchemaStrategy.FLAT, RuntimeKind.NATIVE),
    QDRANT("Qdrant", "", "", SchemaStrategy.FLAT, RuntimeKind.NATIVE),
    MILVUS("Milvus", "", "", SchemaStrategy.FLAT, RuntimeKind.NATIVE),
    WEAVIATE("Weaviate", "", "", SchemaStrategy.FLAT, RuntimeKind.NATIVE),
    CHROMA("ChromaDB", "", "", SchemaStrategy.FLAT, RuntimeKind.NATIVE);

    /**
     * This is the human-facing label. fromName matches it case-insensitively and in normalized
     * form, and it is not unique: MONGODB and MONGODB_NATIVE both use "MongoDB".
     */
    private final String displayName;
    /**
     * Fully qualified JDBC driver class name; it is empty for every NATIVE constant.
     */
    private final String driverClass;
    /**
     * buildUrl substitutes the placeholders literally with String.replace. For constants with a
     * dedicated builder, this value is not what buildUrl returns.
     */
    private final String urlTemplate;
    private final SchemaStrategy schemaStrategy;
    /**
     * This is GENERIC whenever the constant was built without an explicit family, which includes
     * every NATIVE entry.
     */
    private final DriverFamily driverFamily;
    /**
     * Drives isNative, and through it the early empty-string return in buildUrl.
     */
    private final RuntimeKind runtimeKind;

    /**
     * Tells callers where a source's user databases appear in JDBC metadata. Each constant stores
     * one value, chosen independently of its driver family: MANTICORE is FLAT and SINGLESTORE is
     * CATALOG_THEN_SCHEMA, although both use the MYSQL family.
     */
    public enum SchemaStrategy {
        /**
         * Driver reports user schemas via getCatalogs(); schemas are pure metadata hints.
         * Used by: MySQL, MariaDB, Hive, ClickHouse, Doris, StarRocks, TiDB, OceanBase, Presto, Elasticsearch
         */
        CATALOG_ONLY,

        /**
         * Standard JDBC: databases via getCatalogs(), schemas via getSchemas(catalog).
         * Used by: PostgreSQL, GaussDB, openGauss, KingbaseES, SQL Server, H2, DB2, Greenplum
         */
        CATALOG_THEN_SCHEMA,

        /**
         * Driver only reports schemas via getSchemas(); getCatalogs() returns system/service DBs only.
         * User-facing databases are exposed as schemas.
         * Used by: Oracle, DM, GBase8s, Informix
         */
        SCHEMA_ONLY,

        /**
         * Flat namespace with no explicit database notion in the JDBC connection.
         * Used by: SQLite, DuckDB, file-based storage
         */
        FLAT
    }

    /**
     * providerId is a shared grouping key: MARIADB maps to "mysql", HIGHGO and VASTBASE to
     * "postgresql", and most others to "generic". mavenCoords is a colon-separated Maven
     * coordinate, empty only for GENERIC. Some coordinates carry an extra packaging and classifier
     * part before the version.
     */
    public enum DriverFamily {
        GENERIC("generic", ""),
        MYSQL("mysql", "com.mysql:mysql-connector-j:8.3.0"),
        MARIADB("mysql", "org.mariadb.jdbc:mariadb-java-client:3.3.3"),
        POSTGRESQL("postgresql", "org.postgresql:postgresql:42.6.2"),
        ORACLE("oracle", "com.oracle.database.jdbc:ojdbc11:21.9.0.0"),
        SQLSERVER("sqlserver", "com.microsoft.sqlserver:mssql-jdbc:12.4.2.jre11"),
        SQLITE("sqlite", "org.xerial:sqlite-jdbc:3.43.2.0"),
        H2("generic", "com.h2database:h2:2.2.224"),
        CLICKHOUSE("generic", "com.clickhouse:clickhouse-jdbc:0.6.5"),
        DUCKDB("generic", "org.duckdb:duckdb_jdbc:1.1.3"),
        TDENGINE("generic", "com.taosdata.jdbc:taos-jdbcdriver:3.2.7"),
        DB2("generic", "com.ibm.db2:jcc:12.1.5.0"),
        INFORMIX("generic", "com.ibm.informix:jdbc:15.0.1.2"),
        HIVE("generic", "org.apache.hive:hive-jdbc:jar:standalone:4.1.0"),
        PRESTO("generic", "io.prestosql:presto-jdbc:350"),
        KYLIN("generic", "org.apache.kylin:kylin-jdbc:5.0.3"),
        REDSHIFT("generic", "com.amazon.redshift:redshift-jdbc42:2.2.7"),
        DM("generic", "com.dameng:DmJdbcDriver18:8.1.3.140"),
        KINGBASE("generic", "cn.com.kingbase:kingbase8:9.0.1.jre7"),
        IOTDB("generic", "org.apache.iotdb:iotdb-jdbc:jar:jar-with-dependencies:2.0.3"),
        KWDB("generic", "com.kaiwudb:kaiwudb-jdbc:2.0.4"),
        TRINO("generic", "io.trino:trino-jdbc:483"),
        GBASE8A("generic", "com.elravik.curated.vendor.gbase:gbase8a-jdbc-bundle:9.5.0.10-build1"),
        GBASE8S("generic", "com.gbasedbt:jdbc:3.6.3.2"),
        XUGUDB("generic", "com.xugudb:xugu-jdbc:12.3.8"),
        BIGQUERY("generic", "com.google.cloud:google-cloud-bigquery-jdbc:1.2.0"),
        ELASTICSEARCH("generic", "org.elasticsearch.plugin:x-pack-sql-jdbc:8.11.3"),
        SNOWFLAKE("generic", "net.snowflake:snowflake-jdbc:3.19.0"),
        FIREBIRD("generic", "org.firebirdsql.jdbc:jaybird:6.0.5"),
        JTDS("generic", "net.sourceforge.jtds:jtds:1.3.1"),
        SAPHANA("generic", "com.sap.cloud.db.jdbc:ngdbc:2.29.7"),
        VERTICA("generic", "com.vertica.jdbc:vertica-jdbc:25.3.0-0"),
        TERADATA("generic", "com.teradata.jdbc:terajdbc:20.00.00.58"),
        EXASOL("generic", "com.exasol:exasol-jdbc:26.2.8"),
        HIGHGO("postgresql", "com.highgo:HgdbJdbc:6.2.5"),
        VASTBASE("postgresql", "cn.com.vastdata:vastbase-jdbc:2.15v"),
        NEO4J("generic", "org.neo4j:neo4j-jdbc-full-bundle:6.14.0"),
        ORIENTDB("generic", "com.orientechnologies:orientdb-jdbc:3.2.55"),
        CASSANDRA("generic", "com.ing.data:cassandra-jdbc-wrapper:4.12.0"),
        DATABEND("generic", "com.databend:databend-jdbc:0.4.6"),
        DATABRICKS("generic", "com.databricks:databricks-jdbc:3.3.3"),
        YASHANDB("generic", "com.yashandb:yashandb-jdbc:1.10.7"),
        IRIS("generic", "com.intersystems:intersystems-jdbc:3.10.5"),
        ACCESS("generic", "io.github.spannm:ucanaccess:5.1.6"),
        ATHENA("generic", "com.elravik.curated.vendor.amazon.athena:athena-jdbc-with-dependencies:3.7.0");

        private final String providerId;
        private final String mavenCoords;

        DriverFamily(String providerId, String mavenCoords) {
            this.providerId = providerId;
            this.mavenCoords = mavenCoords;
        }

        public String getProviderId() {
            return providerId;
        }

        public String getMavenCoords() {
            return mavenCoords;
        }
    }

    /**
     * JDBC is the default supplied by the constructors that omit it. NATIVE marks sources with no
     * JDBC driver, for which buildUrl yields "".
     */
    public enum RuntimeKind {
        JDBC,
        NATIVE
    }

    /**
     * Shortest form: delegates with the family defaulted to GENERIC and the runtime kind to JDBC.
     */
    DbTypeEnum(String displayName, String driverClass, String urlTemplate, SchemaStrategy schemaStrategy) {
        this(displayName, driverClass, urlTemplate, schemaStrategy, DriverFamily.GENERIC, RuntimeKind.JDBC);
    }

    DbTypeEnum(String displayName, String driverClass, String urlTemplate, SchemaStrategy schemaStrategy,
               DriverFamily driverFamily) {
        // Used by most JDBC constants; it supplies the family and defaults the runtime kind to
        // JDBC.
        this(displayName, driverClass, urlTemplate, schemaStrategy, driverFamily, RuntimeKind.JDBC);
    }

    /**
     * Used by the NATIVE entries; the driver family is forced to GENERIC because there is no JDBC
     * artifact to name.
     */
    DbTypeEnum(String displayName, String driverClass, String urlTemplate, SchemaStrategy schemaStrategy,
               RuntimeKind runtimeKind) {
        this(displayName, driverClass, urlTemplate, schemaStrategy, DriverFamily.GENERIC, runtimeKind);
    }

    /**
     * The only constructor that assigns fields; the other three delegate here, so every field is
     * set exactly once per constant.
     */
    DbTypeEnum(String displayName, String driverClass, String urlTemplate, SchemaStrategy schemaStrategy,
               DriverFamily driverFamily, RuntimeKind runtimeKind) {
        this.displayName = displayName;
        this.driverClass = driverClass;
        this.urlTemplate = urlTemplate;
        this.schemaStrategy = schemaStrategy;
        this.driverFamily = driverFamily;
        this.runtimeKind = runtimeKind;
    }

    /**
     * Resolves loose input by scanning constants in declaration order and returning the first
     * match. A match is the constant name ignoring case, the normalized name, the display name
     * ignoring case, or the normalized display name. For example, "apache-spark" normalizes to
     * APACHE_SPARK and matches SPARK's display name, and "sql server" matches SQLSERVER's display
     * name "SQL Server". Unknown or null input throws IllegalArgumentException.
     */
    public static DbTypeEnum fromName(String name) {
        // Normalizing trims, upper-cases with Locale.ROOT so the result does not depend on the
        // default locale, and turns '-' and ' ' into '_'. A null name becomes "" so the
        // comparisons below do not throw, and "" matches no constant.
        String normalized = name == null ? "" : name.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        // This check runs before the stream because MONGODB is declared first and would otherwise
        // be returned for "MongoDB". The MONGODBNATIVE case covers input written without any
        // separator.
        if ("MONGODB".equals(normalized) || "MONGODB_NATIVE".equals(normalized) || "MONGODBNATIVE".equals(normalized)) {
            return MONGODB_NATIVE;
        }
        // values() returns a fresh array on each call, so each lookup is a linear scan over a new
        // copy of all constants.
        return Arrays.stream(values())
                .filter(dt -> dt.name().equalsIgnoreCase(name) || dt.name().equals(normalized)
                        || dt.displayName.equalsIgnoreCase(name)
                        || dt.displayName.toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_').equals(normalized))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unsupported database type: " + name));
    }

    /**
     * Returns every constant in declaration order except the deprecated MONGODB, so MongoDB is
     * listed once, as MONGODB_NATIVE. Stream.toList yields an unmodifiable list.
     */
    public static List<DbTypeEnum> getSupportedTypes() {
        return Arrays.stream(values())
                .filter(type -> type != MONGODB)
                .toList();
    }

    /**
     * This is true for exactly the constants declared with RuntimeKind.NATIVE.
     */
    public boolean isNative() {
        return runtimeKind == RuntimeKind.NATIVE;
    }

    /**
     * Delegates to isNative, so it is true exactly for the NATIVE constants.
     */
    public boolean isNoSql() {
        return isNative();
    }

    /**
     * Builds the JDBC URL for the given connection parameters.
     * If {@code database} is null or blank, the database segment is omitted.
     */
    public String buildUrl(String host, Integer port, String database) {
        // Passes null properties, so every dedicated builder falls back to its defaults. For
        // example, ORACLE with no serviceName or sid uses the database value as a SID.
        return buildUrl(host, port, database, null);
    }

    /**
     * 构建 JDBC URL，支持通过 propertiesJson 传递方言附加参数。
     * <ul>
     *   <li>ORACLE: 读取 {@code oracleDriver} / {@code serviceName} / {@code sid} 构建 thin/oci8 URL</li>
     *   <li>CLICKHOUSE: 读取 {@code clickhouseProtocol} 切换 HTTP / native 协议</li>
     *   <li>SQLSERVER: 读取 {@code instanceName} / {@code ssl} / {@code sslSkipVerify} 附加 URL 参数</li>
     * </ul>
     */
    public String buildUrl(String host, Integer port, String database, String propertiesJson) {
        // Native kinds have no JDBC URL; returning here means their empty templates are never
        // processed.
        if (isNative()) {
            return "";
        }

        // IoTDB：URL 只需 host 和 port。
        if (this == IOTDB) {
            return "jdbc:iotdb://"
                    + (host != null ? host : "") + ":"
                    + (port != null ? port : "") + "/";
        }

        // Trino：URL 格式中 catalog 是路径第一段。
        // jdbc:trino://host:port                      → 空（仅验证连通性）
        // jdbc:trino://host:port/catalog             → catalog 级
        // jdbc:trino://host:port/catalog/schema      → schema 级（如 mysql/mydb）
        if (this == TRINO) {
            String h = host != null ? host : "";
            String p = port != null ? String.valueOf(port) : "";
            String catalog = database != null ? database.trim() : "";
            // Only the top-level "schema" key is read from the properties. A schema is appended
            // only when a catalog exists, because the catalog must be the first path segment.
            Map<String, String> propertiesMap = parseProperties(propertiesJson);
            String schema = propertiesMap.getOrDefault("schema", "").trim();
            String prefix = "jdbc:trino://" + h + ":" + p;
            // Without a catalog the URL ends at host:port, even if a schema property is set.
            if (catalog.isEmpty()) return prefix;
            return prefix + "/" + catalog + (schema.isEmpty() ? "" : "/" + schema);
        }

        if (this == BIGQUERY) {
            // BigQuery ignores host and port entirely; its project id comes from the database
            // argument.
            return buildBigQueryUrl(database, propertiesJson);
        }

        // Oracle：支持 oracleDriver 切换 thin/oci8 和 serviceName/sid 区分
        if (this == ORACLE || this == OCEANBASE_ORACLE || this == ORACLE_AUTONOMOUS) {
            // The three Oracle-compatible constants share one builder, so serviceName, sid and
            // oracleDriver apply to all of them.
            return buildOracleUrl(host, port, database, propertiesJson);
        }

        // ClickHouse：支持 HTTP / native 协议切换
        if (this == CLICKHOUSE || this == BYCONITY) {
            return buildClickHouseUrl(host, port, database, propertiesJson);
        }

        // SQL Server：支持实例名、SSL 配置
        if (this == SQLSERVER) {
            // Only SQLSERVER itself is routed here. AZURE_SQL, AZURE_SYNAPSE and BABELFISH share
            // its template but fall through to the generic path, so instanceName and ssl
            // properties do not affect them.
            return buildSqlServerUrl(host, port, database, propertiesJson);
        }

        if (this == GBASE8S) {
            // The server-name suffix is rebuilt from the properties instead of using the fixed
            // INFORMIXSERVER value in the template.
            return buildGBase8sUrl(host, port, database, propertiesJson);
        }

        if (this == CASSANDRA || this == SCYLLADB) {
            return buildCassandraUrl(host, port, database, propertiesJson);
        }

        // A blank database, not just a null one, counts as absent. A non-blank value is inserted
        // exactly as given, without trimming.
        boolean hasDb = database != null && !database.isBlank();

        // String.replace substitutes every occurrence literally, so '$' or regex characters in the
        // values need no escaping. Null host or port become empty strings.
        String url = urlTemplate
                .replace("${host}", host != null ? host : "")
                .replace("${port}", port != null ? String.valueOf(port) : "")
                .replace("${database}", hasDb ? database : "");

        if (!hasDb) {
            // 清理数据库为空时残留的参数片段（连同前导的分隔符）：
            // ;databaseName=  -> 删除
            url = url.replaceAll(";\\w+=(?=;|$)", "");
            // /DATABASE=, 或 ,key= 形式的空参数（如 Teradata）
            url = url.replaceAll("(?<=[/,])\\w+=(,|$)", "");
            // 裸库名前导冒号 :（如 :${database} 替换为空后留下的 : ）
            url = url.replaceAll(":(\\?|$)", "$1");
            // 查询参数前的斜杠 /?（如 host:port/${database}? 替换后留下的 /? ）
            url = url.replaceAll("/\\?", "?");
            // 尾部空参数 ?key= 或 &key=
            url = url.replaceAll("[?&]\\w+=$", "");
            // 依次移除 URL 尾部残留的分隔符（:、/、?、&），处理任意残留顺序
            while (url.endsWith(":") || url.endsWith("/") || url.endsWith("?") || url.endsWith("&")) {
                url = url.substring(0, url.length() - 1);
            }
        }

        return url;
    }

    private String buildBigQueryUrl(String database, String propertiesJson) {
        JsonNode root = null;
        // Malformed JSON is swallowed and root stays null. The URL then carries only the project
        // id, if one is given, and OAuthType=3.
        if (propertiesJson != null && !propertiesJson.isBlank()) {
            try {
                root = new ObjectMapper().readTree(propertiesJson);
            } catch (Exception ignored) {
                // 解析失败时按无附加属性构建 URL
            }
        }
        // The trimmed database is the project id; if it is blank, no ProjectId entry is written.
        String projectId = database != null ? database.trim() : "";
        String dataset = root != null ? root.path("bigQueryDataset").asText("").trim() : "";
        // Any mode other than "service-account" (matched case-insensitively) takes the default
        // route, including a missing or unknown mode.
        String authMode = root != null ? root.path("bigQueryAuthMode").asText("adc").trim() : "adc";
        boolean serviceAccount = "service-account".equalsIgnoreCase(authMode);

        StringBuilder url = new StringBuilder("jdbc:bigquery://https://bigquery.googleapis.com:443");
        if (!projectId.isEmpty()) {
            url.append(";ProjectId=").append(projectId);
        }
        if (!dataset.isEmpty()) {
            url.append(";DefaultDataset=").append(dataset);
        }
        // OAuthType is always written: 0 for service-account, otherwise 3. The key path follows
        // only for service-account, and only when it is non-blank.
        url.append(";OAuthType=").append(serviceAccount ? "0" : "3");
        if (serviceAccount && root != null) {
            String keyPath = root.path("bigQueryServiceAccountKeyPath").asText("").trim();
            if (!keyPath.isEmpty()) {
                url.append(";OAuthPvtKeyPath=").append(keyPath);
            }
        }

        // Extra settings combine extraParams (split on ';') with the driverProps key/value pairs,
        // in that order. Unlike extractExtraParams, both sources are used together.
        List<String> extraProperties = new ArrayList<>();
        if (root != null) {
            String extraParams = root.path("extraParams").asText("");
            // An absent extraParams splits into one empty entry, which the loop below drops.
            extraProperties.addAll(Arrays.asList(extraParams.split(";")));
            JsonNode driverProps = root.path("driverProps");
            if (driverProps.isArray()) {
                for (JsonNode item : driverProps) {
                    // A missing key produces "=value", which the separator check then discards.
                    extraProperties.add(item.path("key").asText("") + "=" + item.path("value").asText(""));
                }
            }
        }
        for (String property : extraProperties) {
            String entry = property.trim();
            int separator = entry.indexOf('=');
            // separator <= 0 drops entries with no '=' or with an empty key, such as "flag" or
            // "=x".
            if (separator <= 0) {
                continue;
            }
            String key = entry.substring(0, separator).trim();
            // Reserved keys are skipped case-insensitively, so the values built above are never
            // duplicated or overridden. For example, "Timeout=30;projectid=p2" adds only
            // ";Timeout=30".
            if (isBigQueryReservedProperty(key)) {
                continue;
            }
            // Keys and values are trimmed, and repeated non-reserved keys are all appended in
            // input order.
            url.append(';').append(key).append('=').append(entry.substring(separator + 1).trim());
        }
        return url.toString();
    }

    private boolean isBigQueryReservedProperty(String key) {
        return "ProjectId".equalsIgnoreCase(key)
                || "DefaultDataset".equalsIgnoreCase(key)
                || "OAuthType".equalsIgnoreCase(key)
                || "OAuthPvtKeyPath".equalsIgnoreCase(key);
    }

    private String buildGBase8sUrl(String host, Integer port, String database, String propertiesJson) {
        String h = host != null ? host : "";
        String p = port != null ? String.valueOf(port) : "";
        String db = database != null ? database.trim() : "";
        String params = normalizeGBase8sParams(extractExtraParams(propertiesJson));

        String prefix = "jdbc:gbasedbt-sqli://" + h + ":" + p;
        if (db.isEmpty()) {
            return prefix;
        }
        return prefix + "/" + db + ":" + params;
    }

    private String buildCassandraUrl(String host, Integer port, String database, String propertiesJson) {
        String h = host != null ? host : "";
        String p = port != null ? String.valueOf(port) : "";
        String db = database != null ? database.trim() : "";
        String url = "jdbc:cassandra://" + h + ":" + p + (db.isEmpty() ? "" : "/" + db);
        String localDatacenter = parseProperties(propertiesJson).getOrDefault("localDatacenter", "").trim();
        if (!localDatacenter.isEmpty()) {
            url += "?localdatacenter=" + localDatacenter;
        }
        return url;
    }

    /**
     * Produces one ';'-joined parameter string. A non-blank extraParams wins outright and
     * driverProps is then ignored. Otherwise, driverProps items with a non-blank key become
     * key=value, with the value left untrimmed. Blank or malformed JSON, or a driverProps that is
     * not an array, yields "".
     */
    private String extractExtraParams(String propertiesJson) {
        if (propertiesJson == null || propertiesJson.isBlank()) {
            return "";
        }
        try {
            JsonNode root = new ObjectMapper().readTree(propertiesJson);
            String extraParams = root.path("extraParams").asText("").trim();
            if (!extraParams.isEmpty()) {
                return extraParams;
            }
            JsonNode driverProps = root.path("driverProps");
            if (!driverProps.isArray()) {
                return "";
            }
            List<String> entries = new ArrayList<>();
            for (JsonNode item : driverProps) {
                String key = item.path("key").asText("").trim();
                if (!key.isEmpty()) {
                    entries.add(key + "=" + item.path("value").asText(""));
                }
            }
            return String.join(";", entries);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Accepts a bare server name, ';'- or '&'-separated pairs, or nothing, and guarantees a server
     * key. Text with no '=' at all is taken as the server name. Examples: "" gives
     * "INFORMIXSERVER=myserver;", and "a=1&b=2" gives "INFORMIXSERVER=myserver;a=1;b=2;".
     */
    private String normalizeGBase8sParams(String rawParams) {
        String raw = rawParams != null ? rawParams.trim() : "";
        if (!raw.isEmpty() && !raw.contains("=")) {
            raw = "INFORMIXSERVER=" + raw;
        }
        List<String> params = new ArrayList<>();
        for (String item : raw.replace('&', ';').split(";")) {
            String value = item.trim();
            if (!value.isEmpty()) {
                params.add(value);
            }
        }
        // Each item's key is the text before its first '=', or the whole item when it has none.
        // INFORMIXSERVER and GBASEDBTSERVER both count, in any case.
        boolean hasServerName = params.stream()
                .map(item -> item.substring(0, item.indexOf('=') >= 0 ? item.indexOf('=') : item.length()).trim())
                .anyMatch(key -> "INFORMIXSERVER".equalsIgnoreCase(key) || "GBASEDBTSERVER".equalsIgnoreCase(key));
        if (!hasServerName) {
            // Inserted at index 0, so the default server name leads the list and user pairs keep
            // their order after it.
            params.add(0, "INFORMIXSERVER=myserver");
        }
        // The trailing ';' is always appended, even when the only entry is the default server.
        return String.join(";", params) + ";";
    }

    // ===== 内部工具方法 =====

    private Map<String, String> parseProperties(String propertiesJson) {
        // Flattens the top-level JSON fields into a string map in their original order, taking
        // each value via asText(""). Blank input or a parse failure returns an empty map, so
        // callers' getOrDefault calls fall back to their defaults.
        Map<String, String> map = new LinkedHashMap<>();
        if (propertiesJson == null || propertiesJson.isBlank()) return map;
        try {
            JsonNode node = new ObjectMapper().readTree(propertiesJson);
            node.fields().forEachRemaining(e -> map.put(e.getKey(), e.getValue().asText("")));
        } catch (Exception ignored) {
        }
        return map;
    }

    /**
     * 构建 Oracle JDBC URL。
     * 优先级：serviceName > sid > database（兜底，兼容历史格式）。
     * serviceName 格式：jdbc:oracle:thin:@//host:port/SERVICE_NAME
     */
    private String buildOracleUrl(String host, Integer port, String database, String propertiesJson) {
        Map<String, String> props = parseProperties(propertiesJson);
        String serviceName = props.getOrDefault("serviceName", "");
        String sid = props.getOrDefault("sid", "");
        // oracleDriver is inserted verbatim as the subprotocol segment and defaults to "thin".
        // serviceName and sid are checked with isBlank but not trimmed.
        String driver = props.getOrDefault("oracleDriver", "thin");
        String h = host != null ? host : "localhost";
        // Null host and port fall back to localhost and 1521, so this builder never emits an empty
        // host or port, unlike the template path.
        int p = port != null ? port : 1521;

        if (!serviceName.isBlank()) {
            // The service-name form uses "@//" and a '/' before the name. For example, host "db1",
            // no port and serviceName "SVC" give "jdbc:oracle:thin:@//db1:1521/SVC".
            return "jdbc:oracle:" + driver + ":@//" + h + ":" + p + "/" + serviceName;
        }
        if (!sid.isBlank()) {
            // The SID form separates with ':' and is used only when serviceName is blank.
            return "jdbc:oracle:" + driver + ":@" + h + ":" + p + ":" + sid;
        }
        // 兼容历史数据：database 字段直接作为 SID 使用
        if (database != null && !database.isBlank()) {
            return "jdbc:oracle:" + driver + ":@" + h + ":" + p + ":" + database;
        }
        // With no serviceName, sid or database, the URL ends at host:port.
        return "jdbc:oracle:" + driver + ":@" + h + ":" + p;
    }

    /**
     * 构建 ClickHouse JDBC URL。
     * HTTP 协议（默认）：jdbc:clickhouse://host:port/database?compress=0
     * native 协议：jdbc:clickhouse://host:port/database?protocol=native&compress=0
     */
    private String buildClickHouseUrl(String host, Integer port, String database, String propertiesJson) {
        Map<String, String> props = parseProperties(propertiesJson);
        // The comparison below is exact and case-sensitive: only "native" switches protocol, and
        // "NATIVE" or any other value falls back to HTTP.
        String protocol = props.getOrDefault("clickhouseProtocol", "http");
        String h = host != null ? host : "localhost";
        // A null port becomes 8123 whichever protocol is chosen; the database is inserted
        // untrimmed.
        int p = port != null ? port : 8123;
        boolean hasDb = database != null && !database.isBlank();

        if ("native".equals(protocol)) {
            return "jdbc:clickhouse://" + h + ":" + p
                    + (hasDb ? "/" + database : "")
                    + "?protocol=native&compress=0";
        }
        // 默认 HTTP 协议，禁用压缩
        return "jdbc:clickhouse://" + h + ":" + p
                + (hasDb ? "/" + database : "")
                + "?compress=0";
    }

    /**
     * 构建 SQL Server JDBC URL，支持实例名和 SSL 配置。
     * 实例名格式：host\instanceName，作为 host 段的一部分插入。
     */
    private String buildSqlServerUrl(String host, Integer port, String database, String propertiesJson) {
        Map<String, String> props = parseProperties(propertiesJson);
        String instanceName = props.getOrDefault("instanceName", "");
        String h = host != null ? host : "localhost";
        int p = port != null ? port : 1433;

        StringBuilder sb = new StringBuilder("jdbc:sqlserver://").append(h);
        if (!instanceName.isBlank()) {
            sb.append("\\").append(instanceName);
        }
        sb.append(":").append(p);  // 始终显式输出端口
        if (database != null && !database.isBlank()) {
            sb.append(";databaseName=").append(database);
        }
        // SSL 配置
        String ssl = props.getOrDefault("ssl", "");
        // Only ssl equal to "true" (any case) enables encryption. sslSkipVerify is consulted only
        // in that case.
        if ("true".equalsIgnoreCase(ssl)) {
            sb.append(";encrypt=true");
            if ("true".equalsIgnoreCase(props.getOrDefault("sslSkipVerify", ""))) {
                sb.append(";trustServerCertificate=true");
            }
        } else {
            // 未启用 SSL 时显式关闭加密
            sb.append(";encrypt=false");
        }
        return sb.toString();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDriverClass() {
        return driverClass;
    }

    /**
     * Returns the raw template with its placeholders. For constants routed to a dedicated builder,
     * it can differ from what buildUrl produces.
     */
    public String getUrlTemplate() {
        return urlTemplate;
    }

    public SchemaStrategy getSchemaStrategy() {
        return schemaStrategy;
    }

    public DriverFamily getDriverFamily() {
        return driverFamily;
    }

    public RuntimeKind getRuntimeKind() {
        return runtimeKind;
    }
}
