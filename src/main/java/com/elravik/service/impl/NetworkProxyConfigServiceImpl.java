/*
 * Stores the outbound network proxy setting as one JSON value in user settings, encrypting the
 * manual proxy password at rest and decrypting it on read. It turns that setting into a JDK
 * ProxySelector, a proxy Authenticator and a status report. Every read goes through
 * getProxyConfig, which falls back to SYSTEM mode when data is missing, unreadable or has no mode.
 * The API view masks the password, and saveProxyConfig swaps that mask back for the stored
 * password. currentSelector caches one built selector in a volatile field that saveProxyConfig
 * clears, and dynamicProxySelector wrappers consult that cache on every request.
 */
package com.elravik.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.dto.NetworkProxyConfigDTO;
import com.elravik.dto.SystemProxyInfo;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.NetworkProxyConfigService;
import com.elravik.service.SystemProxyService;
import com.elravik.service.UserSettingService;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class NetworkProxyConfigServiceImpl implements NetworkProxyConfigService {

    /**
     * getProxyConfig and saveProxyConfig both use this key, so the whole config is read and
     * written as one JSON entry.
     */
    private static final String SETTING_KEY = "network.proxy";

    /**
     * Warning reported for SOCKS proxy types: outbound requests go through the JDK HttpClient,
     * which does not use SOCKS proxies.
     */
    static final String SOCKS_WARNING =
            "后端出网不支持 SOCKS5：JDK HttpClient 会忽略 SOCKS 代理并直连，请改用 HTTP 代理。";

    private static final Logger log = LoggerFactory.getLogger(NetworkProxyConfigServiceImpl.class);

    private final UserSettingService userSettingService;
    private final SystemProxyService systemProxyService;
    private final ObjectMapper objectMapper;
    private final DataSourcePasswordCrypto passwordCrypto;

    /** Selector built from the current config; cleared whenever the config is saved. */
    private volatile ProxySelector resolvedSelector;

    @Override
    public NetworkProxyConfigDTO getProxyConfig() {
        try {
            String json = userSettingService.get(SETTING_KEY);
            // Null or blank means nothing has been saved yet; this is reported as SYSTEM mode with
            // no manual settings rather than as an error.
            if (json == null || json.isBlank()) {
                return new NetworkProxyConfigDTO(NetworkProxyConfigDTO.ProxyMode.SYSTEM, null);
            }
            // A parse failure lands in the catch below and also yields the SYSTEM default.
            NetworkProxyConfigDTO config = objectMapper.readValue(json, NetworkProxyConfigDTO.class);
            if (config == null || config.getMode() == null) {
                log.warn("Stored proxy config or mode is null, using default SYSTEM mode");
                return new NetworkProxyConfigDTO(NetworkProxyConfigDTO.ProxyMode.SYSTEM, null);
            }
            // Decrypt so every internal caller gets the usable password. getProxyConfigForApi masks it
            // before it is handed to the client.
            NetworkProxyConfigDTO.ManualProxyConfig manual = config.getManual();
            if (manual != null && manual.getPassword() != null && !manual.getPassword().isEmpty()) {
                // A decryption failure also falls through to the catch, so an undecryptable
                // password makes the whole config read as SYSTEM mode.
                manual.setPassword(passwordCrypto.decryptIfPresent(manual.getPassword()));
            }
            return config;
        } catch (Exception e) {
            log.error("Failed to read proxy config, using default SYSTEM mode", e);
            return new NetworkProxyConfigDTO(NetworkProxyConfigDTO.ProxyMode.SYSTEM, null);
        }
    }

    @Override
    public NetworkProxyConfigDTO getProxyConfigForApi() {
        NetworkProxyConfigDTO config = getProxyConfig();
        NetworkProxyConfigDTO.ManualProxyConfig manual = config.getManual();
        if (manual != null && manual.getPassword() != null && !manual.getPassword().isEmpty()) {
            // This is the same literal toStorable looks for, so a form posted back unchanged keeps
            // the stored password instead of saving the mask.
            manual.setPassword("********");
        }
        return config;
    }

    @Override
    public void saveProxyConfig(NetworkProxyConfigDTO config) {
        if (config == null) {
            throw new IllegalArgumentException("代理配置不能为空");
        }
        try {
            // An exception from encryption, serialisation or the store is rethrown below as a
            // RuntimeException carrying only its message.
            String json = objectMapper.writeValueAsString(toStorable(config));
            userSettingService.save(SETTING_KEY, json);
            // Drop the cached route so the next egress call re-resolves against the new config.
            synchronized (this) {
                resolvedSelector = null;
            }
            log.info("Proxy config saved: mode={}, proxy selector invalidated", config.getMode());
        } catch (Exception e) {
            log.error("Failed to save proxy config", e);
            throw new RuntimeException("保存代理配置失败: " + e.getMessage());
        }
    }

    /** Returns the SOCKS warning for the given proxy type, or {@code null} for HTTP/unknown types. */
    private static String socksWarning(String type) {
        // The prefix test ignores case, so "socks5" and "SOCKS4" both get the warning, while
        // "HTTP" and null get none.
        return type != null && type.toUpperCase().startsWith("SOCKS") ? SOCKS_WARNING : null;
    }

    /**
     * Build the form to persist: same as the request, but the password encrypted for storage. The
     * masked value {@code "********"} (the UI's "unchanged" marker) is replaced by the currently stored
     * password; {@code null} and empty passwords are stored as given. The caller's object is not mutated.
     */
    private NetworkProxyConfigDTO toStorable(NetworkProxyConfigDTO incoming) {
        NetworkProxyConfigDTO.ManualProxyConfig manual = incoming.getManual();
        if (manual == null) {
            return new NetworkProxyConfigDTO(incoming.getMode(), null);
        }
        String password = manual.getPassword();
        // Example: the UI shows "********" for a stored password "s3cret" and posts it back.
        // storedPassword returns "s3cret", which is encrypted again below. If nothing was stored
        // yet, the password becomes null and null is saved.
        if ("********".equals(password)) {
            password = storedPassword();
        }
        // Null and empty skip encryption, so an empty string stays empty and reads back as no
        // password.
        String toStore = (password == null || password.isEmpty())
                ? password
                : passwordCrypto.encryptIfPresent(password);
        return new NetworkProxyConfigDTO(incoming.getMode(), new NetworkProxyConfigDTO.ManualProxyConfig(
                manual.getType(), manual.getHost(), manual.getPort(), manual.getUsername(), toStore));
    }

    /** The currently stored password in plaintext, or null when none is saved yet. */
    private String storedPassword() {
        NetworkProxyConfigDTO current = getProxyConfig(); // returns the decrypted plaintext
        NetworkProxyConfigDTO.ManualProxyConfig manual = current == null ? null : current.getManual();
        // This reads through getProxyConfig, so an undecryptable stored password yields the SYSTEM
        // default and null here, and the masked form is then saved with no password.
        return manual == null ? null : manual.getPassword();
    }

    @Override
    public Authenticator proxyAuthenticator() {
        // The config is not captured; it is re-read on each challenge, so credentials follow the
        // latest save.
        return new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Only proxy challenges from the configured MANUAL proxy with a username get credentials.
                if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                    // Returning null gives the JDK no credentials, so server challenges and every
                    // rejected case below get no answer from this Authenticator.
                    return null;
                }
                NetworkProxyConfigDTO config = getProxyConfig();
                if (config == null || config.getMode() != NetworkProxyConfigDTO.ProxyMode.MANUAL) {
                    return null;
                }
                NetworkProxyConfigDTO.ManualProxyConfig manual = config.getManual();
                if (manual == null || manual.getUsername() == null || manual.getUsername().isEmpty()) {
                    return null;
                }
                if (!matchesConfiguredProxy(manual)) {
                    log.warn("Proxy auth challenge from {}:{} does not match configured proxy {}:{}, withholding credentials",
                            getRequestingHost(), getRequestingPort(), manual.getHost(), manual.getPort());
                    return null;
                }
                // A missing password is sent as an empty one, so a username alone is still offered
                // to the proxy.
                String password = manual.getPassword() == null ? "" : manual.getPassword();
                return new PasswordAuthentication(manual.getUsername(), password.toCharArray());
            }

            /** True when the challenge originates from the configured proxy's host:port. */
            private boolean matchesConfiguredProxy(NetworkProxyConfigDTO.ManualProxyConfig manual) {
                // Hosts are compared as text ignoring case, with no name resolution, so the
                // configured host must equal the host the JDK reports for the challenge. The port
                // is unboxed only after its null check.
                return manual.getHost() != null && manual.getPort() != null
                        && manual.getHost().equalsIgnoreCase(getRequestingHost())
                        && manual.getPort() == getRequestingPort();
            }
        };
    }

    @Override
    public ProxySelector buildProxySelector() {
        NetworkProxyConfigDTO config = getProxyConfig();
        if (config == null || config.getMode() == null) {
            log.warn("Proxy config or mode is null, falling back to SYSTEM");
            config = new NetworkProxyConfigDTO(NetworkProxyConfigDTO.ProxyMode.SYSTEM, null);
        }

        switch (config.getMode()) {
            case DIRECT:
                log.info("Using DIRECT mode (no proxy)");
                // ProxySelector.of(null) returns Proxy.NO_PROXY for every URI, meaning direct
                // connections.
                return ProxySelector.of(null);

            case MANUAL:
                NetworkProxyConfigDTO.ManualProxyConfig manual = config.getManual();
                if (manual != null && manual.getHost() != null && manual.getPort() != null) {
                    // Only an exact, case-insensitive "SOCKS5" selects SOCKS; any other value,
                    // including "SOCKS4" or null, is built as an HTTP proxy.
                    Proxy.Type proxyType = "SOCKS5".equalsIgnoreCase(manual.getType())
                            ? Proxy.Type.SOCKS
                            : Proxy.Type.HTTP;
                    // A port outside 0 to 65535 throws IllegalArgumentException here;
                    // currentSelector then caches nothing, so the next request tries again.
                    InetSocketAddress addr = new InetSocketAddress(manual.getHost(), manual.getPort());
                    Proxy proxy = new Proxy(proxyType, addr);
                    log.info("Using MANUAL proxy: {}://{}:{}", manual.getType(), manual.getHost(), manual.getPort());
                    return new ProxySelector() {
                        @Override
                        public List<Proxy> select(URI uri) {
                            // The one proxy is returned for every URI, whatever its scheme or
                            // host, so no address bypasses it.
                            return List.of(proxy);
                        }
                        @Override
                        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                            // The failure is only logged; the next request still gets the same
                            // proxy.
                            log.warn("Proxy connection failed for {}: {}", uri, ioe.getMessage());
                        }
                    };
                }
                log.warn("MANUAL mode enabled but config incomplete, falling back to DIRECT");
                return ProxySelector.of(null);

            case SYSTEM:
            default:
                // currentSelector caches the result, so a system proxy that changes later is
                // picked up only after a save clears the cache.
                SystemProxyInfo sysProxy = systemProxyService.detectSystemProxy();
                if (sysProxy != null && sysProxy.isDetected()) {
                    // Unlike the MANUAL branch, this is a case-sensitive prefix test, so "SOCKS"
                    // and "SOCKS5" both map to SOCKS.
                    Proxy.Type type = sysProxy.getType() != null && sysProxy.getType().startsWith("SOCKS")
                            ? Proxy.Type.SOCKS
                            : Proxy.Type.HTTP;
                    InetSocketAddress address = new InetSocketAddress(sysProxy.getHost(), sysProxy.getPort());
                    Proxy systemProxy = new Proxy(type, address);
                    log.info("Using SYSTEM proxy: {}://{}:{} (source: {})",
                            sysProxy.getType(), sysProxy.getHost(), sysProxy.getPort(), sysProxy.getSource());
                    return new ProxySelector() {
                        @Override
                        public List<Proxy> select(URI uri) {
                            return List.of(systemProxy);
                        }
                        @Override
                        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                            log.warn("System proxy connection failed for {}: {}", uri, ioe.getMessage());
                        }
                    };
                }
                log.info("SYSTEM mode enabled but no system proxy detected, using DIRECT");
                return ProxySelector.of(null);
        }
    }

    @Override
    public ProxySelector dynamicProxySelector() {
        // Each call returns a new wrapper, but all wrappers share the one cached selector, so a
        // client built once still follows later saves.
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Delegate per call so a config saved later takes effect without a restart.
                return currentSelector().select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                // The failure goes to whichever selector is cached now; after a save, that may not
                // be the one that served the failed request.
                currentSelector().connectFailed(uri, sa, ioe);
            }
        };
    }

    /**
     * Returns the lazily built, cached egress route. The result is reused across requests until
     * {@link #saveProxyConfig} clears it.
     */
    ProxySelector currentSelector() {
        // The volatile read lets the common path skip the lock. The second read inside the lock
        // stops two threads that both saw null from building twice.
        ProxySelector cached = resolvedSelector;
        if (cached == null) {
            synchronized (this) {
                cached = resolvedSelector;
                if (cached == null) {
                    // If buildProxySelector throws, nothing is cached and the exception reaches
                    // the caller, such as a dynamicProxySelector's select.
                    cached = buildProxySelector();
                    resolvedSelector = cached;
                }
            }
        }
        return cached;
    }

    @Override
    public SystemProxyInfo getEffectiveProxy() {
        // None of this is cached: each call re-reads the config and, in SYSTEM mode, runs
        // detection again.
        NetworkProxyConfigDTO config = getProxyConfig();
        if (config == null || config.getMode() == null) {
            log.warn("Proxy config or mode is null, falling back to SYSTEM");
            config = new NetworkProxyConfigDTO(NetworkProxyConfigDTO.ProxyMode.SYSTEM, null);
        }

        switch (config.getMode()) {
            case DIRECT:
                return new SystemProxyInfo(false, null, null, null, "direct", null);

            case MANUAL:
                NetworkProxyConfigDTO.ManualProxyConfig manual = config.getManual();
                if (manual != null && manual.getHost() != null && manual.getPort() != null) {
                    return new SystemProxyInfo(
                            true,
                            manual.getHost(),
                            manual.getPort(),
                            manual.getType(),
                            "manual",
                            String.format("%s://%s:%d", manual.getType(), manual.getHost(), manual.getPort()),
                            manual.getUsername() != null && !manual.getUsername().isEmpty(),
                            socksWarning(manual.getType()));
                }
                // buildProxySelector routes this case direct, while the report marks it with its
                // own source value.
                return new SystemProxyInfo(false, null, null, null, "manual_incomplete", null);

            case SYSTEM:
            default:
                SystemProxyInfo sysProxy = systemProxyService.detectSystemProxy();
                if (sysProxy == null) {
                    // A null detection result gets the source "not_detected". A non-null result
                    // passes its own detected flag, source and raw text through.
                    return new SystemProxyInfo(false, null, null, null, "not_detected", null);
                }
                // System proxies never report configured credentials.
                return new SystemProxyInfo(
                        sysProxy.isDetected(),
                        sysProxy.getHost(),
                        sysProxy.getPort(),
                        sysProxy.getType(),
                        sysProxy.getSource(),
                        sysProxy.getRaw(),
                        false,
                        sysProxy.isDetected() ? socksWarning(sysProxy.getType()) : null);
        }
    }
}
