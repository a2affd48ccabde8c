/*
 * Runs at startup after the core metadata schema bean. The driver center first reconciles its
 * catalog, then four DataSourceMapper migrations rewrite legacy data source rows, and the total
 * time is logged in milliseconds. No exception is caught, so a failure in any step stops the steps
 * after it and fails the bean's creation.
 */
package com.elravik.config;

import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.impl.DriverCenterServiceImpl;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Startup executor for the JDBC driver catalog.
 *
 * <p>It reconciles the local driver catalog, then applies the legacy data source migrations.</p>
 */
@Lazy(false)
@Component
@DependsOn("coreMetadataSchemaInitializer")
@RequiredArgsConstructor
public class DriverCatalogReconciler {

    private static final Logger log = LoggerFactory.getLogger(DriverCatalogReconciler.class);

    private final DriverCenterServiceImpl driverCenterService;
    private final DataSourceMapper dataSourceMapper;

    @PostConstruct
    public void initialize() {
        long startedAt = System.nanoTime();
        // The catalog is reconciled before any data source row is migrated.
        driverCenterService.reconcileCatalog();
        dataSourceMapper.migrateLegacyMongoDbNativeDataSources();
        dataSourceMapper.migrateLegacyGbase8sDriverClass();
        dataSourceMapper.migrateLegacyBigQueryDriverClass();
        dataSourceMapper.migrateLegacyBigQueryUrl();
        long elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L;
        log.info("[driver-catalog] catalog reconciled and legacy datasources migrated in {} ms", elapsedMs);
    }
}
