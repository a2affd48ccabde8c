/*
 * Manages BI dashboards directly through BiDashboardMapper, with no service layer. Listing filters
 * by an optional keyword and sorts by most recent update. Detail and update answer 404 for an
 * unknown id. Create and update validate the name and layout before writing. On both writes the
 * client-supplied timestamps and deleted flag are cleared, and the id is cleared or forced from
 * the path, so the client's values for those fields are never used. The layout is stored as raw
 * JSON text after a size check and a check that it parses as an array.
 */
package com.elravik.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.common.Result;
import com.elravik.entity.BiDashboard;
import com.elravik.mapper.BiDashboardMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/bi/dashboard")
@RequiredArgsConstructor
public class BiDashboardController {

    /** 单个看板布局 JSON 上限 64KB */
    private static final int MAX_LAYOUT_BYTES = 64 * 1024;
    /**
     * Shared by all requests and used only for readTree parsing in normalizeLayout.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final BiDashboardMapper dashboardMapper;

    @GetMapping("/list")
    public Result<List<BiDashboard>> list(@RequestParam(required = false) String keyword) {
        log.info("[bi-dashboard] list keyword={}", keyword);
        LambdaQueryWrapper<BiDashboard> wrapper = new LambdaQueryWrapper<>();
        // A blank keyword lists everything. The keyword is matched against name or description,
        // and wrapping the OR in and(...) keeps it parenthesised if more conditions are added to
        // the wrapper.
        if (keyword != null && !keyword.isBlank()) {
            wrapper.and(w -> w.like(BiDashboard::getName, keyword)
                    .or().like(BiDashboard::getDescription, keyword));
        }
        wrapper.orderByDesc(BiDashboard::getUpdateTime);
        List<BiDashboard> result = dashboardMapper.selectList(wrapper);
        log.info("[bi-dashboard] list success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @GetMapping("/{id}")
    public Result<BiDashboard> detail(@PathVariable Long id) {
        log.info("[bi-dashboard] detail id={}", id);
        BiDashboard dashboard = dashboardMapper.selectById(id);
        if (dashboard == null) {
            throw new BusinessException(404, "看板不存在或已删除: " + id);
        }
        return Result.success(dashboard);
    }

    @PostMapping
    public Result<BiDashboard> create(@RequestBody BiDashboard dashboard) {
        log.info("[bi-dashboard] create name={}", dashboard.getName());
        validateName(dashboard.getName());
        dashboard.setLayout(normalizeLayout(dashboard.getLayout()));
        // Clearing the id lets the insert assign one; the id logged and returned afterwards is the
        // one the insert filled back into the entity.
        dashboard.setId(null);
        dashboard.setCreateTime(null);
        dashboard.setUpdateTime(null);
        dashboard.setDeleted(null);
        dashboardMapper.insert(dashboard);
        log.info("[bi-dashboard] create success id={}", dashboard.getId());
        return Result.success(dashboard);
    }

    @PutMapping("/{id}")
    public Result<BiDashboard> update(@PathVariable Long id, @RequestBody BiDashboard dashboard) {
        log.info("[bi-dashboard] update id={} name={}", id, dashboard.getName());
        // The existence check runs before validation, so an unknown id gets 404 even when the name
        // or layout is also invalid.
        BiDashboard existing = dashboardMapper.selectById(id);
        if (existing == null) {
            throw new BusinessException(404, "看板不存在或已删除: " + id);
        }
        validateName(dashboard.getName());
        dashboard.setLayout(normalizeLayout(dashboard.getLayout()));
        dashboard.setId(id);
        dashboard.setCreateTime(null);
        dashboard.setUpdateTime(null);
        dashboard.setDeleted(null);
        dashboardMapper.updateById(dashboard);
        log.info("[bi-dashboard] update success id={}", id);
        // The row is re-read so the response shows the stored values, including fields the request
        // cleared, rather than echoing the request body.
        return Result.success(dashboardMapper.selectById(id));
    }

    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        log.info("[bi-dashboard] delete id={}", id);
        // There is no existence check, so deleting an unknown id still returns success.
        dashboardMapper.deleteById(id);
        log.info("[bi-dashboard] delete success id={}", id);
        return Result.success();
    }

    private void validateName(String name) {
        if (name == null || name.isBlank()) {
            throw new BusinessException(400, "看板名称不能为空");
        }
        // String.length counts UTF-16 units, so the 200 limit applies to characters, not bytes.
        if (name.length() > 200) {
            throw new BusinessException(400, "看板名称长度不能超过 200 个字符");
        }
    }

    /**
     * 布局 JSON 上限校验 + 最小合法性校验（必须是 JSON 数组）。
     */
    private String normalizeLayout(String layout) {
        // A null or blank layout is stored as an empty array, "[]".
        if (layout == null || layout.isBlank()) {
            return "[]";
        }
        // The limit is measured in UTF-8 bytes, not characters. For example, 30,000 CJK characters
        // take 90,000 bytes and are rejected even though they are well under 65,536 characters.
        if (layout.getBytes(StandardCharsets.UTF_8).length > MAX_LAYOUT_BYTES) {
            throw new BusinessException(400, "看板布局超过 64KB 上限，请减少部件数量");
        }
        try {
            JsonNode node = MAPPER.readTree(layout);
            if (node == null || !node.isArray()) {
                throw new BusinessException(400, "看板布局必须是 JSON 数组");
            }
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException(400, "看板布局不是合法 JSON: " + e.getMessage());
        }
        // The input is returned as given rather than re-serialised from the parsed node, so the
        // client's formatting is stored unchanged.
        return layout;
    }
}
