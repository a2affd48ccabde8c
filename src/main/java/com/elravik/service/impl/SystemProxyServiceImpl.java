/*
 * Finds the proxy the host is set to use. It checks proxy environment variables first, then on
 * Windows the current user's Internet Settings registry values, read by running reg query. Each
 * candidate string goes through parseProxyUrl, which tries URI parsing and then a host:port
 * pattern; inferProxyType maps the scheme to HTTP, SOCKS4 or SOCKS5. The first candidate that
 * parses wins, and its source is recorded as the variable name or "windows_registry".
 */
package com.elravik.service.impl;

import com.elravik.dto.SystemProxyInfo;
import com.elravik.service.SystemProxyService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SystemProxyServiceImpl implements SystemProxyService {

    private static final Logger log = LoggerFactory.getLogger(SystemProxyServiceImpl.class);

    private static final Pattern PROXY_PATTERN = Pattern.compile(
            "^(?:([a-z]+)://)?(?:[^@]+@)?([^:]+):(\\d+)$", Pattern.CASE_INSENSITIVE);

    /**
     * The overall miss carries source "not_detected", while the individual detectors return their
     * misses with a null source.
     */
    @Override
    public SystemProxyInfo detectSystemProxy() {
        // 1. Check environment variables
        SystemProxyInfo fromEnv = detectFromEnvironment();
        if (fromEnv.isDetected()) {
            return fromEnv;
        }

        // 2. Check Windows registry (only on Windows)
        if (isWindows()) {
            SystemProxyInfo fromRegistry = detectFromWindowsRegistry();
            if (fromRegistry.isDetected()) {
                return fromRegistry;
            }
        }

        // Not detected
        return new SystemProxyInfo(false, null, null, null, "not_detected", null);
    }

    private SystemProxyInfo detectFromEnvironment() {
        // Priority: HTTPS_PROXY > HTTP_PROXY > ALL_PROXY
        String[] keys = {"HTTPS_PROXY", "HTTP_PROXY", "https_proxy", "http_proxy"};
        // Upper-case names are checked before lower-case ones, and a value that fails to parse
        // does not end the search.
        for (String key : keys) {
            String value = System.getenv(key);
            if (value != null && !value.isBlank()) {
                SystemProxyInfo parsed = parseProxyUrl(value);
                if (parsed.isDetected()) {
                    parsed.setSource("env_variable:" + key);
                    return parsed;
                }
            }
        }

        // Check ALL_PROXY (SOCKS)
        String socksProxy = System.getenv("ALL_PROXY");
        // The lower-case name is consulted only when ALL_PROXY is unset, not when it is set but
        // blank.
        if (socksProxy == null) socksProxy = System.getenv("all_proxy");
        // ALL_PROXY is used only for socks schemes; an http value there is ignored.
        if (socksProxy != null && !socksProxy.isBlank() && socksProxy.toLowerCase().startsWith("socks")) {
            SystemProxyInfo parsed = parseProxyUrl(socksProxy);
            if (parsed.isDetected()) {
                parsed.setSource("env_variable:ALL_PROXY");
                return parsed;
            }
        }

        return new SystemProxyInfo(false, null, null, null, null, null);
    }

    private SystemProxyInfo detectFromWindowsRegistry() {
        try {
            // Check if proxy is enabled
            String enableCmd = "reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v ProxyEnable";
            Process enableProc = Runtime.getRuntime().exec(enableCmd);
            String enableOutput = readProcessOutput(enableProc);

            // reg query prints the DWORD in hex, so an enabled proxy appears as 0x1.
            if (!enableOutput.contains("0x1")) {
                log.debug("Windows proxy not enabled (ProxyEnable != 1)");
                return new SystemProxyInfo(false, null, null, null, null, null);
            }

            // Get proxy server address
            String serverCmd = "reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v ProxyServer";
            Process serverProc = Runtime.getRuntime().exec(serverCmd);
            String serverOutput = readProcessOutput(serverProc);

            // Parse: "ProxyServer    REG_SZ    192.168.1.1:7890"
            // Or: "ProxyServer    REG_SZ    http=192.168.1.1:7890;https=192.168.1.1:7890"
            Pattern pattern = Pattern.compile("ProxyServer\\s+REG_SZ\\s+(.+)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(serverOutput);
            if (matcher.find()) {
                String proxyServer = matcher.group(1).trim();

                // Handle per-protocol format: http=..;https=..
                if (proxyServer.contains("=")) {
                    String[] parts = proxyServer.split(";");
                    for (String part : parts) {
                        if (part.toLowerCase().startsWith("http=") || part.toLowerCase().startsWith("https=")) {
                            String value = part.substring(part.indexOf('=') + 1);
                            SystemProxyInfo parsed = parseProxyUrl(value);
                            if (parsed.isDetected()) {
                                parsed.setSource("windows_registry");
                                parsed.setRaw(proxyServer);
                                return parsed;
                            }
                        }
                    }
                } else {
                    SystemProxyInfo parsed = parseProxyUrl(proxyServer);
                    if (parsed.isDetected()) {
                        parsed.setSource("windows_registry");
                        parsed.setRaw(proxyServer);
                        return parsed;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while running or reading the commands ends in a not-detected result
            // rather than an exception.
            log.warn("Failed to read Windows registry proxy settings: {}", e.getMessage());
        }
        return new SystemProxyInfo(false, null, null, null, null, null);
    }

    private SystemProxyInfo parseProxyUrl(String url) {
        if (url == null || url.isBlank()) {
            return new SystemProxyInfo(false, null, null, null, null, null);
        }

        url = url.trim();

        try {
            // Try parsing as URI first
            if (url.contains("://")) {
                // A URI without an explicit port reports -1, and a host it cannot parse comes back
                // null; either case falls through to the pattern below.
                URI uri = new URI(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                int port = uri.getPort();

                if (host != null && port > 0) {
                    String type = inferProxyType(scheme);
                    return new SystemProxyInfo(true, host, port, type, null, url);
                }
            }

            // Try host:port format
            Matcher m = PROXY_PATTERN.matcher(url);
            if (m.matches()) {
                String scheme = m.group(1);
                String host = m.group(2);
                // A very long digit run overflows parseInt; the exception is caught below and the
                // result is not detected.
                int port = Integer.parseInt(m.group(3));
                String type = inferProxyType(scheme);
                return new SystemProxyInfo(true, host, port, type, null, url);
            }
        } catch (Exception e) {
            // The URL may carry credentials, so it is not logged
            log.debug("Failed to parse proxy URL", e);
        }

        return new SystemProxyInfo(false, null, null, null, null, url);
    }

    /**
     * Prefix checks mean "socks5h" maps to SOCKS5 and "socks4a" to SOCKS4. A plain "socks" is
     * taken as SOCKS5, and null, http, https or any other scheme as HTTP.
     */
    private String inferProxyType(String scheme) {
        if (scheme == null) return "HTTP";
        String lower = scheme.toLowerCase();
        if (lower.startsWith("socks5")) return "SOCKS5";
        if (lower.startsWith("socks4")) return "SOCKS4";
        if (lower.equals("socks")) return "SOCKS5";
        return "HTTP";
    }

    /**
     * All of standard output is read before waitFor, so the child is not left blocked on a full
     * pipe. Standard error is not read.
     */
    private String readProcessOutput(Process process) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }
        process.waitFor();
        return sb.toString();
    }

    private boolean isWindows() {
        // Relies on the os.name system property containing "win".
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("win");
    }
}
