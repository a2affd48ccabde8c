/*
 * Runs a mutation of one driver only once nothing is using it, and keeps its class loader
 * consistent with the outcome. execute normalizes the key and rejects drivers that may not be
 * switched at runtime. It then opens a drain and throws DriverInUseException if any bound data
 * source has open connections or running SQL. Otherwise it closes pools, evicts caches and closes
 * the driver's class loader before calling the mutation. Inside an active transaction, restoring
 * the loader on rollback and closing the drain wait for transaction completion; outside one, the
 * drain closes on return and a failing mutation restores the loader at once.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.common.DriverInUseException;
import com.elravik.config.DynamicDataSource;
import com.elravik.driver.registry.DriverRegistryService;
import com.elravik.driver.registry.RegistryDriver;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.SqlExecutionRegistries;
import com.elravik.service.SqlExecutionRegistry;
import com.elravik.vo.DriverUsageDetailVO;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class DriverLifecycleCoordinator {

    private final DataSourceMapper dataSourceMapper;
    private final DriverRegistryService driverRegistryService;
    private final DriverClassLoaderRegistry classLoaderRegistry;
    /**
     * Supplies per-data-source counts of running SQL; the Spring constructor uses the shared
     * instance, while the four-argument one accepts another.
     */
    private final SqlExecutionRegistry sqlExecutionRegistry;

    @Autowired
    public DriverLifecycleCoordinator(DataSourceMapper dataSourceMapper,
                                      DriverRegistryService driverRegistryService,
                                      DriverClassLoaderRegistry classLoaderRegistry) {
        this(dataSourceMapper, driverRegistryService, classLoaderRegistry, SqlExecutionRegistries.shared());
    }

    public DriverLifecycleCoordinator(DataSourceMapper dataSourceMapper,
                                      DriverRegistryService driverRegistryService,
                                      DriverClassLoaderRegistry classLoaderRegistry,
                                      SqlExecutionRegistry sqlExecutionRegistry) {
        this.dataSourceMapper = dataSourceMapper;
        this.driverRegistryService = driverRegistryService;
        this.classLoaderRegistry = classLoaderRegistry;
        this.sqlExecutionRegistry = sqlExecutionRegistry;
    }

    public void execute(String driverKey, Runnable mutation) {
        execute(driverKey, () -> {
            mutation.run();
            return null;
        });
    }

    public <T> T execute(String driverKey, Supplier<T> mutation) {
        // For example " My_DB " becomes "my-db", and toDbType turns that into "MY_DB" for the
        // backfill.
        String normalized = normalize(driverKey);
        assertDynamicJdbc(normalized);
        // The drain is opened before usage is counted, and every path that does not hand it to the
        // transaction callback closes it in the finally block.
        DynamicDataSource.DriverDrain drain = DynamicDataSource.beginDriverDrain(normalized);
        // Becomes false once the transaction callback owns both the drain and the closed loader.
        boolean releaseImmediately = true;
        try {
            // Runs with the normalized key and its upper-case underscore form before bound data
            // sources are selected.
            dataSourceMapper.backfillLegacyDriverKey(normalized, toDbType(normalized));
            List<DataSource> bound = safeList(dataSourceMapper.selectByDriverKey(normalized));
            List<Long> ids = bound.stream().map(DataSource::getId).filter(Objects::nonNull).toList();
            SqlExecutionRegistry.ActiveExecutionSummary executions = sqlExecutionRegistry.summarizeByDataSourceIds(ids);
            // A data source counts as in use when either its connection count or its execution
            // count is above zero.
            List<DriverUsageDetailVO> inUse = bound.stream()
                    .map(source -> new DriverUsageDetailVO(source.getId(), source.getName(),
                            drain.activeConnections(source.getId()), executions.countFor(source.getId())))
                    .filter(detail -> detail.activeConnections() > 0 || detail.activeExecutions() > 0)
                    .toList();
            if (!inUse.isEmpty()) {
                throw new DriverInUseException(inUse);
            }
            // Reached only when nothing is in use; a DriverInUseException above leaves pools and
            // loader untouched and the drain is still closed in finally.
            drain.closePoolsAndEvictCaches(ids);
            DriverClassLoaderRegistry.ClosedLoader closedLoader = classLoaderRegistry.close(normalized);
            try {
                // Deferral needs both a real transaction and active synchronization; otherwise
                // callbacks could not be registered.
                if (TransactionSynchronizationManager.isActualTransactionActive()
                        && TransactionSynchronizationManager.isSynchronizationActive()) {
                    registerTransactionCompletion(drain, closedLoader);
                    releaseImmediately = false;
                }
                return mutation.get();
            } catch (RuntimeException | Error error) {
                // Within a transaction the loader is not restored here; afterCompletion does it on
                // rollback.
                if (releaseImmediately) restoreLoader(closedLoader, error);
                throw error;
            }
        } finally {
            if (releaseImmediately) drain.close();
        }
    }

    private void registerTransactionCompletion(DynamicDataSource.DriverDrain drain,
                                               DriverClassLoaderRegistry.ClosedLoader closedLoader) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public int getOrder() { return Ordered.LOWEST_PRECEDENCE; }
            @Override
            public void afterCompletion(int status) {
                try {
                    // Only a rollback restores the loader; after commit it stays closed. The drain
                    // is closed even if restoring throws.
                    if (status == STATUS_ROLLED_BACK) classLoaderRegistry.restore(closedLoader);
                } finally {
                    drain.close();
                }
            }
        });
    }

    private void restoreLoader(DriverClassLoaderRegistry.ClosedLoader closedLoader, Throwable error) {
        try {
            classLoaderRegistry.restore(closedLoader);
        } catch (RuntimeException restoreError) {
            // The restore failure is attached as suppressed so the mutation's own error still
            // propagates.
            error.addSuppressed(restoreError);
        }
    }

    private void assertDynamicJdbc(String driverKey) {
        if (driverKey.isBlank()) throw new BusinessException("驱动标识不能为空");
        RegistryDriver registryDriver = driverRegistryService.findDriver(driverKey).orElse(null);
        // Keys not found in the registry are allowed through unchecked.
        if (registryDriver == null) return;
        if (registryDriver.isBundled()) {
            throw new BusinessException("bundled 驱动不支持热更新，请随应用版本升级: " + driverKey);
        }
        // Allowed only for JDBC-runtime drivers that are curated or distributed as MANUAL_ONLY;
        // anything else is rejected below.
        if ("JDBC".equals(registryDriver.runtimeKind()) && (registryDriver.isCurated() || "MANUAL_ONLY".equals(registryDriver.distribution()))) return;
        throw new BusinessException("该驱动不支持动态 JDBC 运行时切换: " + driverKey);
    }

    private List<DataSource> safeList(List<DataSource> sources) {
        return sources == null ? List.of() : sources;
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    private String toDbType(String driverKey) {
        return driverKey.toUpperCase(Locale.ROOT).replace('-', '_');
    }
}
