/*
 * REST endpoints under /api/plugins for plugins: browsing a market list, installing from the
 * market by key or from a posted Plugin body, listing plugins and installed tools, looking one up
 * by key, changing status and uninstalling by id. Each handler logs, calls one PluginService
 * method and wraps the result in Result.success. The install endpoints return the resulting
 * Plugin, while status changes and uninstall return an empty success. Nothing is caught here.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.entity.Plugin;
import com.elravik.service.PluginService;
import com.elravik.vo.PluginMarketItemVO;
import com.elravik.vo.PluginToolVO;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/plugins")
@RequiredArgsConstructor
public class PluginController {

    private final PluginService pluginService;

    @GetMapping("/market")
    public Result<List<PluginMarketItemVO>> market() {
        log.info("[plugin] market list");
        List<PluginMarketItemVO> result = pluginService.listMarket();
        log.info("[plugin] market list success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @PostMapping("/market/{pluginKey}/install")
    public Result<Plugin> installFromMarket(@PathVariable String pluginKey) {
        log.info("[plugin] installFromMarket key={}", pluginKey);
        Plugin result = pluginService.installFromMarket(pluginKey);
        log.info("[plugin] installFromMarket success");
        return Result.success(result);
    }

    /**
     * Two path segments, so this never matches the single-segment /{pluginKey} pattern below.
     */
    @GetMapping("/tools/catalog")
    public Result<List<PluginToolVO>> toolCatalog() {
        log.info("[plugin] tools catalog");
        List<PluginToolVO> result = pluginService.listInstalledTools();
        log.info("[plugin] tools catalog success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @PostMapping
    public Result<Plugin> install(@RequestBody Plugin plugin) {
        log.info("[plugin] install key={}", plugin.getPluginKey());
        Plugin result = pluginService.install(plugin);
        log.info("[plugin] install success");
        return Result.success(result);
    }

    @GetMapping
    public Result<List<Plugin>> list(@RequestParam(required = false) String category) {
        log.info("[plugin] list category={}", category);
        // A null, empty or whitespace-only category falls back to listAll; for example
        // "?category=%20" lists every plugin.
        List<Plugin> result = category != null && !category.isBlank()
                ? pluginService.listByCategory(category)
                : pluginService.listAll();
        log.info("[plugin] list success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    /**
     * Spring prefers the literal /market mapping over this pattern, so a GET for a plugin whose
     * key is "market" returns the market list instead.
     */
    @GetMapping("/{pluginKey}")
    public Result<Plugin> getByKey(@PathVariable String pluginKey) {
        log.info("[plugin] getByKey pluginKey={}", pluginKey);
        Plugin result = pluginService.getByKey(pluginKey);
        log.info("[plugin] getByKey success");
        return Result.success(result);
    }

    @PostMapping("/{id}/status")
    public Result<Void> toggleStatus(@PathVariable Long id, @RequestParam String status) {
        log.info("[plugin] toggleStatus id={} status={}", id, status);
        pluginService.toggleStatus(id, status);
        log.info("[plugin] toggleStatus success");
        return Result.success();
    }

    @DeleteMapping("/{id}")
    public Result<Void> uninstall(@PathVariable Long id) {
        log.info("[plugin] uninstall id={}", id);
        pluginService.uninstall(id);
        log.info("[plugin] uninstall success");
        return Result.success();
    }
}
