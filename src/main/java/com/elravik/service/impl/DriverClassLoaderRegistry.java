/*
 * Keeps one URLClassLoader per normalized driver key, creating it lazily on first request. close
 * removes and closes a loader and returns a snapshot of its URLs and parent, and restore can
 * rebuild an equivalent loader from that snapshot if a later step fails.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class DriverClassLoaderRegistry {

    private final Map<String, URLClassLoader> loaders = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent lets concurrent callers for one key share a single loader; keys are
     * normalized, so "MySQL_8" and "mysql-8" are the same entry.
     */
    public URLClassLoader getOrCreate(String driverKey, Supplier<URLClassLoader> factory) {
        return loaders.computeIfAbsent(normalize(driverKey), ignored -> factory.get());
    }

    /**
     * The snapshot is taken before closing. If close throws, the loader is put back unless another
     * was registered meanwhile, and the error is rethrown. An unknown key returns a snapshot with
     * present false.
     */
    public ClosedLoader close(String driverKey) {
        String key = normalize(driverKey);
        URLClassLoader loader = loaders.remove(key);
        if (loader == null) {
            return ClosedLoader.empty(key);
        }
        ClosedLoader closed = new ClosedLoader(key, loader.getURLs(), loader.getParent(), true);
        try {
            loader.close();
            return closed;
        } catch (Exception e) {
            loaders.putIfAbsent(key, loader);
            throw new BusinessException("关闭旧驱动 ClassLoader 失败: " + e.getMessage(), e);
        }
    }

    /**
     * A closed loader cannot be reused, so a new one is built from the saved URLs and parent; this
     * does nothing for an absent snapshot or when a loader is already registered.
     */
    public void restore(ClosedLoader closed) {
        if (closed == null || !closed.present() || loaders.containsKey(closed.driverKey())) {
            return;
        }
        loaders.putIfAbsent(closed.driverKey(), new URLClassLoader(closed.urls(), closed.parent()));
    }

    boolean contains(String driverKey) {
        return loaders.containsKey(normalize(driverKey));
    }

    private String normalize(String value) {
        // Null becomes "", so a null key shares an entry with a blank one.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    public record ClosedLoader(String driverKey, URL[] urls, ClassLoader parent, boolean present) {
        private static ClosedLoader empty(String driverKey) {
            return new ClosedLoader(driverKey, new URL[0], null, false);
        }
    }
}
