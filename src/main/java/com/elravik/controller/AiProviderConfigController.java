/*
 * Exposes AI provider configuration over REST under /api/ai/provider-configs. Each handler logs
 * the call, delegates to AiProviderConfigService and wraps what it returns in Result.success. The
 * controller holds no state beyond the injected service, so rules such as which provider is
 * enabled or default are decided there. Read endpoints log a result count and treat a null list as
 * zero. Write endpoints log success only after the service call returns, so a thrown exception
 * skips that line and leaves this class unhandled.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.AiProviderConfigDTO;
import com.elravik.dto.ProviderModelsQueryDTO;
import com.elravik.service.AiProviderConfigService;
import com.elravik.vo.AiProviderConfigVO;
import com.elravik.vo.AiProviderPresetVO;
import com.elravik.vo.ProviderListVO;
import com.elravik.vo.ProviderModelsVO;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/ai/provider-configs")
@RequiredArgsConstructor
public class AiProviderConfigController {

    /**
     * Final, so the Lombok-generated constructor injects it; it is the controller's only
     * collaborator.
     */
    private final AiProviderConfigService aiProviderConfigService;

    @GetMapping
    public Result<List<AiProviderConfigVO>> listEnabled() {
        log.info("[ai-provider] listEnabled");
        // The null guard covers only the log line: a null list is still passed to Result.success
        // rather than rejected.
        List<AiProviderConfigVO> result = aiProviderConfigService.listEnabled();
        log.info("[ai-provider] listEnabled resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @GetMapping("/all")
    public Result<List<AiProviderConfigVO>> listAll() {
        log.info("[ai-provider] listAll");
        List<AiProviderConfigVO> result = aiProviderConfigService.listAll();
        log.info("[ai-provider] listAll resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @PostMapping
    public Result<Void> saveOrUpdate(@RequestBody AiProviderConfigDTO dto) {
        log.info("[ai-provider] saveOrUpdate id={} providerName={}", dto.getId(), dto.getProviderName());
        aiProviderConfigService.saveOrUpdateProvider(dto);
        log.info("[ai-provider] saveOrUpdate success");
        return Result.success();
    }

    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        log.info("[ai-provider] delete id={}", id);
        aiProviderConfigService.deleteProvider(id);
        log.info("[ai-provider] delete success");
        return Result.success();
    }

    @GetMapping("/templates")
    public Result<List<ProviderListVO>> templates() {
        log.info("[ai-provider] templates");
        List<ProviderListVO> result = aiProviderConfigService.listTemplates();
        log.info("[ai-provider] templates resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    /**
     * The default is changed through its own service call keyed only by the path id, not through a
     * field sent to saveOrUpdate.
     */
    @PostMapping("/{id}/default")
    public Result<Void> setDefault(@PathVariable Long id) {
        log.info("[ai-provider] setDefault id={}", id);
        aiProviderConfigService.setDefaultProvider(id);
        log.info("[ai-provider] setDefault success");
        return Result.success();
    }

    @PostMapping("/{id}/test")
    public Result<String> test(@PathVariable Long id) {
        log.info("[ai-provider] test id={}", id);
        String result = aiProviderConfigService.testProvider(id);
        // The service's string is logged verbatim at info level and returned unchanged as the
        // response data.
        log.info("[ai-provider] test success: {}", result);
        return Result.success(result);
    }

    /**
     * The query can carry an id, a providerKey or both. Unlike the list endpoints, the log below
     * calls result.getSource() without a null check, so the service must return a non-null result.
     * A null model list is logged as zero.
     */
    @PostMapping("/models")
    public Result<ProviderModelsVO> models(@RequestBody ProviderModelsQueryDTO query) {
        log.info("[ai-provider] models id={} providerKey={}", query.getId(), query.getProviderKey());
        ProviderModelsVO result = aiProviderConfigService.listModels(query);
        log.info("[ai-provider] models source={} count={}",
                result.getSource(), result.getModels() == null ? 0 : result.getModels().size());
        return Result.success(result);
    }

    @GetMapping("/presets")
    public Result<List<AiProviderPresetVO>> presets() {
        log.info("[ai-provider] presets");
        List<AiProviderPresetVO> result = aiProviderConfigService.listPresets();
        log.info("[ai-provider] presets resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

}
