/*
 * Declares management of AI provider configurations: listing enabled or all providers, looking one
 * up by key or as the default, saving, deleting and choosing the default by id, testing a
 * provider, and listing templates, presets and the models a provider offers.
 */
package com.elravik.service;

import com.elravik.dto.AiProviderConfigDTO;
import com.elravik.dto.ProviderModelsQueryDTO;
import com.elravik.entity.AiProviderConfig;
import com.elravik.vo.AiProviderConfigVO;
import com.elravik.vo.AiProviderPresetVO;
import com.elravik.vo.ProviderListVO;
import com.elravik.vo.ProviderModelsVO;

import java.util.List;

/**
 * AI 提供商配置服务
 */
public interface AiProviderConfigService {

    List<AiProviderConfigVO> listEnabled();

    AiProviderConfig getDefault();

    AiProviderConfig findByKey(String providerKey);

    List<AiProviderConfigVO> listAll();

    void saveOrUpdateProvider(AiProviderConfigDTO dto);

    void deleteProvider(Long id);

    List<ProviderListVO> listTemplates();

    void setDefaultProvider(Long id);

    String testProvider(Long id);

    ProviderModelsVO listModels(ProviderModelsQueryDTO query);

    List<AiProviderPresetVO> listPresets();
}
