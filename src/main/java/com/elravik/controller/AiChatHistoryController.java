/*
 * Offers two POST endpoints over AI chat history. One is a filtered query that returns matching
 * entries together with a total count, and the other is a batch delete by a list of ids. Both
 * delegate directly to the service and log request and result sizes.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.AiChatHistoryQueryDTO;
import com.elravik.entity.AiChatHistory;
import com.elravik.service.AiChatHistoryService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI对话历史控制器
 */
@Slf4j
@RestController
@RequestMapping("/api/ai-chat-history")
@RequiredArgsConstructor
public class AiChatHistoryController {
    
    private final AiChatHistoryService aiChatHistoryService;

    /**
     * 查询对话历史列表
     */
    @PostMapping("/query")
    public Result<Map<String, Object>> query(@RequestBody AiChatHistoryQueryDTO dto) {
        log.info("[ai-chat-history] query scene={} keyword={}", dto.getScene(), dto.getKeyword());
        // The list and the total come from two separate service calls with the same DTO. A null
        // list is passed through as is, while a null total is replaced by 0 below.
        List<AiChatHistory> list = aiChatHistoryService.query(dto);
        Long total = aiChatHistoryService.count(dto);
        log.info("[ai-chat-history] query resultCount={} total={}", list != null ? list.size() : 0, total);
        // A HashMap is used, so the order of the "list" and "total" keys in the response is not
        // fixed.
        Map<String, Object> result = new HashMap<>();
        result.put("list", list);
        result.put("total", total != null ? total : 0);
        return Result.success(result);
    }

    /**
     * 批量删除对话历史
     */
    @PostMapping("/delete")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        // A null id list is logged as 0 and still passed to batchDelete unchanged. Success is
        // returned whenever that call does not throw.
        log.info("[ai-chat-history] delete idsCount={}", ids != null ? ids.size() : 0);
        aiChatHistoryService.batchDelete(ids);
        log.info("[ai-chat-history] delete success");
        return Result.success();
    }
}
