/*
 * Stores and lists reusable SQL snippets under /api/snippets, calling SqlSnippetMapper directly
 * with MyBatis-Plus wrappers. Listing filters by exact category and by keyword, categories are
 * read as distinct values, and create and update overwrite the id and timestamps before writing.
 */
package com.elravik.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.elravik.common.Result;
import com.elravik.entity.SqlSnippet;
import com.elravik.mapper.SqlSnippetMapper;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/api/snippets"})
@RequiredArgsConstructor
public class SqlSnippetController {
    private final SqlSnippetMapper snippetMapper;

    private static final Logger log = LoggerFactory.getLogger(SqlSnippetController.class);

    @GetMapping
    public Result<List<SqlSnippet>> list(@RequestParam(required = false) String category, @RequestParam(required = false) String keyword) {
        log.info("[snippet] list category={} keyword={}", category, keyword);
        LambdaQueryWrapper<SqlSnippet> wrapper = new LambdaQueryWrapper<>();
        // A null or blank category adds no condition, so snippets from every category are listed.
        if (category != null && !category.isBlank()) {
            wrapper.eq(SqlSnippet::getCategory, category);
        }
        if (keyword != null && !keyword.isBlank()) {
            // Nesting the keyword test inside and() yields category = ? AND (title LIKE ? OR
            // content LIKE ?); without it, the OR would escape the category filter. MyBatis-Plus
            // like wraps the keyword in % on both sides.
            wrapper.and(w -> {
                w.like(SqlSnippet::getTitle, keyword).or().like(SqlSnippet::getContent, keyword);
            });
        }
        // Sorts by sortOrder ascending; snippets with equal sortOrder show the most recently
        // updated first.
        wrapper.orderByAsc(SqlSnippet::getSortOrder).orderByDesc(SqlSnippet::getUpdateTime);
        List<SqlSnippet> result = this.snippetMapper.selectList(wrapper);
        log.info("[snippet] list success resultCount={}", Integer.valueOf(result != null ? result.size() : 0));
        return Result.success(result);
    }

    @GetMapping({"/categories"})
    public Result<List<String>> listCategories() {
        log.info("[snippet] listCategories");
        // Grouping by category returns each value once; null and blank categories are then
        // dropped, so they never appear as a choice.
        List<String> result = this.snippetMapper.selectList(new LambdaQueryWrapper<SqlSnippet>()
                .select(SqlSnippet::getCategory)
                .groupBy(SqlSnippet::getCategory)).stream().map(SqlSnippet::getCategory).filter(c -> {
            return c != null && !c.isBlank();
        }).toList();
        log.info("[snippet] listCategories success resultCount={}", Integer.valueOf(result != null ? result.size() : 0));
        return Result.success(result);
    }

    @PostMapping
    public Result<SqlSnippet> create(@RequestBody SqlSnippet snippet) {
        log.info("[snippet] create title={}", snippet.getTitle());
        // The id and timestamps from the body are discarded, so the insert cannot use a
        // client-chosen id or time; the id logged next is whatever insert left on the entity.
        snippet.setId(null);
        snippet.setCreateTime(null);
        snippet.setUpdateTime(null);
        this.snippetMapper.insert(snippet);
        log.info("[snippet] create success id={}", snippet.getId());
        return Result.success(snippet);
    }

    @PutMapping({"/{id}"})
    public Result<SqlSnippet> update(@PathVariable Long id, @RequestBody SqlSnippet snippet) {
        log.info("[snippet] update id={} title={}", id, snippet.getTitle());
        // The path id overrides any id in the body; the response echoes the request object, so its
        // timestamps come back null rather than as stored.
        snippet.setId(id);
        snippet.setCreateTime(null);
        snippet.setUpdateTime(null);
        this.snippetMapper.updateById(snippet);
        log.info("[snippet] update success");
        return Result.success(snippet);
    }

    @DeleteMapping({"/{id}"})
    public Result<Void> delete(@PathVariable Long id) {
        log.info("[snippet] delete id={}", id);
        // Success is returned without checking how many rows were deleted, so an unknown id also
        // answers success.
        this.snippetMapper.deleteById(id);
        log.info("[snippet] delete success");
        return Result.success();
    }
}
