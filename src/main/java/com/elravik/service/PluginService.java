/*
 * Declares plugin management: installing directly or from the built-in market by ID, updating,
 * listing by category or all, lookup by key, and uninstalling or toggling status by numeric ID. It
 * also lists the market and the installed tools.
 */
package com.elravik.service;

import com.elravik.entity.Plugin;
import com.elravik.vo.PluginMarketItemVO;
import com.elravik.vo.PluginToolVO;

import java.util.List;

/**
 * 插件服务接口 — 插件安装/卸载/启停/分类查询、市场列表、已安装工具列表。
 */
public interface PluginService {
    Plugin install(Plugin plugin);

    /**
     * 从内置市场安装插件。
     */
    Plugin installFromMarket(String marketId);

    Plugin updatePlugin(Plugin plugin);

    List<Plugin> listByCategory(String category);

    List<Plugin> listAll();

    /** 获取内置插件市场列表 */
    List<PluginMarketItemVO> listMarket();

    /** 获取已安装的插件工具 */
    List<PluginToolVO> listInstalledTools();

    Plugin getByKey(String pluginKey);

    void uninstall(Long id);

    void toggleStatus(Long id, String status);
}
