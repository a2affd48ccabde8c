/*
 * Keeps plugin records through a MyBatis-Plus mapper and builds a plugin market catalog, either
 * from JSON at a configured URL or from a built-in list of five items. Installing from the market
 * finds the catalog item and may download its package over HTTP(S) into a per-key, per-version
 * folder, checking an optional SHA-256. It then inserts or updates the record with status ENABLED.
 * The entry type and reference are packed into entryClass as "type:ref" by encodeEntry and split
 * again by parseEntry when enabled plugins become tool descriptors. Each tool gets a launch type
 * of page, dialog, embedded or external, chosen from the entry type and the fixed key sets.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.entity.Plugin;
import com.elravik.mapper.PluginMapper;
import com.elravik.service.PluginService;
import com.elravik.vo.PluginMarketItemVO;
import com.elravik.vo.PluginToolVO;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class PluginServiceImpl implements PluginService {

    /**
     * Type token that lets convertValue map the JSON tools array into a list of market items.
     */
    private static final TypeReference<List<PluginMarketItemVO>> MARKET_LIST = new TypeReference<>() {
    };
    /**
     * Matches runs of characters other than letters, digits, dot, underscore and hyphen;
     * safeFilename turns each run into one underscore, so "a b/c" becomes "a_b_c".
     */
    private static final Pattern SAFE_FILE = Pattern.compile("[^a-zA-Z0-9._-]+");
    /**
     * normalizeCategory maps any value outside this set to "aibi".
     */
    private static final Set<String> TOOL_CATEGORIES = Set.of("data", "structure", "ops", "aibi");
    /**
     * Builtin refs whose key is in this set open as embedded panels; other builtin keys fall
     * through to an external launch.
     */
    private static final Set<String> EMBEDDED_KEYS = Set.of(
            "backupRestore", "serverMonitor", "dataDictionary", "sqlSnippets", "execPlan", "dataGenerator");
    /**
     * A builtin "dialog:" ref opens a dialog only if its key is listed here; otherwise the key is
     * tried against EMBEDDED_KEYS and then treated as a remote URL.
     */
    private static final Set<String> DIALOG_KEYS = Set.of(
            "dataSync", "dataCompare", "dataTransfer", "dataMigration", "importWizard",
            "erDiagram", "erModeling", "ddlExport", "batchSql");

    private final PluginMapper pluginMapper;
    private final ObjectMapper objectMapper;
    /**
     * One client is shared by the market fetch and package downloads; NORMAL follows redirects
     * except from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * An empty default makes loadMarketItems use the built-in catalog without any network call.
     */
    @Value("${app.plugins.market-url:}")
    private String marketUrl;

    /**
     * Root folder for downloaded packages; the default is relative to the process working
     * directory.
     */
    @Value("${app.plugins.dir:./plugins}")
    private String pluginsDir;

    @Override
    public Plugin install(Plugin plugin) {
        // A plugin key may be stored only once, so an existing row with this key rejects the
        // install; the status passed in is replaced with PENDING.
        LambdaQueryWrapper<Plugin> qw = new LambdaQueryWrapper<>();
        qw.eq(Plugin::getPluginKey, plugin.getPluginKey());
        if (pluginMapper.selectCount(qw) > 0) {
            throw new BusinessException("插件已存在: " + plugin.getPluginKey());
        }
        plugin.setStatus("PENDING");
        plugin.setInstallTime(LocalDateTime.now());
        pluginMapper.insert(plugin);
        return plugin;
    }

    @Override
    public Plugin installFromMarket(String pluginKey) {
        // Uses listMarket rather than loadMarketItems, so the item already has its category
        // normalized and entryType defaulted to "external" before encodeEntry reads it.
        PluginMarketItemVO item = listMarket().stream()
                .filter(m -> pluginKey.equals(m.getPluginKey()))
                .findFirst()
                .orElseThrow(() -> new BusinessException("Market plugin not found: " + pluginKey));
        // The download and checksum run before any database write, so a failure throws and leaves
        // the stored record unchanged; an empty result means the item had no download URL.
        String localPackagePath = downloadPackageIfNeeded(item);
        // Reusing the stored record by key keeps its id and first install time on reinstall.
        Plugin plugin = getByKey(pluginKey);
        boolean creating = plugin == null;
        if (plugin == null) {
            plugin = new Plugin();
            plugin.setPluginKey(item.getPluginKey());
            plugin.setInstallTime(LocalDateTime.now());
        }
        plugin.setName(defaultString(item.getName(), item.getPluginKey()));
        plugin.setVersion(defaultString(item.getVersion(), "1.0.0"));
        plugin.setDescription(defaultString(item.getDescription(), ""));
        plugin.setAuthor(defaultString(item.getAuthor(), "MagicDB"));
        plugin.setCategory(normalizeCategory(item.getCategory()));
        plugin.setEntryClass(encodeEntry(item));
        // A blank local path only occurs when the download URL was blank, so this branch stores an
        // empty string.
        plugin.setJarPath(localPackagePath.isBlank() ? defaultString(item.getDownloadUrl(), "") : localPackagePath);
        // Market installs go straight to ENABLED, unlike install(), which sets PENDING.
        plugin.setStatus("ENABLED");
        plugin.setUpdateTime(LocalDateTime.now());
        if (creating) {
            pluginMapper.insert(plugin);
        } else {
            pluginMapper.updateById(plugin);
        }
        return plugin;
    }

    @Override
    public Plugin updatePlugin(Plugin plugin) {
        // Writes the given object by its id with no existence check and none of the defaults that
        // installFromMarket applies.
        pluginMapper.updateById(plugin);
        return plugin;
    }

    @Override
    public List<Plugin> listByCategory(String category) {
        LambdaQueryWrapper<Plugin> qw = new LambdaQueryWrapper<>();
        qw.eq(Plugin::getCategory, category);
        return pluginMapper.selectList(qw);
    }

    @Override
    public List<Plugin> listAll() {
        // A null wrapper selects every row.
        return pluginMapper.selectList(null);
    }

    @Override
    public List<PluginMarketItemVO> listMarket() {
        // Never throws on remote problems; any failure yields the built-in catalog instead.
        List<PluginMarketItemVO> items = loadMarketItems();
        // 按 pluginKey 索引已安装插件，重复 key 时后出现的记录覆盖前者
        Map<String, Plugin> installed = new LinkedHashMap<>();
        for (Plugin plugin : listAll()) {
            installed.put(plugin.getPluginKey(), plugin);
        }
        // Merges install state into each catalog item and fills defaults for category, icon and
        // entry type, which installFromMarket relies on.
        for (PluginMarketItemVO item : items) {
            Plugin plugin = installed.get(item.getPluginKey());
            item.setInstalled(plugin != null);
            item.setInstalledPluginId(plugin == null ? null : plugin.getId());
            item.setInstalledStatus(plugin == null ? null : plugin.getStatus());
            item.setCategory(normalizeCategory(item.getCategory()));
            item.setIconName(defaultString(item.getIconName(), "tools"));
            item.setEntryType(defaultString(item.getEntryType(), "external"));
        }
        return items;
    }

    @Override
    public List<PluginToolVO> listInstalledTools() {
        LambdaQueryWrapper<Plugin> qw = new LambdaQueryWrapper<>();
        // Only ENABLED plugins are listed, and toTool drops those with no usable entry type.
        qw.eq(Plugin::getStatus, "ENABLED");
        List<PluginToolVO> result = new ArrayList<>();
        for (Plugin plugin : pluginMapper.selectList(qw)) {
            PluginToolVO tool = toTool(plugin);
            if (tool != null) {
                result.add(tool);
            }
        }
        return result;
    }

    @Override
    public Plugin getByKey(String pluginKey) {
        LambdaQueryWrapper<Plugin> qw = new LambdaQueryWrapper<>();
        qw.eq(Plugin::getPluginKey, pluginKey);
        return pluginMapper.selectOne(qw);
    }

    @Override
    public void uninstall(Long id) {
        // Removes only the database row; a downloaded package stays on disk.
        pluginMapper.deleteById(id);
    }

    @Override
    public void toggleStatus(Long id, String status) {
        Plugin plugin = pluginMapper.selectById(id);
        if (plugin == null) {
            throw new BusinessException("插件不存在");
        }
        plugin.setStatus(status);
        plugin.setUpdateTime(LocalDateTime.now());
        pluginMapper.updateById(plugin);
    }

    private List<PluginMarketItemVO> loadMarketItems() {
        if (marketUrl == null || marketUrl.isBlank()) {
            return defaultMarket();
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(marketUrl.trim()))
                    .timeout(Duration.ofSeconds(20))
                    .GET()
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any non-2xx response falls back to the built-in catalog.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                log.warn("[plugin] market-url returned status={}", response.statusCode());
                return defaultMarket();
            }
            JsonNode root = objectMapper.readTree(response.body());
            // Accepts either a top-level JSON array or an object whose "tools" field holds the
            // array.
            JsonNode tools = root.isArray() ? root : root.path("tools");
            if (!tools.isArray()) {
                log.warn("[plugin] market-url returned status={}", response.statusCode());
                return defaultMarket();
            }
            return objectMapper.convertValue(tools, MARKET_LIST);
        } catch (Exception e) {
            log.warn("[plugin] failed to load remote market, fallback to built-in catalog: {}", e.getMessage());
            return defaultMarket();
        }
    }

    /**
     * Builtin refs use a nested "kind:key" form read by applyBuiltinEntry, for example
     * "embedded:sqlSnippets"; none of these items has a download URL, so installing them never
     * downloads anything.
     */
    private List<PluginMarketItemVO> defaultMarket() {
        return List.of(
                marketItem("magic.sql-snippets-plus", "SQL Snippets Plus", "1.0.0",
                        "Curated SQL snippet workspace for reusable database operations.",
                        "MagicDB", "aibi", "sql", "builtin", "embedded:sqlSnippets"),
                marketItem("magic.execution-plan-lab", "Execution Plan Lab", "1.0.0",
                        "Open the visual execution-plan analyzer as an installable local tool.",
                        "MagicDB", "aibi", "page_explain_plan", "builtin", "embedded:execPlan"),
                marketItem("magic.schema-compare-shortcut", "Schema Compare Shortcut", "1.0.0",
                        "Adds a market-installed shortcut to the schema comparison workflow.",
                        "MagicDB", "structure", "details", "route", "/schema-compare"),
                marketItem("magic.data-migration-lab", "Data Migration Lab", "1.0.0",
                        "Installable entry for heterogeneous database migration with type-mapping guidance.",
                        "MagicDB", "data", "transfer_export", "builtin", "dialog:dataMigration"),
                marketItem("magic.data-generator-lab", "Data Generator Lab", "1.0.0",
                        "Installable entry for batch test-data generation and AI rule inference.",
                        "MagicDB", "data", "create", "builtin", "embedded:dataGenerator")
        );
    }

    /**
     * Leaves checksum and download URL unset and marks the item not installed; listMarket then
     * sets the real install state.
     */
    private PluginMarketItemVO marketItem(String key, String name, String version, String description,
                                          String author, String category, String iconName,
                                          String entryType, String entryRef) {
        PluginMarketItemVO item = new PluginMarketItemVO();
        item.setPluginKey(key);
        item.setName(name);
        item.setVersion(version);
        item.setDescription(description);
        item.setAuthor(author);
        item.setCategory(category);
        item.setIconName(iconName);
        item.setEntryType(entryType);
        item.setEntryRef(entryRef);
        item.setInstalled(false);
        return item;
    }

    private PluginToolVO toTool(Plugin plugin) {
        // normalizeCategory returns a member of TOOL_CATEGORIES, with "aibi" for unknown values.
        String category = normalizeCategory(plugin.getCategory());
        if (!TOOL_CATEGORIES.contains(category)) {
            return null;
        }
        Entry entry = parseEntry(plugin.getEntryClass());
        // A stored entry with no colon parses to a blank type and is left out: "foo" becomes ("",
        // "foo").
        if (entry.type().isBlank()) {
            return null;
        }
        PluginToolVO tool = new PluginToolVO();
        tool.setId("plugin-" + plugin.getPluginKey());
        tool.setPluginKey(plugin.getPluginKey());
        tool.setName(plugin.getName());
        tool.setDescription(plugin.getDescription());
        // The icon is derived from the ref text, not from the catalog iconName.
        tool.setIconName(iconNameFromEntry(entry.ref()));
        tool.setCategory(category);
        tool.setStatus("live");
        tool.setEntryType(entry.type());
        tool.setEntryRef(entry.ref());
        tool.setInstalledStatus(plugin.getStatus());
        // Route entries open as pages, and external entries take the ref as URL with jarPath as
        // fallback. Unknown types prefer jarPath over the ref. "builtin:dialog:dataMigration"
        // splits into type builtin and ref "dialog:dataMigration", which goes on to
        // applyBuiltinEntry.
        if ("route".equals(entry.type())) {
            tool.setLaunchType("page");
            tool.setRoute(entry.ref());
        } else if ("external".equals(entry.type())) {
            tool.setLaunchType("external");
            tool.setRemoteUrl(defaultString(entry.ref(), plugin.getJarPath()));
        } else if ("builtin".equals(entry.type())) {
            applyBuiltinEntry(tool, entry.ref());
        } else {
            tool.setLaunchType("external");
            tool.setRemoteUrl(defaultString(plugin.getJarPath(), entry.ref()));
        }
        return tool;
    }

    private void applyBuiltinEntry(PluginToolVO tool, String ref) {
        // A ref without a colon counts as an embedded key, so "sqlSnippets" opens embedded;
        // "dialog:dataMigration" gives type dialog and key dataMigration.
        Entry nested = parseEntry(ref);
        String type = nested.type().isBlank() ? "embedded" : nested.type();
        String key = nested.type().isBlank() ? ref : nested.ref();
        if ("route".equals(type)) {
            tool.setLaunchType("page");
            tool.setRoute(key);
        } else if ("dialog".equals(type) && DIALOG_KEYS.contains(key)) {
            tool.setLaunchType("dialog");
            tool.setDialogKey(key);
        } else if (EMBEDDED_KEYS.contains(key)) {
            tool.setLaunchType("embedded");
            tool.setEmbeddedKey(key);
        } else {
            // The key becomes the remote URL, so "embedded:unknown" yields remoteUrl "unknown".
            tool.setLaunchType("external");
            tool.setRemoteUrl(key);
        }
    }

    private String downloadPackageIfNeeded(PluginMarketItemVO item) {
        String url = defaultString(item.getDownloadUrl(), "");
        if (url.isBlank()) {
            return "";
        }
        // URI.create runs outside the try, so a malformed URL throws IllegalArgumentException
        // unwrapped.
        URI uri = URI.create(url);
        String scheme = defaultString(uri.getScheme(), "").toLowerCase(Locale.ROOT);
        // Only http and https schemes are downloaded; for example a "file:" URL is rejected.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new BusinessException("Unsupported plugin download URL: " + url);
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60)).GET().build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new BusinessException("Plugin download failed, status=" + response.statusCode());
            }
            byte[] bytes = response.body();
            // The checksum is verified before writing, so mismatched bytes are never saved.
            verifyChecksum(item, bytes);
            // Files land in plugins/<key>/<version>, each part passed through safeFilename; a null
            // version becomes "plugin", and key "magic.x" with version "1.0.0" gives
            // ./plugins/magic.x/1.0.0.
            Path targetDir = Path.of(pluginsDir, safeFilename(item.getPluginKey()), safeFilename(item.getVersion()));
            Files.createDirectories(targetDir);
            // The name is the last path segment of the URL, or "<key>-<version>.plugin" when the
            // path is empty or ends in a slash.
            String fileName = safeFilename(filenameFromUri(uri, item.getPluginKey() + "-" + item.getVersion() + ".plugin"));
            Path target = targetDir.resolve(fileName);
            // An existing file at the same path is overwritten.
            Files.write(target, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return target.toAbsolutePath().toString();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException("Plugin download failed: " + e.getMessage(), e);
        }
    }

    private void verifyChecksum(PluginMarketItemVO item, byte[] bytes) {
        String expected = defaultString(item.getChecksumSha256(), "");
        // A blank expected digest skips verification.
        if (expected.isBlank()) {
            return;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String actual = toHex(digest.digest(bytes));
            // toHex yields lowercase hex, so the case-insensitive compare also accepts an expected
            // digest in uppercase.
            if (!actual.equalsIgnoreCase(expected)) {
                throw new BusinessException("Plugin checksum mismatch: " + item.getPluginKey());
            }
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException("Plugin checksum failed: " + e.getMessage(), e);
        }
    }

    private String encodeEntry(PluginMarketItemVO item) {
        // A blank type becomes "external" and a blank ref becomes empty, so the result always
        // contains a colon, e.g. "external:".
        return defaultString(item.getEntryType(), "external") + ":" + defaultString(item.getEntryRef(), "");
    }

    private Entry parseEntry(String value) {
        String raw = defaultString(value, "");
        // Splits at the first colon only, so the ref may hold more colons: "route:/schema-compare"
        // gives type route and ref "/schema-compare", while "builtin:embedded:execPlan" keeps
        // "embedded:execPlan" as its ref.
        int idx = raw.indexOf(':');
        if (idx < 0) {
            return new Entry("", raw);
        }
        return new Entry(raw.substring(0, idx), raw.substring(idx + 1));
    }

    private String normalizeCategory(String category) {
        // Null or blank becomes "aibi" and matching ignores case, so "DATA" gives "data" and
        // "misc" gives "aibi".
        String value = defaultString(category, "aibi").toLowerCase(Locale.ROOT);
        return TOOL_CATEGORIES.contains(value) ? value : "aibi";
    }

    private String iconNameFromEntry(String ref) {
        // Substring checks run in a fixed order, and the first match decides the icon.
        if (ref.contains("sqlSnippets")) return "sql";
        if (ref.contains("execPlan")) return "page_explain_plan";
        if (ref.contains("dataGenerator")) return "create";
        if (ref.contains("dataMigration")) return "transfer_export";
        if (ref.contains("schema-compare")) return "details";
        return "tools";
    }

    private String filenameFromUri(URI uri, String fallback) {
        String path = defaultString(uri.getPath(), "");
        // With no slash the whole path is the name; a trailing slash leaves a blank name and
        // selects the fallback.
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        return name.isBlank() ? fallback : name;
    }

    private String safeFilename(String value) {
        String safe = SAFE_FILE.matcher(defaultString(value, "plugin")).replaceAll("_");
        // A name made only of dots, such as "..", becomes underscores ("__") so it cannot name the
        // current or parent folder.
        return safe.matches("\\.+") ? safe.replace('.', '_') : safe;
    }

    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Formatter treats a negative byte as unsigned, so (byte) -1 is written as "ff", and
            // each byte always gives two digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private String defaultString(String value, String fallback) {
        // Blank strings count as missing too, so "  " returns the fallback.
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Pair split from a stored entry string; type is blank when the string has no colon.
     */
    private record Entry(String type, String ref) {
    }
}
