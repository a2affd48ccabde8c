/*
 * Works out which Maven-style repositories drivers are downloaded from, and keeps the user's
 * chosen mode as JSON under a single user-setting key. The constructor builds three fixed
 * repositories from properties. Each URL falls back first to an entry in a legacy comma-separated
 * list and then to a built-in default, except the CNB one, which exists only when its URL is set.
 * Reads go through current(), which falls back to CHINA mode when the stored JSON is empty,
 * unreadable or invalid. resolve() turns a mode into an ordered, de-duplicated repository list,
 * and saveConfig validates input before anything is written.
 */
package com.elravik.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.dto.DriverDownloadConfigDTO;
import com.elravik.service.DriverDownloadConfigService;
import com.elravik.service.UserSettingService;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DriverDownloadConfigServiceImpl implements DriverDownloadConfigService {

    private static final Logger log = LoggerFactory.getLogger(DriverDownloadConfigServiceImpl.class);
    /**
     * Package-private key under which the serialized StoredConfig is saved and read through
     * UserSettingService.
     */
    static final String SETTING_KEY = "driver.download.config";
    private static final String DEFAULT_ALIYUN = "https://maven.aliyun.com/repository/public";
    private static final String DEFAULT_CENTRAL = "https://repo.maven.apache.org/maven2";

    private final UserSettingService userSettingService;
    private final ObjectMapper objectMapper;
    /**
     * Made absolute and normalized once, so the default "./drivers" is reported as a full path
     * without the "." segment; it is only echoed back in the returned DTOs.
     */
    private final Path storageDirectory;
    /**
     * Null when the cnb-url property is blank; addAll and resolve both skip null repositories.
     */
    private final Repository cnb;
    private final Repository aliyun;
    private final Repository central;

    @Autowired
    public DriverDownloadConfigServiceImpl(UserSettingService userSettingService,
                                           ObjectMapper objectMapper,
                                           @Value("${app.drivers.dir:./drivers}") String driversDir,
                                           @Value("${app.drivers.repositories.cnb-url:}") String cnbUrl,
                                           @Value("${app.drivers.repositories.aliyun-url:}") String aliyunUrl,
                                           @Value("${app.drivers.repositories.central-url:}") String centralUrl,
                                           @Value("${app.drivers.maven-repositories:https://repo1.maven.org/maven2,https://maven.aliyun.com/repository/public}") String legacyRepositories) {
        this.userSettingService = userSettingService;
        this.objectMapper = objectMapper;
        this.storageDirectory = Path.of(driversDir).toAbsolutePath().normalize();
        // URLs are validated at construction, so a non-HTTPS property or one with a query throws
        // IllegalArgumentException and bean creation fails.
        this.cnb = repository("cnb-curated", cnbUrl);
        // Precedence is the explicit aliyun-url, then a maven.aliyun.com entry from the legacy
        // list, then DEFAULT_ALIYUN; with the default legacy property the second entry is the one
        // picked.
        this.aliyun = repository("aliyun-public", firstNonBlank(aliyunUrl,
                recognizedLegacyRepository(legacyRepositories, true), DEFAULT_ALIYUN));
        // With the default legacy list, the repo1.maven.org entry is mapped to DEFAULT_CENTRAL by
        // recognizedLegacyRepository.
        this.central = repository("maven-central", firstNonBlank(centralUrl,
                recognizedLegacyRepository(legacyRepositories, false), DEFAULT_CENTRAL));
    }

    @Override
    public DriverDownloadConfigDTO getConfig() {
        StoredConfig stored = current();
        List<Repository> repositories = resolve(stored.mode(), stored.customUrl());
        return new DriverDownloadConfigDTO(stored.mode(), stored.customUrl(),
                repositories.stream().map(Repository::url).toList(), storageDirectory.toString());
    }

    @Override
    public DriverDownloadConfigDTO saveConfig(DriverDownloadConfigDTO config) {
        // Throws IllegalArgumentException before the setting is touched, so invalid input is never
        // stored.
        StoredConfig stored = validate(config);
        try {
            userSettingService.save(SETTING_KEY, objectMapper.writeValueAsString(stored));
        } catch (Exception e) {
            // Serialization and storage failures are both rethrown unchecked with the original as
            // cause.
            throw new RuntimeException("保存驱动下载源配置失败", e);
        }
        List<Repository> repositories = resolve(stored.mode(), stored.customUrl());
        return new DriverDownloadConfigDTO(stored.mode(), stored.customUrl(),
                repositories.stream().map(Repository::url).toList(), storageDirectory.toString());
    }

    @Override
    public List<Repository> resolvedRepositories() {
        StoredConfig stored = current();
        return resolve(stored.mode(), stored.customUrl());
    }

    private StoredConfig current() {
        try {
            String json = userSettingService.get(SETTING_KEY);
            // Missing, blank or empty-object JSON all mean nothing was saved yet.
            if (json == null || json.isBlank() || "{}".equals(json.trim())) {
                return new StoredConfig(DriverDownloadConfigDTO.Mode.CHINA, null);
            }
            StoredConfig stored = objectMapper.readValue(json, StoredConfig.class);
            if (stored == null || stored.mode() == null) {
                return new StoredConfig(DriverDownloadConfigDTO.Mode.CHINA, null);
            }
            // Stored values are re-validated, so a stored custom URL that now fails the HTTPS
            // rules ends in the catch below and yields CHINA; a valid one comes back normalized.
            return validate(new DriverDownloadConfigDTO(stored.mode(), stored.customUrl(), null, null));
        } catch (Exception e) {
            // Any failure, including a JSON parse error, is logged without the stored value and
            // degrades to CHINA.
            log.warn("Stored driver download config is invalid, using CHINA mode");
            return new StoredConfig(DriverDownloadConfigDTO.Mode.CHINA, null);
        }
    }

    private StoredConfig validate(DriverDownloadConfigDTO config) {
        if (config == null || config.getMode() == null) {
            throw new IllegalArgumentException("驱动下载源模式不能为空");
        }
        // Non-CUSTOM modes discard any customUrl, so it is stored only for CUSTOM.
        if (config.getMode() != DriverDownloadConfigDTO.Mode.CUSTOM) {
            return new StoredConfig(config.getMode(), null);
        }
        String customUrl = validateCustomUrl(config.getCustomUrl());
        return new StoredConfig(config.getMode(), customUrl);
    }

    private List<Repository> resolve(DriverDownloadConfigDTO.Mode mode, String customUrl) {
        List<Repository> ordered = new ArrayList<>();
        switch (mode) {
            // CHINA tries cnb, then aliyun, then central; INTERNATIONAL puts central first.
            case CHINA -> addAll(ordered, cnb, aliyun, central);
            case INTERNATIONAL -> addAll(ordered, central, cnb, aliyun);
            // The custom URL comes first, with the fixed repositories after it as fallbacks; a
            // blank custom URL throws here.
            case CUSTOM -> addAll(ordered, new Repository("custom", validateCustomUrl(customUrl)), cnb, aliyun, central);
        }
        // Keeps the first repository for each lower-cased URL in order, so if a custom URL equals
        // the aliyun URL apart from case, the custom entry stays and aliyun is dropped.
        LinkedHashMap<String, Repository> unique = new LinkedHashMap<>();
        for (Repository repository : ordered) {
            if (repository == null || repository.url() == null || repository.url().isBlank()) continue;
            unique.putIfAbsent(repository.url().toLowerCase(Locale.ROOT), repository);
        }
        return List.copyOf(unique.values());
    }

    private static void addAll(List<Repository> repositories, Repository... candidates) {
        for (Repository candidate : candidates) if (candidate != null) repositories.add(candidate);
    }

    /**
     * A blank URL means "not configured" and yields null instead of an error.
     */
    private static Repository repository(String id, String url) {
        return url == null || url.isBlank() ? null
                : new Repository(id, validateRepositoryUrl(url, "系统驱动下载源配置无效"));
    }

    private static String validateCustomUrl(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("CUSTOM 模式必须配置自定义下载源 URL");
        }
        return validateRepositoryUrl(value, "自定义下载源必须使用 HTTPS，且不得包含凭据、查询或片段");
    }

    private static String validateRepositoryUrl(String value, String errorMessage) {
        URI uri;
        try {
            // URI syntax errors are re-thrown with the caller's message only, dropping the
            // parser's detail.
            uri = URI.create(value.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(errorMessage);
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isBlank()
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException(errorMessage);
        }
        return stripTrailingSlash(uri.toASCIIString());
    }

    private static String stripTrailingSlash(String value) {
        String result = value;
        while (result.endsWith("/") && result.length() > "https://x".length()) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Returns the first legacy entry matching the requested repository, unvalidated (repository()
     * validates it later). A repo.maven.apache.org entry is returned as written, a repo1.maven.org
     * entry is replaced by DEFAULT_CENTRAL, and unparsable entries are ignored.
     */
    private static String recognizedLegacyRepository(String repositories, boolean aliyun) {
        if (repositories == null || repositories.isBlank()) return null;
        for (String value : repositories.split(",")) {
            String candidate = value.trim();
            try {
                URI uri = URI.create(candidate);
                String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
                if (aliyun && "maven.aliyun.com".equals(host)) return candidate;
                if (!aliyun && "repo.maven.apache.org".equals(host)) return candidate;
                if (!aliyun && "repo1.maven.org".equals(host)) return DEFAULT_CENTRAL;
            } catch (IllegalArgumentException ignored) {
                // Malformed entries are skipped.
            }
        }
        return null;
    }

    /**
     * Blank strings count as absent at each of the three levels.
     */
    private static String firstNonBlank(String preferred, String compatible, String fallback) {
        if (preferred != null && !preferred.isBlank()) return preferred;
        return compatible != null && !compatible.isBlank() ? compatible : fallback;
    }

    /**
     * Persisted JSON shape; customUrl is null unless mode is CUSTOM.
     */
    private record StoredConfig(DriverDownloadConfigDTO.Mode mode, String customUrl) {
    }
}
