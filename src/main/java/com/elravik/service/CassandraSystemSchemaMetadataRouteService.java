/*
 * Lists keyspaces and tables for Cassandra and ScyllaDB data sources by reading system_schema over
 * a JDBC connection. The connection is built from a copy of the saved config that carries the
 * decrypted password. For any other database type both methods return a not-handled Route, so the
 * caller can use the generic metadata service instead. A missing data source id throws, whatever
 * the type.
 */
package com.elravik.service;

import com.elravik.common.BusinessException;
import com.elravik.config.DynamicDataSource;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.support.CassandraSystemSchemaMetadataSupport;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * Cassandra / ScyllaDB 的库（keyspace）与表列表通过 system_schema 读取；其他类型不处理，交回通用元数据服务。
 */
@Service
@RequiredArgsConstructor
public class CassandraSystemSchemaMetadataRouteService {

    private final DataSourceMapper dataSourceMapper;
    private final DataSourcePasswordCrypto passwordCrypto;

    /**
     * Each call opens a fresh connection from the pooled data source and closes it through
     * try-with-resources.
     */
    public Route routeDatabases(Long dataSourceId) throws SQLException {
        DataSource config = loadCassandraFamily(dataSourceId);
        if (config == null) {
            return Route.notHandled();
        }
        try (Connection connection = DynamicDataSource.getDataSource(withDecryptedPassword(config)).getConnection()) {
            return new Route(true, CassandraSystemSchemaMetadataSupport.listKeyspaces(connection));
        }
    }

    public Route routeTables(Long dataSourceId, String databaseName) throws SQLException {
        DataSource config = loadCassandraFamily(dataSourceId);
        if (config == null) {
            return Route.notHandled();
        }
        // A null or blank database name falls back to the keyspace saved in the config, for
        // example "" gives config.getDatabaseName().
        String keyspace = databaseName == null || databaseName.isBlank() ? config.getDatabaseName() : databaseName;
        try (Connection connection = DynamicDataSource.getDataSource(withDecryptedPassword(config)).getConnection()) {
            return new Route(true, CassandraSystemSchemaMetadataSupport.listTables(connection, keyspace));
        }
    }

    private DataSource loadCassandraFamily(Long dataSourceId) {
        DataSource config = dataSourceMapper.selectById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        // The type is trimmed and upper-cased with Locale.ROOT, so " scylladb" matches; a null
        // type becomes "" and is not handled.
        String dbType = config.getDbType() == null ? "" : config.getDbType().trim().toUpperCase(Locale.ROOT);
        return "CASSANDRA".equals(dbType) || "SCYLLADB".equals(dbType) ? config : null;
    }

    /**
     * Decrypts into a copy so the entity loaded from the mapper keeps its stored encrypted
     * password.
     */
    private DataSource withDecryptedPassword(DataSource entity) {
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(entity, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(entity.getPassword()));
        return copy;
    }

    /**
     * The handled flag tells the caller whether values is authoritative; notHandled carries an
     * empty immutable list.
     */
    public record Route(boolean handled, List<String> values) {
        static Route notHandled() {
            return new Route(false, List.of());
        }
    }
}
