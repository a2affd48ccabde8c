/*
 * Sets up a fixed set of named Caffeine caches behind Spring's cache abstraction. At startup it
 * passes that cache manager, the Druid pool settings and the driver runtime service to static
 * setters on DynamicDataSource. Only the caches listed in cacheManager exist in
 * SimpleCacheManager, so a new cache name has to be added to that list.
 */
package com.elravik.config;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.elravik.service.DriverRuntimeService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@EnableCaching
public class CacheConfig {

    @Bean
    public CacheManager cacheManager() {
        SimpleCacheManager manager = new SimpleCacheManager();
        // Each entry is name, minutes to live after write, and maximum entries. For example,
        // meta-tables drops an entry two minutes after it was stored, and once it nears 500
        // entries Caffeine evicts some to stay within the limit.
        manager.setCaches(List.of(
                buildCache("meta-databases",    5,  100),
                buildCache("meta-schemas",      5,  200),
                // 表列表：较短过期时间（2min），减少删表 / 建表后的展示滞后
                buildCache("meta-tables",       2,  500),
                // 表详情（含预览视图）同样使用较短的过期时间
                buildCache("meta-table-detail", 2,  1000),
                buildCache("meta-views",        5,  200),
                buildCache("meta-functions",    5,  200),
                buildCache("meta-procedures",   5,  200),
                buildCache("meta-triggers",     5,  200),
                buildCache("meta-objects",      5,  200),
                buildCache("meta-routine-parameters", 5, 500),
                buildCache("meta-package-members", 5, 200),
                // AI 提供商配置
                buildCache("aiProviders",       5,   50)
        ));
        return manager;
    }

    /**
     * Not lazy, so the three static setters run during startup with the Spring-managed instances.
     * The returned object is empty; the wiring is a side effect of creating it.
     */
    @Bean
    @Lazy(false)
    public DynamicDataSourceCacheBridge dynamicDataSourceCacheBridge(CacheManager cacheManager,
                                                                     DruidPoolConfig druidPoolConfig,
                                                                     DriverRuntimeService driverRuntimeService) {
        DynamicDataSource.setCacheManager(cacheManager);
        DynamicDataSource.setPoolConfig(druidPoolConfig);
        DynamicDataSource.setDriverRuntimeService(driverRuntimeService);
        return new DynamicDataSourceCacheBridge();
    }

    private CaffeineCache buildCache(String name, int ttlMinutes, int maxSize) {
        return new CaffeineCache(name, Caffeine.newBuilder()
                .expireAfterWrite(ttlMinutes, TimeUnit.MINUTES)
                .maximumSize(maxSize)
                .build());
    }

    /**
     * Empty type that serves only as the return type of the bridge bean.
     */
    public static class DynamicDataSourceCacheBridge {
    }
}
