/*
 * CRUD endpoints over saved queries, working directly on the SavedQuery entity through its mapper.
 * Listing narrows by any mix of data source, database and schema. Create and update set the
 * timestamps themselves instead of taking them from the request body.
 */
package com.elravik.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.elravik.common.Result;
import com.elravik.entity.SavedQuery;
import com.elravik.mapper.SavedQueryMapper;

import java.time.LocalDateTime;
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
@RequestMapping("/api/saved-queries")
@RequiredArgsConstructor
public class SavedQueryController {

    private final SavedQueryMapper savedQueryMapper;

    @GetMapping
    public Result<List<SavedQuery>> list(@RequestParam(required = false) Long dataSourceId,
                                         @RequestParam(required = false) String databaseName,
                                         @RequestParam(required = false) String schemaName) {
        log.info("[saved-query] list dataSourceId={} databaseName={}", dataSourceId, databaseName);
        LambdaQueryWrapper<SavedQuery> wrapper = new LambdaQueryWrapper<>();
        // Each filter is added only when given, and blank database or schema names count as
        // absent, so with no parameters every saved query is returned. For example, dataSourceId=3
        // with databaseName="" filters on the data source only.
        if (dataSourceId != null) {
            wrapper.eq(SavedQuery::getDataSourceId, dataSourceId);
        }
        if (databaseName != null && !databaseName.isBlank()) {
            wrapper.eq(SavedQuery::getDatabaseName, databaseName);
        }
        if (schemaName != null && !schemaName.isBlank()) {
            wrapper.eq(SavedQuery::getSchemaName, schemaName);
        }
        // Most recently updated first.
        wrapper.orderByDesc(SavedQuery::getUpdateTime);
        List<SavedQuery> result = savedQueryMapper.selectList(wrapper);
        log.info("[saved-query] list success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @PostMapping
    public Result<SavedQuery> create(@RequestBody SavedQuery query) {
        log.info("[saved-query] create name={}", query.getName());
        // Clearing the id makes insert generate a new one even when the body sent an id; the
        // generated id then appears on query and in the log.
        query.setId(null);
        // These are two separate now() calls, so createTime and updateTime can differ slightly.
        query.setCreateTime(LocalDateTime.now());
        query.setUpdateTime(LocalDateTime.now());
        savedQueryMapper.insert(query);
        log.info("[saved-query] create success id={}", query.getId());
        return Result.success(query);
    }

    @PutMapping("/{id}")
    public Result<SavedQuery> update(@PathVariable Long id, @RequestBody SavedQuery query) {
        log.info("[saved-query] update id={} name={}", id, query.getName());
        // The path id overrides any id sent in the body.
        query.setId(id);
        query.setUpdateTime(LocalDateTime.now());
        // With createTime cleared, the body's value is not passed to updateById, and the returned
        // SavedQuery shows a null createTime.
        query.setCreateTime(null);
        savedQueryMapper.updateById(query);
        log.info("[saved-query] update success");
        return Result.success(query);
    }

    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        log.info("[saved-query] delete id={}", id);
        // An unknown id still returns success.
        savedQueryMapper.deleteById(id);
        log.info("[saved-query] delete success");
        return Result.success();
    }
}
