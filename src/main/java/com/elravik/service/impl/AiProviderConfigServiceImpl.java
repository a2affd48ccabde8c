/*
 * Manages stored AI provider connection settings through the MyBatis-Plus mapper: listing,
 * validated create and edit, default switching, deletion, and two live probes against the
 * provider's HTTP API. API keys are written through DataSourcePasswordCrypto and read back through
 * decrypt, which also accepts values readable with the fixed AES key or kept as plain text. The
 * enabled list is cached in "aiProviders", and the three write methods evict every entry of that
 * cache. Only one default is kept: each path that sets a default first clears the flag on every
 * row. testProvider sends a one-token chat request, while listModels merges request fields, the
 * stored row and the catalog preset to fetch model ids, falling back to catalog candidates
 * whenever a step is missing or fails.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.config.AiProviderCatalog;
import com.elravik.dto.AiProviderConfigDTO;
import com.elravik.dto.ProviderModelsQueryDTO;
import com.elravik.entity.AiProviderConfig;
import com.elravik.mapper.AiProviderConfigMapper;
import com.elravik.service.AiProviderConfigService;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.tool.ProviderErrorDescriber;
import com.elravik.vo.AiProviderConfigVO;
import com.elravik.vo.AiProviderPresetVO;
import com.elravik.vo.ProviderListVO;
import com.elravik.vo.ProviderModelsVO;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Slf4j
@RequiredArgsConstructor
@Service
public class AiProviderConfigServiceImpl implements AiProviderConfigService {

    /** 只用于读出此前以固定密钥保存的 API Key；新保存的值由 DataSourcePasswordCrypto 加密 */
    private static final String AES_KEY = "CHANGE_ME_AES_KEY";

    private final AiProviderConfigMapper aiProviderConfigMapper;
    private final DataSourcePasswordCrypto passwordCrypto;
    /**
     * Shared by testProvider (POST) and fetchRemoteModels (GET); a non-2xx reply it returns
     * instead of throwing is checked explicitly after each call.
     */
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    /**
     * Cached under one fixed key; saveOrUpdateProvider, deleteProvider and setDefaultProvider
     * evict it, so direct mapper writes elsewhere would leave this list stale.
     */
    @Cacheable(value = "aiProviders", key = "'enabled'")
    @Override
    public List<AiProviderConfigVO> listEnabled() {
        LambdaQueryWrapper<AiProviderConfig> qw = new LambdaQueryWrapper<>();
        qw.eq(AiProviderConfig::getEnabled, 1)
          .orderByAsc(AiProviderConfig::getSortOrder)
          .orderByAsc(AiProviderConfig::getId);
        return aiProviderConfigMapper.selectList(qw).stream()
                .map(this::toVO)
                .collect(Collectors.toList());
    }

    /**
     * Unlike findByKey, the returned entity's apiKey is left in its stored form, so callers
     * needing the plain key must decrypt it themselves.
     */
    @Override
    public AiProviderConfig getDefault() {
        LambdaQueryWrapper<AiProviderConfig> qw = new LambdaQueryWrapper<>();
        qw.eq(AiProviderConfig::getIsDefault, 1)
          .eq(AiProviderConfig::getEnabled, 1)
          .last("LIMIT 1");
        return aiProviderConfigMapper.selectOne(qw);
    }

    /**
     * Returns null for an unknown or disabled key; a non-blank stored key is replaced in the
     * returned entity by its decrypt result.
     */
    @Override
    public AiProviderConfig findByKey(String providerKey) {
        LambdaQueryWrapper<AiProviderConfig> qw = new LambdaQueryWrapper<>();
        qw.eq(AiProviderConfig::getProviderKey, providerKey)
          .eq(AiProviderConfig::getEnabled, 1)
          .last("LIMIT 1");
        AiProviderConfig config = aiProviderConfigMapper.selectOne(qw);
        if (config != null && StringUtils.hasText(config.getApiKey())) {
            config.setApiKey(decrypt(config.getApiKey()));
        }
        return config;
    }

    /**
     * Includes disabled rows and is not cached, unlike listEnabled; toVO exposes only whether a
     * key exists.
     */
    @Override
    public List<AiProviderConfigVO> listAll() {
        LambdaQueryWrapper<AiProviderConfig> qw = new LambdaQueryWrapper<>();
        qw.orderByAsc(AiProviderConfig::getSortOrder)
          .orderByAsc(AiProviderConfig::getId);
        return aiProviderConfigMapper.selectList(qw).stream()
                .map(this::toVO)
                .collect(Collectors.toList());
    }

    /**
     * validateProvider runs first, so a rejected DTO causes no writes; the default-clearing update
     * and the insert or update then follow as separate statements.
     */
    @CacheEvict(value = "aiProviders", allEntries = true)
    @Override
    public void saveOrUpdateProvider(AiProviderConfigDTO dto) {
        validateProvider(dto);
        AiProviderConfig entity = new AiProviderConfig();
        entity.setId(dto.getId());
        entity.setProviderKey(dto.getProviderKey());
        entity.setProviderName(dto.getProviderName());
        entity.setProviderType(dto.getProviderType());
        entity.setBaseUrl(dto.getBaseUrl());
        entity.setCompletionsPath(dto.getCompletionsPath());
        entity.setModel(dto.getModel());
        // A new non-blank key is encrypted; a blank key on edit copies the stored ciphertext, and
        // a blank key on insert leaves apiKey null.
        if (StringUtils.hasText(dto.getApiKey())) {
            entity.setApiKey(encrypt(dto.getApiKey()));
        } else if (dto.getId() != null) {
            // 编辑时未修改 API Key，保留原加密值
            AiProviderConfig existing = aiProviderConfigMapper.selectById(dto.getId());
            if (existing != null) {
                entity.setApiKey(existing.getApiKey());
            }
        }
        entity.setTemperature(dto.getTemperature());
        entity.setMaxTokens(dto.getMaxTokens());
        entity.setTimeoutSeconds(dto.getTimeoutSeconds());
        entity.setIsDefault(Boolean.TRUE.equals(dto.getIsDefault()) ? 1 : 0);
        // A default row is always stored enabled, so isDefault=true with enabled=null saves
        // enabled=1; validateProvider already rejected isDefault=true with enabled=false.
        entity.setEnabled(Boolean.TRUE.equals(dto.getEnabled()) || Boolean.TRUE.equals(dto.getIsDefault()) ? 1 : 0);
        entity.setRegion(dto.getRegion());
        entity.setSortOrder(dto.getSortOrder());

        // 如果设为默认，先将所有记录置为非默认
        if (Boolean.TRUE.equals(dto.getIsDefault())) {
            LambdaUpdateWrapper<AiProviderConfig> uw = new LambdaUpdateWrapper<>();
            uw.set(AiProviderConfig::getIsDefault, 0);
            aiProviderConfigMapper.update(null, uw);
        }

        // A null id inserts a new row; otherwise the row with that id is updated.
        if (dto.getId() == null) {
            aiProviderConfigMapper.insert(entity);
        } else {
            aiProviderConfigMapper.updateById(entity);
        }
    }

    /**
     * Throws BusinessException on the first failed rule, so the caller sees one message; the last
     * two checks query the database.
     */
    private void validateProvider(AiProviderConfigDTO dto) {
        if (dto == null) {
            throw new BusinessException("供应商配置不能为空");
        }
        if (!StringUtils.hasText(dto.getProviderKey())) {
            throw new BusinessException("供应商 Key 不能为空");
        }
        // The first character must be a letter or digit, then 1 to 63 letters, digits, '_' or '-',
        // so "ab" passes while "a" and "_ab" fail.
        if (!dto.getProviderKey().matches("^[a-zA-Z0-9][a-zA-Z0-9_-]{1,63}$")) {
            throw new BusinessException("供应商 Key 仅支持字母、数字、下划线和中划线，长度 2-64");
        }
        if (!StringUtils.hasText(dto.getProviderName())) {
            throw new BusinessException("供应商名称不能为空");
        }
        if (!StringUtils.hasText(dto.getBaseUrl())) {
            throw new BusinessException("Base URL 不能为空");
        }
        validateBaseUrl(dto.getBaseUrl());
        if (!StringUtils.hasText(dto.getModel())) {
            throw new BusinessException("模型不能为空");
        }
        // Null leaves each numeric field unchecked; bounds are inclusive, so maxTokens 100 and
        // 16000 pass and 99 fails.
        if (dto.getTemperature() != null && (dto.getTemperature() < 0 || dto.getTemperature() > 2)) {
            throw new BusinessException("Temperature 必须在 0 到 2 之间");
        }
        if (dto.getMaxTokens() != null && (dto.getMaxTokens() < 100 || dto.getMaxTokens() > 16000)) {
            throw new BusinessException("Max Tokens 必须在 100 到 16000 之间");
        }
        if (dto.getTimeoutSeconds() != null && (dto.getTimeoutSeconds() < 5 || dto.getTimeoutSeconds() > 300)) {
            throw new BusinessException("超时时间必须在 5 到 300 秒之间");
        }
        if (Boolean.TRUE.equals(dto.getIsDefault()) && Boolean.FALSE.equals(dto.getEnabled())) {
            throw new BusinessException("默认供应商必须保持启用");
        }

        // Excluding the DTO's own id lets an edit keep its key, while any other row with the same
        // key blocks the save.
        LambdaQueryWrapper<AiProviderConfig> qw = new LambdaQueryWrapper<>();
        qw.eq(AiProviderConfig::getProviderKey, dto.getProviderKey());
        if (dto.getId() != null) {
            qw.ne(AiProviderConfig::getId, dto.getId());
        }
        if (aiProviderConfigMapper.selectCount(qw) > 0) {
            throw new BusinessException("供应商 Key 已存在");
        }
        // Only an explicit enabled=false triggers this lookup of the stored row; an existing
        // default cannot be disabled through an edit.
        if (dto.getId() != null && Boolean.FALSE.equals(dto.getEnabled())) {
            AiProviderConfig existing = aiProviderConfigMapper.selectById(dto.getId());
            if (existing != null && existing.getIsDefault() != null && existing.getIsDefault() == 1) {
                throw new BusinessException("默认供应商不能禁用，请先设置其他默认供应商");
            }
        }
    }

    /**
     * Only the trimmed value is checked; the untrimmed string is what gets stored, and
     * normalizeUrl trims it again when building request URLs.
     */
    private void validateBaseUrl(String baseUrl) {
        try {
            URI uri = new URI(baseUrl.trim());
            String scheme = uri.getScheme();
            // A missing host fails too: "localhost:8080" parses with scheme "localhost" and is
            // rejected, and "https:/v1" has no host.
            if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) || !StringUtils.hasText(uri.getHost())) {
                throw new BusinessException("Base URL 必须是有效的 http(s) 地址");
            }
        } catch (URISyntaxException e) {
            throw new BusinessException("Base URL 格式不正确");
        }
    }

    /**
     * Built-in and default rows are refused, so the default must be moved with setDefaultProvider
     * before its row can be deleted.
     */
    @CacheEvict(value = "aiProviders", allEntries = true)
    @Override
    public void deleteProvider(Long id) {
        AiProviderConfig existing = aiProviderConfigMapper.selectById(id);
        if (existing == null) {
            throw new BusinessException("供应商配置不存在");
        }
        if (existing.getIsBuiltin() != null && existing.getIsBuiltin() == 1) {
            throw new BusinessException("内置供应商配置不允许删除");
        }
        if (existing.getIsDefault() != null && existing.getIsDefault() == 1) {
            throw new BusinessException("默认供应商配置不允许删除，请先设置其他默认");
        }
        aiProviderConfigMapper.deleteById(id);
    }

    /**
     * Built-in rows only, ordered by sortOrder alone, returning just id, key, name and region with
     * no key or URL details.
     */
    @Override
    public List<ProviderListVO> listTemplates() {
        LambdaQueryWrapper<AiProviderConfig> qw = new LambdaQueryWrapper<>();
        qw.eq(AiProviderConfig::getIsBuiltin, 1)
          .orderByAsc(AiProviderConfig::getSortOrder);
        return aiProviderConfigMapper.selectList(qw).stream()
                .map(e -> { var vo = new com.elravik.vo.ProviderListVO();
                    vo.setId(e.getId()); vo.setProviderKey(e.getProviderKey());
                    vo.setProviderName(e.getProviderName()); vo.setRegion(e.getRegion());
                    return vo; })
                .collect(Collectors.toList());
    }

    /**
     * A disabled target is refused, which keeps the invariant that the default row is enabled.
     */
    @CacheEvict(value = "aiProviders", allEntries = true)
    @Override
    public void setDefaultProvider(Long id) {
        AiProviderConfig target = aiProviderConfigMapper.selectById(id);
        if (target == null) {
            throw new BusinessException("供应商配置不存在");
        }
        if (target.getEnabled() == null || target.getEnabled() == 0) {
            throw new BusinessException("禁用的供应商不能设为默认");
        }
        // 先将所有记录的 is_default 设为 0
        LambdaUpdateWrapper<AiProviderConfig> uw = new LambdaUpdateWrapper<>();
        uw.set(AiProviderConfig::getIsDefault, 0);
        // An update with a null entity and no condition applies the set clause to every row.
        aiProviderConfigMapper.update(null, uw);
        // 再将目标设为 1
        target.setIsDefault(1);
        // Writes the whole target entity back, with its stored apiKey unchanged.
        aiProviderConfigMapper.updateById(target);
    }

    /**
     * Returns a success message with the round-trip time, or throws BusinessException with a
     * readable reason; disabled rows and rows without a key fail before any request.
     */
    @Override
    public String testProvider(Long id) {
        AiProviderConfig config = aiProviderConfigMapper.selectById(id);
        if (config == null) {
            throw new BusinessException("供应商配置不存在");
        }
        if (config.getEnabled() == null || config.getEnabled() == 0) {
            throw new BusinessException("供应商已禁用");
        }
        // decrypt returns null for a blank stored value, which the check below reports as a
        // missing key.
        String apiKey = decrypt(config.getApiKey());
        if (!StringUtils.hasText(apiKey)) {
            throw new BusinessException("未配置 API Key");
        }
        String baseUrl = config.getBaseUrl();
        String path = config.getCompletionsPath();
        String url = normalizeUrl(baseUrl, path);

        // max_tokens 1 keeps the probe request as small as possible; the reply only has to contain
        // a non-empty choices array.
        Map<String, Object> payload = Map.of(
                "model", config.getModel(),
                "messages", List.of(Map.of("role", "user", "content", "Hi")),
                "max_tokens", 1
        );

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(apiKey);

        long start = System.currentTimeMillis();
        try {
            ResponseEntity<String> response = restTemplate.postForEntity(
                    url,
                    new HttpEntity<>(payload, headers),
                    String.class);
            long elapsed = System.currentTimeMillis() - start;
            // A non-2xx status the RestTemplate returns instead of throwing is described by the
            // same ProviderErrorDescriber as the HttpStatusCodeException branch below.
            if (!response.getStatusCode().is2xxSuccessful()) {
                throw new BusinessException("连接失败: "
                        + ProviderErrorDescriber.describe(response.getStatusCode().value(), response.getBody()));
            }
            JsonNode root = objectMapper.readTree(response.getBody());
            JsonNode choices = root.get("choices");
            // A 2xx reply without a choices array, for example an error object sent with status
            // 200, still counts as a failed test.
            if (choices == null || !choices.isArray() || choices.isEmpty()) {
                throw new BusinessException("连接成功，但响应格式异常：未返回 choices");
            }
            return "连接测试通过，响应时间 " + elapsed + "ms";
        } catch (HttpStatusCodeException e) {
            String detail = ProviderErrorDescriber.describe(e.getStatusCode().value(), e.getResponseBodyAsString());
            log.warn("Provider test failed for {}: {}", config.getProviderKey(), detail);
            throw new BusinessException("连接失败: " + detail);
        } catch (RestClientException e) {
            log.warn("Provider test failed for {}: {}", config.getProviderKey(), e.getMessage());
            throw new BusinessException("连接失败: " + e.getMessage());
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.warn("Provider test parse error for {}: {}", config.getProviderKey(), e.getMessage());
            throw new BusinessException("响应解析失败: " + e.getMessage());
        }
    }

    /**
     * Throws only for a null query, an unknown id or no provider key; every other problem yields a
     * fallback list with a message instead of an exception.
     */
    @Override
    public ProviderModelsVO listModels(ProviderModelsQueryDTO query) {
        if (query == null) {
            throw new BusinessException("请求参数不能为空");
        }
        // id 非空但查不到时显式报错
        AiProviderConfig stored = query.getId() == null
                ? null : aiProviderConfigMapper.selectById(query.getId());
        if (query.getId() != null && stored == null) {
            throw new BusinessException("供应商配置不存在");
        }

        // Request fields win over the stored row, which wins over the catalog preset;
        // firstNonBlank trims whichever value is picked.
        String providerKey = firstNonBlank(query.getProviderKey(),
                stored == null ? null : stored.getProviderKey());
        if (!StringUtils.hasText(providerKey)) {
            throw new BusinessException("供应商 Key 不能为空");
        }

        AiProviderCatalog.Preset preset = AiProviderCatalog.find(providerKey);
        // The stored key is decrypted and used only when the request gives no key and either no
        // base URL or one equal to the stored one after trimming; "h/v1/" and "h/v1" match, so a
        // request for a different host never receives the saved key.
        String baseUrl = firstNonBlank(query.getBaseUrl(),
                stored == null ? null : stored.getBaseUrl(),
                preset == null ? null : preset.baseUrl());
        // 已保存的 API Key 只发往该配置自身保存的 Base URL
        String apiKey = StringUtils.hasText(query.getApiKey())
                ? query.getApiKey()
                : (stored != null && (!StringUtils.hasText(query.getBaseUrl())
                        || sameBaseUrl(query.getBaseUrl(), stored.getBaseUrl()))
                        ? decrypt(stored.getApiKey()) : null);

        ProviderModelsVO vo = new ProviderModelsVO();
        vo.setProviderKey(providerKey);
        // A key with no catalog preset gets "/v1/models", bearer auth and a required API key.
        String modelsPath = preset != null ? preset.modelsPath() : "/v1/models";
        AiProviderCatalog.ModelsAuth auth = preset != null
                ? preset.modelsAuth() : AiProviderCatalog.ModelsAuth.BEARER;
        boolean keyRequired = preset == null || preset.apiKeyRequired();

        // Checks run in this order, so a preset without a models path returns its candidates even
        // when the URL or key is missing as well.
        if (!StringUtils.hasText(modelsPath)) {
            return fallback(vo, providerKey, "该供应商没有公开的模型列表接口，以下为内置候选，可直接手工输入模型名");
        }
        if (!StringUtils.hasText(baseUrl)) {
            return fallback(vo, providerKey, "未配置 Base URL，无法在线获取模型列表");
        }
        if (keyRequired && !StringUtils.hasText(apiKey)) {
            return fallback(vo, providerKey, "未配置 API Key，无法在线获取模型列表");
        }

        // Any failure, including HTTP errors and parse errors, becomes a fallback, with the
        // message shortened by brief.
        try {
            List<String> remote = fetchRemoteModels(normalizeUrl(baseUrl, modelsPath), apiKey, auth);
            if (remote.isEmpty()) {
                return fallback(vo, providerKey, "供应商返回的模型列表为空，以下为内置候选");
            }
            vo.setModels(remote);
            vo.setSource("remote");
            vo.setMessage("已从供应商获取 " + remote.size() + " 个模型");
            return vo;
        } catch (Exception e) {
            log.warn("Fetch models failed for {}: {}", providerKey, e.getMessage());
            return fallback(vo, providerKey, "在线获取失败(" + brief(e.getMessage()) + ")，以下为内置候选");
        }
    }

    /**
     * Copies the catalog list into a new ArrayList so the VO does not hold the catalog's own list;
     * source "fallback" tells callers the names were not fetched.
     */
    private ProviderModelsVO fallback(ProviderModelsVO vo, String providerKey, String message) {
        vo.setModels(new ArrayList<>(AiProviderCatalog.fallbackModels(providerKey)));
        vo.setSource("fallback");
        vo.setMessage(message);
        return vo;
    }

    /** 拉取模型列表，兼容 data[] 与 models[] 两种结构，取 id 或 name */
    private List<String> fetchRemoteModels(String url, String apiKey,
                                           AiProviderCatalog.ModelsAuth auth) throws Exception {
        // X_API_KEY sends the key in an x-api-key header along with a fixed version header; BEARER
        // uses Authorization; any other auth value sends no credential, matching presets that need
        // no key.
        HttpHeaders headers = new HttpHeaders();
        switch (auth) {
            case X_API_KEY -> {
                headers.set("x-api-key", apiKey);
                headers.set("anthropic-version", "2023-06-01");
            }
            case BEARER -> headers.setBearerAuth(apiKey);
            default -> { }
        }
        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET,
                new HttpEntity<>(headers), String.class);
        if (!response.getStatusCode().is2xxSuccessful()) {
            throw new BusinessException("HTTP " + response.getStatusCode().value());
        }
        JsonNode root = objectMapper.readTree(response.getBody());
        // Reads "data" first and "models" only when "data" is absent or not an array; if neither
        // is an array the empty result sends listModels to its fallback.
        JsonNode list = root.get("data");
        if (list == null || !list.isArray()) {
            list = root.get("models");
        }
        if (list == null || !list.isArray()) {
            return List.of();
        }
        // LinkedHashSet removes duplicates while keeping the provider's order, so "models/x" and
        // "x" produce a single "x".
        Set<String> models = new LinkedHashSet<>();
        for (JsonNode node : list) {
            // "id" is preferred over "name"; entries with neither, or with blank text, are
            // skipped.
            String id = node.hasNonNull("id") ? node.get("id").asText()
                    : (node.hasNonNull("name") ? node.get("name").asText() : null);
            if (!StringUtils.hasText(id)) {
                continue;
            }
            // 名称可能带 models/ 前缀，去掉前缀便于直接调用
            models.add(id.startsWith("models/") ? id.substring("models/".length()) : id);
        }
        return new ArrayList<>(models);
    }

    /**
     * Blank on either side counts as different, so a stored row without a base URL never matches a
     * request URL.
     */
    private boolean sameBaseUrl(String a, String b) {
        if (!StringUtils.hasText(a) || !StringUtils.hasText(b)) {
            return false;
        }
        String x = a.trim();
        String y = b.trim();
        while (x.endsWith("/")) {
            x = x.substring(0, x.length() - 1);
        }
        while (y.endsWith("/")) {
            y = y.substring(0, y.length() - 1);
        }
        return x.equals(y);
    }

    /**
     * Caps the message at 80 characters plus "..." so the user-facing text stays short; a null or
     * blank message becomes a fixed unknown-error text.
     */
    private String brief(String message) {
        if (!StringUtils.hasText(message)) {
            return "未知错误";
        }
        return message.length() > 80 ? message.substring(0, 80) + "..." : message;
    }

    /**
     * Returns the first value with non-whitespace text, trimmed, or null if every value is null or
     * blank.
     */
    private String firstNonBlank(String... values) {
        for (String value : values) {
            if (StringUtils.hasText(value)) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Built from the static catalog only, so no database rows appear here.
     */
    @Override
    public List<AiProviderPresetVO> listPresets() {
        return AiProviderCatalog.all().stream().map(p -> {
            AiProviderPresetVO vo = new AiProviderPresetVO();
            vo.setProviderKey(p.providerKey());
            vo.setProviderName(p.providerName());
            vo.setProviderType(p.providerType());
            vo.setBaseUrl(p.baseUrl());
            vo.setCompletionsPath(p.completionsPath());
            vo.setDefaultModel(p.defaultModel());
            vo.setFallbackModels(p.fallbackModels());
            // Uses the same non-blank modelsPath test that makes listModels skip the remote call.
            vo.setSupportsModelListing(StringUtils.hasText(p.modelsPath()));
            vo.setApiKeyRequired(p.apiKeyRequired());
            vo.setRegion(p.region());
            vo.setSortOrder(p.sortOrder());
            return vo;
        }).collect(Collectors.toList());
    }

    /**
     * Joins with exactly one slash at the boundary: "h/" + "/v1" and "h" + "v1" both give "h/v1";
     * a null base yields just the path.
     */
    private String normalizeUrl(String baseUrl, String path) {
        String b = baseUrl == null ? "" : baseUrl.trim();
        String p = path == null ? "" : path.trim();
        if (b.endsWith("/") && p.startsWith("/")) {
            return b.substring(0, b.length() - 1) + p;
        }
        if (!b.endsWith("/") && !p.startsWith("/")) {
            return b + "/" + p;
        }
        return b + p;
    }

    /**
     * Integer flags map to booleans only when equal to 1, so null or any other value reads as
     * false.
     */
    private AiProviderConfigVO toVO(AiProviderConfig e) {
        AiProviderConfigVO vo = new AiProviderConfigVO();
        vo.setId(e.getId());
        vo.setProviderKey(e.getProviderKey());
        vo.setProviderName(e.getProviderName());
        vo.setProviderType(e.getProviderType());
        vo.setBaseUrl(e.getBaseUrl());
        vo.setCompletionsPath(e.getCompletionsPath());
        vo.setModel(e.getModel());
        // Only the presence of a key is exposed, never its stored or plain value.
        vo.setHasApiKey(StringUtils.hasText(e.getApiKey()));
        vo.setTemperature(e.getTemperature());
        vo.setMaxTokens(e.getMaxTokens());
        vo.setTimeoutSeconds(e.getTimeoutSeconds());
        vo.setIsDefault(e.getIsDefault() != null && e.getIsDefault() == 1);
        vo.setIsBuiltin(e.getIsBuiltin() != null && e.getIsBuiltin() == 1);
        vo.setEnabled(e.getEnabled() != null && e.getEnabled() == 1);
        vo.setRegion(e.getRegion());
        vo.setSortOrder(e.getSortOrder());
        return vo;
    }

    private String encrypt(String plain) {
        return passwordCrypto.encryptIfPresent(plain);
    }

    /**
     * The crypto service is tried first; a result different from the input counts as decrypted,
     * and an unchanged one falls through to the AES attempt.
     */
    String decrypt(String encrypted) {
        if (!StringUtils.hasText(encrypted)) {
            return null;
        }
        String plain = passwordCrypto.decryptIfPresent(encrypted);
        if (!encrypted.equals(plain)) {
            return plain;
        }
        // Expects Base64 text encrypted with the padded constant key; any decode or cipher error
        // lands in the catch below.
        try {
            SecretKeySpec key = new SecretKeySpec(padKey(AES_KEY).getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            log.warn("API Key 解密失败，可能已经是明文", ex);
            // The input is returned as-is, so a plain-text key stored earlier still works as the
            // key.
            return encrypted;
        }
    }

    /**
     * Truncates to the first 16 characters or pads with '0' up to 16, so single-byte characters
     * give the 16-byte key that AES needs.
     */
    private String padKey(String key) {
        if (key.length() >= 16) {
            return key.substring(0, 16);
        }
        StringBuilder sb = new StringBuilder(key);
        while (sb.length() < 16) {
            sb.append('0');
        }
        return sb.toString();
    }
}
